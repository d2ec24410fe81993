// Stand-in for Paper's EntityType (not Paper): the mobs SelveVanBridge offers, plus the stand-in's own entities.
package org.bukkit.entity;

import java.util.Locale;

public enum EntityType {
    ZOMBIE, HUSK, DROWNED, SKELETON, STRAY, BOGGED, CREEPER, SPIDER, CAVE_SPIDER, WITCH, SLIME, MAGMA_CUBE,
    PHANTOM, SILVERFISH, ENDERMITE, VEX, PILLAGER, VINDICATOR, EVOKER, RAVAGER, BLAZE, GHAST, BREEZE, CREAKING,
    PIGLIN, PIGLIN_BRUTE, HOGLIN, ZOGLIN, WITHER_SKELETON, ENDERMAN, GUARDIAN, ELDER_GUARDIAN, WARDEN, WITHER,
    BEE, WOLF, CHICKEN, COW, PIG, SHEEP, RABBIT, FOX, CAT, PARROT, VILLAGER, IRON_GOLEM, SNOW_GOLEM, ALLAY,
    AXOLOTL, FROG, GOAT, LLAMA, HORSE, BAT, ARMADILLO, CAMEL, SNIFFER, PANDA, POLAR_BEAR, TURTLE,
    PLAYER(false, true), TNT(true, false), ITEM(true, false), LIGHTNING_BOLT(true, false);

    private final boolean spawnable;
    private final boolean alive;

    EntityType() { this(true, true); }

    EntityType(boolean spawnable, boolean alive) {
        this.spawnable = spawnable;
        this.alive = alive;
    }

    public boolean isSpawnable() { return spawnable; }
    public boolean isAlive() { return alive; }

    /**
     * Lowercase here; Paper's EntityType keeps the enum default, the constant's name.
     */
    @Override
    public String toString() { return name().toLowerCase(Locale.ROOT); }
}
