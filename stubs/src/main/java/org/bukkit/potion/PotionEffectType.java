// Stand-in for Paper's PotionEffectType (not Paper): the effects of the stand-in world, by key.
package org.bukkit.potion;

import java.util.List;
import java.util.stream.Stream;

public final class PotionEffectType {
    /**
     * Only this list is offered here; Paper gives named constants such as SPEED and lookup by key.
     */
    public static final List<PotionEffectType> ALL = Stream.of(
            "speed", "slowness", "haste", "mining_fatigue", "strength", "instant_health", "instant_damage",
            "jump_boost", "nausea", "regeneration", "resistance", "fire_resistance", "water_breathing",
            "invisibility", "blindness", "night_vision", "hunger", "weakness", "poison", "wither",
            "health_boost", "absorption", "saturation", "glowing", "levitation", "luck", "unluck",
            "slow_falling", "conduit_power", "dolphins_grace", "darkness", "wind_charged", "weaving",
            "oozing", "infested").map(PotionEffectType::new).toList();

    private final String key;

    private PotionEffectType(String key) { this.key = key; }

    @Override
    public String toString() { return key; }
}
