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
    void firstStartWritesConfigSecretExampleAndConnectionFile_evenWithThePortTaken() throws Exception {
        // Port 0 means no config.yml, so this is a true first start, and 25590 is the port the
        // plugin then tries.
        Path dir = LiveServer.folder(0);
        Path data = dir.resolve("plugins/SelveVanBridge");
        String secret;
        // The default port is held here (or by someone else), so the bridge's start fails and is only logged.
        try (ServerSocket held = hold(25590); LiveServer s = new LiveServer(dir)) {
            String config = Files.readString(data.resolve("config.yml"));
            assertTrue(config.contains("max-actions-per-second: 20") && config.contains("rng-enabled: true"), config);
            secret = s.connection().get("secret").getAsString();
            assertTrue(s.printed("Generated a new bridge secret"));
            assertTrue(secret.matches("[0-9a-f]{64}") && config.contains(secret), config);
            assertEquals(25590, s.connection().get("port").getAsInt());
            assertTrue(Files.isRegularFile(data.resolve("games/_example.yml")));
            assertTrue(s.printed("Game profiles: none"));
            assertTrue(s.printed("[SEVERE] [SelveVanBridge] Bridge could not start on 127.0.0.1:25590"));
            s.console("lub status");
            assertTrue(s.printed("Bridge: not running (see console)"));
        }

        // Second start on a free port: the edited example and the secret stay, and the launcher gets in.
        Files.writeString(data.resolve("games/_example.yml"), "# mine\n");
        int port = LiveServer.freePort();
        // Pointing the kept config at a free port lets the second start bind, while the secret
        // stays as the first start wrote it.
        Files.writeString(data.resolve("config.yml"), Files.readString(data.resolve("config.yml")).replace("25590", "" + port));
        try (LiveServer s = new LiveServer(dir); Launcher l = s.launcher()) {
            assertEquals(port, s.connection().get("port").getAsInt());
            assertEquals(secret, s.connection().get("secret").getAsString());
            assertEquals("# mine\n", Files.readString(data.resolve("games/_example.yml")));
        }
    }

    static ServerSocket hold(int port) {
        try {
            return new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        } catch (IOException taken) {
            return null;
        }
    }

    @Test
    void secretShorterThan32IsReplaced() throws Exception {
        Path dir = LiveServer.folder(LiveServer.freePort());
        Path config = dir.resolve("plugins/SelveVanBridge/config.yml");
        // A five-character secret is below the 32 the plugin accepts, so a fresh 64-digit hex
        // secret is expected in its place.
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
            // console() returns only after stop has run on the main thread, so the disabling line
            // is already printed when it is checked.
            s.close();
            assertTrue(s.printed("Disabling SelveVanBridge"));
            assertNull(l.next().get("t"), "the session is closed");
        }
        // Connecting to the former port must now be refused, which shows that the listening socket
        // closed along with the plugin.
        assertThrows(IOException.class, () -> new Socket(InetAddress.getLoopbackAddress(), port).close());
    }
}
