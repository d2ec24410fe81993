package com.selvevan.bridge.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvevan.bridge.core.Launcher;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Jobs 1 and 13: start and shutdown, as the stand-in server loads the plugin jar. */
class StartTest {

    @Test
    void firstStartWritesConfigSecretExampleAndConnectionFile_andAPortTakenLeavesThePluginUp() throws Exception {
        Path dir = LiveServer.folder(0);
        Path data = dir.resolve("plugins/SelveVanBridge");
        String secret;
        try (LiveServer s = new LiveServer(dir)) {
            String config = Files.readString(data.resolve("config.yml"));
            assertTrue(config.contains("max-actions-per-second: 20") && config.contains("rng-enabled: true"), config);
            secret = s.connection().get("secret").getAsString();
            assertTrue(s.printed("Generated a new bridge secret"));
            assertTrue(secret.matches("[0-9a-f]{64}") && config.contains(secret), config);
            assertEquals(25590, s.connection().get("port").getAsInt());
            assertTrue(Files.isRegularFile(data.resolve("games/_example.yml")));
            assertTrue(s.printed("Game profiles: none"));
        }

        // Second start: the edited example stays, the secret stays, and a taken port is reported, not fatal.
        Files.writeString(data.resolve("games/_example.yml"), "# mine\n");
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            int port = taken.getLocalPort();
            Files.writeString(data.resolve("config.yml"), Files.readString(data.resolve("config.yml")).replace("25590", "" + port));
            try (LiveServer s = new LiveServer(dir)) {
                assertTrue(s.printed("[SEVERE] [SelveVanBridge] Bridge could not start on 127.0.0.1:" + port));
                assertEquals(port, s.connection().get("port").getAsInt());
                assertEquals(secret, s.connection().get("secret").getAsString());
                assertEquals("# mine\n", Files.readString(data.resolve("games/_example.yml")));
                s.console("lub status");
                assertTrue(s.printed("Bridge: not running (see console)"));
            }
        }
    }

    @Test
    void secretShorterThan32IsReplaced() throws Exception {
        Path dir = LiveServer.folder(LiveServer.freePort());
        Path config = dir.resolve("plugins/SelveVanBridge/config.yml");
        Files.writeString(config, Files.readString(config).replace("GENERATED_ON_FIRST_START", "short"));
        try (LiveServer s = new LiveServer(dir)) {
            assertTrue(s.connection().get("secret").getAsString().matches("[0-9a-f]{64}"));
        }
    }

    @Test
    void stopClosesTheBridgeAndItsSessions() throws Exception {
        LiveServer s = LiveServer.start();
        int port = s.connection().get("port").getAsInt();
        try (Launcher l = s.launcher()) {
            s.close();
            assertTrue(s.printed("Disabling SelveVanBridge"));
            assertNull(l.next().get("t"), "the session is closed");
        }
        assertThrows(IOException.class, () -> new Socket(InetAddress.getLoopbackAddress(), port).close());
    }
}
