/*
 * Handles the /lub admin command and its tab completion, fetching the bridge server from the
 * plugin on each command. onCommand picks a subcommand from the first argument, defaulting to
 * status, and then does one of these: reports state, toggles the bridge's emergency-stop flag,
 * reloads profiles, lists games, or runs one action on the calling player through the plugin's
 * host. The bridge server can be null, so status, stop and resume check it before use.
 * onTabComplete offers subcommand names and, after "test", core action ids plus "game:action" ids.
 */
package com.selvevan.bridge.paper;

import com.google.gson.JsonObject;
import com.selvevan.bridge.core.ActionResult;
import com.selvevan.bridge.core.BridgeServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/** In-game admin commands for the bridge. */
final class LubCommand implements TabExecutor {

    private final SelveVanBridgePlugin plugin;

    LubCommand(SelveVanBridgePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Lowercasing makes subcommands case-insensitive, so "/lub STOP" behaves like "/lub stop";
        // with no arguments the command falls back to the status report.
        String sub = args.length == 0 ? "status" : args[0].toLowerCase();
        // Null here means no bridge server is running, which the status branch reports and the
        // stop/resume branches skip over.
        BridgeServer b = plugin.bridge();
        switch (sub) {
            case "status" -> {
                sender.sendMessage("§6[SelveVan] §fBridge: " +
                        (b == null ? "§cnot running (see console)" : "§alistening on 127.0.0.1:"
                                + plugin.getConfig().getInt("bridge.port")));
                if (b != null) {
                    sender.sendMessage("§6[SelveVan] §fLauncher sessions: " + b.sessionCount()
                            + "  Emergency stop: " + (b.isStopped() ? "§cON" : "§aoff"));
                    sender.sendMessage("§6[SelveVan] §fActions executed: " + b.actionsExecuted()
                            + "  failed: " + b.actionsFailed());
                }
                sender.sendMessage("§6[SelveVan] §fGames: "
                        + (plugin.loadedGames().isEmpty() ? "none" : String.join(", ", plugin.loadedGames())));
            }
            case "stop" -> {
                // The sender's name goes along with the flag change, so the bridge server receives
                // who turned the stop on or off.
                if (b != null) b.setStopped(true, sender.getName());
                sender.sendMessage("§c[SelveVan] Emergency stop ON - all bridge actions are rejected until /lub resume");
            }
            case "resume" -> {
                if (b != null) b.setStopped(false, sender.getName());
                sender.sendMessage("§a[SelveVan] Bridge actions resumed");
            }
            case "reload" -> {
                plugin.reloadProfiles();
                sender.sendMessage("§6[SelveVan] §fReloaded game profiles: "
                        + String.join(", ", plugin.loadedGames()));
            }
            case "games" -> {
                for (var g : plugin.registry().games()) {
                    sender.sendMessage("§6" + g.id() + "§f (" + g.name() + "): "
                            + String.join(", ", g.actions().keySet()));
                }
                // Checked after the loop so the message only appears when the loop printed
                // nothing.
                if (plugin.registry().games().isEmpty()) sender.sendMessage("No games registered.");
            }
            case "test" -> {
                // The test action targets the sender by name, so only a Player can run it; the
                // pattern variable p supplies that name below.
                if (!(sender instanceof Player p)) { sender.sendMessage("Run /lub test in-game (it targets you)."); return true; }
                if (args.length < 2) { sender.sendMessage("Usage: /lub test <action> e.g. /lub test lightning"); return true; }
                try {
                    // Validation gets an empty parameter object, so the action runs with whatever
                    // the registry produces from no parameters; any exception from validation or
                    // running ends up in the catch below, and only its message is shown.
                    var v = plugin.registry().validate(args[1], new JsonObject());
                    // Fixed viewer values stand in for a real event so placeholder text such as
                    // {user} or {gift} has something to fill, and "simulated" is passed in the
                    // context.
                    ActionResult r = plugin.host().run(v, p.getName(), Map.of("user", "TestViewer", "gift", "Rose", "count", "1", "simulated", "true"));
                    sender.sendMessage((r.ok() ? "§a" : "§c") + "[SelveVan] " + r.code() + ": " + r.message());
                } catch (Exception e) {
                    sender.sendMessage("§c[SelveVan] " + e.getMessage());
                }
            }
            default -> sender.sendMessage(
                    "§6/lub§f status | stop | resume | reload | games | test <action>");
        }
        // Returning true on every path keeps Bukkit from printing the command's usage text;
        // unknown subcommands get the help line from the default case instead.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // First argument completes against the six subcommand names.
        if (args.length == 1) return filter(List.of("status", "stop", "resume", "reload", "games", "test"), args[0]);
        if (args.length == 2 && args[0].equalsIgnoreCase("test")) {
            // Core action ids are offered bare, and each game's actions are added as
            // "gameId:action".
            List<String> ids = new ArrayList<>(plugin.registry().core().keySet());
            for (var g : plugin.registry().games()) {
                for (String a : g.actions().keySet()) ids.add(g.id() + ":" + a);
            }
            return filter(ids, args[1]);
        }
        return List.of();
    }

    /**
     * Only the typed prefix is lowercased, so "ST" still matches "status" and "stop", while
     * candidates are compared exactly as stored.
     */
    private static List<String> filter(List<String> all, String prefix) {
        return all.stream().filter(s -> s.startsWith(prefix.toLowerCase())).toList();
    }
}
