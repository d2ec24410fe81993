/*
 * Accepts loopback TCP clients and runs each on its own thread as a Session. A Session proves the
 * client knows the shared secret by checking an HMAC-SHA256 of "auth:" plus a fresh nonce, then
 * serves newline-delimited JSON requests. Those requests query status, toggle the emergency stop,
 * run validated actions through the host, or read and write live game settings. Shared state lives
 * on the outer object: the session set, the stop flag, the executed/failed counters, and the
 * action and auth-failure time windows guarded by the object's monitor. start must run before
 * anyone can connect, and close shuts the listener and every session.
 */
package com.selvevan.bridge.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The bridge's entire network surface: a loopback-only TCP server speaking newline-delimited JSON.
 * Up to three simultaneous connections are accepted. Events are only pushed to authenticated
 * sessions; before authentication a client only receives the hello with its per-session nonce.
 *
 * Trust model: binding to loopback is necessary but contains no identity on a shared host (any
 * local process can call connect()). Identity is proven by knowing the secret (HMAC challenge
 * over the per-session nonce).
 */
public final class BridgeServer {

    /**
     * Sent in the hello and in every status object.
     */
    public static final int PROTOCOL = 1;
    /**
     * Byte cap for one incoming line, checked in readJson before buffering; exceeding it throws
     * IOException, which ends the session.
     */
    private static final int MAX_LINE = 65536;
    /**
     * Compared against the whole session set, which includes clients still in the handshake, so
     * three unauthenticated connections already fill every slot.
     */
    private static final int MAX_CLIENTS = 3;
    /**
     * Deadline for host futures for actions and for settings reads and writes; the reply messages
     * say "10s", so change them together.
     */
    private static final long ACTION_TIMEOUT_MS = 10_000;

    private final int port;
    /**
     * Kept as UTF-8 bytes and used directly as the HMAC key.
     */
    private final byte[] secret;
    private final String version;
    private final ActionRegistry registry;
    private final BridgeHost host;
    /**
     * Clamped to at least 1; one budget is shared by all sessions, and settings writes draw from
     * it as well as actions.
     */
    private final int maxActionsPerSecond;
    private final SecureRandom random = new SecureRandom();
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Timestamps of accepted actions, oldest first, touched only inside the synchronized
     * allowAction.
     */
    private final ArrayDeque<Long> recentActions = new ArrayDeque<>();
    /**
     * Failure timestamps, oldest first; old entries are dropped only when authLockedOut runs.
     */
    private final ArrayDeque<Long> recentAuthFailures = new ArrayDeque<>();
    private final AtomicLong actionsExecuted = new AtomicLong();
    private final AtomicLong actionsFailed = new AtomicLong();
    /**
     * Volatile because the accept thread and close read them from different threads.
     */
    private volatile ServerSocket serverSocket;
    private volatile boolean running;

    /**
     * Rejects privileged ports and secrets shorter than 32 characters; the check counts chars, so
     * a non-ASCII secret yields more than 32 key bytes.
     */
    public BridgeServer(int port, String secret, String version, ActionRegistry registry,
                        BridgeHost host, int maxActionsPerSecond) {
        if (port < 1024 || port > 65535) throw new IllegalArgumentException("Bridge port must be 1024-65535");
        if (secret == null || secret.length() < 32)
            throw new IllegalArgumentException("Bridge secret must be at least 32 characters");
        this.port = port;
        this.secret = secret.getBytes(StandardCharsets.UTF_8);
        this.version = version;
        this.registry = registry;
        this.host = host;
        this.maxActionsPerSecond = Math.max(1, maxActionsPerSecond);
    }

