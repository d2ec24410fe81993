package com.selvevan.bridge.core;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Platform services the core needs, implemented by the platform module.
 */
public interface BridgeHost {

    /**
     * Execute a validated action and complete with its result.
     *
     * @param targetName name of the target player, as the launcher sent it
     * @param context    the launcher's sanitised event context (user, gift, ...)
     */
    CompletableFuture<ActionResult> execute(ActionRegistry.Validated action,
                                            String targetName,
                                            Map<String, String> context);

    /** Status information reported to the panel. */
    JsonObject status();

    /** Surface a message in the platform log. */
    void log(String level, String message);

    /**
     * The settings a game adapter contributes for the site to render.
     * Default is no adapter support (empty object).
     */
    default JsonObject settingsSchema() { return new JsonObject(); }

    /** Live values for {@code game}; the default reports {@code available:false}. */
    default CompletableFuture<JsonObject> readSettings(String game) {
        // Already completed, so callers chain on it the same way whether or not an adapter exists.
        JsonObject o = new JsonObject();
        o.addProperty("available", false);
        o.addProperty("reason", "This server has no adapter for " + game);
        return CompletableFuture.completedFuture(o);
    }

    /** Set one setting, return a machine-readable result; the default reports it unsupported. */
    default CompletableFuture<JsonObject> writeSetting(String game, SettingSpec spec, int value) {
        // spec and value are not read; every call gets the same unsupported result.
        JsonObject o = new JsonObject();
        o.addProperty("ok", false);
        o.addProperty("message", "Not supported on this server");
        return CompletableFuture.completedFuture(o);
    }
}
