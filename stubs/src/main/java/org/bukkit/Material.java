// Stand-in for Paper's Material (not Paper): a plain selection with their stack sizes; air and water are no items.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(0), WATER(0), STONE(64), DIRT(64), GRASS_BLOCK(64), OAK_LOG(64), OAK_PLANKS(64), COBBLESTONE(64),
    GLASS(64), TNT(64), TORCH(64), DIAMOND(64), IRON_INGOT(64), GOLD_INGOT(64), EMERALD(64), GOLDEN_APPLE(64),
    BREAD(64), COOKED_BEEF(64), ARROW(64), ENDER_PEARL(16), SNOWBALL(16), EGG(16), DIAMOND_SWORD(1),
    DIAMOND_PICKAXE(1), BOW(1), TOTEM_OF_UNDYING(1), ELYTRA(1), COMMAND_BLOCK(64), BARRIER(64);

    private final int maxStack;

    Material(int maxStack) { this.maxStack = maxStack; }

    /**
     * Unlike Paper, spaces are not turned into underscores here, so "oak log" gives null rather
     * than OAK_LOG.
     */
    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", ""));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean isItem() { return maxStack > 0; }
    public boolean isAir() { return this == AIR; }
    public int getMaxStackSize() { return maxStack; }

    @Override
    public String toString() { return name().toLowerCase(Locale.ROOT); }
}
