// Stand-in for Paper's PluginCommand (not Paper): a plugin.yml command with its executor and tab completer.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin plugin;
    private final String usage;
    private TabExecutor executor;
    private TabExecutor completer;

    public PluginCommand(String name, String usage, Plugin plugin) {
        super(name);
        this.usage = usage;
        this.plugin = plugin;
    }

    public void setExecutor(TabExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabExecutor completer) { this.completer = completer; }

    /** Runs the executor; like Paper, a false answer shows the usage line from plugin.yml. */
    public void execute(CommandSender sender, String label, String[] args) {
        // Only a message here, where Paper throws for a disabled plugin and uses the plugin itself
        // when no executor is set.
        if (!plugin.isEnabled() || executor == null) {
            sender.sendMessage("Command /" + label + " is not available");
        } else if (!executor.onCommand(sender, this, label, args) && usage != null) {
            sender.sendMessage(usage.replace("<command>", label));
        }
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        return completer == null || !plugin.isEnabled() ? List.of() : completer.onTabComplete(sender, this, label, args);
    }
}
