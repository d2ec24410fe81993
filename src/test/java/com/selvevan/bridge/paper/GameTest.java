/*
 * Boots a LiveServer with the bridge plus a PartyGames plugin in its own jar, which registers a
 * "party" game through the plugin API. All tests share one server and one authenticated launcher.
 * They cover loading game profiles from YAML, with approval and refusal of unsafe commands,
 * followed by a reload. They also cover dropper actions and settings read from and written to
 * scoreboards, and the events that carry game-side changes to the launcher. Finally they cover
 * handler actions registered through the API and their removal.
 */
package com.selvevan.bridge.paper;

import static com.selvevan.bridge.core.Launcher.code;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.selvevan.bridge.api.SelveVanBridgeApi;
import com.selvevan.bridge.core.ActionResult;
import com.selvevan.bridge.core.Launcher;
import com.selvevan.bridge.core.ParamSpec;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 6, 7 and 8 without the add-ons, 9 (settings, progress, registry) and 12, on the stand-in server. */
class GameTest {
    /**
     * Shared by all tests and closed once after all of them.
     */
    static LiveServer server;
    static Launcher launcher;

    /** Another plugin, in a jar of its own, that adds a game through the API. */
    public static final class PartyGames extends JavaPlugin {
        @Override
        public void onEnable() {
            // Passing the plugin itself as owner is what lets unregisterAll remove the game later.
            SelveVanBridgeApi.game(this, "party", "Party")
                    .action("confetti", "Confetti", Map.of("n", ParamSpec.integer(1, 5, 1, "Bursts")),
                            (target, params, context) -> ActionResult.confirmed("Confetti x" + params.get("n") + " for " + target))
                    .action("boom", "Boom", Map.of(), (target, params, context) -> { throw new IllegalStateException("out of fireworks"); })
                    .register();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // PartyGames.jar sorts before SelveVanBridge.jar; its depend makes the server enable it after.
        Path dir = LiveServer.folder(LiveServer.freePort());
        // The jar holds only plugin.yml and this nested class's bytes. Its depend on
        // SelveVanBridge makes the API available by the time onEnable runs.
        LiveServer.jar(dir.resolve("plugins/PartyGames.jar"), Map.of(
                "plugin.yml", ("name: PartyGames\nversion: 1.0\nmain: " + PartyGames.class.getName() + "\ndepend: [SelveVanBridge]\n").getBytes(),
                "com/selvevan/bridge/paper/GameTest$PartyGames.class", GameTest.class.getResourceAsStream("GameTest$PartyGames.class").readAllBytes()));
        // No add-on plugins are installed, so the dropper's add-on actions report UNAVAILABLE.
        server = new LiveServer(dir);
        // Steve must be online to be an action target.
        server.console("join Steve");
        launcher = server.launcher();
    }

    @AfterAll
    static void stop() { server.close(); } // closes the launcher's session too

    static String dropper(String action, String params, String context) throws Exception {
        // Runs a dropper action on Steve and returns only its code.
        return code(launcher.action("Steve", "dropper:" + action, params, context));
    }

