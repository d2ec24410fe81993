/*
 * Checks DropperGame's pure translations, none of which needs a server. Action names and params
 * become console commands, setting values become commands, board text is cleaned and capped, and
 * level ids become JSON labels with stage and zone.
 */
package com.selvevan.bridge.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

class DropperGameTest {
    @Test
    void commandsForActionsAndSettings() {
        // The last argument is the viewer name. One holding a quote or a space, as here and in the
        // galaxy_reset case, is replaced by the literal "viewer". Event "sub" maps to the
        // event/sub_by function.
        assertEquals("function dropper:event/sub_by {user:\"viewer\"}", DropperGame.commandFor("event", Map.of("event", "sub"), "@a\"b"));
        // Event names outside the known list are refused rather than passed through into a
        // function path.
        assertThrows(IllegalArgumentException.class, () -> DropperGame.commandFor("event", Map.of("event", "raid"), "x"));
        assertEquals("function dropper:fx/down {n:4}", DropperGame.commandFor("level_down", Map.of("levels", 4), ""));
        // Strength "light" maps to punch1; the live test shows "heavy" mapping to punch3.
        assertEquals("punch1", DropperGame.commandFor("punch", Map.of("strength", "light"), ""));
        assertEquals("function dropper:fx/updraft", DropperGame.commandFor("updraft", Map.of(), ""));
        assertEquals("galaxyreset viewer", DropperGame.commandFor("galaxy_reset", Map.of(), "a b"));
        // "board" yields no command from commandFor; boardCommand builds those.
        assertNull(DropperGame.commandFor("board", Map.of(), ""));
        assertThrows(IllegalArgumentException.class, () -> DropperGame.commandFor("op", Map.of(), ""));

        Map<String, SettingSpec> s = DropperGame.settingsByKey();
        // A toggle such as platform maps to its own mode function, while numeric settings go
        // through config/set with the key and value.
        assertEquals("function dropper:mode/platform_off", DropperGame.settingCommand(s.get("platform"), 0));
        assertEquals("function dropper:config/set {key:negmin,value:-3}", DropperGame.settingCommand(s.get("negmin"), -3));
        // 0 lies outside negmin's range, and the value is checked before any command is built.
        assertThrows(IllegalArgumentException.class, () -> DropperGame.settingCommand(s.get("negmin"), 0));
        // rng_enabled is refused by settingCommand even with 1.
        assertThrows(IllegalArgumentException.class, () -> DropperGame.settingCommand(s.get("rng_enabled"), 1));
    }

    @Test
    void boardTextIsCleanedAndCapped() {
        // The name loses its leading "@" and trailing punctuation and has its space turned into
        // "_". The text loses the bidi override and has its newline collapsed and its ends
        // trimmed.
        assertEquals("dropperboard chat jo_hn hi there", DropperGame.boardCommand("chat", "@jo hn!!", null, "hi\u202e\n there "));
        // A name with nothing usable left falls back to the nickname; with both empty, "viewer" is
        // used.
        assertEquals("dropperboard follow Nick", DropperGame.boardCommand("follow", "!!!", "Nick", null));
        assertEquals("dropperboard follow viewer", DropperGame.boardCommand("follow", "", "", null));
        // "dropperboard chat a " is 20 characters, so 300 characters of text are capped at 200.
        assertEquals(20 + 200, DropperGame.boardCommand("chat", "a", null, "x".repeat(300)).length());
        // Text made only of invisible and whitespace characters leaves nothing, so no command is
        // produced.
        assertNull(DropperGame.boardCommand("chat", "a", null, "\u200b \n"));
        assertThrows(IllegalArgumentException.class, () -> DropperGame.boardCommand("gift", "a", null, "x"));
    }

    @Test
    void levelInfoLabelsStagesAbyssAndZones() {
        // Id 102 reports level 100, stage 3 of 4, zone 4. Negative ids are Abyss, and 0 is the
        // Lobby.
        assertEquals("{\"id\":102,\"level\":100,\"stage\":3,\"label\":\"Level 100 · Stage 3/4\",\"zone\":4}", DropperGame.levelInfo(102).toString());
        assertEquals("Abyss -5", DropperGame.levelInfo(-5).get("label").getAsString());
        assertEquals("Lobby", DropperGame.levelInfo(0).get("label").getAsString());
        // 25 is the last id in zone 1 and 26 the first in zone 2.
        assertEquals(2, DropperGame.levelInfo(26).get("zone").getAsInt());
        assertEquals(1, DropperGame.levelInfo(25).get("zone").getAsInt());
    }
}
