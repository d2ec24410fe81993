// Stand-in for Paper's Player (not Paper): a console-driven player with an inventory, effects, tags and titles.
package org.bukkit.entity;

import com.selvevan.standin.StandInServer;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.title.Title;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;

public final class Player extends Entity implements CommandSender, Audience {
    private final String name;
    private final UUID id;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Set<String> tags = new HashSet<>();
    private boolean online = true;

    public Player(String name, Location at) {
        super(EntityType.PLAYER, at);
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() { return name; }
    public UUID getUniqueId() { return id; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public PlayerInventory getInventory() { return inventory; }
    public Set<String> getScoreboardTags() { return tags; }

    /**
     * Only prints and returns true; Paper applies the effect to the player, and this stub keeps no
     * effects.
     */
    public boolean addPotionEffect(PotionEffect effect) {
        StandInServer.print(name + " got " + effect);
        return true;
    }

    @Override
    public void showTitle(Title title) {
        // Prints the plain text only, and the title's times are ignored.
        StandInServer.print(name + " sees the title \"" + text(title.title()) + "\" / \"" + text(title.subtitle()) + "\"");
    }

    private static String text(Component c) { return c instanceof TextComponent t ? t.content() : c.toString(); }

    @Override
    public void sendMessage(String message) { StandInServer.print("[to " + name + "] " + StandInServer.plain(message)); }

    @Override
    public String toString() { return name; }
}
