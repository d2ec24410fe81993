/*
 * Stand-in for the DropperBoard and WatermelonSave plugins (not those plugins): each prints what it was
 * asked to do (DropperBoard: what its LIVE CHAT wall would show), and nothing more.
 */
package com.selvevan.standin;

import java.util.Arrays;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.plugin.java.JavaPlugin;

public final class AddonStandIn extends JavaPlugin implements TabExecutor {
    @Override
    public void onEnable() {
        // commands() is a method of the stub JavaPlugin; Bukkit's JavaPlugin has no such map, and
        // a plugin there looks each command up with getCommand(name).
        commands().values().forEach(c -> c.setExecutor(this));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String out;
        if (command.getName().equals("dropperboard")) {
            if (args.length >= 3 && args[0].equals("chat")) {
                out = "LIVE CHAT wall: " + args[1] + ": " + String.join(" ", Arrays.copyOfRange(args, 2, args.length));
            } else if (args.length == 2 && args[0].equals("follow")) {
                out = "LIVE CHAT wall: " + args[1] + " followed";
            } else {
                return false;
            }
        } else {
            if (args.length != 2 || !args[1].startsWith("--player=")) return false;
            String player = args[1].substring("--player=".length());
            out = command.getName().equals("galaxyreset")
                    ? "Galaxy reset for " + player + " started by " + args[0] + ": back to Level 0 in 60 s unless someone saves"
                    : "Watermelon save for " + player + " by " + args[0] + ": the pending Galaxy reset is cancelled";
        }
        getLogger().info(out);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return List.of();
    }
}
