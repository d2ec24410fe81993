/*
 * Describes one typed parameter and checks submitted JSON values against it. Specs come from the
 * static factories, which reject a default outside the declared range or enum, or from fromMap,
 * which reads a loose map and passes what it reads to those same factories. validate turns a Gson
 * element into an Integer, a lower-cased String, a Boolean or a String, or throws
 * IllegalArgumentException. toJson describes the spec back out, writing only the keys its type
 * uses.
 */
package com.selvevan.bridge.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * One typed parameter: a closed shape plus a declared range.
 */
public final class ParamSpec {

    /**
     * Each type uses only some fields: INT uses min and max, ENUM uses values, and STRING uses
     * maxLength and pattern; the rest hold 0, an empty list or null.
     */
    public enum Type { INT, ENUM, BOOL, STRING }

    public final Type type;
    public final String label;
    public final int min;
    public final int max;
    public final Object defaultValue;
    public final List<String> values;
    /** STRING params: allowed character count. Control chars are refused always. */
    public final int maxLength;
    /** Optional full-match regex for STRING params on top of the built-in safety checks. */
    public final Pattern pattern;

    /**
     * Keeps an unmodifiable copy of values, so later changes to the caller's list do not reach the
     * spec, and compiles the pattern once here, so a bad regex fails at construction.
     */
    private ParamSpec(Type type, String label, int min, int max, Object def, List<String> values,
                      int maxLength, String pattern) {
        this.type = type;
        this.label = label;
        this.min = min;
        this.max = max;
        this.defaultValue = def;
        this.values = values == null ? List.of() : List.copyOf(values);
        this.maxLength = maxLength;
        this.pattern = pattern == null ? null : Pattern.compile(pattern);
    }

    public static ParamSpec integer(int min, int max, int def, String label) {
        if (min > max || def < min || def > max) {
            throw new IllegalArgumentException("Bad int range for " + label);
        }
        return new ParamSpec(Type.INT, label, min, max, def, null, 0, null);
    }

    public static ParamSpec enumOf(List<String> values, String def, String label) {
        if (!values.contains(def)) {
            throw new IllegalArgumentException("Default not in enum for " + label);
        }
        return new ParamSpec(Type.ENUM, label, 0, 0, def, values, 0, null);
    }

    public static ParamSpec bool(boolean def, String label) {
        return new ParamSpec(Type.BOOL, label, 0, 0, def, null, 0, null);
    }

    public static ParamSpec text(int maxLength, String def, String label, String pattern) {
        return new ParamSpec(Type.STRING, label, 0, 0, def, null, maxLength, pattern);
    }

