package com.selvevan.bridge.core;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Knowledge pack for FREEFALL LEGENDS DROPPER: the dropper:... function ids, the config objectives,
 * the settings catalogue and the actions the bridge can trigger.
 */
public final class DropperGame {
    /**
     * Stable game id for this pack, distinct from the display NAME below.
     */
    public static final String ID = "dropper";
    public static final String NAME = "FREEFALL LEGENDS DROPPER";

    // Scoreboard objectives.
    public static final String CONFIG_OBJECTIVE = "dp_cfg";
    public static final String LEVEL_OBJECTIVE = "dp_level";
    public static final String DEATHS_OBJECTIVE = "dp_deaths";
    public static final String WINS_OBJECTIVE = "dp_wins";

    /**
     * Static members only, never instantiated.
     */
    private DropperGame() {}

    /**
     * Events the in-game pack exposes through its own event settings. We select the event id and
     * the pack applies the configured behaviour.
     */
    public static final List<String> EVENTS = List.of("follow", "share", "sub", "like_goal", "combo",
            "gift_small", "gift_medium", "gift_large", "gift_huge", "gift_help",
            "chat_up", "chat_down", "chat_storm", "custom1", "custom2", "custom3", "custom4",
            "custom5", "custom6", "custom7", "custom8");

    /** Level effects / host actions, each a dropper:fx function. */
    public static final Map<String, String> EFFECTS = linked(
            "abyss", "Send to the Abyss (lowest negative level)",
            "skip", "Skip the current level",
            "reset", "Restart the current level",
            "random", "Random level 1–100",
            "checkpoint", "Back to checkpoint / stage start",
            "stage_up", "Jump to the next stage",
            "boss", "Jump to the current stage boss",
            "assist", "Assist: slow falling + night vision",
            "hard", "Hard: heavy gravity + darkness",
            "blind", "Blindness",
            "nausea", "Nausea",
            "darkness", "Darkness pulses",
            "updraft", "Updraft (levitation)",
            "heavy", "Heavy gravity",
            "lightning", "Lightning flash (visual)",
            "fireworks", "Fireworks");

    /** TikTok handle grammar: 1–24 chars from [A-Za-z0-9_.]. */
    private static final Pattern HANDLE = Pattern.compile("[A-Za-z0-9_.]{1,24}");

