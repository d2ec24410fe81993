/*
 * Describes one admin setting whose value is always an int: a toggle is 0 or 1, a number lies in a
 * closed range, and a choice is an index into its options. The constructor checks the key and the
 * range, so every factory and every applyWith copy yields a valid spec. validate repeats only the
 * range check on submitted values, and toJson gives the GUI its description plus where the value
 * is applied.
 */
package com.selvevan.bridge.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * One plugin-level setting, as the admin GUI sees it: a label, a group,
 * the shape of a valid value, and where that value is applied.
 *
 * <p>Ranges are closed and validated here, not clamped later.</p>
 */
public final class SettingSpec {

    public enum Type { TOGGLE, INT, CHOICE }

    /** Where the value is written. */
    public enum Apply { CONFIG_SET, PLATFORM_MODE, BRIDGE, RNG_MODE }

    public final String key;
    public final String label;
    public final String group;
    public final Type type;
    public final int min;
    public final int max;
    public final int defaultValue;
    public final List<String> options;
    public final String help;
    public final Apply apply;

    private SettingSpec(String key, String label, String group, Type type, int min, int max,
                        int def, List<String> options, String help, Apply apply) {
        // Keys are 1 to 40 lower-case letters, digits or underscores; toJson does not emit the
        // key.
        if (!key.matches("[a-z0-9_]{1,40}")) {
            throw new IllegalArgumentException("bad setting key " + key);
        }
        if (min > max || def < min || def > max) {
            throw new IllegalArgumentException("bad range for " + key);
        }
        this.key = key;
        this.label = label;
        this.group = group;
        this.type = type;
        this.min = min;
        this.max = max;
        this.defaultValue = def;
        this.options = options == null ? List.of() : List.copyOf(options);
        this.help = help;
        this.apply = apply;
    }

    public static SettingSpec toggle(String key, String label, String group, int def, String help) {
        return new SettingSpec(key, label, group, Type.TOGGLE, 0, 1, def, null, help, Apply.CONFIG_SET);
    }

    public static SettingSpec number(String key, String label, String group,
                                     int min, int max, int def, String help) {
        return new SettingSpec(key, label, group, Type.INT, min, max, def, null, help, Apply.CONFIG_SET);
    }

    public static SettingSpec choice(String key, String label, String group,
                                     List<String> options, int def, String help) {
        // The range is the option indices: three options give 0 to 2 and the default is an index;
        // an empty list gives max -1, which the constructor rejects.
        return new SettingSpec(key, label, group, Type.CHOICE, 0, options.size() - 1, def,
                options, help, Apply.CONFIG_SET);
    }

    /** Copy of this spec with a different apply path. */
    public SettingSpec applyWith(Apply how) {
        // Reuses every other field and runs the constructor checks again; the factories all start
        // with CONFIG_SET, so this is the only way to choose another path.
        return new SettingSpec(key, label, group, type, min, max, defaultValue, options, help, how);
    }

    /** Validates a submitted value against this spec; throws on anything out of range. */
    public int validate(int value) {
        // Returns the value unchanged rather than clamping; for a toggle, 2 fails with "must be
        // between 0 and 1".
        if (value < min || value > max) {
            throw new IllegalArgumentException(label + " must be between " + min + " and " + max);
        }
        return value;
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("label", label);
        o.addProperty("group", group);
        o.addProperty("type", type.name().toLowerCase());
        o.addProperty("min", min);
        o.addProperty("max", max);
        o.addProperty("default", defaultValue);
        if (!options.isEmpty()) {
            JsonArray a = new JsonArray();
            options.forEach(a::add);
            o.add("options", a);
        }
        if (help != null) {
            o.addProperty("help", help);
        }
        // where the value is applied
        o.addProperty("source", switch (apply) {
            // Two apply paths share the source "game", so the JSON does not tell CONFIG_SET from
            // PLATFORM_MODE.
            case CONFIG_SET, PLATFORM_MODE -> "game";
            case BRIDGE -> "bridge";
            case RNG_MODE -> "dropperrng";
        });
        return o;
    }
}
