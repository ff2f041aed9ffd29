/*
 * Runs SignalingClient against an in-process relay that passes host frames to every guest and
 * guest frames to every host. It checks the signaling path and bearer header, and host-signed
 * payloads verified by a guest that holds the host's public key. It also checks that altered,
 * unsigned or forged frames are refused, and that a dropped client reconnects with a fresh token.
 * p256, pkcs8 and pem are public so other tests can build matching device keys: one key pair gives
 * both a client's private key and the host key a guest expects.
 */
package com.telnemex.core.network.world;

import com.google.gson.JsonObject;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The signaling socket against a forwarding relay, and the host-signature checks of a guest. */
public class SignalingClientTest {

    /** Forwards host frames to every guest and guest frames to the hosts; records handshakes. */
    public static final class Relay extends WebSocketServer {
        /**
         * Counted down in onStart. running() waits on it so the port is read only after the bind.
         */
        private final CountDownLatch started = new CountDownLatch(1);
        final BlockingQueue<String> handshakes = new LinkedBlockingQueue<>();
        /**
         * Copy-on-write lists, because the server thread adds and removes sockets while message
         * forwarding iterates over them.
         */
        final List<WebSocket> hosts = new CopyOnWriteArrayList<>();
        final List<WebSocket> guests = new CopyOnWriteArrayList<>();

        private Relay() { super(new InetSocketAddress("127.0.0.1", 0)); }

        /** A relay on a free port of 127.0.0.1, once it has started. */
        public static Relay running() throws Exception {
            Relay relay = new Relay();
            relay.start();
            assertTrue(relay.started.await(5, TimeUnit.SECONDS));
            return relay;
        }