    /**
     * The settings catalogue (stable keys, kind, group, doc). The bridge builds its settings schema
     * and validates writes against this; {@link SettingSpec#apply} decides how a value is applied.
     */
    public static List<SettingSpec> settings() {
        // A new list is built on every call, so callers can change what they get back without
        // touching later results. The order here is the order the settings appear in the schema.
        List<SettingSpec> s = new ArrayList<>();
        // Game rules
        s.add(SettingSpec.toggle("platform", "Start platform", "game", 0,
                "A platform under each level start. Off = pure freefall (default).")
                .applyWith(SettingSpec.Apply.PLATFORM_MODE));
        s.add(SettingSpec.toggle("practice", "Practice mode", "game", 0,
                "Clearing replays the same level; deaths are not counted."));
        s.add(SettingSpec.toggle("negative", "Negative levels", "game", 1,
                "Allow falling into the Abyss (levels −1…−50)."));
        // The range −50…−1 matches the Abyss levels named in the "negative" doc.
        s.add(SettingSpec.number("negmin", "Lowest negative level", "game", -50, -1, -50,
                "The deepest Abyss level."));
        s.add(SettingSpec.toggle("hardcore", "Hardcore", "game", 0,
                "Every fail drops one level."));
        s.add(SettingSpec.number("failpenalty", "Levels lost per fail", "game", 0, 50, 0,
                "0 = no penalty."));
        s.add(SettingSpec.choice("cpmode", "Fail floor", "game", List.of("No floor", "Stage start", "Saved checkpoint"), 0,
                "Fail penalties never go below this."));
        s.add(SettingSpec.choice("order", "Level order", "game", List.of("Sequential", "Random"), 0, null));
        // The range reaches into the Abyss (negative ids) and 0, which levelInfo labels "Lobby".
        s.add(SettingSpec.number("startlevel", "Start level", "game", -50, 100, 1,
                "Where start/restart puts new players."));
        // 103 is the top id levelInfo knows: 100–103 are Level 100 stages 1–4.
        s.add(SettingSpec.number("unlock", "Highest reachable level", "game", 1, 103, 103,
                "100–103 = Level 100 stages 1–4."));
        s.add(SettingSpec.choice("bossmode", "Level 100 difficulty", "game",
                List.of("Normal", "Story (no crossing hazards)", "Brutal (death → stage 1)"), 0, null));
        s.add(SettingSpec.choice("aftermode", "After beating Level 100", "game",
                List.of("Back to lobby", "Restart at start level"), 1, null));
        s.add(SettingSpec.toggle("speedrun", "Speedrun timer", "game", 0, null));
        // Hazards
        s.add(SettingSpec.toggle("hazards", "Moving hazards", "hazards", 1,
                "Fans, rings and sliding walls on levels 31–100. Off = frozen."));
        s.add(SettingSpec.toggle("hz_fan", "Fans / blades", "hazards", 1, null));
        s.add(SettingSpec.toggle("hz_ring", "Spinning rings", "hazards", 1, null));
        s.add(SettingSpec.toggle("hz_slider", "Sliding walls", "hazards", 1, null));
        s.add(SettingSpec.toggle("hz_deco", "Decorative hazards", "hazards", 1,
                "Hazards that never cross the route. Off = fewer block updates."));
        s.add(SettingSpec.toggle("nearmiss", "Near-miss whoosh", "hazards", 1, null));
        // Viewer events
        s.add(SettingSpec.toggle("events", "Gift effects active", "events", 1,
                "Off = the game ignores all TikTok events (stream paused)."));
        s.add(SettingSpec.toggle("allowskip", "Allow level-skipping gifts", "events", 1,
                "Off = skip / up / stage up / boss / random gifts are ignored."));
        s.add(SettingSpec.number("evmax", "Max events per second", "events", 1, 40, 6,
                "Anti-spam: extra events are dropped."));
        s.add(SettingSpec.number("evlock", "Priority lock (ticks)", "events", 0, 200, 20, null));
        s.add(SettingSpec.number("like_goal", "Likes per like-goal", "events", 1, 1_000_000, 500, null));
        s.add(SettingSpec.number("combo_min", "Combo minimum streak", "events", 1, 10000, 10, null));
        s.add(SettingSpec.toggle("attrib", "Show viewer names", "events", 1, null));
        s.add(SettingSpec.toggle("evchat", "Log events in chat", "events", 0, null));
        // HUD
        s.add(SettingSpec.choice("hudmode", "HUD style", "hud",
                List.of("Compact", "Minimal", "Cinematic", "Off"), 0, null));
        s.add(SettingSpec.choice("hudtheme", "HUD theme", "hud",
                List.of("Gold", "Neon", "Mono", "Fire"), 0, null));
        s.add(SettingSpec.number("hudrate", "HUD refresh (ticks)", "hud", 2, 40, 10, null));
        s.add(SettingSpec.toggle("hud_level", "Show level", "hud", 1, null));
        s.add(SettingSpec.toggle("hud_deaths", "Show deaths", "hud", 1, null));
        s.add(SettingSpec.toggle("hud_stage", "Show zone", "hud", 0, null));
        s.add(SettingSpec.toggle("hud_diff", "Show difficulty tier", "hud", 0, null));
        s.add(SettingSpec.toggle("hud_time", "Show timer", "hud", 0, null));
        s.add(SettingSpec.toggle("notify", "Notifications", "hud", 1,
                "Brief action-bar notices for clears, splats and gifts."));
        s.add(SettingSpec.number("notifyticks", "Notification length (ticks)", "hud", 10, 100, 30, null));
        s.add(SettingSpec.toggle("bosstitles", "Boss titles", "hud", 0, null));
        s.add(SettingSpec.toggle("milestones", "Victory title", "hud", 1, null));
        // Effects
        s.add(SettingSpec.choice("particles", "Particles", "effects",
                List.of("Off", "Low", "Normal", "High"), 2, null));
        s.add(SettingSpec.toggle("clearfx", "Level-clear effects", "effects", 1, null));
        s.add(SettingSpec.toggle("deathfx", "Splat effects", "effects", 1, null));
        s.add(SettingSpec.toggle("milestonefx", "Milestone celebrations", "effects", 1, null));
        s.add(SettingSpec.toggle("streakmsg", "Death-streak messages", "effects", 1, null));
        s.add(SettingSpec.number("respawn", "Respawn delay (ticks)", "effects", 0, 40, 0, null));
        s.add(SettingSpec.toggle("perfsafe", "Performance-safe mode", "effects", 0,
                "Decorative hazards off, particles low."));
        // RNG wheel (DropperRNG)
        s.add(SettingSpec.toggle("rng_enabled", "RNG wheel", "rng", 1,
                "Allow gifts to spin the DropperRNG wheel.")
                .applyWith(SettingSpec.Apply.BRIDGE));
        s.add(SettingSpec.toggle("rng_apply", "Wheel changes levels", "rng", 0,
                "On = DropperRNG 'api' mode: the result moves the player through the dropper's "
                + "own level routine. Off = 'preview' (show only).")
                .applyWith(SettingSpec.Apply.RNG_MODE));
        return s;
    }