    @Test
    void gameProfilesLoadApprovedActionsAndReload() throws Exception {
        // Profiles are written into the bridge's games folder and read on the next reload.
        Path games = server.dir.resolve("plugins/SelveVanBridge/games");
        // Of the five actions, four are approved and "later" is not, which gives the "4 actions, 1
        // awaiting approval" line. "jump" fills an enum and an int into its template, and "toast"
        // aliases the core show_title with fixed params.
        Files.writeString(games.resolve("demo.yml"), """
                id: demo
                name: Demo
                actions:
                  reset: {type: function, function: demo:admin/reset, approved: true}
                  tick: {type: function, function: demo:tick, as_player: false, approved: true}
                  jump:
                    type: command
                    command: effect give {player} minecraft:{effect} {seconds} 1
                    params:
                      effect: {type: enum, values: [speed, jump_boost]}
                      seconds: {type: int, min: 1, max: 30, default: 5}
                    approved: true
                  toast: {type: core, core: show_title, params: {title: Hi, subtitle: there}, approved: true}
                  later: {type: function, function: demo:later}
                """);
        // A single refused command keeps a whole profile out. bad2 shows a blocked root after
        // "execute ... run" is caught too.
        Files.writeString(games.resolve("bad.yml"), "id: demo2\nactions:\n  x:\n    type: command\n    command: op {player}\n    approved: true\n");
        Files.writeString(games.resolve("bad2.yml"), "id: demo3\nactions:\n  x:\n    type: command\n    command: execute as {player} run minecraft:kick {player}\n    approved: true\n");
        // Its game stays unknown, as the draft:x check shows.
        Files.writeString(games.resolve("_draft.yml"), "id: draft\n");
        // The reload rereads the profiles and sends a registry event listing the loaded actions.
        server.console("lub reload");
        assertTrue(launcher.event("registry").toString().contains("\"jump\""));
        assertTrue(server.printed("Reloaded game profiles: demo (4 actions, 1 awaiting approval)"));
        assertTrue(server.printed("Game profile bad.yml was not loaded: Command 'op' is not allowed"));
        assertTrue(server.printed("Game profile bad2.yml was not loaded: Command 'minecraft:kick' is not allowed"));

        // Function actions are answered SUBMITTED and run from the console. By default they are
        // wrapped in "execute as <player> at @s"; as_player false runs the function bare.
        assertEquals("SUBMITTED", code(launcher.action("Steve", "demo:reset", "{}", "{}")));
        assertTrue(server.printed("[CONSOLE ran] execute as Steve at @s run function demo:admin/reset"));
        launcher.action("Steve", "demo:tick", "{}", "{}");
        assertTrue(server.printed("[CONSOLE ran] function demo:tick"));
        launcher.action("Steve", "demo:jump", "{effect:'jump_boost',seconds:9}", "{}");
        assertTrue(server.printed("[CONSOLE ran] effect give Steve minecraft:jump_boost 9 1"));
        // The core alias runs in-process and answers OK.
        assertEquals("OK", code(launcher.action("Steve", "demo:toast", "{}", "{}")));
        assertTrue(server.printed("Steve sees the title \"Hi\" / \"there\""));
        // An unapproved action cannot run, and a game that never loaded has no actions.
        assertEquals("INVALID", code(launcher.action("Steve", "demo:later", "{}", "{}")));
        assertEquals("INVALID", code(launcher.action("Steve", "draft:x", "{}", "{}")));
    }

