/*
 * Checks ActionSpec construction and validation. The id must have a valid form. A quantityParam
 * must name a declared integer param. validate returns every declared param, filling in defaults
 * and dropping keys the spec does not declare.
 */
package com.selvevan.bridge.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonParser;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ActionSpecTest {
    @Test
    void idAndQuantityParamAreChecked() {
        Map<String, ParamSpec> p = Map.of("n", ParamSpec.integer(1, 5, 1, "N"), "ok", ParamSpec.bool(false, "B"));
        // Refused because of the uppercase letters and the hyphen in the id.
        assertThrows(IllegalArgumentException.class, () -> new ActionSpec("Bad-Id", "x", null, null, null, p));
        // "ok" is declared but is a boolean, so it cannot be the quantity param; "missing" is not
        // declared at all.
        assertThrows(IllegalArgumentException.class, () -> new ActionSpec("a", "x", null, null, "ok", p));
        assertThrows(IllegalArgumentException.class, () -> new ActionSpec("a", "x", null, null, "missing", p));
        assertEquals("n", new ActionSpec("a", "x", null, null, "n", p).toJson().get("quantityParam").getAsString());
    }

    @Test
    void validateGivesEveryDeclaredParamAndIgnoresUnknownKeys() {
        ActionSpec s = CoreActions.build().get("spawn_mob");
        // With null params, every declared spawn_mob param comes back at its default.
        assertEquals(Map.of("entity", "zombie", "count", 1, "radius", 3), s.validate(null));
        assertEquals(Map.of("entity", "husk", "count", 4, "radius", 3),
                s.validate(JsonParser.parseString("{entity:'husk',count:4,evil:'/op me'}").getAsJsonObject()));
        // An entity outside the allowed values makes the whole validation fail.
        assertThrows(IllegalArgumentException.class, () -> s.validate(JsonParser.parseString("{entity:'herobrine'}").getAsJsonObject()));
    }
}