    public static Map<String, SettingSpec> settingsByKey() {
        Map<String, SettingSpec> m = new LinkedHashMap<>();
        // Keys are unique here. A repeated key would keep its first position but take the later
        // spec.
        for (SettingSpec s : settings()) m.put(s.key, s);
        return m;
    }

    /** Serialize the catalogue for the dashboard schema endpoint. */
    public static JsonObject settingsSchema() {
        JsonObject o = new JsonObject();
        JsonObject list = new JsonObject();
        // Gson's JsonObject keeps insertion order, so the dashboard sees the catalogue order. A
        // repeated key would replace the earlier entry.
        for (SettingSpec s : settings()) list.add(s.key, s.toJson());
        o.add("settings", list);
        JsonObject groups = new JsonObject();
        groups.addProperty("game", "Game rules");
        groups.addProperty("hazards", "Moving hazards");
        groups.addProperty("events", "Viewer events");
        groups.addProperty("hud", "HUD");
        groups.addProperty("effects", "Effects");
        groups.addProperty("rng", "RNG wheel (DropperRNG)");
        o.add("groups", groups);
        o.addProperty("name", NAME);
        return o;
    }

    /** The action surface: allowlisted, typed actions. No raw commands. */
    public static Map<String, GameAction> actions() {
        // Insertion order is the order the actions are listed. A later put with an existing id
        // would replace the earlier action.
        Map<String, GameAction> m = new LinkedHashMap<>();

        // Fire a gift/like/chat event through the pack's own event settings.
        m.put("event", GameAction.adapter("event", "Dropper event (uses your in-game event settings)",
                Map.of("event", ParamSpec.enumOf(EVENTS, "gift_small", "Event"))));

        // Level fx (level_up/level_down map onto the pack's up/down functions).
        m.put("level_up", GameAction.adapter("level_up", "Levels up",
                Map.of("levels", ParamSpec.integer(1, 100, 1, "Levels"))));
        m.put("level_down", GameAction.adapter("level_down", "Levels down",
                Map.of("levels", ParamSpec.integer(1, 100, 1, "Levels"))));

        // EFFECTS is a LinkedHashMap (see linked), so the effects keep their declared order after
        // level_up/level_down.
        for (Map.Entry<String, String> e : EFFECTS.entrySet()) {
            m.put(e.getKey(), GameAction.adapter(e.getKey(), e.getValue(), Map.of()));
        }

        // Spin the RNG wheel.
        m.put("rng_spin", GameAction.adapter("rng_spin", "Spin the RNG wheel (DropperRNG)", Map.of()));

        // Galaxy reset (WatermelonSave add-on): back to Level 0 after 60 s unless someone saves.
        m.put("galaxy_reset", GameAction.adapter("galaxy_reset",
                "Galaxy reset: back to Level 0 in 60 s unless someone saves (WatermelonSave)",
                Map.of()));
        // Cancels a pending galaxy reset.
        m.put("watermelon_save", GameAction.adapter("watermelon_save",
                "Watermelon save: cancels a pending Galaxy reset (WatermelonSave)",
                Map.of()));

        // Backward punch, horizontal only, in three strengths.
        m.put("punch", GameAction.adapter("punch", "Punch backward (horizontal only)",
                Map.of("strength", ParamSpec.enumOf(List.of("light", "medium", "heavy"), "medium", "Strength"))));

        // Show a viewer on the LIVE CHAT wall (DropperBoard add-on). The comment can carry arbitrary
        // text, so it is sanitised in boardCommand rather than passed through a command template.
        m.put("board", GameAction.adapter("board", "Show on the LIVE CHAT wall (DropperBoard)", Map.of()));

        return m;
    }