    /**
     * Validates a submitted value. Throws IllegalArgumentException
     * on anything out of shape.
     */
    public Object validate(String name, JsonElement value) {
        // An empty JSON string counts as absent for INT, ENUM and BOOL, so "" yields the default;
        // STRING uses its own null test and keeps "" as a real value.
        boolean absent = value == null || value.isJsonNull()
                || (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                    && value.getAsString().isEmpty());
        String what = label == null ? name : label;
        return switch (type) {
            case INT -> {
                if (absent) {
                    yield defaultValue;
                }
                if (!value.isJsonPrimitive()) {
                    throw new IllegalArgumentException(what + " must be a number");
                }
                double d;
                try {
                    d = value.getAsDouble();
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException(what + " must be a number");
                }
                // Rejects fractions and out-of-range values before the cast: 3.0 yields 3, 2.5
                // fails because rint gives 2.0, and with range 0 to 100 the value 101 fails.
                if (d != Math.rint(d) || d < min || d > max) {
                    throw new IllegalArgumentException(what + " must be a whole number from " + min + " to " + max);
                }
                yield (int) d;
            }
            case ENUM -> {
                if (absent) {
                    yield defaultValue;
                }
                if (!value.isJsonPrimitive()) {
                    throw new IllegalArgumentException(what + " is not allowed");
                }
                // Lower-cased with the root locale before lookup, so "FAST" matches an entry
                // "fast", and the lower-cased form is what is returned.
                String s = value.getAsString().toLowerCase(Locale.ROOT);
                if (!values.contains(s)) {
                    throw new IllegalArgumentException(what + " \"" + s + "\" is not allowed");
                }
                yield s;
            }
            case BOOL -> {
                if (absent) {
                    yield defaultValue;
                }
                if (!value.isJsonPrimitive()) {
                    throw new IllegalArgumentException(what + " must be true or false");
                }
                JsonPrimitive p = value.getAsJsonPrimitive();
                if (p.isBoolean()) {
                    yield p.getAsBoolean();
                }
                String s = p.getAsString();
                // A non-boolean primitive is read as text: only "true" or "1" give true, and any
                // other text, such as "TRUE" or "yes", gives false rather than an error.
                yield "true".equals(s) || "1".equals(s);
            }
            case STRING -> {
                if (value == null || value.isJsonNull()) {
                    yield defaultValue;
                }
                if (!value.isJsonPrimitive()) {
                    throw new IllegalArgumentException(what + " must be text");
                }
                String s = value.getAsString();
                if (s.length() > maxLength) {
                    throw new IllegalArgumentException(what + " is longer than " + maxLength + " characters");
                }
                // no control characters
                for (int i = 0; i < s.length(); i++) {
                    char c = s.charAt(i);
                    // Refuses characters below space, including tab and newline, and DEL;
                    // characters from 0x80 up pass.
                    if (c < 0x20 || c == 0x7F) {
                        throw new IllegalArgumentException(what + " contains control characters");
                    }
                }
                if (pattern != null && !pattern.matcher(s).matches()) {
                    throw new IllegalArgumentException(what + " \"" + s + "\" has an invalid format");
                }
                yield s;
            }
        };
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("type", switch (type) {
            case INT -> "int";
            case ENUM -> "enum";
            case BOOL -> "bool";
            case STRING -> "string";
        });
        if (label != null) {
            o.addProperty("label", label);
        }
        switch (type) {
            case INT -> {
                o.addProperty("min", min);
                o.addProperty("max", max);
                o.addProperty("default", (Integer) defaultValue);
            }
            case ENUM -> {
                JsonArray a = new JsonArray();
                values.forEach(a::add);
                o.add("values", a);
                o.addProperty("default", (String) defaultValue);
            }
            case BOOL -> o.addProperty("default", (Boolean) defaultValue);
            case STRING -> {
                o.addProperty("maxLength", maxLength);
                o.addProperty("default", (String) defaultValue);
                if (pattern != null) {
                    o.addProperty("pattern", pattern.pattern());
                }
            }
        }
        return o;
    }

    public static ParamSpec fromMap(String name, Map<?, ?> m) {
        String t = String.valueOf(m.get("type")).toLowerCase(Locale.ROOT);
        String label = m.get("label") == null ? name : String.valueOf(m.get("label"));
        return switch (t) {
            case "int" -> {
                // Missing or unparsable bounds fall back to 0 and 100, and the default to min. A
                // map with only max 10 gives range 0 to 10 and default 0; integer throws if these
                // disagree.
                int min = toInt(m.get("min"), 0);
                int max = toInt(m.get("max"), 100);
                int def = toInt(m.get("default"), min);
                yield integer(min, max, def, label);
            }
            case "enum" -> {
                Object v = m.get("values");
                if (!(v instanceof List<?> l) || l.isEmpty()) {
                    throw new IllegalArgumentException("enum param " + name + " needs values");
                }
                // Values are lower-cased before the token check, so "Fast" becomes "fast"; each
                // must then be 1 to 64 letters, digits, underscores, colons, dots or hyphens.
                List<String> vals = l.stream().map(x -> String.valueOf(x).toLowerCase(Locale.ROOT)).toList();
                for (String s : vals) {
                    if (!s.matches("[a-z0-9_:.-]{1,64}")) {
                        throw new IllegalArgumentException("enum value '" + s + "' for " + name + " is not a safe token");
                    }
                }
                // Without a default the first value is used; a given default is lower-cased, so it
                // must equal a value after folding or enumOf throws.
                yield enumOf(vals, m.get("default") == null ? vals.get(0)
                        : String.valueOf(m.get("default")).toLowerCase(Locale.ROOT), label);
            }
            // A missing default reads as the text "null", and parseBoolean gives true only for
            // "true" in any case, so the default is otherwise false.
            case "bool" -> bool(Boolean.parseBoolean(String.valueOf(m.get("default"))), label);
            default -> throw new IllegalArgumentException("param " + name + ": type must be int, enum or bool");
        };
    }

    private static int toInt(Object o, int def) {
        if (o == null) {
            return def;
        }
        try {
            // Trims first, so " 5 " gives 5; decimal text such as "2.5", or text beyond int range,
            // falls back to the default.
            return Integer.parseInt(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
