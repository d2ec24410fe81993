package com.selvevan.bridge.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * The allowlist.
 *
 * <ul>
 *   <li>{@link #core} — built-in actions, always available.</li>
 *   <li>{@link #games} — per-named-game action ids contributed by adapters
 *       or by other plugins via the API.</li>
 * </ul>
 *
 * A call is executed only when its action id is registered here and its params validate.
 */
public final class ActionRegistry {

    /** Generic site-facing metadata kept for {@code /describe}. */
    public record Game(String id, String name, String owner, Map<String, GameAction> actions) {}

    /**
     * A call resolved to one execution path: {@code coreId} is set for a core action
     * (also when a game declares it), {@code gameAction} and {@code game} for a game action.
     */
    public record Validated(String actionId, String coreId,
                            GameAction gameAction, Map<String, Object> params, String game) {}

    /**
     * Game ids may contain '-' and action ids may not; neither admits ':', which validate() uses
     * to split "game:action".
     */
    public static final Pattern GAME_ID = Pattern.compile("^[a-z0-9_-]{1,40}$");
    public static final Pattern ACTION_ID = Pattern.compile("^[a-z0-9_]{1,40}$");

    private final Map<String, ActionSpec> core = CoreActions.build();
    private final Map<String, Game> games = new ConcurrentHashMap<>();

    public Map<String, ActionSpec> core() { return core; }

    public Collection<Game> games() { return games.values(); }

    /** Registry owner id used for adapter contributions (trumps plugin actions). */
    public static final String ADAPTER_OWNER = "adapter";

    // game id -> owner -> that owner's contribution. Kept per-owner so unloading a
    // plugin removes ONLY its actions (the game id stays alive for the others).
    private final Map<String, Map<String, Game>> contributions = new ConcurrentHashMap<>();

    /** Contribute an owner's actions for {@code id} (merged with other providers). */
    public synchronized void registerGame(String id, String name, String owner,
                                          Map<String, GameAction> actions) {
        if (!GAME_ID.matcher(id).matches())
            throw new IllegalArgumentException("Invalid game id '" + id + "'");
        for (String a : actions.keySet())
            if (!ACTION_ID.matcher(a).matches())
                throw new IllegalArgumentException("Invalid action id '" + a + "' in game " + id);
        // An unmodifiable copy freezes the actions so later builder changes never reach the
        // registry; a LinkedHashMap keeps the order they were registered in for describe().
        Game g = new Game(id, name == null ? id : name, owner,
                Collections.unmodifiableMap(new LinkedHashMap<>(actions)));
        // The same owner registering again replaces its earlier contribution for this id rather
        // than merging with it.
        contributions.computeIfAbsent(id, k -> new ConcurrentHashMap<>()).put(owner, g);
        rebuild(id);
    }

    /** Drop a whole game + every contribution. */
    public synchronized void unregisterGame(String id) {
        // Removes every owner's actions, adapter included, unlike clearGamesOwnedBy.
        contributions.remove(id);
        games.remove(id);
    }

    /** Drop one provider's actions for every game. Other owners' & adapter kept. */
    public synchronized void clearGamesOwnedBy(String owner) {
        // Iterates a snapshot because rebuild() may remove ids from contributions.
        for (String id : List.copyOf(contributions.keySet())) {
            Map<String, Game> c = contributions.get(id);
            if (c != null && c.remove(owner) != null) rebuild(id);
        }
    }

    /** Merge a game's contributions: plugin actions first, adapter trumps on clash; else unregister. */
    private void rebuild(String id) {
        Map<String, Game> c = contributions.get(id);
        // Once the last contribution is gone the game itself is dropped.
        if (c == null || c.isEmpty()) { games.remove(id); contributions.remove(id); return; }
        Map<String, GameAction> merged = new LinkedHashMap<>();
        String name = null; String owner = null;
        // Plugins are merged in the inner map's iteration order, so on a clash between two plugins
        // the winner is not fixed; name and owner come from the last plugin visited.
        for (Game g : c.values()) if (!ADAPTER_OWNER.equals(g.owner())) {
            merged.putAll(g.actions()); name = g.name(); owner = g.owner();
        }
        Game adapter = c.get(ADAPTER_OWNER);
        // The adapter goes last so it wins clashes: plugin {a, b} plus adapter {b} gives a from
        // the plugin and b from the adapter, under the adapter's name.
        if (adapter != null) { merged.putAll(adapter.actions()); name = adapter.name(); owner = ADAPTER_OWNER; }
        games.put(id, new Game(id, name, owner, Collections.unmodifiableMap(merged)));
    }

    /**
     * Resolve + validate a call. Core ids first; otherwise {@code game:action}.
     * Throws {@link IllegalArgumentException} for any unknown id.
     */
    public Validated validate(String actionId, JsonObject params) {
        // A null id becomes "" and ends in the not-allowlisted error.
        String id = actionId == null ? "" : actionId;
        ActionSpec spec = core.get(id);
        // Core ids are matched before any game lookup.
        if (spec != null) return new Validated(id, id, null, spec.validate(params), null);

        int colon = id.indexOf(':');
        // colon > 0 requires a non-empty game id, so ":x" falls through to not allowlisted. The
        // split is at the first colon, so "g:a:b" looks up action "a:b", which ACTION_ID never
        // admits.
        if (colon > 0) {
            String gameId = id.substring(0, colon);
            String aid = id.substring(colon + 1);
            Game g = games.get(gameId);
            if (g == null) throw new IllegalArgumentException(
                    "Game '" + gameId + "' is not registered on this server");
            GameAction ga = g.actions().get(aid);
            if (ga == null) throw new IllegalArgumentException(
                    "Action '" + aid + "' is not registered for game '" + gameId + "'");
            // Game params are validated first, so bad input throws even for a CORE-kind action.
            Map<String, Object> p = ga.spec.validate(params);
            // A core action a game declared still routes to the core path.
            if (ga.kind == GameAction.Kind.CORE) {
                ActionSpec base = core.get(ga.coreAction);
                return new Validated(id, ga.coreAction, ga,
                        ga.mergedCoreParams(base.validate(new JsonObject())), gameId);
            }
            return new Validated(id, null, ga, p, gameId);
        }
        throw new IllegalArgumentException("Action '" + id + "' is not allowlisted");
    }

    /** /describe payload: core schemas + every registered game's actions. */
    public JsonObject describe() {
        JsonObject o = new JsonObject();
        JsonObject c = new JsonObject();
        core.forEach((k, v) -> c.add(k, v.toJson()));
        o.add("core", c);
        JsonArray arr = new JsonArray();
        for (Game g : games.values()) {
            JsonObject go = new JsonObject();
            go.addProperty("id", g.id());
            go.addProperty("name", g.name());
            JsonObject acts = new JsonObject();
            g.actions().forEach((k, v) -> {
                JsonObject a = v.spec.toJson();
                a.addProperty("kind", v.kind.name().toLowerCase());
                acts.add(k, a);
            });
            go.add("actions", acts);
            arr.add(go);
        }
        o.add("games", arr);
        return o;
    }
}
