// Stand-in for Paper's Location (not Paper).
package org.bukkit;

import java.util.Locale;

public final class Location {
    private final World world;
    private double x, y, z;
    private final float yaw, pitch;

    public Location(World world, double x, double y, double z) { this(world, x, y, z, 0, 0); }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() { return world; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }

    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    @Override
    public Location clone() { return new Location(world, x, y, z, yaw, pitch); }

    /**
     * Prints only the coordinates to one decimal, as 0.0 65.0 0.0, where Paper's Location also
     * names the world, yaw and pitch.
     */
    @Override
    public String toString() { return String.format(Locale.ROOT, "%.1f %.1f %.1f", x, y, z); }
}
