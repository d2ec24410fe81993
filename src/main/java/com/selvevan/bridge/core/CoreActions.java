/*
 * Defines the built-in action catalogue as ActionSpec entries keyed by id, each with bounded,
 * typed parameter specs, together with the mob, effect and blocked-item lists and the item-id
 * pattern those specs use. build creates a new insertion-ordered map on every call, so actions
 * keep the order in which they are added.
 */
package com.selvevan.bridge.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The built-in entity, item, player, world and display actions.
 */
public final class CoreActions {

    /**
     * Only static members; never instantiated.
     */
    private CoreActions() {
    }

    /** Mobs offered by the spawn_mob action. */
    public static final List<String> MOBS = List.of(
            "zombie", "husk", "drowned", "skeleton", "stray", "bogged", "creeper", "spider",
            "cave_spider", "witch", "slime", "magma_cube", "phantom", "silverfish", "endermite",
            "vex", "pillager", "vindicator", "evoker", "ravager", "blaze", "ghast", "breeze",
            "creaking", "piglin", "piglin_brute", "hoglin", "zoglin", "wither_skeleton",
            "enderman", "guardian", "elder_guardian", "warden", "wither", "bee", "wolf",
            "chicken", "cow", "pig", "sheep", "rabbit", "fox", "cat", "parrot", "villager",
            "iron_golem", "snow_golem", "allay", "axolotl", "frog", "goat", "llama", "horse",
            "bat", "armadillo", "camel", "sniffer", "panda", "polar_bear", "turtle");

    /**
     * Choices for potion_effect; its default "slowness" must stay in this list.
     */
    public static final List<String> EFFECTS = List.of(
            "speed", "slowness", "haste", "mining_fatigue", "strength", "instant_health",
            "instant_damage", "jump_boost", "nausea", "regeneration", "resistance",
            "fire_resistance", "water_breathing", "invisibility", "blindness", "night_vision",
            "hunger", "weakness", "poison", "wither", "health_boost", "absorption",
            "saturation", "glowing", "levitation", "luck", "unluck", "slow_falling",
            "conduit_power", "dolphins_grace", "darkness", "wind_charged", "weaving",
            "oozing", "infested");

    /**
     * Anchored: 1–64 lowercase letters, digits or underscores with no namespace colon, so
     * "minecraft:stone" fails while "stone" passes; the 64 matches give_item's text length.
     */
    public static final String ITEM_ID = "^[a-z0-9_]{1,64}$";

    /** Item ids that are blocked from being given. */
    public static final Set<String> BLOCKED_ITEMS = Set.of(
            "command_block", "chain_command_block", "repeating_command_block",
            "command_block_minecart", "structure_block", "structure_void", "jigsaw",
            "barrier", "debug_stick", "knowledge_book", "test_block", "test_instance_block");

    /**
     * The fifth ActionSpec argument names one of that action's own parameters, or is null.
     */
    public static Map<String, ActionSpec> build() {
        Map<String, ActionSpec> m = new LinkedHashMap<>();
        add(m, new ActionSpec("spawn_mob", "Spawn mobs", "🧟", "Mobs", "count",
                params("entity", ParamSpec.enumOf(MOBS, "zombie", "Mob"),
                        "count", ParamSpec.integer(1, 50, 1, "Count"),
                        "radius", ParamSpec.integer(1, 16, 3, "Spread radius"))));
        add(m, new ActionSpec("give_item", "Give items", "🎁", "Items", "amount",
                params("item", ParamSpec.text(64, "golden_apple", "Item id", ITEM_ID),
                        "amount", ParamSpec.integer(1, 256, 1, "Amount"))));
        add(m, new ActionSpec("clear_inventory", "Clear inventory", "🧹", "Player", null, params()));
        add(m, new ActionSpec("teleport", "Teleport player", "🌀", "Player", null,
                params("mode", ParamSpec.enumOf(List.of("up", "random_nearby", "world_spawn"), "up", "Mode"),
                        "distance", ParamSpec.integer(1, 64, 10, "Distance"))));
        add(m, new ActionSpec("potion_effect", "Potion effect", "🧪", "Player", null,
                params("effect", ParamSpec.enumOf(EFFECTS, "slowness", "Effect"),
                        "seconds", ParamSpec.integer(1, 300, 10, "Seconds"),
                        "amplifier", ParamSpec.integer(0, 9, 0, "Level (0 = I)"))));
        // Unlike spawn_mob, lightning and TNT allow radius 0.
        add(m, new ActionSpec("lightning", "Strike lightning", "⚡", "World", "count",
                params("count", ParamSpec.integer(1, 10, 1, "Strikes"),
                        "radius", ParamSpec.integer(0, 16, 3, "Spread radius"),
                        "harmless", ParamSpec.bool(false, "Visual only"))));
        add(m, new ActionSpec("spawn_tnt", "Spawn TNT", "🧨", "World", "count",
                params("count", ParamSpec.integer(1, 20, 1, "TNT"),
                        "fuse_ticks", ParamSpec.integer(10, 200, 60, "Fuse (ticks)"),
                        "radius", ParamSpec.integer(0, 16, 2, "Spread radius"))));
        add(m, new ActionSpec("set_difficulty", "Change difficulty", "☠", "World", null,
                params("difficulty", ParamSpec.enumOf(List.of("peaceful", "easy", "normal", "hard"),
                        "hard", "Difficulty"))));
        // The default texts use {user} and {gift}, the same names as context keys the server
        // forwards.
        add(m, new ActionSpec("show_title", "Show title", "🏷", "Display", null,
                params("title", ParamSpec.text(60, "{user}", "Title", null),
                        "subtitle", ParamSpec.text(80, "sent {gift}", "Subtitle", null))));
        return m;
    }

    private static void add(Map<String, ActionSpec> m, ActionSpec s) {
        // A duplicate id replaces the earlier spec but keeps its original position in the map.
        m.put(s.id, s);
    }

    /**
     * Takes alternating name and spec arguments; an odd count or wrong types fail with an
     * exception when build runs, and a repeated name keeps the last spec.
     */
    private static Map<String, ParamSpec> params(Object... kv) {
        Map<String, ParamSpec> p = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) p.put((String) kv[i], (ParamSpec) kv[i + 1]);
        return p;
    }
}
