// Stand-in for Paper's PotionEffect (not Paper).
package org.bukkit.potion;

public record PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient,
                           boolean particles, boolean icon) {
    /**
     * Paper's toString shows ticks and the raw amplifier.
     */
    @Override
    public String toString() { return type + " " + (amplifier + 1) + " for " + duration / 20 + "s"; }
}
