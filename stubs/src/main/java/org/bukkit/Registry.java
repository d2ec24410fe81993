// Stand-in for Paper's Registry (not Paper): the entity types and potion effects of the stand-in world.
package org.bukkit;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bukkit.entity.EntityType;
import org.bukkit.potion.PotionEffectType;

/**
 * A final class of fixed maps here, whereas Paper's Registry is an interface the server
 * implements.
 */
public final class Registry<T> {
    public static final Registry<EntityType> ENTITY_TYPE =
            new Registry<>(Arrays.asList(EntityType.values()), t -> t.name().toLowerCase(Locale.ROOT));
    public static final Registry<PotionEffectType> EFFECT =
            new Registry<>(PotionEffectType.ALL, PotionEffectType::toString);

    private final Map<NamespacedKey, T> entries;

    private Registry(List<T> values, Function<T, String> name) {
        entries = values.stream().collect(Collectors.toMap(v -> NamespacedKey.minecraft(name.apply(v)), v -> v));
    }

    public T get(NamespacedKey key) { return entries.get(key); }
}
