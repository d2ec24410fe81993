/*
 * Stand-in Paper server (not Paper): a main thread ticking 20 times a second, one flat world, plugins
 * loaded from the jars in plugins/ of the folder it runs in, the DropperRNG, DropperBoard and
 * WatermelonSave stand-ins when the start command names them, the two dropper datapack functions that
 * change dp_cfg, and a console. Every change it makes to the world or a player is printed as one line.
 */
package com.selvevan.standin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server {
    /** The add-on stand-ins a start command may name, with their plugin.yml commands. */
    private static final Map<String, Map<String, Object>> ADDONS = Map.of(
            "DropperRNG", Map.of("rng", Map.of("usage", "/rng reload")),
            "DropperBoard", Map.of("dropperboard", Map.of("usage", "/dropperboard chat <name> <text> | follow <name>")),
            "WatermelonSave", Map.of("galaxyreset", Map.of("usage", "/galaxyreset <handle> --player=<name>"),
                    "watermelonsave", Map.of("usage", "/watermelonsave <handle> --player=<name>")));

    private static final Pattern DROPPER_FUNCTION =
            Pattern.compile("function dropper:(?:config/set \\{key:(\\w+),value:(-?\\d+)}|mode/platform_(on|off))");

    private static volatile StandInServer instance;

    private final File folder;
    private final World world = new World("world");
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager services = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ScoreboardManager scoreboards = new ScoreboardManager();
    private final List<String> lines = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { print(plain(message)); }
        @Override public String getName() { return "CONSOLE"; }
    };
    private Thread mainThread;
    private volatile boolean running;

    private StandInServer(File folder) { this.folder = folder; }

    public static void main(String[] args) throws Exception {
        StandInServer s = start(new File("."), List.of(args));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; s.running && (line = in.readLine()) != null;) {
            if (!line.isBlank()) s.console(line);
        }
        if (!s.running) System.exit(0);
    }

    /** Starts the server in {@code folder} and returns once every plugin is enabled. */
    public static StandInServer start(File folder, List<String> addons) {
        StandInServer s = new StandInServer(folder);
        instance = s;
        s.running = true;
        s.mainThread = new Thread(s::loop, "Server thread");
        s.mainThread.start();
        s.onMain(() -> s.loadPlugins(addons));
        print("Done. Console: join <name> | quit <name> | as <name> <command> | complete <command line> | stop | any command");
        return s;
    }

    public static StandInServer instance() { return instance; }

    /** One line of the server's output: printed, and kept for whoever reads the run. */
    public static void print(String line) {
        StandInServer s = instance;
        if (s != null) synchronized (s.lines) { s.lines.add(line); }
        System.out.println(line);
    }

    public static String plain(String message) { return message.replaceAll("§.", ""); }

    public List<String> lines() {
        synchronized (lines) { return List.copyOf(lines); }
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            scheduler.tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) LockSupport.parkNanos(wait); else next = System.nanoTime();
        }
    }

    private void onMain(Runnable work) {
        if (!running) return;
        CompletableFuture<Void> done = new CompletableFuture<>();
        scheduler.runTask(null, () -> {
            try {
                work.run();
            } catch (RuntimeException e) {
                print("Error: " + e);
            }
            done.complete(null);
        });
        done.join();
    }

    private void loadPlugins(List<String> addons) {
        File dir = new File(folder, "plugins");
        dir.mkdirs();
        for (String name : addons) {
            if (!ADDONS.containsKey(name)) {
                print("No stand-in for " + name + " (known: " + String.join(", ", ADDONS.keySet()) + ")");
                continue;
            }
            JavaPlugin p = name.equals("DropperRNG") ? new DropperRngPlugin() : new AddonStandIn();
            add(p, new PluginMeta(name, "1.0-standin", p.getClass().getName(), ADDONS.get(name)), null);
        }
        File[] jars = Objects.requireNonNullElse(dir.listFiles((d, n) -> n.endsWith(".jar")), new File[0]);
        Arrays.sort(jars);
        // One loader for all plugin jars, so that a plugin sees the classes of the plugins it depends on.
        ClassLoader loader = new URLClassLoader(Arrays.stream(jars).map(StandInServer::url).toArray(URL[]::new),
                getClass().getClassLoader());
        Map<String, List<String>> depends = new HashMap<>();
        for (File jar : jars) {
            try (JarFile j = new JarFile(jar)) {
                // Only plugin.yml is read, whereas Paper also accepts a paper-plugin.yml.
                Map<String, Object> yml = new Yaml().load(j.getInputStream(j.getEntry("plugin.yml")));
                String main = (String) yml.get("main");
                JavaPlugin p = (JavaPlugin) loader.loadClass(main).getDeclaredConstructor().newInstance();
                @SuppressWarnings("unchecked")
                Map<String, Object> cmds = yml.get("commands") instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
                add(p, new PluginMeta((String) yml.get("name"), String.valueOf(yml.get("version")), main, cmds), jar);
                depends.put(p.getName(), Stream.of("depend", "softdepend")
                        .flatMap(k -> yml.get(k) instanceof List<?> l ? l.stream().map(String::valueOf) : Stream.empty()).toList());
            } catch (Exception e) {
                print("Could not load " + jar.getName() + ": " + e);
            }
        }
        // A plugin is enabled after the loaded plugins its plugin.yml names under depend and softdepend
        // (in a cycle, the first waiting one goes); stop disables them in the reverse order.
        List<JavaPlugin> waiting = new ArrayList<>(plugins);
        plugins.clear();
        while (!waiting.isEmpty()) {
            // A depend naming a plugin that was never loaded is ignored, and the plugin is still
            // enabled, whereas Bukkit refuses to load a plugin whose hard depend is missing;
            // loadbefore is not read at all, though Bukkit honours it.
            JavaPlugin next = waiting.stream()
                    .filter(p -> waiting.stream().noneMatch(q -> depends.getOrDefault(p.getName(), List.of()).contains(q.getName())))
                    .findFirst().orElse(waiting.get(0));
            waiting.remove(next);
            plugins.add(next);
        }
        for (JavaPlugin p : plugins) {
            print("Enabling " + p.getName() + " v" + p.getPluginMeta().getVersion());
            try {
                p.setEnabled(true);
            } catch (RuntimeException | LinkageError e) {
                print("Error enabling " + p.getName() + ": " + e);
                p.setEnabled(false);
            }
        }
    }

    private static URL url(File jar) {
        try {
            return jar.toURI().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void add(JavaPlugin p, PluginMeta meta, File jar) {
        p.init(this, meta, new File(new File(folder, "plugins"), meta.getName()), jar);
        plugins.add(p);
        pluginManager.addPlugin(p);
        commands.putAll(p.commands());
    }

    /** A console line, run on the main thread; returns once it has run. */
    public void console(String line) { onMain(() -> consoleNow(line.stripLeading())); }

    private void consoleNow(String line) {
        String[] w = line.split(" +", 2);
        // Only complete keeps a trailing space: it asks for the next word.
        String rest = w.length < 2 ? "" : w[0].equals("complete") ? w[1] : w[1].trim();
        switch (w[0]) {
            case "join" -> join(rest);
            case "quit" -> {
                Player p = player(rest);
                if (p == null) { print(rest + " is not online"); return; }
                pluginManager.callEvent(new PlayerQuitEvent(p));
                players.remove(rest.toLowerCase(Locale.ROOT));
                p.setOnline(false);
                print(p.getName() + " left the game");
            }
            case "as" -> {
                String[] a = rest.split(" +", 2);
                Player p = player(a[0]);
                if (p == null || a.length < 2) print("Usage: as <online player> <command>");
                else dispatchCommand(p, a[1]);
            }
            case "complete" -> {
                String[] parts = rest.replaceFirst("^/", "").split(" ", -1);
                PluginCommand c = commands.get(parts[0].toLowerCase(Locale.ROOT));
                List<String> r = c == null ? List.of()
                        : c.tabComplete(console, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
                print("Completions: " + (r.isEmpty() ? "(none)" : String.join(", ", r)));
            }
            case "stop" -> {
                for (int i = plugins.size() - 1; i >= 0; i--) {
                    print("Disabling " + plugins.get(i).getName());
                    try {
                        plugins.get(i).setEnabled(false);
                    } catch (RuntimeException e) {
                        print("Error disabling " + plugins.get(i).getName() + ": " + e);
                    }
                }
                // Online players are never disconnected here, whereas a real server also removes
                // every online player as it shuts down.
                running = false;
                print("Server stopped");
            }
            default -> dispatchCommand(console, line.trim());
        }
    }

    private void join(String name) {
        if (!name.matches("[A-Za-z0-9_]{1,16}")) { print("Usage: join <player name>"); return; }
        if (player(name) != null) { print(name + " is already online"); return; }
        Player p = new Player(name, world.getSpawnLocation());
        players.put(name.toLowerCase(Locale.ROOT), p);
        // The join line is fixed and printed before listeners run; in Bukkit the join message is
        // held by PlayerJoinEvent, so a listener can change or clear it before it is broadcast.
        print(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(p));
    }

    /**
     * A plugin's command runs its executor; scoreboard and tag change the stand-in's own state; any
     * other command is printed as run and accepted, as a server with the game installed would, and a
     * dropper function may change dp_cfg.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.trim().replaceFirst("^/", "");
        String[] words = line.split(" +");
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand c = commands.get(label);
        if (c != null) {
            c.execute(sender, label, args);
            return true;
        }
        try {
            switch (label) {
                case "scoreboard" -> scoreboard(args);
                case "tag" -> tag(args);
                default -> {
                    print("[" + sender.getName() + " ran] " + line);
                    dropperFunction(line);
                }
            }
        } catch (IllegalArgumentException e) {
            sender.sendMessage(e.getMessage());
        }
        // Returns true even for a command nothing handles, whereas Bukkit's CraftServer reports an
        // unknown command and returns false.
        return true;
    }

    private void scoreboard(String[] a) {
        Scoreboard board = scoreboards.getMainScoreboard();
        // Only objectives add and players set are understood, and the criteria word is taken
        // unchecked with no room for a display name; vanilla scoreboard has many more forms,
        // validates the criteria and accepts an optional display name.
        if (a.length == 4 && a[0].equals("objectives") && a[1].equals("add")) {
            board.registerNewObjective(a[2]);
            print("Created the objective " + a[2] + " (" + a[3] + ")");
        } else if (a.length == 5 && a[0].equals("players") && a[1].equals("set")) {
            Objective o = board.getObjective(a[3]);
            if (o == null) throw new IllegalArgumentException("Unknown scoreboard objective " + a[3]);
            o.getScore(a[2]).setScore(Integer.parseInt(a[4]));
            print("Set " + a[3] + " of " + a[2] + " to " + a[4]);
        } else {
            throw new IllegalArgumentException("Usage: scoreboard objectives add <name> <criteria> | scoreboard players set <entry> <objective> <score>");
        }
    }

    /**
     * Stands in for the two dropper datapack functions whose effect the plugin reads back: while dp_cfg
     * exists, config/set {key:K,value:V} sets #K to V and mode/platform_on|off sets #platform to 1|0.
     * Nothing else of the datapack is rebuilt.
     */
    private void dropperFunction(String line) {
        Objective cfg = scoreboards.getMainScoreboard().getObjective("dp_cfg");
        Matcher m = DROPPER_FUNCTION.matcher(line);
        if (cfg == null || !m.matches()) return;
        if (m.group(1) != null) cfg.getScore("#" + m.group(1)).setScore(Integer.parseInt(m.group(2)));
        else cfg.getScore("#platform").setScore(m.group(3).equals("on") ? 1 : 0);
    }

    private void tag(String[] a) {
        // Takes a single online player's name as target, whereas vanilla tag also accepts
        // selectors such as @a or @s and has a list form.
        Player p = a.length == 3 ? player(a[0]) : null;
        if (p == null || !(a[1].equals("add") || a[1].equals("remove")))
            throw new IllegalArgumentException("Usage: tag <online player> add|remove <tag>");
        if (a[1].equals("add")) p.getScoreboardTags().add(a[2]); else p.getScoreboardTags().remove(a[2]);
        print("Tag " + a[2] + (a[1].equals("add") ? " added to " : " removed from ") + p.getName());
    }

    public Player player(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }
    public Collection<Player> onlinePlayers() { return List.copyOf(players.values()); }
    public CommandSender consoleSender() { return console; }
    public BukkitScheduler scheduler() { return scheduler; }
    public ScoreboardManager scoreboards() { return scoreboards; }
    public ServicesManager services() { return services; }
    public boolean isMainThread() { return Thread.currentThread() == mainThread; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
}
