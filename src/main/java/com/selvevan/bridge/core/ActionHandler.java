package com.selvevan.bridge.core;

import java.util.Map;

/** Receives validated params; throws or returns a failed result on problems. */
@FunctionalInterface
public interface ActionHandler {
    /**
     * rawParams carries the unvalidated strings alongside the validated values.
     */
    ActionResult handle(Object sender, Map<String, Object> validatedParams,
                        Map<String, String> rawParams) throws Exception;
}
