/*
 * Checks ParamSpec's validation rules and its factories. Integers default when absent or empty and
 * accept whole numbers given as strings or as decimals ending in .0. Enums are case-insensitive.
 * Text is bounded by length, by control characters and by an optional pattern. fromMap builds
 * specs from loose maps, falling back on bad numbers and refusing unsafe shapes.
 */
package com.selvevan.bridge.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ParamSpecTest {
    /**
     * A null json means the param was absent; the param is validated under the name "x".
     */
    static Object check(ParamSpec p, String json) { return p.validate("x", json == null ? null : JsonParser.parseString(json)); }

    @Test
    void intTakesWholeNumbersInRangeAndDefaultsWhenAbsent() {
        ParamSpec p = ParamSpec.integer(1, 10, 3, "N");
        assertEquals(3, check(p, null));
        // An empty string counts as absent, so the default of 3 is used.
        assertEquals(3, check(p, "''"));
        assertEquals(4, check(p, "'4'"));
        // 5.0 is whole, so it is accepted as the integer 5.
        assertEquals(5, check(p, "5.0"));
        // Refused: a fraction, 11 above the max, 0 below the min, a non-numeric string and an
        // array.
        for (String bad : List.of("3.5", "11", "0", "'x'", "[1]")) assertThrows(IllegalArgumentException.class, () -> check(p, bad), bad);
    }

    @Test
    void enumBoolAndText() {
        ParamSpec e = ParamSpec.enumOf(List.of("a", "b"), "a", "E");
        // Enum values match case-insensitively and come back in the declared lowercase form.
        assertEquals("b", check(e, "'B'"));
        assertThrows(IllegalArgumentException.class, () -> check(e, "'c'"));
        ParamSpec b = ParamSpec.bool(true, "B");
        assertEquals(true, check(b, null));
        // The string "1" reads as true.
        assertEquals(true, check(b, "'1'"));
        assertEquals(false, check(b, "'TRUE'"));
        ParamSpec t = ParamSpec.text(5, "d", "T", "[a-z]*");
        // Unlike the integer case, an empty text stays empty instead of taking the default "d".
        assertEquals("", check(t, "''"));
        // Refused: more than 5 characters, a tab, and characters outside the pattern.
        assertThrows(IllegalArgumentException.class, () -> check(t, "'abcdef'"));
        assertThrows(IllegalArgumentException.class, () -> check(t, "'a\\tb'"));
        assertThrows(IllegalArgumentException.class, () -> check(t, "'A1'"));
        // min above max, and a default that is not among the values, are refused when the spec is
        // built.
        assertThrows(IllegalArgumentException.class, () -> ParamSpec.integer(5, 1, 3, "bad"));
        assertThrows(IllegalArgumentException.class, () -> ParamSpec.enumOf(List.of("a"), "z", "bad"));
    }

    @Test
    void fromMapBuildsOnlySafeShapes() {
        ParamSpec i = ParamSpec.fromMap("n", Map.of("type", "INT", "max", "x"));
        // The type name matches case-insensitively, and the unparseable max falls back, leaving
        // min 0, max 100 and default 0.
        assertEquals(List.of(0, 100, 0), List.of(i.min, i.max, i.defaultValue));
        ParamSpec e = ParamSpec.fromMap("e", Map.of("type", "enum", "values", List.of("Fast", "slow")));
        // Values are lowercased, and the first value becomes the default.
        assertEquals(List.of("fast", "slow"), e.values);
        assertEquals("fast", e.defaultValue);
        // An enum value with a space is refused, and so is the type "string".
        assertThrows(IllegalArgumentException.class, () -> ParamSpec.fromMap("e", Map.of("type", "enum", "values", List.of("a b"))));
        assertThrows(IllegalArgumentException.class, () -> ParamSpec.fromMap("s", Map.of("type", "string")));
    }
}
