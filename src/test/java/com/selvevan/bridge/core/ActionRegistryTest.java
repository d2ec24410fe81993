/*
 * Checks how ActionRegistry resolves action ids and merges game contributions. A bare id resolves
 * to a core action. A "game:action" id resolves to a registered game action, and a game action may
 * alias a core action with fixed params. Several owners can contribute to one game, and clearing
 * one owner removes only what that owner added.
 */
package com.selvevan.bridge.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ActionRegistryTest {
    /**
     * Builds a function-type game action that reuses its id as its display name.
     */
    static GameAction fn(String id, String f) { return GameAction.function(id, id, f, true); }

    @Test
    void coreIdsResolveFirstThenGameActions() {
        ActionRegistry r = new ActionRegistry();
        // Game "g" is owned by "plugin:a". It has a plain function action and "storm", which
        // aliases core "lightning" with count fixed at 4; r.core() supplies the core specs the
        // alias is checked against.
        r.registerGame("g", "G", "plugin:a", Map.of("go", fn("go", "g:go"),
                "storm", GameAction.core("storm", "Storm", "lightning", Map.of("count", 4), r.core())));
        // An id without a colon matches a core action, so the Validated carries its coreId.
        assertEquals("lightning", r.validate("lightning", new JsonObject()).coreId());
        ActionRegistry.Validated go = r.validate("g:go", null);
        assertNull(go.coreId());
        assertEquals("g", go.game());
        // The caller asks for count 1, but the alias's fixed count of 4 wins, as the params
        // assertion shows.
        ActionRegistry.Validated storm = r.validate("g:storm", JsonParser.parseString("{count:1}").getAsJsonObject());
        assertEquals("lightning", storm.coreId());
        assertEquals(4, storm.params().get("count"));
        // Refused ids: null, an unknown core id, an unknown game, an unknown action of a known
        // game, an empty game part, and an id with a second colon.
        for (String id : new String[] {null, "nope", "x:go", "g:nope", ":go", "g:go:x"}) {
            assertThrows(IllegalArgumentException.class, () -> r.validate(id, null), String.valueOf(id));
        }
        assertThrows(IllegalArgumentException.class, () -> r.registerGame("G!", null, "o", Map.of()));
    }

    @Test
    void contributionsMergeWithTheAdapterWinningAndOwnersClearOnlyTheirOwn() {
        ActionRegistry r = new ActionRegistry();
        r.registerGame("g", "Plugin name", "plugin:a", Map.of("a", fn("a", "p:a"), "b", fn("b", "p:b")));
        // The adapter contributes to the same game. Its name replaces the plugin's, and its "b"
        // replaces the plugin's "b", while the plugin's "a" stays.
        r.registerGame("g", "Adapter name", ActionRegistry.ADAPTER_OWNER, Map.of("b", fn("b", "adapter:b")));
        ActionRegistry.Game g = r.games().iterator().next();
        assertEquals("Adapter name", g.name());
        assertEquals("p:a", g.actions().get("a").function);
        assertEquals("adapter:b", g.actions().get("b").function);
        // Clearing "plugin:a" drops only its own "a"; the game survives with the adapter's "b".
        r.clearGamesOwnedBy("plugin:a");
        assertEquals(Map.of("b", g.actions().get("b")), r.games().iterator().next().actions());
        // Once the last owner is cleared, the game is gone from both games() and describe().
        r.clearGamesOwnedBy(ActionRegistry.ADAPTER_OWNER);
        assertTrue(r.games().isEmpty());
        assertTrue(r.describe().getAsJsonArray("games").isEmpty());
    }
}
