/*
 * RngConfigEdit.rewrite edits the line list of a YAML-like config. It rewrites only the "mode"
 * line under "integration:", and also rewrites "level-source" there when the flag is true.
 * Comments, other sections and lines with the same keys elsewhere stay as they are.
 */
package com.selvevan.bridge.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class RngConfigEditTest {
    /**
     * Same keys appear under other sections, as a commented line and with a trailing comment, so
     * each must be told apart by section and by the leading "#".
     */
    static final List<String> CONFIG = List.of("wheel:", "  mode: fast", "integration:", "  # mode: api",
            "  mode: preview # comment", "  level-source: scoreboard", "other:", "  level-source: x");

    @Test
    void rewritesOnlyTheIntegrationSection() throws IOException {
        // The rewritten mode line loses its trailing comment, and the commented "# mode: api" line
        // stays untouched.
        assertEquals(List.of("wheel:", "  mode: fast", "integration:", "  # mode: api", "  mode: api",
                "  level-source: api", "other:", "  level-source: x"), RngConfigEdit.rewrite(CONFIG, "api", true));
        // With the flag false, level-source (index 5) keeps its old value.
        assertEquals("  level-source: scoreboard", RngConfigEdit.rewrite(CONFIG, "preview", false).get(5));
    }

    @Test
    void aConfigWithoutIntegrationModeIsRefused() {
        // Without a mode line under integration there is nothing to rewrite, and rewrite throws
        // IOException instead of returning the lines unchanged.
        assertThrows(IOException.class, () -> RngConfigEdit.rewrite(List.of("wheel:", "  mode: fast"), "api", true));
    }
}
