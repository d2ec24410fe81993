/*
 * Checks SettingSpec's factories and its "source" field. Number ranges include both ends. A
 * choice's max is its last option index. Bad defaults, empty choice lists and malformed keys are
 * refused. The Apply mode picks the source reported in toJson.
 */
package com.selvevan.bridge.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

class SettingSpecTest {
    @Test
    void rangesAreClosedAndChoicesIndexTheirOptions() {
        SettingSpec n = SettingSpec.number("evmax", "Max", "events", 1, 40, 6, null);
        // The range is closed, so 40 is accepted and 41 refused.
        assertEquals(40, n.validate(40));
        assertThrows(IllegalArgumentException.class, () -> n.validate(41));
        SettingSpec c = SettingSpec.choice("hud", "HUD", "hud", List.of("a", "b", "c"), 0, null);
        // Three options give indexes 0 to 2, so 3 is out of range.
        assertEquals(2, c.max);
        assertThrows(IllegalArgumentException.class, () -> c.validate(3));
        // A toggle default of 2 is outside 0 and 1. Choices need at least one option, and a key
        // with uppercase and a space is refused.
        assertThrows(IllegalArgumentException.class, () -> SettingSpec.toggle("t", "T", "g", 2, null));
        assertThrows(IllegalArgumentException.class, () -> SettingSpec.choice("e", "E", "g", List.of(), 0, null));
        assertThrows(IllegalArgumentException.class, () -> SettingSpec.toggle("Bad Key", "T", "g", 0, null));
    }

    @Test
    void sourceTellsWhereTheValueIsApplied() {
        // applyWith returns the spec, so it chains. PLATFORM_MODE reports "game", BRIDGE reports
        // "bridge" and RNG_MODE reports "dropperrng".
        assertEquals("game", SettingSpec.toggle("t", "T", "g", 0, null).applyWith(SettingSpec.Apply.PLATFORM_MODE).toJson().get("source").getAsString());
        assertEquals("bridge", SettingSpec.toggle("t", "T", "g", 0, null).applyWith(SettingSpec.Apply.BRIDGE).toJson().get("source").getAsString());
        assertEquals("dropperrng", SettingSpec.toggle("t", "T", "g", 0, null).applyWith(SettingSpec.Apply.RNG_MODE).toJson().get("source").getAsString());
    }
}
