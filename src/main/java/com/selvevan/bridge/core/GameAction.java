package com.selvevan.bridge.core;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One entry on a game's action surface. A viewer trigger can never run an arbitrary command: only
 * an allowlisted action id is honoured, its parameters are validated against {@link ParamSpec},
 * and any Minecraft command is built from declared templates (never raw viewer text).
 *
 * Kinds:
 *  - CORE: a core action with fixed params and its own label baked in, so packs can define
 *    "safe aliases" of core actions.
 *  - FUNCTION: calls a mcfunction by its namespaced id.
 *  - COMMAND: an allowlisted command template with placeholders only; player name re-validated.
 *  - HANDLER: backed by code supplied with the pack.
 *  - ADAPTER: executed by the game's adapter.
 */
public final class GameAction {

    /**
     * Selects which of the kind-specific fields below are set. The others stay null or false.
     */
    public enum Kind { CORE, FUNCTION, COMMAND, HANDLER, ADAPTER }

    /** Valid namespaced function id: namespace:path, each part lowercase with safe characters. */
    public static final Pattern FUNCTION_ID = Pattern.compile("^[a-z0-9_.-]{1,64}:[a-z0-9_./-]{1,128}$");

    /** Placeholder grammar in command templates: {name} (lowercase/underscore/digits). */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([a-z0-9_]{1,40})}");

    /**
     * Command roots that can never appear in a COMMAND action, regardless of game. A creator pack
     * must not be able to load this as an "action" and immediately escalate to server control.
     */
    private static final Set<String> BLOCKED_ROOTS = Set.of(
            "op", "deop", "stop", "restart", "reload", "ban", "ban-ip", "pardon", "pardon-ip",
            "whitelist", "kick", "lp", "luckperms", "perm", "perms", "permissions", "pex",
            "sudo", "console", "plugman", "save-off", "rcon", "minecraft:op", "minecraft:deop",
            "minecraft:stop", "minecraft:reload", "minecraft:ban", "minecraft:whitelist",
            "bukkit:reload", "paper:reload", "lub", "selvevan"
    );

    public final String id;
    public final Kind kind;
    public final ActionSpec spec;          // params + label, validated/shown the same way

    // CORE
    public final String coreAction;        // id of the base core action
    public final Map<String, Object> fixedParams; // baked-in core params (already validated)

    // FUNCTION
    public final String function;          // namespace:path
    public final boolean asPlayer;         // function as <player> vs bare

    // COMMAND
    public final String commandTemplate;   // e.g. "effect give {player} {effect} {seconds} 1"

    /** Developer escape hatch for trusted packs. */
    public final ActionHandler handler;

    private GameAction(String id, Kind kind, ActionSpec spec, String coreAction,
                       Map<String, Object> fixedParams, String function, boolean asPlayer,
                       String commandTemplate, ActionHandler handler) {
        this.id = id;
        this.kind = kind;
        this.spec = spec;
        this.coreAction = coreAction;
        // Map.copyOf gives an unmodifiable map and throws on null keys or values.
        this.fixedParams = fixedParams == null ? Map.of() : Map.copyOf(fixedParams);
        this.function = function;
        this.asPlayer = asPlayer;
        this.commandTemplate = commandTemplate;
        this.handler = handler;
    }

    /** Core action with fixed params + friendly id/label. Params are validated against the base. */
    public static GameAction core(String id, String label, String coreAction,
                                  Map<String, Object> fixedParams, Map<String, ActionSpec> core) {
        ActionSpec base = core.get(coreAction);
        if (base == null) throw new IllegalArgumentException("Unknown core action '" + coreAction + "' for " + id);
        // Validate the fixed params now so a bad manifest fails at load time, not at dispatch.
        JsonObject probe = new JsonObject();
        if (fixedParams != null) {
            // Each value goes through Gson to JSON and back, so the base spec validates it exactly
            // as it would a JSON request.
            fixedParams.forEach((k, v) -> probe.add(k, JsonParser.parseString(new Gson().toJson(v))));
        }
        // The validated map is stored, not the caller's raw one.
        Map<String, Object> validated = base.validate(probe);
        // No params are declared, so the alias shows no inputs. Its values come from fixedParams.
        ActionSpec shown = new ActionSpec(id, label, base.icon, "Game", null, Map.of());
        return new GameAction(id, Kind.CORE, shown, coreAction, validated, null, false, null, null);
    }

    /** Function action: bare `function x:y`, or `execute as <player> run function x:y`. */
    public static GameAction function(String id, String label, String function, boolean asPlayer) {
        // Lowercased before the check, so "Dropper:FX/Up" is accepted and stored as
        // "dropper:fx/up".
        String f = function == null ? "" : function.trim().toLowerCase(Locale.ROOT);
        if (!FUNCTION_ID.matcher(f).matches()) {
            throw new IllegalArgumentException("Invalid function id '" + function + "' for " + id);
        }
        ActionSpec spec = new ActionSpec(id, label, "📜", "Game", null, Map.of());
        return new GameAction(id, Kind.FUNCTION, spec, null, null, f, asPlayer, null, null);
    }

    /**
     * Command action from a template. The template must be 1–200 characters without control
     * characters, must not run a blocked root, may only use declared non-string params (or
     * {player}) as placeholders, and may not contain stray braces.
     */
    public static GameAction command(String id, String label, String template, Map<String, ParamSpec> params) {
        String t = template == null ? "" : template.trim();
        // The length is checked before the '/' is stripped, so "/" plus 200 characters is
        // rejected.
        if (t.isEmpty() || t.length() > 200) {
            throw new IllegalArgumentException("Command template for " + id + " must be 1-200 characters");
        }
        // Without this, "/op" would not match the blocked root "op".
        if (t.startsWith("/")) t = t.substring(1);
        for (char c : t.toCharArray()) {
            // Covers tab, newline and every other char below space, plus DEL.
            if (c < ' ' || c == '\u007f') {
                throw new IllegalArgumentException("Command template for " + id + " contains control characters");
            }
        }
        // Every command the template runs is a root: the first word and each word after "run"
        // (execute ... run, return run). A namespace such as "minecraft:" or a plugin's prefix is
        // stripped before the check, so "x:op" is refused like "op".
        String[] words = t.toLowerCase(Locale.ROOT).split(" +");
        for (int i = 0; i < words.length; i++) {
            if (i > 0 && !words[i - 1].equals("run")) continue;
            String root = words[i];
            if (BLOCKED_ROOTS.contains(root.substring(root.indexOf(':') + 1))) {
                throw new IllegalArgumentException("Command '" + root + "' is not allowed in game actions");
            }
        }
        Map<String, ParamSpec> ps = params == null ? Map.of() : params;
        for (ParamSpec p : ps.values()) {
            // A STRING param is rejected even when the template never uses it.
            if (p.type == ParamSpec.Type.STRING) {
                throw new IllegalArgumentException("Free text params are not allowed in command templates (" + id + ")");
            }
        }
        Matcher m = PLACEHOLDER.matcher(t);
        while (m.find()) {
            String name = m.group(1);
            // {player} is always allowed. Declared params do not have to appear in the template.
            if (!name.equals("player") && !ps.containsKey(name)) {
                throw new IllegalArgumentException("Template for " + id + " uses undeclared placeholder {" + name + "}");
            }
        }
        // Anything brace-like left after removing valid placeholders is malformed.
        if (t.replaceAll("\\{[a-z0-9_]{1,40}}", "").matches(".*[{}].*")) {
            throw new IllegalArgumentException("Template for " + id + " has malformed braces");
        }
        ActionSpec spec = new ActionSpec(id, label, "⌘", "Game", null, ps);
        return new GameAction(id, Kind.COMMAND, spec, null, null, null, false, t, null);
    }

    /** Developer action backed by real code supplied with the pack. */
    public static GameAction handler(String id, String label, Map<String, ParamSpec> params,
                                     ActionHandler handler) {
        if (handler == null) throw new IllegalArgumentException("handler required");
        ActionSpec spec = new ActionSpec(id, label, "✦", "Game", null,
                params == null ? Map.of() : params);
        return new GameAction(id, Kind.HANDLER, spec, null, null, null, false, null, handler);
    }

    /** Action executed by the game's adapter rather than by a template or function. */
    public static GameAction adapter(String id, String label, Map<String, ParamSpec> params) {
        ActionSpec spec = new ActionSpec(id, label, "◆", "Game", null,
                params == null ? Map.of() : params);
        return new GameAction(id, Kind.ADAPTER, spec, null, null, null, false, null, null);
    }

    /**
     * Render a COMMAND template into a concrete command string. {player} is the exact player name;
     * every other placeholder resolves to the value of a declared param.
     * Throws on anything unsafe so a bad manifest/trigger can never produce a weird command.
     */
    public String renderCommand(String player, Map<String, Object> params) {
        // Checked on every render, even when the template has no {player}.
        if (!player.matches("[A-Za-z0-9_]{1,16}")) throw new IllegalArgumentException("Invalid player name");
        Matcher m = PLACEHOLDER.matcher(commandTemplate);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String name = m.group(1);
            Object v = name.equals("player") ? player : params.get(name);
            String s = String.valueOf(v);
            // Extra defence: never let a substituted value carry command-control characters.
            if (!s.matches("[A-Za-z0-9_:.-]{1,64}")) {
                throw new IllegalArgumentException("Unsafe value for {" + name + "}");
            }
            // quoteReplacement keeps '$' and '\' literal in appendReplacement.
            m.appendReplacement(sb, Matcher.quoteReplacement(s));
        }
        // Adds the text after the last placeholder.
        m.appendTail(sb);
        return sb.toString();
    }

    /** Merge viewer-provided params with baked-in fixed params (fixed wins, type was checked). */
    public Map<String, Object> mergedCoreParams(Map<String, Object> provided) {
        Map<String, Object> out = new LinkedHashMap<>(provided);
        // Fixed values are put last, so they override any viewer value with the same key.
        out.putAll(fixedParams);
        return out;
    }

    /** The blocked command roots, as a list. */
    public static List<String> blockedRoots() { return List.copyOf(BLOCKED_ROOTS); }
}
