// Stand-in for Paper's Bukkit statics (not Paper): each call is handed to the running StandInServer.
package org.bukkit;

import com.selvevan.standin.StandInServer;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public final class Bukkit {
    private Bukkit() {}

    private static StandInServer server() { return StandInServer.instance(); }

    public static BukkitScheduler getScheduler() { return server().scheduler(); }
    public static Player getPlayerExact(String name) { return server().player(name); }
    public static Player getPlayer(UUID id) {
        return server().onlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }
    public static Collection<? extends Player> getOnlinePlayers() { return server().onlinePlayers(); }
    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server().dispatchCommand(sender, commandLine);
    }
    public static CommandSender getConsoleSender() { return server().consoleSender(); }
    /**
     * The name, version and player limit are fixed here, unlike Paper, which reports the running
     * server's own values.
     */
    public static String getName() { return "Paper stand-in"; }
    public static String getVersion() { return "1.21.4-standin"; }
    public static String getMinecraftVersion() { return "1.21.4"; }
    public static int getMaxPlayers() { return 20; }
    public static PluginManager getPluginManager() { return server().getPluginManager(); }
    public static ScoreboardManager getScoreboardManager() { return server().scoreboards(); }
    public static ServicesManager getServicesManager() { return server().services(); }
    public static boolean isPrimaryThread() { return server().isMainThread(); }
}
