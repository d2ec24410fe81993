package com.selvevan.bridge.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Declarative definition of one allowlisted action. The same spec drives both
 * param validation and the schema sent to the panel.
 */
public final class ActionSpec {

    public final String id;
    public final String label;
    public final String icon;
    public final String category;
    /** Int param used as the order quantity. null = none. */
    public final String quantityParam;
    public final Map<String, ParamSpec> params;

    public ActionSpec(String id, String label, String icon, String category,
                      String quantityParam, Map<String, ParamSpec> params) {
        // Same rule as ActionRegistry.ACTION_ID; String.matches must match the whole string.
        if (!id.matches("[a-z0-9_]{1,40}")) throw new IllegalArgumentException("Invalid action id " + id);
        this.id = id;
        this.label = label;
        this.icon = icon;
        this.category = category;
        this.quantityParam = quantityParam;
        // Copied so later changes to the caller's map don't alter the spec; insertion order drives
        // both validation and schema order.
        this.params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
        // Checked against the stored copy. quantityParam must name a declared INT param: "amount"
        // declared as INT passes, an undeclared name or a non-INT type throws.
        if (quantityParam != null
                && (!this.params.containsKey(quantityParam)
                    || this.params.get(quantityParam).type != ParamSpec.Type.INT)) {
            throw new IllegalArgumentException("quantityParam must be an int param");
        }
    }

    /**
     * Validate raw user-supplied JSON against this action's declared params.
     * Unknown keys are ignored; every declared param is passed to its {@link ParamSpec}.
     */
    public Map<String, Object> validate(JsonObject input) {
        Map<String, Object> out = new LinkedHashMap<>();
        // Null input counts as an empty object, so every param still reaches its ParamSpec.
        JsonObject in = input == null ? new JsonObject() : input;
        for (Map.Entry<String, ParamSpec> e : params.entrySet()) {
            // A missing key yields null, and the ParamSpec decides whether that is allowed.
            JsonElement v = in.get(e.getKey());
            out.put(e.getKey(), e.getValue().validate(e.getKey(), v));
        }
        return out;
    }

    /** JSON schema for the panel (/describe). */
    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("label", label);
        if (icon != null) o.addProperty("icon", icon);
        if (category != null) o.addProperty("category", category);
        if (quantityParam != null) o.addProperty("quantityParam", quantityParam);
        JsonObject p = new JsonObject();
        params.forEach((k, v) -> p.add(k, v.toJson()));
        o.add("params", p);
        return o;
    }
}