    public void start() throws IOException {
        ServerSocket ss = new ServerSocket();
        // Lets a restart rebind the port while an earlier socket on it is still in TIME_WAIT.
        ss.setReuseAddress(true);
        // Loopback is a hard requirement: the socket MUST refuse non-local peers.
        ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 8);
        this.serverSocket = ss;
        // Set before the accept thread starts so its loop does not exit at once.
        this.running = true;
        Thread t = new Thread(this::acceptLoop, "SelveVanBridge-accept");
        // Daemon so the accept thread never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
        host.log("info", "Bridge listening on " + ss.getInetAddress().getHostAddress()
                + ":" + port + " (loopback only)");
    }

    /**
     * Clearing running first makes the exception from the closed listener exit the accept loop
     * without a warning; closing each socket unblocks its reader thread, which also removes itself
     * in its finally block.
     */
    public void close() {
        running = false;
        try { if (serverSocket != null) serverSocket.close(); } catch (IOException ignored) {}
        for (Session s : sessions) s.close();
        sessions.clear();
    }

    public boolean isStopped() { return stopped.get(); }

    /**
     * Counts only authenticated sessions, although pending handshakes still occupy MAX_CLIENTS
     * slots.
     */
    public int sessionCount() {
        return (int) sessions.stream().filter(s -> s.authed).count();
    }

    public long actionsExecuted() { return actionsExecuted.get(); }

    public long actionsFailed() { return actionsFailed.get(); }

    public void setStopped(boolean value, String by) {
        // getAndSet returns the previous value, so the event and log happen only on a real change;
        // calling with true twice sends one "stopped".
        if (stopped.getAndSet(value) != value) {
            JsonObject e = new JsonObject();
            e.addProperty("by", by);
            broadcast(value ? "stopped" : "resumed", e);
            host.log("warn", "Bridge " + (value ? "EMERGENCY STOP" : "resumed") + " by " + by);
        }
    }

    /** Push an event to every authenticated launcher. Never sent before auth. */
    public void broadcast(String kind, JsonObject payload) {
        // Copied so adding "t" and "kind" never alters the caller's object; the one copy is then
        // written to each authed session.
        JsonObject o = payload == null ? new JsonObject() : payload.deepCopy();
        o.addProperty("t", "evt");
        o.addProperty("kind", kind);
        for (Session s : sessions) if (s.authed) s.send(o);
    }

    /**
     * Returns the MAC as 64 lowercase hex characters; the client's "mac" must match this exact
     * string, since the comparison is byte-wise, and checked crypto exceptions surface as
     * IllegalStateException.
     */
    public static String hmacHex(byte[] key, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- accept + session ----

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                // Second loopback check on top of the bind; surplus or non-local connections are
                // closed with no message.
                if (!socket.getInetAddress().isLoopbackAddress() || sessions.size() >= MAX_CLIENTS) {
                    socket.close();
                    continue;
                }
                Session s = new Session(socket);
                // Added before its thread starts so the next accept already counts it.
                sessions.add(s);
                Thread t = new Thread(s::run, "SelveVanBridge-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // After close, accept throws on the closed socket; running is false then, so
                // nothing is logged.
                if (running) host.log("warn", "Bridge accept failed: " + e.getMessage());
            }
        }
    }

    /**
     * Sliding 60-second window over failures from all clients; with ten failures inside it, every
     * new attempt is refused until the oldest is more than 60 000 ms old.
     */
    private synchronized boolean authLockedOut() {
        long now = System.currentTimeMillis();
        while (!recentAuthFailures.isEmpty() && recentAuthFailures.peekFirst() < now - 60_000)
            recentAuthFailures.pollFirst();
        return recentAuthFailures.size() >= 10;
    }

    private synchronized void recordAuthFailure() { recentAuthFailures.addLast(System.currentTimeMillis()); }

    /**
     * Sliding one-second window: with a limit of 5 and calls at 0, 100, 200, 300 and 400 ms, a
     * call at 900 ms is refused and not recorded; at 1000 ms the first entry drops and a call
     * passes.
     */
    private synchronized boolean allowAction() {
        long now = System.currentTimeMillis();
        while (!recentActions.isEmpty() && recentActions.peekFirst() <= now - 1000)
            recentActions.pollFirst();
        if (recentActions.size() >= maxActionsPerSecond) return false;
        recentActions.addLast(now);
        return true;
    }

    /**
     * One connection; run owns its reading thread, while send is also called from broadcast and
     * from host completion callbacks on other threads, hence writeLock.
     */
    private final class Session {
        private final Socket socket;
        private final Object writeLock = new Object();
        /**
         * Assigned in run before the hello; send writes nothing while it is null.
         */
        private OutputStream out;
        /**
         * Volatile because broadcast and sessionCount read it from other threads.
         */
        private volatile boolean authed;

        Session(Socket socket) { this.socket = socket; }

        void run() {
            try (Socket s = socket) {
                // A client that stays silent for 5 s after connecting hits SocketTimeoutException
                // and is logged as timed out.
                s.setSoTimeout(5000); // auth deadline
                // Sends each small JSON line at once instead of waiting to coalesce packets.
                s.setTcpNoDelay(true);
                out = s.getOutputStream();
                InputStream in = new BufferedInputStream(s.getInputStream());

                // 16 random bytes give a 32-character nonce, different for each connection, so a
                // MAC seen on one session does not match another's nonce.
                String nonce = HexFormat.of().formatHex(randomBytes(16));
                JsonObject hello = new JsonObject();
                hello.addProperty("t", "hello");
                hello.addProperty("proto", PROTOCOL);
                hello.addProperty("server", "SelveVanBridge");
                hello.addProperty("version", version);
                hello.addProperty("nonce", nonce);
                send(hello);

                JsonObject auth = readJson(in);
                if (auth == null) return;
                // Checked after reading the auth line so a locked-out client still receives an
                // explicit auth_fail; this attempt is not recorded as a failure.
                if (authLockedOut()) {
                    sendSimple("auth_fail", "Too many failed attempts; wait a minute");
                    return;
                }
                String expected = hmacHex(secret, "auth:" + nonce);
                // str yields "" when "mac" is missing, so given is never null;
                // MessageDigest.isEqual does not stop at the first differing byte.
                String given = str(auth, "mac");
                boolean ok = "auth".equals(str(auth, "t"))
                        && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                                given.getBytes(StandardCharsets.UTF_8));
                if (!ok) {
                    recordAuthFailure();
                    // An interrupt during this sleep lands in the catch below and ends the session
                    // without a reply.
                    Thread.sleep(500); // slow online guessing
                    sendSimple("auth_fail", "Authentication failed (check the bridge secret)");
                    host.log("warn", "Rejected bridge client: bad secret");
                    return;
                }
                authed = true;
                // After auth the idle limit rises to 90 s, so a client must send something, such
                // as a ping, within that time.
                s.setSoTimeout(90_000);
                JsonObject ready = new JsonObject();
                ready.addProperty("t", "auth_ok");
                ready.add("describe", registry.describe());
                ready.add("status", statusJson());
                ready.add("settings", host.settingsSchema());
                send(ready);
                host.log("info", "Launcher connected to bridge (" + str(auth, "client") + ")");

                // Requests are handled one at a time on this thread, but async replies come later
                // from callbacks, so responses can arrive out of order and clients match them by
                // id.
                while (true) {
                    JsonObject req = readJson(in);
                    if (req == null) return;
                    handle(req);
                }
            } catch (SocketTimeoutException e) {
                host.log("info", "Bridge client timed out");
            } catch (IOException | InterruptedException ignored) {
            } finally {
                // Frees the slot for a new connection whatever way the session ended.
                sessions.remove(this);
                if (authed) host.log("info", "Launcher disconnected from bridge");
            }
        }

        private void handle(JsonObject req) {
            String id = str(req, "id");
            // The id must be 1–40 characters; the error reply echoes whatever id was given,
            // possibly empty.
            if (!"req".equals(str(req, "t")) || id.isEmpty() || id.length() > 40) {
                sendError(id, "BAD_REQUEST", "Malformed request");
                return;
            }
            // A missing or non-primitive "op" becomes "" and falls to UNKNOWN_OP.
            switch (str(req, "op")) {
                case "ping" -> {
                    JsonObject r = res(id, true);
                    r.addProperty("time", System.currentTimeMillis());
                    send(r);
                }
                case "status" -> {
                    JsonObject r = res(id, true);
                    r.add("status", statusJson());
                    send(r);
                }
                case "describe" -> {
                    JsonObject r = res(id, true);
                    r.add("describe", registry.describe());
                    send(r);
                }
                // Always replies ok; the broadcast, which the requester also receives, happens
                // only if the state actually changed.
                case "stop" -> { setStopped(true, "launcher"); send(res(id, true)); }
                case "resume" -> { setStopped(false, "launcher"); send(res(id, true)); }
                case "action" -> handleAction(id, req);
                case "settings.schema" -> {
                    JsonObject r = res(id, true);
                    r.add("settings", host.settingsSchema());
                    send(r);
                }
                case "settings.get" -> handleSettingsGet(id, req);
                case "settings.set" -> handleSettingsSet(id, req);
                default -> sendError(id, "UNKNOWN_OP", "Unknown operation");
            }
        }

        /**
         * Checks run in this order: stop flag, target name, registry validation, rate limit. Only
         * validation and rate-limit rejections raise actionsFailed, and a rate slot is used only
         * once validation has passed.
         */
        private void handleAction(String id, JsonObject req) {
            if (stopped.get()) {
                sendError(id, "STOPPED", "Emergency stop is active on the server (/lub resume)");
                return;
            }
            String target = str(req, "target");
            // matches tests the whole string: 1–16 letters, digits or underscores.
            if (!target.matches("[A-Za-z0-9_]{1,16}")) {
                sendError(id, "INVALID", "Invalid Minecraft player name");
                return;
            }
            ActionRegistry.Validated v;
            try {
                JsonElement p = req.get("params");
                // Non-object or absent params are replaced by an empty object, so validation still
                // runs against an empty parameter set.
                v = registry.validate(str(req, "action"),
                        p != null && p.isJsonObject() ? p.getAsJsonObject() : new JsonObject());
            } catch (IllegalArgumentException e) {
                actionsFailed.incrementAndGet();
                sendError(id, "INVALID", e.getMessage());
                return;
            }
            if (!allowAction()) {
                actionsFailed.incrementAndGet();
                sendError(id, "RATE_LIMITED", "Too many actions per second");
                return;
            }
            // Sanitized, allowlisted context only — never raw launcher JSON.
            Map<String, String> ctx = new LinkedHashMap<>();
            // Given a context object, all six keys are always present (empty when missing).
            // Control characters are stripped before truncation, so a 50-character user becomes
            // its first 40. Without a context object, ctx stays empty and has no "simulated" key.
            JsonElement c = req.get("context");
            if (c != null && c.isJsonObject()) {
                for (String k : new String[] {"user", "handle", "gift", "count", "type", "comment"}) {
                    String val = str(c.getAsJsonObject(), k).replaceAll("[\\p{Cntrl}]", "");
                    int max = "comment".equals(k) ? 200 : 40;
                    ctx.put(k, val.length() > max ? val.substring(0, max) : val);
                }
                JsonElement sim = c.getAsJsonObject().get("simulated");
                // Gson's getAsBoolean accepts true or the string "true"; a number such as 1 gives
                // "false".
                ctx.put("simulated", String.valueOf(sim != null && sim.isJsonPrimitive() && sim.getAsBoolean()));
            }
            // orTimeout makes the future fail with TimeoutException after 10 s; whenComplete runs
            // on whichever thread completes it.
            host.execute(v, target, ctx)
                    .orTimeout(ACTION_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .whenComplete((result, err) -> {
                        // Any other failure is reported as ERROR with its message, or "null" when
                        // it has none, via String.valueOf.
                        ActionResult r = err != null
                                ? ActionResult.fail(err instanceof TimeoutException
                                        ? "TIMEOUT" : "ERROR",
                                        err instanceof TimeoutException
                                                ? "Server did not run the action within 10s"
                                                : String.valueOf(err.getMessage()))
                                : result;
                        if (r.ok()) actionsExecuted.incrementAndGet(); else actionsFailed.incrementAndGet();
                        JsonObject reply = r.toJson();
                        reply.addProperty("t", "res");
                        reply.addProperty("id", id);
                        // Uses the validated action id rather than the raw request field.
                        reply.addProperty("action", v.actionId());
                        send(reply);
                    });
        }

        /** Resolve a setting by game and key; null if unknown. */
        private SettingSpec specFor(String game, String key) {
            JsonObject schema = host.settingsSchema();
            // Only the dropper game has live settings; keys are checked against its own specs.
            if (schema.has(game) && DropperGame.ID.equals(game)) {
                // A key absent from the dropper map also yields null, so unknown game and unknown
                // key reach the same INVALID reply.
                return DropperGame.settingsByKey().get(key);
            }
            return null;
        }

        /**
         * Ignores the stop flag and the rate limit, and reports any failure of the host future
         * with the TIMEOUT code.
         */
        private void handleSettingsGet(String id, JsonObject req) {
            String game = str(req, "game");
            if (!host.settingsSchema().has(game)) {
                sendError(id, "UNKNOWN_GAME", "No live settings for game '" + game + "'");
                return;
            }
            host.readSettings(game)
                    .orTimeout(ACTION_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .whenComplete((values, err) -> {
                if (err != null) {
                    sendError(id, "TIMEOUT", "Server did not answer within 10s");
                    return;
                }
                JsonObject r = res(id, true);
                r.addProperty("game", game);
                r.add("state", values);
                send(r);
            });
        }

        /**
         * Ignores the stop flag and leaves the action counters unchanged; an unknown game or key
         * is rejected before the value is parsed.
         */
        private void handleSettingsSet(String id, JsonObject req) {
            String game = str(req, "game");
            String key = str(req, "key");
            SettingSpec spec = specFor(game, key);
            if (spec == null) {
                sendError(id, "INVALID", "Unknown setting '" + key + "' for game '" + game + "'");
                return;
            }
            // JSON numbers parse as double; accept only whole numbers.
            int value;
            JsonElement v = req.get("value");
            try {
                if (v == null || !v.isJsonPrimitive()) throw new NumberFormatException();
                double d = v.getAsDouble();
                // 3.0 passes; 3.5 fails rint and gets "needs a whole number". A string primitive
                // "7" parses to 7.0, while "abc" or a boolean throws NumberFormatException.
                if (d != Math.rint(d)) throw new NumberFormatException();
                // The cast saturates, so 1e12 reaches validate as Integer.MAX_VALUE.
                value = spec.validate((int) d);
            } catch (NumberFormatException e) {
                sendError(id, "INVALID", spec.label + " needs a whole number");
                return;
            } catch (IllegalArgumentException e) {
                sendError(id, "INVALID", e.getMessage());
                return;
            }
            // Shares the per-second budget with actions and is checked only after the value
            // validates.
            if (!allowAction()) {
                sendError(id, "RATE_LIMITED", "Too many changes per second");
                return;
            }
            host.writeSetting(game, spec, value)
                    .orTimeout(ACTION_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .whenComplete((result, err) -> {
                if (err != null) {
                    sendError(id, "TIMEOUT", "Server did not apply the change within 10s");
                    return;
                }
                // Copied so the host's object is untouched; host fields named t, id, game, key or
                // requested are overwritten, and ok defaults to true only when the host omitted
                // it.
                JsonObject r = result.deepCopy();
                r.addProperty("t", "res");
                r.addProperty("id", id);
                r.addProperty("game", game);
                r.addProperty("key", key);
                // The value returned by spec.validate, which can differ from the raw number sent.
                r.addProperty("requested", value);
                if (!r.has("ok")) r.addProperty("ok", true);
                send(r);
            });
        }

        private JsonObject statusJson() {
            // Bridge fields are added to the object host.status returns and overwrite any of the
            // same names.
            JsonObject s = host.status();
            s.addProperty("stopped", stopped.get());
            s.addProperty("bridgeVersion", version);
            s.addProperty("protocol", PROTOCOL);
            s.addProperty("actionsExecuted", actionsExecuted.get());
            s.addProperty("actionsFailed", actionsFailed.get());
            return s;
        }

        private JsonObject res(String id, boolean ok) {
            JsonObject o = new JsonObject();
            o.addProperty("t", "res");
            o.addProperty("id", id);
            o.addProperty("ok", ok);
            return o;
        }

        private void sendError(String id, String code, String message) {
            JsonObject o = res(id, false);
            o.addProperty("code", code);
            o.addProperty("message", message);
            send(o);
        }

        private void sendSimple(String t, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("t", t);
            o.addProperty("message", message);
            send(o);
        }

        void send(JsonObject o) {
            // Serialized outside the lock to keep it short; Gson escapes newlines inside strings,
            // so each message is exactly one line.
            byte[] bytes = (o.toString() + "\n").getBytes(StandardCharsets.UTF_8);
            synchronized (writeLock) {
                try {
                    if (out != null) {
                        out.write(bytes);
                        out.flush();
                    }
                } catch (IOException e) {
                    // Closing the socket makes the reading thread fail out of run and remove the
                    // session.
                    close();
                }
            }
        }

        void close() {
            try { socket.close(); } catch (IOException ignored) {}
        }

        /** Read one newline-terminated JSON object with a hard size cap; blank lines are skipped, null on EOF. */
        private JsonObject readJson(InputStream in) throws IOException {
            String line = "";
            while (line.isEmpty()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream(256);
                while (true) {
                    int b = in.read();
                    // End of stream in mid-line discards the partial line.
                    if (b < 0) return null;
                    if (b == '\n') break;
                    if (buf.size() >= MAX_LINE) throw new IOException("Line too long");
                    buf.write(b);
                }
                line = buf.toString(StandardCharsets.UTF_8).trim();
            }
            try {
                JsonElement e = JsonParser.parseString(line);
                return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException ex) {
                return new JsonObject();
            }
        }
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    /**
     * Returns "" for a null object, a missing key, JSON null, arrays and objects; numbers and
     * booleans come back as text, so an id of 5 becomes "5".
     */
    private static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }
}
