/*
 * Exposes the Freefall Legends Dropper datapack to the bridge by reading its scoreboard
 * objectives, running its commands, and reporting what the game actually kept. Every scoreboard
 * read and write is meant for the server main thread: read() and write() reach it through onMain.
 * poll() runs there on a repeating timer. readNow() is the single source of setting state, shared
 * by panel reads, write confirmations and polling. The lastSettings snapshot is shared between
 * write() and poll() so that a change made from a panel is not echoed back as an in-game change.
 * The optional DropperRNG plugin is looked up lazily, and settings or actions that need it report
 * unavailable when it is absent.
 */
package com.selvevan.bridge.paper;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.selvevan.bridge.core.ActionRegistry;
import com.selvevan.bridge.core.ActionResult;
import com.selvevan.bridge.core.DropperGame;
import com.selvevan.bridge.core.SettingSpec;

import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;

/**
 * The FREEFALL LEGENDS DROPPER adapter (Paper-side: it reads the datapack's
 * scoreboard objectives and runs its functions/commands).
 *
 * - ENGINE: the datapack's objectives (dp_*) are read straight from the scoreboard;
 *   settings are written through the game's own setting command and then re-read.
 * - RNG: DropperRNG is a SEPARATE plugin; when present its wheel is driven through
 *   {@link RngIntegration}. RNG settings degrade to unavailable when it isn't installed.
 */
final class DropperAdapter {
    private final SelveVanBridgePlugin plugin;
    /**
     * Stays null while DropperRNG is absent, disabled or incompatible; rng() retries the lookup on
     * each call until it succeeds.
     */
    private RngIntegration rng;
    /**
     * Serialized settings values plus the availability flag from the last poll or write; it starts
     * empty, which poll treats as having no baseline yet.
     */
    private String lastSettings = "";
    /**
     * JSON text of the last broadcast progress, used to send progress only when it differs.
     */
    private String lastProgress = "";

    DropperAdapter(SelveVanBridgePlugin plugin) { this.plugin = plugin; }

    void start(ActionRegistry registry) {
        // Registers under the adapter owner, so GameProfileLoader clearing its own "profiles"
        // games on reload leaves this game in place.
        registry.registerGame(DropperGame.ID, DropperGame.NAME, ActionRegistry.ADAPTER_OWNER, DropperGame.actions());
        // Resolved here once for the startup log line; if it is still null, later rng() calls try
        // again, so a DropperRNG enabled after this point is still picked up.
        rng = createRng();
        // Settings change in-game (clicking the world buttons) and players progress: broadcast real changes to the panel.
        Bukkit.getScheduler().runTaskTimer(plugin, this::poll, 40L, 20L);
        plugin.getLogger().info("FREEFALL LEGENDS DROPPER adapter ready"
                + " (datapack " + (datapackLoaded() ? "detected" : "not loaded yet")
                + ", DropperRNG " + (rng != null ? "mode " + rng.mode() : "not installed") + ")");
    }

    RngIntegration rng() {
        // Lazy retry: a null result is not cached as final, so each call while DropperRNG is
        // missing repeats the plugin lookup.
        if (rng == null) rng = createRng();
        return rng;
    }

    private RngIntegration createRng() {
        Plugin p = Bukkit.getPluginManager().getPlugin("DropperRNG");
        // A missing or disabled DropperRNG yields null, which callers turn into "unavailable"
        // responses.
        if (p == null || !p.isEnabled()) return null;
        try {
            return RngIntegration.tryCreate(plugin, this);
        } catch (LinkageError e) {
            plugin.getLogger().warning("This DropperRNG version is not compatible with the bridge (" + e + "); RNG wheel unavailable.");
            return null;
        }
    }

    // ── Scoreboard reads (main thread) ───────────────────────────────────
    private static Scoreboard board() { return Bukkit.getScoreboardManager().getMainScoreboard(); }

    /**
     * The datapack counts as loaded only when its config objective exists on the main scoreboard.
     */
    boolean datapackLoaded() { return board().getObjective(DropperGame.CONFIG_OBJECTIVE) != null; }

    /**
     * Returns null both when the objective does not exist and when the entry has no score, so
     * callers cannot tell those cases apart.
     */
    private static Integer score(String objective, String entry) {
        Objective o = board().getObjective(objective);
        if (o == null) return null;
        Score s = o.getScore(entry);
        return s.isScoreSet() ? s.getScore() : null;
    }

