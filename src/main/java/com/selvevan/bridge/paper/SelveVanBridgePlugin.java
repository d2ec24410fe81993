/*
 * Runs the bridge plugin on a Paper server. On enable it prepares config and secret, loads YAML
 * game profiles and the Dropper adapter into one shared ActionRegistry, and starts the local
 * BridgeServer on that registry. It writes connection.json and registers the /lub command and
 * player listeners. The registry, the server and the adapter are held here and handed to the
 * command and adapter through package-private accessors. Registry changes, player joins and quits,
 * and adapter events are pushed to connected launchers through server broadcasts, which are
 * skipped whenever the server failed to start.
 */
package com.selvevan.bridge.paper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selvevan.bridge.api.SelveVanBridgeApi;
import com.selvevan.bridge.core.ActionRegistry;
import com.selvevan.bridge.core.BridgeServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * SelveVanBridge Paper plugin. Starts the bridge server, writes the
 * connection file for the launcher, and loads game profiles and adapters.
 */
public final class SelveVanBridgePlugin extends JavaPlugin implements Listener {
    /**
     * Single registry shared by profiles, the Dropper adapter, API extensions and the server,
     * created with the plugin so it exists before onEnable runs.
     */
    private final ActionRegistry registry = new ActionRegistry();
    private BridgeServer server;
    private PaperHost host;
    private List<String> loadedGames = List.of();
    private DropperAdapter dropper;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Must run before the server is created and before writeConnectionFile, since both read
        // bridge.secret.
        ensureSecret();

        // Game profiles.
        File games = new File(getDataFolder(), "games");
        if (!games.isDirectory() && !games.mkdirs()) getLogger().warning("Could not create " + games);
        copyExample(games);
        // Profiles load before the adapter registers, and reloads clear only profile-owned games,
        // so adapter games survive a profile reload.
        loadedGames = GameProfileLoader.loadAll(games, registry, getLogger());

        host = new PaperHost(this);

        // First-party adapters.
        if (getConfig().getBoolean("adapters.dropper.enabled", true)) {
            dropper = new DropperAdapter(this);
            dropper.start(registry);
        }

        // Other plugins can extend the registry through the API; the launcher
        // is told via a registry broadcast.
        SelveVanBridgeApi.install(registry, this::registryChanged);

        // Defaults apply when config lacks the keys: port 25590 and 20 actions per second.
        int port = getConfig().getInt("bridge.port", 25590);
        try {
            server = new BridgeServer(port, getConfig().getString("bridge.secret"),
                    getPluginMeta().getVersion(), registry, host,
                    getConfig().getInt("limits.max-actions-per-second", 20));
            server.start();
        } catch (IOException | IllegalArgumentException e) {
            getLogger().log(Level.SEVERE, "Bridge could not start on 127.0.0.1:" + port
                    + " - " + e.getMessage() + ". Is the port in use? Change bridge.port in config.yml.");
            server = null; // stay loaded for /lub diagnostics, but there is no connection to open
        }
        // Written even if the server failed to start, so the file always reflects the configured
        // port and secret.
        writeConnectionFile(port);

        getServer().getPluginManager().registerEvents(this, this);
        LubCommand cmd = new LubCommand(this);
        PluginCommand lub = getCommand("lub");
        // The executor is attached only when a "lub" command is declared for this plugin;
        // otherwise getCommand returns null and this step is skipped.
        if (lub != null) { lub.setExecutor(cmd); lub.setTabCompleter(cmd); }

        getLogger().info("Game profiles: "
                + (loadedGames.isEmpty() ? "none (add files to plugins/SelveVanBridge/games)" : String.join(", ", loadedGames)));
    }

    @Override
    public void onDisable() {
        if (server != null) server.close();
        server = null; // defensive: no bridge instance ever outlives the plugin
    }

    // ── Accessors for the command ────────────────────────────────────────
    ActionRegistry registry() { return registry; }
    BridgeServer bridge() { return server; }
    PaperHost host() { return host; }
    List<String> loadedGames() { return loadedGames; }
    DropperAdapter dropper() { return dropper; }

    void broadcast(String kind, JsonObject payload) {
        // Reads the field once into a local so the null check and the call use the same instance.
        BridgeServer s = server;
        if (s != null) s.broadcast(kind, payload);
    }

    void reloadProfiles() {
        // Config is reloaded first so profile loading and any later config reads see the current
        // file.
        reloadConfig();
        loadedGames = GameProfileLoader.loadAll(new File(getDataFolder(), "games"), registry, getLogger());
        registryChanged();
    }

    private void registryChanged() {
        // Without a running server there is no one to notify, so registry changes are silently
        // dropped.
        if (server == null) return;
        JsonObject o = new JsonObject();
        o.add("describe", registry.describe());
        server.broadcast("registry", o);
    }

    // ── Secret + connection file ─────────────────────────────────────────
    private void ensureSecret() {
        String s = getConfig().getString("bridge.secret", "");
        // A missing secret, one shorter than 32 characters, or the placeholder value is replaced;
        // 32 random bytes become 64 hex characters.
        if (s == null || s.length() < 32 || s.equals("GENERATED_ON_FIRST_START")) {
            byte[] b = new byte[32];
            new SecureRandom().nextBytes(b);
            getConfig().set("bridge.secret", HexFormat.of().formatHex(b));
            saveConfig();
            getLogger().info("Generated a new bridge secret in config.yml. The LeveL Up Legends Launcher reads it automatically from your server folder.");
        }
    }

    /** Writes host, port and secret to connection.json for the launcher to read. */
    private void writeConnectionFile(int port) {
        JsonObject o = new JsonObject();
        // Fixed marker that lets the launcher recognize the file's format.
        o.addProperty("format", "legendary-ups-bridge-connection");
        // Matches the loopback address named in the startup failure message.
        o.addProperty("host", "127.0.0.1");
        o.addProperty("port", port);
        o.addProperty("secret", getConfig().getString("bridge.secret"));
        o.addProperty("version", getPluginMeta().getVersion());
        try {
            Files.writeString(new File(getDataFolder(), "connection.json").toPath(),
                    o.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            getLogger().warning("Could not write connection.json: " + e.getMessage());
        }
    }

    /** Seeds _example.yml (documented template) without ever overwriting it. */
    private void copyExample(File games) {
        // The leading underscore makes GameProfileLoader skip this template, so seeding it
        // registers no game.
        File target = new File(games, "_example.yml");
        if (target.exists()) return;
        try (InputStream in = getResource("games/_example.yml")) {
            // REPLACE_EXISTING only matters if the file appears between the exists check and the
            // copy.
            if (in != null) Files.copy(in, target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ignored) { /* template is cosmetic */ }
    }

    // ── Live player list → launcher ──────────────────────────────────────
    private void pushPlayers(Player leaving) {
        if (server == null) return;
        JsonArray arr = new JsonArray();
        // The quitting player is passed in so it is left out even if the server still lists it as
        // online during the quit event.
        for (Player p : Bukkit.getOnlinePlayers()) if (p != leaving) arr.add(p.getName());
        JsonObject o = new JsonObject();
        o.add("players", arr);
        server.broadcast("players", o);
    }

    /**
     * MONITOR runs after handlers of every other priority, so the broadcast sees the event's final
     * state.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) { pushPlayers(null); }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) { pushPlayers(e.getPlayer()); }
}
