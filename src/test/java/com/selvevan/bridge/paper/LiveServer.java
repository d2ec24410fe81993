package com.selvevan.bridge.paper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selvevan.bridge.core.Launcher;
import com.selvevan.standin.StandInServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

/** Test helper: the stand-in server in a temp folder, with the plugin jar built from the compiled classes. */
final class LiveServer implements AutoCloseable {
    final Path dir;
    final StandInServer server;

    LiveServer(Path dir, String... addons) {
        this.dir = dir;
        server = StandInServer.start(dir.toFile(), List.of(addons));
    }

    /** A folder with plugins/SelveVanBridge.jar and, when port > 0, a config.yml naming that port. */
    static Path folder(int port) throws Exception {
        Path dir = Files.createTempDirectory("standin");
        Path classes = Path.of(SelveVanBridgePlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Files.createDirectories(dir.resolve("plugins/SelveVanBridge"));
        Map<String, byte[]> entries = new HashMap<>();
        try (Stream<Path> files = Files.walk(classes)) {
            // Each regular file becomes a jar entry named by its path under the root, with
            // backslashes turned into slashes because jar entry names use '/'; on Windows,
            // com\x\A.class becomes com/x/A.class.
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
                entries.put(classes.relativize(p).toString().replace('\\', '/'), Files.readAllBytes(p));
        }
        jar(dir.resolve("plugins/SelveVanBridge.jar"), entries);
        // With port 0 no config.yml is written, so the plugin must create its own defaults on its
        // first start.
        if (port > 0) Files.writeString(dir.resolve("plugins/SelveVanBridge/config.yml"),
                "bridge:\n  port: " + port + "\n  secret: GENERATED_ON_FIRST_START\n");
        return dir;
    }

    /** Writes a jar of these entries (name to content). */
    static void jar(Path file, Map<String, byte[]> entries) throws IOException {
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(file))) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                jar.putNextEntry(new ZipEntry(e.getKey()));
                jar.write(e.getValue());
            }
        }
    }

    static LiveServer start(String... addons) throws Exception { return new LiveServer(folder(freePort()), addons); }

    static int freePort() throws IOException {
        // Port 0 lets the system pick an unused loopback port, and the socket is closed before the
        // number is returned so the server can bind it.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { return s.getLocalPort(); }
    }

    JsonObject connection() throws IOException {
        return JsonParser.parseString(Files.readString(dir.resolve("plugins/SelveVanBridge/connection.json"))).getAsJsonObject();
    }

    Launcher launcher() throws Exception {
        JsonObject c = connection();
        return Launcher.authed(c.get("port").getAsInt(), c.get("secret").getAsString());
    }

    void console(String... lines) { for (String l : lines) server.console(l); }

    /** Whether the server printed a line containing this text. */
    boolean printed(String text) { return server.lines().stream().anyMatch(l -> l.contains(text)); }

    /**
     * Stop disables every plugin, the bridge included, which also ends its open Launcher sessions;
     * the temp folder stays on disk.
     */
    @Override
    public void close() { server.console("stop"); }
}
