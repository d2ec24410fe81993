// Stand-in for Paper's Entity (not Paper).
package org.bukkit.entity;

import com.selvevan.standin.StandInServer;

import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    private final EntityType type;
    private Location location;

    public Entity(EntityType type, Location location) {
        this.type = type;
        this.location = location.clone();
    }

    /**
     * Always true here; in Paper, removed or dead entities give false.
     */
    public boolean isValid() { return true; }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location.clone(); }

    public boolean teleport(Location to) {
        location = to.clone();
        StandInServer.print(this + " teleported to " + to);
        return true;
    }

    @Override
    public String toString() { return type.toString(); }
}
