/*
 * Test client for the bridge's line-delimited JSON protocol. The constructor connects over
 * loopback and reads the hello line, which carries the auth nonce. It then starts a daemon reader
 * that routes "evt" lines into a list and every other line into a reply queue. Requests are
 * written and then block on the next queued reply, so replies are matched by order. req stamps an
 * increasing id and checks that the reply carries it back. Events wait in the list until event()
 * consumes them or sawEvent() peeks at them.
 */
package com.selvevan.bridge.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Test launcher: speaks the bridge protocol over the loopback socket, as the streamer's launcher does. */
public final class Launcher implements AutoCloseable {
    private final Socket socket;
    private final OutputStream out;
    /**
     * Filled only by the reader thread; after the connection ends, an empty object is queued as an
     * end marker.
     */
    private final BlockingQueue<JsonObject> replies = new LinkedBlockingQueue<>();
    /**
     * Guarded by its own monitor, which the reader notifies on every new event.
     */
    private final List<JsonObject> events = new ArrayList<>();
    /**
     * Request ids run r0, r1, and so on per connection.
     */
    private int nextId;
    public final JsonObject hello;

    /** Connects and reads the hello; no auth yet. */
    public Launcher(int port) throws IOException {
        socket = new Socket(InetAddress.getLoopbackAddress(), port);
        out = socket.getOutputStream();
        // The same reader must read the hello and then go to the thread, because a BufferedReader
        // may already hold the bytes of later lines.
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String first = in.readLine();
        // A refused connection is closed without a hello.
        hello = first == null ? new JsonObject() : JsonParser.parseString(first).getAsJsonObject();
        Thread t = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null;) {
                    JsonObject o = JsonParser.parseString(line).getAsJsonObject();
                    if ("evt".equals(o.get("t").getAsString())) synchronized (events) { events.add(o); events.notifyAll(); }
                    else replies.add(o);
                }
            } catch (IOException ignored) {
            }
            // Without this marker, a closed connection would make next() wait the full 15 seconds
            // and then fail with "no answer".
            replies.add(new JsonObject()); // end of stream
        });
        // As a daemon, the thread blocked in readLine does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /** Connects and authenticates with HMAC-SHA256(secret, "auth:" + nonce); returns the auth reply via {@link #auth}. */
    public static Launcher authed(int port, String secret) throws Exception {
        Launcher l = new Launcher(port);
        JsonObject r = l.auth(secret);
        // Any reply other than auth_ok becomes an AssertionError, so tests that want the failure
        // message call auth() directly.
        if (!"auth_ok".equals(r.get("t").getAsString())) throw new AssertionError("auth refused: " + r);
        l.authReply = r;
        return l;
    }

    /**
     * Set only by authed(); it stays null on connections built with the plain constructor.
     */
    public JsonObject authReply;

    public JsonObject auth(String secret) throws Exception {
        // Needs a hello with a nonce; after a refused connection, the hello is empty and there is
        // no nonce to sign.
        String mac = BridgeServer.hmacHex(secret.getBytes(StandardCharsets.UTF_8), "auth:" + hello.get("nonce").getAsString());
        return raw("{t:'auth',client:'test',mac:'" + mac + "'}");
    }

    /** Sends one line and returns the next non-event line. */
    public JsonObject raw(String json) throws Exception {
        // Parsing and re-serializing turns lenient, single-quoted JSON into one strict line, and
        // the newline ends the message.
        out.write((JsonParser.parseString(json) + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        return next();
    }

    /** The next non-event line; an empty object once the server closed the connection. */
    public JsonObject next() throws InterruptedException {
        // Waits at most 15 seconds for the next reply.
        JsonObject r = replies.poll(15, TimeUnit.SECONDS);
        if (r == null) throw new AssertionError("no answer");
        return r;
    }

    /** A request (lenient JSON without t and id); returns its reply. */
    public JsonObject req(String json) throws Exception {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        o.addProperty("t", "req");
        o.addProperty("id", "r" + nextId++);
        JsonObject r = raw(o.toString());
        // Replies come back in order, so a different id means the stream got out of step.
        if (!o.get("id").equals(r.get("id"))) throw new AssertionError("reply out of order: " + r);
        return r;
    }

    /** The error or result code of a reply. */
    public static String code(JsonObject reply) { return reply.get("code").getAsString(); }

    public JsonObject action(String target, String action, String params, String context) throws Exception {
        // params and context are spliced in raw, so they must be JSON fragments such as "{}" or
        // "null". target and action sit inside single quotes, so they must not contain one.
        return req("{op:'action',target:'" + target + "',action:'" + action + "',params:" + params + ",context:" + context + "}");
    }

    /** Waits up to 15 s for the next unread event of this kind. */
    public JsonObject event(String kind) throws InterruptedException {
        // A fixed deadline, so repeated wakeups do not extend the total wait.
        long end = System.currentTimeMillis() + 15_000;
        synchronized (events) {
            while (true) {
                for (JsonObject e : events) {
                    // Only the first matching event is removed, so each event is consumed once and
                    // events of other kinds stay queued.
                    if (kind.equals(e.get("kind").getAsString())) { events.remove(e); return e; }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) throw new AssertionError("no " + kind + " event");
                // wait() releases the monitor so the reader can add events; after each wakeup, the
                // list is rescanned and the time left recomputed.
                events.wait(left);
            }
        }
    }

    public boolean sawEvent(String kind) {
        // Checks without consuming.
        synchronized (events) { return events.stream().anyMatch(e -> kind.equals(e.get("kind").getAsString())); }
    }

    @Override
    public void close() throws IOException { socket.close(); }
}