    @Test
    void dropperActionsSettingsAndGameEvents() throws Exception {
        // Before the dp_ scoreboards exist, the datapack counts as missing, so actions fail and
        // settings are unavailable.
        assertEquals("DATAPACK_MISSING", dropper("skip", "{}", "{}"));
        assertFalse(launcher.req("{op:'settings.get',game:'dropper'}").getAsJsonObject("state").get("available").getAsBoolean());
        // "#evmax" is a scoreboard holder, not a player; it stores the events-per-second setting
        // read back as 6.
        server.console("scoreboard objectives add dp_cfg dummy", "scoreboard objectives add dp_level dummy",
                "scoreboard players set #evmax dp_cfg 6", "scoreboard players set Steve dp_level 7");

        // The handle loses its "@" but keeps the dot.
        assertEquals("SUBMITTED", dropper("event", "{event:'gift_large'}", "{handle:'@bob.x'}"));
        assertTrue(server.printed("[CONSOLE ran] function dropper:event/gift_large_by {user:\"bob.x\"}"));
        JsonObject up = launcher.action("Steve", "dropper:level_up", "{levels:3}", "{}");
        // The details show the function run and the level read before it (7).
        assertEquals("{\"function\":\"dropper:fx/up {n:3}\",\"levelBefore\":7}", up.get("details").toString());
        dropper("level_down", "{levels:2}", "{}");
        dropper("checkpoint", "{}", "{}");
        assertTrue(server.printed("function dropper:fx/down {n:2}") && server.printed("function dropper:fx/checkpoint"));
        dropper("punch", "{strength:'heavy'}", "{}");
        assertTrue(server.printed("[CONSOLE ran] punch3 Steve"));
        // #punch set to 0 turns punches off, and the action is refused before any command is sent.
        server.console("scoreboard objectives add dp_punch dummy", "scoreboard players set #punch dp_punch 0");
        assertEquals("PUNCHES_OFF", dropper("punch", "{}", "{}"));
        // These need add-on plugins that this server lacks.
        assertEquals("UNAVAILABLE", dropper("galaxy_reset", "{}", "{}"));
        assertEquals("UNAVAILABLE", dropper("watermelon_save", "{}", "{}"));
        assertEquals("UNAVAILABLE", code(launcher.action("Nobody", "dropper:board", "{}", "{type:'chat',comment:'hi'}")));
        assertEquals("UNAVAILABLE", dropper("rng_spin", "{}", "{}"));

        JsonObject state = launcher.req("{op:'settings.get',game:'dropper'}").getAsJsonObject("state");
        // Values are read from dp_cfg. A setting with no score is listed as unavailable instead of
        // getting a default. rng_apply is unavailable because DropperRNG is absent.
        assertEquals(6, state.getAsJsonObject("values").get("evmax").getAsInt());
        assertTrue(state.getAsJsonObject("unavailable").get("hardcore").getAsString().startsWith("not set in the game"));
        assertTrue(state.getAsJsonObject("unavailable").get("rng_apply").getAsString().contains("DropperRNG"));
        // A numeric set runs config/set, is acknowledged with a readable message, and the next get
        // reads back 9.
        JsonObject set = launcher.req("{op:'settings.set',game:'dropper',key:'evmax',value:9}");
        assertTrue(server.printed("[CONSOLE ran] function dropper:config/set {key:evmax,value:9}"));
        assertTrue(set.get("acknowledged").getAsBoolean());
        assertEquals("Max events per second is now 9", set.get("message").getAsString());
        assertEquals(9, launcher.req("{op:'settings.get',game:'dropper'}").getAsJsonObject("state").getAsJsonObject("values").get("evmax").getAsInt());
        assertEquals("Start platform is now ON", launcher.req("{op:'settings.set',game:'dropper',key:'platform',value:1}").get("message").getAsString());
        assertTrue(server.printed("[CONSOLE ran] function dropper:mode/platform_on"));
        // 41 is above the max of 40, 2.5 is not a whole number, and "nope" is not a setting.
        assertEquals("INVALID", code(launcher.req("{op:'settings.set',game:'dropper',key:'evmax',value:41}")));
        assertEquals("INVALID", code(launcher.req("{op:'settings.set',game:'dropper',key:'evmax',value:2.5}")));
        assertEquals("INVALID", code(launcher.req("{op:'settings.set',game:'dropper',key:'nope',value:1}")));
        assertEquals("UNKNOWN_GAME", code(launcher.req("{op:'settings.get',game:'nope'}")));
        // rng_apply needs DropperRNG, so it cannot be set here.
        assertEquals("UNAVAILABLE", code(launcher.req("{op:'settings.set',game:'dropper',key:'rng_apply',value:1}")));

        // rng_enabled is kept by the bridge in its own config.yml. Once it is off, rng_spin
        // answers DISABLED instead of UNAVAILABLE, so that check comes first. It is turned back on
        // so the shared server is left as it was.
        JsonObject off = launcher.req("{op:'settings.set',game:'dropper',key:'rng_enabled',value:0}");
        assertTrue(off.get("acknowledged").getAsBoolean());
        assertTrue(Files.readString(server.dir.resolve("plugins/SelveVanBridge/config.yml")).contains("rng-enabled: false"));
        assertEquals("DISABLED", dropper("rng_spin", "{}", "{}"));
        launcher.req("{op:'settings.set',game:'dropper',key:'rng_enabled',value:1}");

        // Changes made in the game itself reach the launcher.
        server.console("scoreboard players set #evmax dp_cfg 8");
        // Earlier sets may already have queued settings events, so the loop skips events until one
        // shows evmax 8.
        JsonObject changed = launcher.event("settings");
        while (changed.getAsJsonObject("state").getAsJsonObject("values").get("evmax").getAsInt() != 8) changed = launcher.event("settings");
        // Changes made on the scoreboard are reported with origin "game".
        assertEquals("game", changed.get("origin").getAsString());
        // The dp_play tag marks Steve as playing; earlier progress events are skipped until one
        // says so.
        server.console("tag Steve add dp_play");
        JsonObject progress = launcher.event("progress");
        while (!progress.toString().contains("\"playing\":true")) progress = launcher.event("progress");
        // Steve's level 7 is labelled plainly as "Level 7".
        assertTrue(progress.toString().contains("\"label\":\"Level 7\""), progress.toString());
    }

    @Test
    void pluginApiRegistersHandlerActions() throws Exception {
        // PartyGames registered "party" when it was enabled, so describe lists it.
        assertTrue(launcher.req("{op:'describe'}").toString().contains("\"party\""));
        assertEquals("Confetti x3 for Steve", launcher.action("Steve", "party:confetti", "{n:3}", "{}").get("message").getAsString());
        // n 9 is outside 1 to 5, so it is refused before the handler runs.
        assertEquals("INVALID", code(launcher.action("Steve", "party:confetti", "{n:9}", "{}")));
        // The exception thrown by the handler comes back as an ERROR reply carrying its message.
        JsonObject boom = launcher.action("Steve", "party:boom", "{}", "{}");
        assertEquals("ERROR", code(boom));
        assertTrue(boom.get("message").getAsString().contains("out of fireworks"));
        // Unregistering PartyGames' contributions sends a registry event without "party", after
        // which its actions are unknown.
        SelveVanBridgeApi.unregisterAll(server.server.getPluginManager().getPlugin("PartyGames"));
        assertFalse(launcher.event("registry").toString().contains("\"party\""));
        assertEquals("INVALID", code(launcher.action("Steve", "party:confetti", "{}", "{}")));
    }
}
