package com.selvevan.bridge.core;

import static com.selvevan.bridge.core.Launcher.code;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The bridge's own rules, on a host that runs every action at once and records its context. */
class BridgeServerTest {
    static final String SECRET = "s".repeat(32);
    final List<Map<String, String>> contexts = new CopyOnWriteArrayList<>();
    final BridgeServer server;
    final int port;

    BridgeServerTest() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { port = s.getLocalPort(); }
        server = new BridgeServer(port, SECRET, "test", new ActionRegistry(), new BridgeHost() {
            @Override
            public CompletableFuture<ActionResult> execute(ActionRegistry.Validated a, String target, Map<String, String> ctx) {
                contexts.add(ctx);
                return CompletableFuture.completedFuture(ActionResult.confirmed("ran " + a.actionId()));
            }

            @Override public JsonObject status() { return new JsonObject(); }
            @Override public void log(String level, String message) {}
        }, 3);
        server.start();
    }

    @AfterEach
    void close() { server.close(); }

    @Test
    void tenFailedAuthsInAMinuteLockOutEvenTheRightSecret() throws Exception {
        for (int i = 0; i < 10; i++) {
            try (Launcher l = new Launcher(port)) {
                assertEquals("Authentication failed (check the bridge secret)", l.auth("wrong".repeat(7)).get("message").getAsString());
            }
        }
        try (Launcher l = new Launcher(port)) {
            assertEquals("Too many failed attempts; wait a minute", l.auth(SECRET).get("message").getAsString());
        }
    }

    @Test
    void actionsPastTheLimitPerSecondAreRateLimitedAndCounted() throws Exception {
        try (Launcher l = Launcher.authed(port, SECRET)) {
            for (int i = 0; i < 3; i++) assertEquals("OK", code(l.action("Steve", "lightning", "{}", "{}")));
            assertEquals("RATE_LIMITED", code(l.action("Steve", "lightning", "{}", "{}")));
            assertEquals("INVALID", code(l.action("Ste ve", "lightning", "{}", "{}")));
            JsonObject status = l.req("{op:'status'}").getAsJsonObject("status");
            assertEquals(List.of(3, 1), List.of(status.get("actionsExecuted").getAsInt(), status.get("actionsFailed").getAsInt()));
        }
    }

    @Test
    void onlyTheAllowlistedContextReachesTheHostCleanedAndCapped() throws Exception {
        try (Launcher l = Launcher.authed(port, SECRET)) {
            l.action("Steve", "lightning", "{}", "{user:'a\\u0000b',gift:'" + "g".repeat(50) + "',comment:'" + "c".repeat(250)
                    + "',simulated:'TRUE',raw:'/op me'}");
            l.action("Steve", "lightning", "{}", "null");
        }
        Map<String, String> ctx = contexts.get(0);
        assertEquals(List.of("user", "handle", "gift", "count", "type", "comment", "simulated"), List.copyOf(ctx.keySet()));
        assertEquals(List.of("ab", "g".repeat(40), 200, "true"), List.of(ctx.get("user"), ctx.get("gift"), ctx.get("comment").length(), ctx.get("simulated")));
        assertEquals(Map.of(), contexts.get(1));
    }
}
