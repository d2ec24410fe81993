package com.selvevan.bridge.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Edits the integration section of DropperRNG's config.yml line by line,
 * touching two known lines and handing everything else back unchanged.
 */
public final class RngConfigEdit {

    private RngConfigEdit() {
    }

    /**
     * Rewrites {@code mode} under {@code integration:} and, when
     * {@code levelFromApi} is set, {@code level-source} to {@code api}.
     * Throws if no {@code mode} line was found there.
     */
    public static List<String> rewrite(List<String> lines, String mode, boolean levelFromApi) throws IOException {
        // The input list is left unchanged. A new list is built and returned.
        List<String> out = new ArrayList<>(lines.size());
        boolean inIntegration = false;
        boolean modeDone = false;
        for (String line : lines) {
            String t = line.strip();
            // top-level keys start at column 0; entering a new section resets the scope
            boolean topLevel = !line.isEmpty() && !Character.isWhitespace(line.charAt(0)) && !t.startsWith("#");
            if (topLevel) {
                inIntegration = t.startsWith("integration:");
            }
            // Every indented mode line in the section is rewritten, even a nested one. "# mode:"
            // lines are left alone because they start with '#'.
            if (inIntegration && !topLevel && t.startsWith("mode:")) {
                // The original indentation is kept. Anything after the key on that line, such as
                // an inline comment, is replaced.
                out.add(line.substring(0, line.indexOf("mode:")) + "mode: " + mode);
                modeDone = true;
                continue;
            }
            if (inIntegration && !topLevel && levelFromApi && t.startsWith("level-source:")) {
                out.add(line.substring(0, line.indexOf("level-source:")) + "level-source: api");
                continue;
            }
            out.add(line);
        }
        // Only a missing mode line is an error. A missing level-source line is not.
        if (!modeDone) {
            throw new IOException("integration.mode was not found in DropperRNG config.yml");
        }
        return out;
    }
}
