// Stand-in for Paper's CommandSender (not Paper).
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();
}
