/*
 * Carries one action's outcome as success and confirmation flags, a short code, a message and
 * optional details; the static factories fix the flag pairs, and toJson turns the record into the
 * object sent back.
 */
package com.selvevan.bridge.core;

import com.google.gson.JsonObject;

public record ActionResult(boolean ok, boolean confirmed, String code, String message, JsonObject details) {

    public static ActionResult confirmed(String message) {
        return new ActionResult(true, true, "OK", message, new JsonObject());
    }

    public static ActionResult confirmed(String message, JsonObject details) {
        return new ActionResult(true, true, "OK", message, details);
    }

    /** Dispatched, but not confirmed. */
    public static ActionResult submitted(String message) {
        // Counts as success (ok true) but leaves confirmed false, so the action was only
        // dispatched, not yet seen to take effect.
        return new ActionResult(true, false, "SUBMITTED", message, new JsonObject());
    }

    public static ActionResult fail(String code, String message) {
        return new ActionResult(false, false, code, message, new JsonObject());
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("ok", ok);
        o.addProperty("confirmed", confirmed);
        o.addProperty("code", code);
        o.addProperty("message", message);
        // Details are left out when null or empty, so the default empty object from the factories
        // never appears in the output.
        if (details != null && !details.isEmpty()) o.add("details", details);
        return o;
    }
}