    /** The player's level, capped at 100. */
    OptionalInt levelOf(Player p) {
        Integer v = score(DropperGame.LEVEL_OBJECTIVE, p.getName());
        // Only the upper bound is clamped, so 130 becomes 100 while negative scores pass through
        // unchanged.
        return v == null ? OptionalInt.empty() : OptionalInt.of(Math.min(100, v));
    }

    /**
     * Builds the full setting state: each setting lands in either "values" or "unavailable". The
     * exception is config-backed settings while the datapack is not loaded, which appear in
     * neither, and the top-level reason explains why.
     */
    JsonObject readNow() {
        JsonObject o = new JsonObject();
        boolean loaded = datapackLoaded();
        o.addProperty("available", loaded);
        if (!loaded) o.addProperty("reason", "The FREEFALL LEGENDS DROPPER datapack is not loaded on this server (no dp_cfg scoreboard). Check /datapack list.");

        JsonObject values = new JsonObject();
        JsonObject unavailable = new JsonObject();
        RngIntegration r = rng();
        for (SettingSpec s : DropperGame.settings()) {
            switch (s.apply) {
                case CONFIG_SET, PLATFORM_MODE -> {
                    // Config-backed settings are stored as fake-player entries prefixed with "#",
                    // so key "x" is read from entry "#x" of the config objective.
                    Integer v = loaded ? score(DropperGame.CONFIG_OBJECTIVE, "#" + s.key) : null;
                    if (v != null) values.addProperty(s.key, v);
                    else if (loaded) unavailable.addProperty(s.key, "not set in the game yet (run /reload once)");
                }
                // The bridge's own toggle is reported as 1 or 0 from plugin config, defaulting to
                // on when the key is absent.
                case BRIDGE -> values.addProperty(s.key, plugin.getConfig().getBoolean("adapters.dropper.rng-enabled", true) ? 1 : 0);
                case RNG_MODE -> {
                    if (r == null) unavailable.addProperty(s.key, "DropperRNG is not installed or not enabled");
                    else values.addProperty(s.key, "api".equals(r.mode()) ? 1 : 0);
                }
            }
        }
        o.add("values", values);
        o.add("unavailable", unavailable);
        if (r != null) o.addProperty("rngMode", r.mode());
        // Timestamp in epoch milliseconds, so each read serializes differently; poll compares only
        // "values" and "available" for this reason.
        o.addProperty("readAt", System.currentTimeMillis());
        return o;
    }

    /**
     * Completes immediately when called on the main thread, otherwise after the next scheduled
     * tick.
     */
    CompletableFuture<JsonObject> read() { return onMain(this::readNow); }

