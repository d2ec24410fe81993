/*
 * Runs a LiveServer with the DropperRNG, DropperBoard and WatermelonSave plugins and a DropperRNG
 * config that starts in preview mode. Both tests drive those plugins through one authenticated
 * launcher. The wheel test covers spin decisions, the queue, cooldown, rng events and switching
 * the apply mode, which rewrites the RNG config file. The other test checks that board, galaxy
 * reset and watermelon save requests reach their plugins with cleaned names.
 */
package com.selvevan.bridge.paper;

import static com.selvevan.bridge.core.Launcher.code;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.selvevan.bridge.core.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 7, 8, 9 and 10 where they drive DropperRNG, DropperBoard and WatermelonSave (their stand-ins). */
class AddonsTest {
    /**
     * Shared by both tests and closed once after all of them.
     */
    static LiveServer server;
    static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        // The folder and config are written before the server starts, so DropperRNG reads them
        // when it loads.
        Path dir = LiveServer.folder(LiveServer.freePort());
        Files.createDirectories(dir.resolve("plugins/DropperRNG"));
        // queue-size 1 lets one spin wait while another runs, so a third is refused.
        // cooldown-seconds 60 outlasts the test, so a repeat spin for the same player is refused.
        // Preview mode only reports the result, and levels come from the scoreboard.
        Files.writeString(dir.resolve("plugins/DropperRNG/config.yml"), """
                wheel:
                  spin-ticks: 10
                  queue-size: 1
                  cooldown-seconds: 60
                integration:
                  mode: preview # or api
                  level-source: scoreboard
                """);
        server = new LiveServer(dir, "DropperRNG", "DropperBoard", "WatermelonSave");
        // Steve is set to level 7 and Cara to 20; Alex gets no level.
        server.console("join Steve", "join Alex", "join Cara", "scoreboard objectives add dp_cfg dummy",
                "scoreboard objectives add dp_level dummy", "scoreboard players set Steve dp_level 7",
                "scoreboard players set Cara dp_level 20");
        launcher = server.launcher();
    }

    @AfterAll
    static void stop() { server.close(); } // closes the launcher's session too

    static JsonObject spin(String target, String viewer) throws Exception {
        // The viewer goes in as the context handle.
        return launcher.action(target, "dropper:rng_spin", "{}", "{handle:'" + viewer + "'}");
    }

    @Test
    void wheelDecisionsEventsAndApplyMode() throws Exception {
        // Steve's spin starts, Alex's takes the single queue slot at position 1, and Cara's finds
        // the queue full.
        JsonObject started = spin("Steve", "@bob");
        assertEquals("OK", started.get("code").getAsString());
        assertEquals("STARTED", started.getAsJsonObject("details").get("decision").getAsString());
        // Without a handle, the viewer is the context's "user".
        JsonObject queued = launcher.action("Alex", "dropper:rng_spin", "{}", "{user:'OnlyNick'}");
        assertEquals(1, queued.getAsJsonObject("details").get("queuePosition").getAsInt());
        assertEquals("QUEUE_FULL", code(spin("Cara", "@cat")));
        JsonObject first = launcher.event("rng");
        assertEquals("Steve", first.get("player").getAsString());
        assertEquals("@bob", first.get("viewer").getAsString());
        assertEquals("PREVIEW", first.get("status").getAsString());
        // requested is Steve's level 7 plus the signed amount; in preview it is not applied.
        assertEquals(7 + first.get("signedAmount").getAsInt(), first.get("requested").getAsInt());
        JsonObject second = launcher.event("rng");
        assertEquals("Alex", second.get("player").getAsString());
        assertEquals("OnlyNick", second.get("viewer").getAsString());
        // Both spins have resolved, but Steve is still inside the 60-second cooldown.
        assertEquals("COOLDOWN", code(spin("Steve", "@bob")));

        Path rngConfig = server.dir.resolve("plugins/DropperRNG/config.yml");
        // Turning rng_apply on rewrites the config to mode api with level-source api. It keeps the
        // old file as a ".lub-backup" sibling and reloads DropperRNG.
        JsonObject on = launcher.req("{op:'settings.set',game:'dropper',key:'rng_apply',value:1}");
        assertTrue(on.get("acknowledged").getAsBoolean(), on.toString());
        assertTrue(Files.readString(rngConfig).contains("  mode: api\n  level-source: api"));
        assertTrue(Files.readString(rngConfig.resolveSibling("config.yml.lub-backup")).contains("mode: preview # or api"));
        assertTrue(server.printed("DropperRNG reloaded (mode api)"));

        // The queue is empty again and Cara has not spun yet, so her spin runs now in apply mode.
        assertEquals("OK", code(spin("Cara", "@cat")));
        JsonObject applied = launcher.event("rng");
        int amount = applied.get("signedAmount").getAsInt();
        assertEquals("APPLIED", applied.get("status").getAsString());
        // Applied is Cara's level 20 plus the amount, and the bridge moves her with fx/up or
        // fx/down by the absolute amount.
        assertEquals(20 + amount, applied.get("applied").getAsInt());
        assertTrue(server.printed("[CONSOLE ran] function dropper:fx/" + (amount > 0 ? "up" : "down") + " {n:" + Math.abs(amount) + "}"));

        // Turning rng_apply off writes preview mode back, and the setting then reads 0.
        launcher.req("{op:'settings.set',game:'dropper',key:'rng_apply',value:0}");
        assertTrue(Files.readString(rngConfig).contains("  mode: preview\n"));
        assertEquals(0, launcher.req("{op:'settings.get',game:'dropper'}").getAsJsonObject("state")
                .getAsJsonObject("values").get("rng_apply").getAsInt());
    }

    @Test
    void boardAndWatermelonReachTheirPlugins() throws Exception {
        // The board message takes the handle without its "@" and with repeated spaces collapsed. A
        // user name with a space becomes "Amy_A". The board works even for a target that is not
        // online.
        launcher.action("Nobody", "dropper:board", "{}", "{type:'chat',handle:'@bob',comment:'hi   there'}");
        launcher.action("Steve", "dropper:board", "{}", "{type:'follow',user:'Amy A'}");
        assertTrue(server.printed("LIVE CHAT wall: bob: hi there") && server.printed("LIVE CHAT wall: Amy_A followed"));
        // A comment that is only a space leaves no text, which is answered with EMPTY.
        assertEquals("EMPTY", code(launcher.action("Steve", "dropper:board", "{}", "{type:'chat',comment:' '}")));
        // Both messages name the viewer from the handle with its "@" dropped.
        launcher.action("Steve", "dropper:galaxy_reset", "{}", "{handle:'@bob'}");
        launcher.action("Steve", "dropper:watermelon_save", "{}", "{handle:'@amy'}");
        assertTrue(server.printed("Galaxy reset for Steve started by bob") && server.printed("Watermelon save for Steve by amy"));
    }
}
