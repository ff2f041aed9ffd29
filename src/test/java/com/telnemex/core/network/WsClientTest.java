/*
 * Drives WsClient against a local WebSocketServer on a free loopback port through one full life
 * cycle in a single test. It checks the bearer header on the handshake, the heartbeat sent right
 * after open, and delivery of a server event to the listener. It then checks that the client
 * reconnects after the server closes the socket, and stays silent after disconnect(). The server
 * and the listener each push into blocking queues, and the test polls these with timeouts, so a
 * missing step fails by timing out instead of hanging.
 */
package com.telnemex.core.network;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnemex.protocol.ws.WsEnvelope;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WsClientTest {

    /** Records each handshake's Authorization header and each text frame; sends one event on open. */
    static final class Server extends WebSocketServer {
        /**
         * Counted down in onStart. The test awaits it before reading getPort, because a server
         * built on port 0 only gets its port when it binds.
         */
        final CountDownLatch started = new CountDownLatch(1);
        final BlockingQueue<String> auth = new LinkedBlockingQueue<>();
        final BlockingQueue<JsonObject> frames = new LinkedBlockingQueue<>();
        /**
         * The connection opened most recently. It is volatile because onOpen runs on the server's
         * thread, while the test thread reads it to force the drop.
         */
        volatile WebSocket last;

        Server() { super(new InetSocketAddress("127.0.0.1", 0)); }

        @Override public void onOpen(WebSocket conn, ClientHandshake hs) {
            last = conn;
            auth.add(hs.getFieldValue("Authorization"));
            // Sent on every open, so the connection made after a reconnect gets this event too.
            conn.send("{\"type\":\"FRIEND_ACCEPTED\",\"data\":{\"userId\":7,\"name\":\"Bob\"}}");
        }
        @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {}
        @Override public void onMessage(WebSocket conn, String message) {
            frames.add(JsonParser.parseString(message).getAsJsonObject());
        }
        @Override public void onError(WebSocket conn, Exception ex) {}
        @Override public void onStart() { started.countDown(); }
    }

    @Test
    void deliversEnvelopesSendsHeartbeatsAndReconnectsAfterADrop() throws Exception {
        Server server = new Server();
        server.start();
        assertTrue(server.started.await(5, TimeUnit.SECONDS));
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        WsClient ws = new WsClient("ws://127.0.0.1:" + server.getPort() + "/v1/ws");
        ws.addListener(new WsClient.WsMessageListener() {
            @Override public void onMessage(WsEnvelope e) {
                // Flattens each envelope to type:userId, so the event sent in onOpen arrives here
                // as FRIEND_ACCEPTED:7.
                events.add(e.getType() + ":" + e.getData().get("userId").getAsLong());
            }
            @Override public void onConnected() { events.add("connected"); }
            @Override public void onDisconnected(String reason) { events.add("disconnected"); }
        });
        // Set before connect so the first heartbeat already carries these values. No world session
        // is set yet, so that key must be absent from the JSON.
        ws.setHeartbeatParams("install-1", "PLAYING", "hash", "1.18.2", "FABRIC");
        try {
            ws.connect("tok-1");
            assertEquals("Bearer tok-1", server.auth.poll(5, TimeUnit.SECONDS));
            JsonObject hb = server.frames.poll(5, TimeUnit.SECONDS);
            assertNotNull(hb, "a heartbeat right after open");
            assertEquals("HEARTBEAT", hb.get("type").getAsString());
            assertEquals("install-1", hb.get("installId").getAsString());
            assertEquals("PLAYING", hb.get("status").getAsString());
            assertNull(hb.get("worldSessionId"));
            assertEquals("connected", events.poll(5, TimeUnit.SECONDS));
            assertEquals("FRIEND_ACCEPTED:7", events.poll(5, TimeUnit.SECONDS));

            // The server drops the socket; the client comes back after WS_RECONNECT_MIN_MS.
            ws.setHeartbeatWorldSession("sess-9");
            // Taken before close(), so the measured gap covers the whole time from the drop to the
            // new handshake. The 1900 ms floor shows the client waited its backoff before
            // redialing.
            long dropAt = System.currentTimeMillis();
            server.last.close();
            assertEquals("disconnected", events.poll(5, TimeUnit.SECONDS));
            // A second handshake with the same token shows the client redials with the token it
            // was given in connect.
            assertEquals("Bearer tok-1", server.auth.poll(10, TimeUnit.SECONDS));
            assertTrue(System.currentTimeMillis() - dropAt >= 1900, "reconnect waits the minimum backoff");
            // The first frame after the reconnect is its heartbeat, and it now carries the world
            // session that was set before the drop.
            JsonObject hb2 = server.frames.poll(5, TimeUnit.SECONDS);
            assertEquals("sess-9", hb2.get("worldSessionId").getAsString());
            assertEquals("connected", events.poll(5, TimeUnit.SECONDS));

            // After disconnect() nothing reconnects.
            ws.disconnect();
            // No handshake may arrive within three seconds, because after disconnect() the client
            // must not redial.
            assertNull(server.auth.poll(3, TimeUnit.SECONDS));
        } finally {
            // Called again so the client is stopped before the server even when an earlier
            // assertion failed.
            ws.disconnect();
            server.stop(1000);
        }
    }
}