    /**
     * A run of anything that is not a letter or digit (any script), '_' or '.' collapses into one
     * '_'.
     */
    private static final Pattern NOT_NAME = Pattern.compile("[^\\p{L}\\p{N}_.]+");
    /**
     * Control chars, Unicode format chars (zero-width and bidi marks) and the Unicode line and
     * paragraph separators.
     */
    private static final Pattern NOT_TEXT = Pattern.compile("[\\p{Cntrl}\\p{Cf}\\x{2028}\\x{2029}]+");

    /**
     * The DropperBoard command for a viewer event, or {@code null} for a chat message that is empty
     * after cleaning. Handles and comments are viewer-controlled text: names are reduced to word-safe
     * characters, comments lose control and line-break characters, and both are length-capped.
     * Only chat and follow can be shown; any other type throws.
     */
    public static String boardCommand(String type, String handle, String nickname, String comment) {
        // The handle is tried first, then the nickname, and "viewer" only when both clean to
        // nothing.
        String name = boardName(handle);
        if (name.isEmpty()) name = boardName(nickname); // handle was empty after cleaning
        if (name.isEmpty()) name = "viewer";

        // A null type becomes "" and so reaches the throwing default.
        return switch (type == null ? "" : type) {
            case "chat" -> {
                // The bad characters become spaces first, so the following collapse leaves one
                // space: "hi\n\nthere" → "hi there".
                String text = NOT_TEXT.matcher(comment == null ? "" : comment).replaceAll(" ")
                        .replaceAll("\\s+", " ").trim();
                // Trimmed again because the 200-char cut can end on a space.
                if (text.length() > 200) text = text.substring(0, 200).trim();
                // A message that is empty after cleaning yields null rather than an empty wall
                // entry.
                yield text.isEmpty() ? null : "dropperboard chat " + name + " " + text;
            }
            case "follow" -> "dropperboard follow " + name;
            default -> throw new IllegalArgumentException(
                    "The LIVE CHAT wall only shows chat and follows, not " + type + " events");
        };
    }

    /** Display name: leading @ dropped, non-name characters turned into _, edge _ trimmed, 24 chars max. */
    private static String boardName(String raw) {
        // Only one leading '@' is dropped; "@@x" keeps its second '@', which then turns into '_'
        // and is trimmed.
        String n = raw == null ? "" : raw.trim();
        if (n.startsWith("@")) n = n.substring(1);
        // Example: "@jo hn!!" → "jo hn!!" → "jo_hn_" → "jo_hn".
        n = NOT_NAME.matcher(n).replaceAll("_").replaceAll("^_+|_+$", "");
        // The cap is applied after edge trimming, so a 24-char cut can still end in '_'.
        return n.length() > 24 ? n.substring(0, 24) : n;
    }

    /** TikTok handle sanitiser — strips the leading @, enforces 1–24 chars from [A-Za-z0-9_.]. */
    public static String safeHandle(String raw) {
        // Unlike boardName, characters are not rewritten: any character outside the grammar
        // replaces the whole handle with "viewer". "@a.b" → "a.b", but "@a b" → "viewer".
        String h = raw == null ? "" : raw.trim();
        if (h.startsWith("@")) h = h.substring(1);
        return HANDLE.matcher(h).matches() ? h : "viewer";
    }

