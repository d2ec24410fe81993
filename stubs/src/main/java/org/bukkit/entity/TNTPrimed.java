// Stand-in for Paper's TNTPrimed (not Paper).
package org.bukkit.entity;

import com.selvevan.standin.StandInServer;

import org.bukkit.Location;

public final class TNTPrimed extends Entity {
    public TNTPrimed(Location at) { super(EntityType.TNT, at); }

    /**
     * Only prints; Paper stores the fuse.
     */
    public void setFuseTicks(int ticks) { StandInServer.print("TNT at " + getLocation() + " fuse set to " + ticks + " ticks"); }
}
