/*
 * Checks GameAction's factories and rendering. Command templates are screened for blocked command
 * roots, free-text params, stray or unclosed placeholders and embedded newlines. Rendering
 * substitutes only declared, safe values. Function ids are normalized. A core alias stores its
 * fixed params merged with the core action's defaults.
 */
package com.selvevan.bridge.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GameActionTest {
    /**
     * The enum deliberately allows "a;b": declaring it is accepted, but rendering it is refused.
     */
    static final Map<String, ParamSpec> LEVEL = Map.of("level", ParamSpec.integer(0, 4, 1, "Level"),
            "effect", ParamSpec.enumOf(List.of("speed", "a;b"), "speed", "Effect"));

    @Test
    void commandTemplatesRefuseBlockedRootsFreeTextAndStrayPlaceholders() {
        // A leading slash or uppercase does not get past the blocked roots. A "minecraft:"
        // namespace, the bridge's own "lub" root, a newline that would add a second command and an
        // empty template are all refused.
        for (String t : List.of("op {player}", "/OP {player}", "minecraft:stop", "lub stop", "say hi\nop x", "")) {
            assertThrows(IllegalArgumentException.class, () -> GameAction.command("c", "C", t, Map.of()), t);
        }
        // A text param is refused in a command template even though its placeholder is well
        // formed.
        assertThrows(IllegalArgumentException.class, () -> GameAction.command("c", "C", "say {text}",
                Map.of("text", ParamSpec.text(10, "", "T", null))));
        // "{other}" names no declared param, and "{player" is never closed.
        assertThrows(IllegalArgumentException.class, () -> GameAction.command("c", "C", "say {other}", LEVEL));
        assertThrows(IllegalArgumentException.class, () -> GameAction.command("c", "C", "say {player", LEVEL));
        // The leading slash is stripped from the stored template.
        assertEquals("effect give {player} x", GameAction.command("c", "C", "/effect give {player} x", LEVEL).commandTemplate);
        // An execute...run wrapper is accepted when the inner command is allowed. The profile with
        // minecraft:kick after run shows the inner command is screened too.
        GameAction.command("c", "C", "execute as {player} run effect give {player} speed", LEVEL);
    }

    @Test
    void renderFillsDeclaredValuesAndRefusesUnsafeOnes() {
        GameAction a = GameAction.command("c", "C", "effect give {player} {effect} 5 {level}", LEVEL);
        // Both the player and the declared params are substituted into their placeholders.
        assertEquals("effect give Steve speed 5 2", a.renderCommand("Steve", Map.of("effect", "speed", "level", 2)));
        // A value that passes the enum check is still refused at render time because it contains
        // ";". A player name with a space is refused the same way.
        assertThrows(IllegalArgumentException.class, () -> a.renderCommand("Steve", Map.of("effect", "a;b", "level", 2)));
        assertThrows(IllegalArgumentException.class, () -> a.renderCommand("St eve", Map.of("effect", "speed", "level", 2)));
    }

    @Test
    void functionAndCoreAliases() {
        // The function id is trimmed and lowercased.
        assertEquals("dropper:fx/up", GameAction.function("f", "F", " Dropper:FX/Up ", true).function);
        // A function id without a namespace is refused.
        assertThrows(IllegalArgumentException.class, () -> GameAction.function("f", "F", "no_namespace", true));
        Map<String, ActionSpec> core = CoreActions.build();
        GameAction storm = GameAction.core("storm", "Storm", "lightning", Map.of("count", 5), core);
        // The fixed params hold the full validated core set: the given count plus the core
        // defaults for radius and harmless.
        assertEquals(Map.of("count", 5, "radius", 3, "harmless", false), storm.fixedParams);
        // The fixed count of 5 overrides the caller's 1.
        assertEquals(5, storm.mergedCoreParams(Map.of("count", 1)).get("count"));
        // 99 is outside lightning's count range, and "nuke" is not a core action.
        assertThrows(IllegalArgumentException.class, () -> GameAction.core("s", "S", "lightning", Map.of("count", 99), core));
        assertThrows(IllegalArgumentException.class, () -> GameAction.core("s", "S", "nuke", Map.of(), core));
    }
}
