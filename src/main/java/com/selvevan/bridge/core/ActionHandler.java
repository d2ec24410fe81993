package com.selvevan.bridge.core;

import java.util.Map;

/** Receives validated params; throws or returns a failed result on problems. */
@FunctionalInterface
public interface ActionHandler {
    /**
     * target is the player the action runs on; context carries the launcher's sanitised event
     * context (user, handle, gift, count, type, comment, simulated) alongside the validated values.
     */
    ActionResult handle(Object target, Map<String, Object> validatedParams,
                        Map<String, String> context) throws Exception;
}
