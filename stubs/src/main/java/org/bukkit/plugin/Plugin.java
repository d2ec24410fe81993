// Stand-in for Paper's Plugin (not Paper).
package org.bukkit.plugin;

import java.io.File;

public interface Plugin {
    String getName();

    boolean isEnabled();

    File getDataFolder();
}
