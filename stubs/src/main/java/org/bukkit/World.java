// Stand-in for Paper's World (not Paper): one flat world whose ground is at y=64; every change is printed.
package org.bukkit;

import com.selvevan.standin.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.inventory.ItemStack;

public final class World {
    private static final int GROUND = 64;
    private final String name;
    private final List<Entity> entities = new ArrayList<>();
    private Difficulty difficulty = Difficulty.NORMAL;

    public World(String name) { this.name = name; }

    public Location getSpawnLocation() { return new Location(this, 0, GROUND + 1, 0); }

    /**
     * Always 64 here, whatever x and z are, unlike Paper, which reads the terrain of that column.
     */
    public int getHighestBlockYAt(int x, int z) { return GROUND; }

    public Entity spawnEntity(Location at, EntityType type) {
        return add(new Entity(type, at), "Spawned " + type + " at " + at);
    }

    public <T extends Entity> T spawn(Location at, Class<T> type) {
        // Any other class throws here, unlike Paper, which spawns an entity of the class it is
        // given.
        if (type != TNTPrimed.class) throw new UnsupportedOperationException("The stand-in spawns only TNTPrimed by class");
        return type.cast(add(new TNTPrimed(at), "Spawned primed TNT at " + at));
    }

    private Entity add(Entity e, String line) {
        entities.add(e);
        StandInServer.print(line);
        return e;
    }

    public void dropItemNaturally(Location at, ItemStack stack) {
        add(new Entity(EntityType.ITEM, at), "Dropped " + stack.getAmount() + " " + stack.getType() + " at " + at);
    }

    public void strikeLightning(Location at) { add(new Entity(EntityType.LIGHTNING_BOLT, at), "Lightning struck at " + at); }

    public void strikeLightningEffect(Location at) { StandInServer.print("Harmless lightning flash at " + at); }

    public void setDifficulty(Difficulty d) {
        difficulty = d;
        StandInServer.print("Difficulty of " + name + " set to " + d);
    }

    public Difficulty getDifficulty() { return difficulty; }
}
