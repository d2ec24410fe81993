package com.selvevan.bridge.paper;

import static com.selvevan.bridge.core.Launcher.code;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.selvevan.bridge.core.Launcher;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 2, 3, 4, 5, 9 (players) and 11, through the plugin jar on the stand-in server and the bridge socket. */
class LauncherTest {
    static LiveServer server;
    static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        server = LiveServer.start();
        server.console("join Steve");
        launcher = server.launcher();
    }

    @AfterAll
    static void stop() { server.close(); } // closes the launcher's session too

    @Test
    void authOkCarriesDescribeStatusAndSchema_wrongMacFails_eventsOnlyAfterAuth_atMostThreeSessions() throws Exception {
        JsonObject ok = launcher.authReply;
        assertTrue(ok.getAsJsonObject("describe").getAsJsonObject("core").has("spawn_mob"));
        assertEquals("Steve", ok.getAsJsonObject("status").getAsJsonArray("players").get(0).getAsString());
        assertTrue(ok.getAsJsonObject("settings").has("dropper"));
        assertTrue(launcher.hello.get("nonce").getAsString().matches("[0-9a-f]{32}"));

        int port = server.connection().get("port").getAsInt();
        try (Launcher wrong = new Launcher(port)) {
            assertEquals("auth_fail", wrong.auth("0".repeat(64)).get("t").getAsString());
        }
        try (Launcher waiting = new Launcher(port); Launcher second = server.launcher()) {
            assertTrue(new Launcher(port).hello.entrySet().isEmpty(), "a fourth session is closed at once");
            server.console("join Alex", "quit Alex");
            second.event("players");
            assertFalse(waiting.sawEvent("players"));
        }
    }

    @Test
    void requests() throws Exception {
        assertTrue(launcher.req("{op:'ping'}").has("time"));
        assertEquals(1, launcher.req("{op:'status'}").getAsJsonObject("status").get("protocol").getAsInt());
        assertTrue(launcher.req("{op:'describe'}").getAsJsonObject("describe").has("games"));
        assertTrue(launcher.req("{op:'settings.schema'}").getAsJsonObject("settings").getAsJsonObject("dropper").has("groups"));
        assertEquals("BAD_REQUEST", code(launcher.raw("{t:'req',op:'ping'}")));
        assertEquals("UNKNOWN_OP", code(launcher.req("{op:'teleport'}")));
    }

    @Test
    void emergencyStopFromLauncherAndLub() throws Exception {
        assertTrue(launcher.req("{op:'stop'}").get("ok").getAsBoolean());
        assertEquals("launcher", launcher.event("stopped").get("by").getAsString());
        assertEquals("STOPPED", code(launcher.action("Steve", "lightning", "{}", "{}")));
        server.console("lub resume");
        assertEquals("CONSOLE", launcher.event("resumed").get("by").getAsString());
        assertEquals("OK", code(launcher.action("Steve", "lightning", "{harmless:true}", "{}")));
        server.console("lub stop");
        launcher.event("stopped");
        assertEquals("STOPPED", code(launcher.action("Steve", "lightning", "{}", "{}")));
        launcher.req("{op:'resume'}");
        launcher.event("resumed");
    }

    @Test
    void coreActionsRunOnTheOnlinePlayer() throws Exception {
        assertEquals("OK", code(launcher.action("Steve", "spawn_mob", "{entity:'creeper',count:2}", "{}")));
        assertTrue(server.printed("Spawned creeper at"));
        JsonObject apples = launcher.action("Steve", "give_item", "{item:'golden_apple',amount:100}", "{}");
        assertEquals("Gave 100 golden_apple", apples.get("message").getAsString());
        JsonObject swords = launcher.action("Steve", "give_item", "{item:'diamond_sword',amount:40}", "{}");
        assertEquals("Gave 40 diamond_sword (6 dropped, inventory full)", swords.get("message").getAsString());
        assertEquals("Item barrier is blocked", launcher.action("Steve", "give_item", "{item:'barrier'}", "{}").get("message").getAsString());
        assertEquals("Unknown item water", launcher.action("Steve", "give_item", "{item:'water'}", "{}").get("message").getAsString());
        assertEquals("OK", code(launcher.action("Steve", "clear_inventory", "{}", "{}")));
        assertTrue(server.printed("Steve's inventory was cleared"));
        launcher.action("Steve", "teleport", "{mode:'world_spawn'}", "{}");
        assertTrue(server.printed("Steve teleported to 0.5 65.0 0.5"));
        launcher.action("Steve", "teleport", "{mode:'up',distance:5}", "{}");
        assertTrue(server.printed("Steve teleported to 0.5 70.0 0.5"));
        assertEquals("OK", code(launcher.action("Steve", "teleport", "{mode:'random_nearby',distance:3}", "{}")));
        launcher.action("Steve", "potion_effect", "{effect:'speed',seconds:5,amplifier:1}", "{}");
        assertTrue(server.printed("Steve got speed 2 for 5s"));
        launcher.action("Steve", "lightning", "{count:1,radius:0,harmless:true}", "{}");
        launcher.action("Steve", "lightning", "{count:1,radius:0}", "{}");
        assertTrue(server.printed("Harmless lightning flash at") && server.printed("Lightning struck at"));
        assertEquals("Spawned 3 primed TNT", launcher.action("Steve", "spawn_tnt", "{count:3,fuse_ticks:40}", "{}").get("message").getAsString());
        assertTrue(server.printed("fuse set to 40 ticks"));
        assertEquals("OK", code(launcher.action("Steve", "set_difficulty", "{difficulty:'peaceful'}", "{}")));
        assertTrue(server.printed("Difficulty of world set to PEACEFUL"));
        launcher.action("Steve", "show_title", "{title:'{user} x{count}'}", "{user:'Ann\\u0007ie',gift:'Rose',count:3}");
        assertTrue(server.printed("Steve sees the title \"Annie x3\" / \"sent Rose\""));

        assertEquals("PLAYER_OFFLINE", code(launcher.action("Alex", "lightning", "{}", "{}")));
        assertEquals("INVALID", code(launcher.action("Steve", "spawn_mob", "{count:99}", "{}")));
        assertEquals("INVALID", code(launcher.action("Steve", "op_me", "{}", "{}")));
        JsonObject status = launcher.req("{op:'status'}").getAsJsonObject("status");
        assertTrue(status.get("actionsExecuted").getAsInt() >= 13 && status.get("actionsFailed").getAsInt() >= 5, status.toString());
    }

    @Test
    void joinAndQuitSendPlayers() throws Exception {
        server.console("join Alex");
        assertEquals(2, launcher.event("players").getAsJsonArray("players").size());
        server.console("quit Alex");
        assertEquals("[\"Steve\"]", launcher.event("players").getAsJsonArray("players").toString());
    }

    @Test
    void lubCommand() throws Exception {
        server.console("lub status", "lub games", "lub test lightning", "as Steve lub test lightning",
                "as Steve lub test", "lub bogus", "complete lub re", "complete lub test spawn");
        for (String line : List.of("Bridge: listening on 127.0.0.1:", "Launcher sessions: ", "Actions executed:",
                "dropper (FREEFALL LEGENDS DROPPER):", "Run /lub test in-game (it targets you).",
                "[to Steve] [SelveVan] OK: Struck 1 lightning bolt(s)", "[to Steve] Usage: /lub test <action>",
                "/lub status | stop | resume | reload | games | test <action>", "Completions: resume, reload",
                "Completions: spawn_mob, spawn_tnt")) {
            assertTrue(server.printed(line), line);
        }
    }
}