    /**
     * Build the command the bridge should run for a dropper action, or {@code null} for actions
     * that are not run as a game command. Params go in as macro args.
     */
    public static String commandFor(String action, Map<String, Object> params, String handle) {
        return switch (action) {
            case "event" -> {
                String ev = (String) params.get("event");
                if (!EVENTS.contains(ev)) throw new IllegalArgumentException("Unknown dropper event " + ev);
                // The handle sits inside a quoted macro argument. The safeHandle grammar has no
                // quote or backslash, so it cannot end the string early.
                yield "function dropper:event/" + ev + "_by {user:\"" + safeHandle(handle) + "\"}";
            }
            // levels is concatenated as a bare number into the n: macro argument.
            case "level_up" -> "function dropper:fx/up {n:" + (Integer) params.get("levels") + "}";
            case "level_down" -> "function dropper:fx/down {n:" + (Integer) params.get("levels") + "}";
            // Punch strength maps to the punch1/punch2/punch3 commands.
            case "punch" -> switch ((String) params.getOrDefault("strength", "medium")) {
                case "light" -> "punch1";
                case "medium" -> "punch2";
                case "heavy" -> "punch3";
                default -> throw new IllegalArgumentException("Unknown punch strength " + params.get("strength"));
            };
            // rng_spin and board are not pack commands; callers handle them off this null.
            case "rng_spin", "board" -> null;
            // Galaxy / Watermelon (WatermelonSave): the handle is sanitised.
            case "galaxy_reset" -> "galaxyreset " + safeHandle(handle);
            case "watermelon_save" -> "watermelonsave " + safeHandle(handle);
            // Effects are checked only after the named cases, so an EFFECTS key equal to one of
            // those ids would never reach fx.
            default -> {
                if (EFFECTS.containsKey(action)) yield "function dropper:fx/" + action;
                throw new IllegalArgumentException("Unknown dropper action " + action);
            }
        };
    }

    /**
     * The pack command that applies a setting change: the platform toggle runs its mode function,
     * config values become {@code function dropper:config/set {key:K,value:V}}, and any setting
     * without a game command throws.
     */
    public static String settingCommand(SettingSpec spec, int value) {
        // Validation comes first, so an out-of-range value throws before any command string is
        // built.
        spec.validate(value);
        return switch (spec.apply) {
            // Only 1 selects "on". Every other value that passes validation selects "off".
            case PLATFORM_MODE -> "function dropper:mode/platform_" + (value == 1 ? "on" : "off");
            case CONFIG_SET -> "function dropper:config/set {key:" + spec.key + ",value:" + value + "}";
            // BRIDGE and RNG_MODE settings end up here.
            default -> throw new IllegalArgumentException(spec.key + " is not applied by a game command");
        };
    }

    /** Display info for a level id. */
    public static JsonObject levelInfo(int id) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        // Ids from 100 up are Level 100 stages. 100→1, 101→2, 102→3, 103→4, and anything higher
        // stays at stage 4.
        if (id >= 100) {
            o.addProperty("level", 100);
            o.addProperty("stage", Math.min(4, id - 99));
            o.addProperty("label", "Level 100 · Stage " + Math.min(4, id - 99) + "/4");
        } else if (id < 0) {
            o.addProperty("level", id);
            o.addProperty("label", "Abyss " + id);
        } else {
            o.addProperty("level", id);
            o.addProperty("label", id == 0 ? "Lobby" : "Level " + id);
        }
        // 1–25→1, 26–50→2, 51–75→3, 76 and up (including 100–103)→4. The Lobby (0) and the Abyss
        // give 0.
        int zone = id >= 76 ? 4 : id >= 51 ? 3 : id >= 26 ? 2 : id >= 1 ? 1 : 0;
        o.addProperty("zone", zone);
        return o;
    }

    /**
     * Arguments are key, value pairs. An odd count throws on the last key. A repeated key keeps
     * its first position and takes the later value.
     */
    private static Map<String, String> linked(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }
}
