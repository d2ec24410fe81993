// Stand-in for Paper's Server (not Paper): the one member plugins call through JavaPlugin.getServer().
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public interface Server {
    PluginManager getPluginManager();
}