    // ── Writes (main thread) ─────────────────────────────────────────────
    CompletableFuture<JsonObject> write(SettingSpec spec, int value) {
        // Returns a result with ok, actual, acknowledged and message. Precondition and command
        // failures return early through fail() without re-reading the state.
        return onMain(() -> {
            JsonObject r = new JsonObject();
            try {
                switch (spec.apply) {
                    case CONFIG_SET, PLATFORM_MODE -> {
                        if (!datapackLoaded())
                            return fail(r, "DATAPACK_MISSING", "The FREEFALL LEGENDS DROPPER datapack is not loaded on this server.");
                        // Going through the game command is synchronous; the states
                        // are re-read below either way.
                        boolean ran = Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                                DropperGame.settingCommand(spec, value));
                        if (!ran)
                            return fail(r, "COMMAND_FAILED", "The game did not accept the change (is the datapack enabled?)");
                    }
                    case BRIDGE -> {
                        // Any value other than 1 stores false, so a request of 2 is saved as off
                        // and later reported as actual 0, not acknowledged.
                        plugin.getConfig().set("adapters.dropper.rng-enabled", value == 1);
                        plugin.saveConfig();
                    }
                    case RNG_MODE -> {
                        RngIntegration ri = rng();
                        if (ri == null) return fail(r, "UNAVAILABLE", "DropperRNG is not installed or not enabled on this server.");
                        // Passes true only for 1, mirroring readNow, which reports mode "api" as
                        // 1.
                        ri.setApplyMode(value == 1);
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Setting " + spec.key + " failed", e);
                return fail(r, "ERROR", e.getClass().getSimpleName() + ": " + e.getMessage());
            }
            // Truth-report: re-read the actual state and say whether the game kept what we sent.
            JsonObject state = readNow();
            JsonObject values = state.getAsJsonObject("values");
            // A setting absent from "values" (for example one listed as unavailable) yields null,
            // which makes ok false.
            Integer actual = values.has(spec.key) ? values.get(spec.key).getAsInt() : null;
            r.addProperty("ok", actual != null);
            if (actual != null) r.addProperty("actual", actual); else r.add("actual", JsonNull.INSTANCE);
            // acknowledged is true only when the re-read value equals the request, so a game that
            // clamps 15 to 10 returns ok true, acknowledged false and actual 10.
            r.addProperty("acknowledged", actual != null && actual == value);
            r.addProperty("message", actual == null
                    ? "The game did not report a value for " + spec.label
                    : actual == value
                            ? spec.label + " is now " + describe(spec, actual)
                            : "The game kept " + spec.label + " at " + describe(spec, actual) + " (it rejected or clamped " + value + ")");
            r.add("state", state);
            // Uses the same key format as poll, so the next poll sees no change and does not
            // re-broadcast this panel-made change as origin "game".
            lastSettings = values.toString() + state.get("available");
            return r;
        });
    }

    private static String describe(SettingSpec s, int v) {
        // Toggles show ON only for exactly 1; every other number shows OFF.
        if (s.type == SettingSpec.Type.TOGGLE) return v == 1 ? "ON" : "OFF";
        // Choices map an index to its option label when in range: with options [a, b, c], 1 shows
        // "b" and 5 falls through to "5".
        if (s.type == SettingSpec.Type.CHOICE && v >= 0 && v < s.options.size()) return s.options.get(v);
        return String.valueOf(v);
    }

    /**
     * Mutates and returns the caller's object so failures share the ok, code, message and
     * acknowledged fields.
     */
    private static JsonObject fail(JsonObject r, String code, String message) {
        r.addProperty("ok", false);
        r.addProperty("code", code);
        r.addProperty("message", message);
        r.addProperty("acknowledged", false);
        return r;
    }

    // ── Progress (the launcher learns "how far has each player climbed?") ──
    JsonObject progressNow() {
        // One entry per online player; level, deaths and wins are omitted when the player has no
        // score in that objective.
        JsonObject o = new JsonObject();
        JsonArray players = new JsonArray();
        for (Player p : Bukkit.getOnlinePlayers()) {
            JsonObject pl = new JsonObject();
            pl.addProperty("name", p.getName());
            Integer level = score(DropperGame.LEVEL_OBJECTIVE, p.getName());
            // The raw level score is expanded by DropperGame.levelInfo; unlike levelOf, no cap is
            // applied here.
            if (level != null) pl.add("level", DropperGame.levelInfo(level));
            Integer deaths = score(DropperGame.DEATHS_OBJECTIVE, p.getName());
            if (deaths != null) pl.addProperty("deaths", deaths);
            Integer wins = score(DropperGame.WINS_OBJECTIVE, p.getName());
            if (wins != null) pl.addProperty("wins", wins);
            pl.addProperty("playing", p.getScoreboardTags().contains("dp_play")); // true = in the course now
            players.add(pl);
        }
        o.addProperty("game", DropperGame.ID);
        o.addProperty("datapack", datapackLoaded());
        o.add("players", players);
        return o;
    }

    /**
     * Settings changed in-game (someone clicked a world block) → broadcast the real state to
     * every connected panel. Player progress is broadcast whenever it changes.
     */
    private void poll() {
        try {
            JsonObject state = readNow();
            // Including availability means loading or unloading the datapack also counts as a
            // settings change, even if the values text is unchanged.
            String key = state.getAsJsonObject("values").toString() + state.get("available");
            if (!Objects.equals(key, lastSettings)) {
                boolean first = lastSettings.isEmpty();
                lastSettings = key;
                // The first snapshot only sets the baseline, so startup does not broadcast a
                // spurious in-game change.
                if (!first) {
                    JsonObject e = new JsonObject();
                    e.addProperty("game", DropperGame.ID);
                    e.add("state", state);
                    e.addProperty("origin", "game"); // clicked in-world, not from a panel
                    plugin.broadcast("settings", e);
                }
            }
            JsonObject progress = progressNow();
            String pk = progress.toString();
            // Progress has no baseline skip: the first poll always broadcasts, and so does any
            // later change.
            if (!pk.equals(lastProgress)) {
                lastProgress = pk;
                plugin.broadcast("progress", progress);
            }
        } catch (RuntimeException e) {
            // Failures are logged at FINE, so a failing one-second poll stays out of the default
            // log output.
            plugin.getLogger().log(Level.FINE, "dropper poll", e);
        }
    }

    // ── Actions (main thread) ────────────────────────────────────────────
    ActionResult run(String action, Map<String, Object> params, Player target, Map<String, String> ctx) {
        // Checked before every branch, so the RNG wheel and LIVE CHAT actions also require the
        // datapack to be loaded.
        if (!datapackLoaded())
            return ActionResult.fail("DATAPACK_MISSING", "The FREEFALL LEGENDS DROPPER datapack is not loaded on this server");

        // RNG wheel → the DropperRNG API (a separate plugin).
        if ("rng_spin".equals(action)) {
            // The launcher toggle is checked before DropperRNG presence, so a turned-off wheel
            // reports DISABLED even when DropperRNG is missing.
            if (!plugin.getConfig().getBoolean("adapters.dropper.rng-enabled", true))
                return ActionResult.fail("DISABLED", "The RNG wheel is turned off in the launcher settings");
            RngIntegration r = rng();
            if (r == null) return ActionResult.fail("UNAVAILABLE", "DropperRNG is not installed or not enabled on this server");
            // The requester identity is "handle", falling back to "user", then to an empty string.
            // The bridge puts every context key in, a missing one as "", so a blank handle falls back.
            String handle = ctx.getOrDefault("handle", "");
            return r.spin(target, handle.isBlank() ? ctx.getOrDefault("user", "") : handle);
        }

        // LIVE CHAT → DropperBoard (a SEPARATE plugin, driven through its own console command).
        if ("board".equals(action)) {
            if (!Bukkit.getPluginManager().isPluginEnabled("DropperBoard"))
                return ActionResult.fail("UNAVAILABLE", "DropperBoard (the LIVE CHAT wall) is not installed or not enabled on this server. Reinstall FREEFALL LEGENDS DROPPER in Setup.");
            // A null command means there was nothing to display, reported as EMPTY without
            // dispatching.
            String board = DropperGame.boardCommand(ctx.get("type"), ctx.get("handle"), ctx.get("user"), ctx.get("comment"));
            if (board == null) return ActionResult.fail("EMPTY", "The chat message had no text to show");
            if (!Bukkit.dispatchCommand(Bukkit.getConsoleSender(), board))
                return ActionResult.fail("COMMAND_FAILED", "DropperBoard did not accept the message");
            return ActionResult.submitted("Shown on the LIVE CHAT wall");
        }

        // Every remaining action maps to a command here, and some actions get player-specific
        // suffixes appended below.
        String cmd = DropperGame.commandFor(action, params, ctx.getOrDefault("handle", ""));

        // Punches can be toggled off in the game (dp_punch #punch = 0): refuse cleanly.
        if ("punch".equals(action) && Integer.valueOf(0).equals(score("dp_punch", "#punch")))
            return ActionResult.fail("PUNCHES_OFF", "Punches are turned off. Turn them on (Punches on) to use this gift.");

        if ("punch".equals(action)) cmd += " " + target.getName();
        // WatermelonSave → its global commands pick a target with --player.
        if ("galaxy_reset".equals(action) || "watermelon_save".equals(action)) {
            if (!Bukkit.getPluginManager().isPluginEnabled("WatermelonSave"))
                return ActionResult.fail("UNAVAILABLE", "WatermelonSave is not installed or not enabled on this server. Reinstall FREEFALL LEGENDS DROPPER in Setup.");
            cmd += " --player=" + target.getName();
        }

        // One honest signal (the game has no success receipt): the player's level before.
        Integer before = score(DropperGame.LEVEL_OBJECTIVE, target.getName());
        boolean ok = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
        if (!ok) return ActionResult.fail("COMMAND_FAILED", "The game did not accept " + cmd);
        JsonObject d = new JsonObject();
        // A "function ..." command is reported by its function id, so "function a:b" gives
        // function "a:b".
        if (cmd.startsWith("function ")) d.addProperty("function", cmd.substring("function ".length()));
        else d.addProperty("command", cmd);
        if (before != null) d.addProperty("levelBefore", before);
        return new ActionResult(true, false, "SUBMITTED", "Ran " + cmd, d);
    }

    /** Run work on the main thread and future the result. */
    private <T> CompletableFuture<T> onMain(Supplier<T> work) {
        // Exceptions inside work are captured into the future in both branches rather than thrown
        // to the caller or scheduler.
        CompletableFuture<T> f = new CompletableFuture<>();
        if (Bukkit.isPrimaryThread()) {
            try { f.complete(work.get()); } catch (Throwable t) { f.completeExceptionally(t); }
            return f;
        }
        Bukkit.getScheduler().runTask(plugin, () -> {
            try { f.complete(work.get()); } catch (Throwable t) { f.completeExceptionally(t); }
        });
        return f;
    }

}