        @Override public void onOpen(WebSocket conn, ClientHandshake hs) {
            // Listed before the handshake is told, so a test that has seen the handshake finds the socket.
            (hs.getResourceDescriptor().endsWith("role=host") ? hosts : guests).add(conn);
            // Each entry is the path, a space, then the Authorization value, in the exact form the
            // assertions compare.
            handshakes.add(hs.getResourceDescriptor() + " " + hs.getFieldValue("Authorization"));
        }
        @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            // Removing from both lists is harmless, since a socket is only ever in one.
            hosts.remove(conn);
            guests.remove(conn);
        }
        @Override public void onMessage(WebSocket conn, String message) {
            // Any sender not in hosts counts as a guest, so its frame goes to every host, while a
            // host's frame goes to every guest. Nothing is echoed back to the sender.
            for (WebSocket to : hosts.contains(conn) ? guests : hosts) to.send(message);
        }
        @Override public void onError(WebSocket conn, Exception ex) {}
        @Override public void onStart() { started.countDown(); }
    }

    /**
     * A fresh P-256 key pair from the default provider.
     */
    public static KeyPair p256() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        return g.generateKeyPair();
    }

    public static String pkcs8(KeyPair k) {
        // The private key's default encoding, which for the platform's EC keys is PKCS#8, in
        // Base64 without line breaks.
        return Base64.getEncoder().encodeToString(k.getPrivate().getEncoded());
    }

    public static String pem(KeyPair k) {
        // The public key's X.509 encoding wrapped in PEM armour. The MIME encoder breaks the
        // Base64 into 76-character lines.
        return "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(k.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
    }

    /**
     * Payloads go into the returned queue. Connection changes go into states only when a states
     * queue is given.
     */
    private static BlockingQueue<JsonObject> inbox(SignalingClient c, final BlockingQueue<String> states) {
        final BlockingQueue<JsonObject> q = new LinkedBlockingQueue<>();
        c.addListener(new SignalingClient.PayloadListener() {
            @Override public void onPayload(JsonObject p) { q.add(p); }
            @Override public void onConnected() { if (states != null) states.add("connected"); }
            @Override public void onDisconnected(String reason) { if (states != null) states.add("disconnected"); }
        });
        return q;
    }

    /**
     * The caller supplies the canonical string. A missing field becomes a null signature, which
     * the verifier must refuse.
     */
    private static boolean verify(SignalingClient c, String canonical, JsonObject p, String field) {
        return c.verifyHostSignature(canonical.getBytes(StandardCharsets.UTF_8),
                p.has(field) ? p.get(field).getAsString() : null);
    }

    @Test
    void forgedOrAlteredHostMessagesAreRefused() throws Exception {
        Relay relay = Relay.running();
        String base = "ws://127.0.0.1:" + relay.getPort();
        KeyPair hostKey = p256();
        SignalingClient host = new SignalingClient(base, pkcs8(hostKey));
        SignalingClient forger = new SignalingClient(base, pkcs8(p256()));
        SignalingClient guest = new SignalingClient(base, pkcs8(p256()));
        // Only the guest is given the host's public key. The forger's key pair is different, so
        // its signatures cannot match.
        guest.setHostPubKeyPem(pem(hostKey));
        BlockingQueue<JsonObject> atGuest = inbox(guest, null);
        BlockingQueue<JsonObject> atHost = inbox(host, null);
        try {
            // The supplier provides the bearer token. The relay files each client as host or guest
            // by the role in its path.
            host.connect("sess-1", () -> "host-jwt", "host");
            guest.connect("sess-1", () -> "guest-jwt", "guest");
            // Checked right after connect, so the test expects connect to have finished the
            // handshake before it returns.
            assertTrue(host.isConnected() && guest.isConnected());
            // The host's handshake is first in the queue because the host connected first.
            assertEquals("/v1/world/signal?sessionId=sess-1&role=host Bearer host-jwt",
                    relay.handshakes.poll(5, TimeUnit.SECONDS));
            assertEquals("/v1/world/signal?sessionId=sess-1&role=guest Bearer guest-jwt",
                    relay.handshakes.poll(5, TimeUnit.SECONDS));

            // Genuine host messages verify over the canonical strings the guest rebuilds.
            host.sendRelayedAck("sess-1", "203.0.113.7", true);
            // The relay forwards the host's frame to the guest only. The asym check shows the flag
            // true is sent as the string "1".
            JsonObject ack = atGuest.poll(5, TimeUnit.SECONDS);
            assertNotNull(ack);
            assertEquals("1", ack.get("asym").getAsString());
            // The canonical form joins the message type, session and address with colons.
            // Verification runs over those UTF-8 bytes, not over the JSON.
            assertTrue(verify(guest, "WORLD_RELAYED_ACK:sess-1:203.0.113.7", ack, "signature"));
            // A single candidates frame carries two signatures: signature over the candidate list
            // and esig over the key field.
            host.sendCandidatesEnc("sess-1", "ex-1", "c1;c2", "EPK");
            JsonObject cands = atGuest.poll(5, TimeUnit.SECONDS);
            assertNotNull(cands);
            assertTrue(verify(guest, "WORLD_CANDIDATES:sess-1:ex-1:c1;c2", cands, "signature"));
            assertTrue(verify(guest, "WORLD_ENC:sess-1:ex-1:EPK", cands, "esig"));
            host.sendHostRelayedAddr("sess-1", "203.0.113.7", 50000, "ex-1");
            JsonObject rb = atGuest.poll(5, TimeUnit.SECONDS);
            assertNotNull(rb);
            // The port is part of the signed string, so changing it would break the signature.
            assertTrue(verify(guest, "WORLD_HOST_RELAYED_ADDR:sess-1:203.0.113.7:50000", rb, "signature"));

            // A relay that rewrites a field breaks the signature.
            assertFalse(verify(guest, "WORLD_RELAYED_ACK:sess-1:198.51.100.9", ack, "signature"));
            // The same signatures checked against strings with one field changed must fail. An
            // empty object supplies no signature at all, which must also fail.
            assertFalse(verify(guest, "WORLD_ENC:sess-1:ex-1:OTHER", cands, "esig"));
            assertFalse(verify(guest, "WORLD_RELAYED_ACK:sess-1:203.0.113.7", new JsonObject(), "signature"));

            // Another device claiming to be the host is refused.
            forger.connect("sess-1", () -> "forger-jwt", "host");
            // The forger joins as a second host and signs with its own key, so the relay delivers
            // its frame to the guest just as it does a genuine one.
            forger.sendRelayedAck("sess-1", "198.51.100.9", false);
            JsonObject forged = atGuest.poll(5, TimeUnit.SECONDS);
            assertNotNull(forged);
            // The forged frame does reach the guest with its rewritten ip; only the signature
            // check stops it.
            assertEquals("198.51.100.9", forged.get("ip").getAsString());
            assertFalse(verify(guest, "WORLD_RELAYED_ACK:sess-1:198.51.100.9", forged, "signature"));

            // A guest without the host's key trusts nothing; the host takes its guests' frames.
            SignalingClient keyless = new SignalingClient(base, null);
            // Built with no private key and never given a host key, this client refuses even the
            // genuine ack.
            assertFalse(verify(keyless, "WORLD_RELAYED_ACK:sess-1:203.0.113.7", ack, "signature"));
            // The host has its own key but no host key set, and this assertion pins that it
            // accepts even the forged frame.
            assertTrue(verify(host, "WORLD_RELAYED_ACK:sess-1:203.0.113.7", forged, "signature"));

            // Guest frames reach the host without a JSON null for an absent exch.
            guest.sendRelayedAddr("sess-1", "203.0.113.8", 40000, null, true, true);
            // A guest frame goes to every host, which now includes the forger; the host's inbox
            // receives its copy.
            JsonObject ra = atHost.poll(5, TimeUnit.SECONDS);
            assertNotNull(ra);
            assertEquals("WORLD_RELAYED_ADDR", ra.get("type").getAsString());
            // A null exch is left out of the frame instead of being written as JSON null, and the
            // true flag arrives as the string "1" in forceR2R.
            assertFalse(ra.has("exch"));
            assertEquals("1", ra.get("forceR2R").getAsString());
        } finally {
            // Every client is disconnected before the relay stops, even after a failed assertion.
            host.disconnect();
            guest.disconnect();
            forger.disconnect();
            relay.stop(1000);
        }
    }

    @Test
    void reconnectsAfterADropWithAFreshToken() throws Exception {
        Relay relay = Relay.running();
        SignalingClient c = new SignalingClient("ws://127.0.0.1:" + relay.getPort(), null);
        BlockingQueue<String> states = new LinkedBlockingQueue<>();
        inbox(c, states);
        // Counts connect attempts, so each handshake's token shows which attempt produced it.
        final AtomicInteger n = new AtomicInteger();
        try {
            c.connect("sess-2", () -> "jwt-" + n.incrementAndGet(), "guest");
            assertEquals("connected", states.poll(5, TimeUnit.SECONDS));
            assertTrue(relay.handshakes.poll(5, TimeUnit.SECONDS).endsWith("Bearer jwt-1"));
            // Closing the relay's end drops the client without disconnect(), which is what should
            // trigger a reconnect.
            relay.guests.get(0).close();
            assertEquals("disconnected", states.poll(5, TimeUnit.SECONDS));
            assertEquals("connected", states.poll(10, TimeUnit.SECONDS));
            // The second handshake carries jwt-2, so the supplier is called again on reconnect
            // rather than the first token being reused.
            assertTrue(relay.handshakes.poll(5, TimeUnit.SECONDS).endsWith("Bearer jwt-2"));
            c.disconnect();
            assertEquals("disconnected", states.poll(5, TimeUnit.SECONDS));
            // Leaves time for any pending reconnect to fire before checking that none did.
            Thread.sleep(1500);
            assertFalse(c.isConnected());
            assertEquals(0, relay.guests.size());
        } finally {
            c.disconnect();
            relay.stop(1000);
        }
    }
}
