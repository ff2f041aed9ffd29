/*
 * Starts native WebRTC once for the class, then runs signaling through a relay. A forging device
 * answers first and the guest must refuse it; the real host then answers and the guest's tunnel
 * forwards 2 MiB to the host's LAN echo server and back. answerOffers makes a SignalingClient act
 * as host by creating one WebRtcHostBridge per offer. guest builds a signaling client, signaling
 * and tunnel that trust only hostKey. Every object created goes into a closeables list, which
 * close shuts down in insertion order.
 */
package com.telnemex.core.webrtc;

import com.google.gson.JsonObject;
import com.telnemex.core.network.world.SignalingClient;
import com.telnemex.core.network.world.SignalingClientTest.Relay;
import com.telnemex.jobs.JobHarness;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static com.telnemex.core.network.world.SignalingClientTest.p256;
import static com.telnemex.core.network.world.SignalingClientTest.pkcs8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The host bridge and the guest tunnel over a real DataChannel (host candidates, no TURN), with
 * signaling through a forwarding relay: an answer signed by another device never opens the
 * tunnel, the host's does, and the bytes reach the host's LAN port and come back.
 */
class WebRtcSignalingTest {

    private static String manifestUrl;

    /** The native library of the webrtc-java natives jar, where the loader looks for it. */
    @BeforeAll
    static void nativeLibrary() throws Exception {
        // setProperty returns the previous value, which is kept so restore can put it back. The
        // URL points at a port meant to have no manifest, so nothing is fetched.
        manifestUrl = System.setProperty("myfriends.webrtcManifestUrl", "http://127.0.0.1:9/no-manifest");
        Path lib = NativeAbi.libPath();
        // The library is copied from the test classpath resource for this platform only when it is
        // not already in place.
        if (!Files.exists(lib)) {
            Files.createDirectories(lib.getParent());
            try (InputStream in = WebRtcSignalingTest.class.getResourceAsStream(
                    "/libwebrtc-java-" + NativeAbi.platformKey() + "." + NativeAbi.nativeExtension())) {
                Files.copy(in, lib, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Every test depends on the native engine, so the class fails here if it cannot start.
        assertTrue(WebRtcEngine.get().ensureStarted(), "native WebRTC (needs libpulse0)");
    }

    @AfterAll
    static void restore() {
        // If the property was unset before, it is cleared rather than set to null.
        if (manifestUrl == null) System.clearProperty("myfriends.webrtcManifestUrl");
        else System.setProperty("myfriends.webrtcManifestUrl", manifestUrl);
    }

    /** A host: answers every offer on its signaling with a WebRtcHostBridge to the LAN port. */
    private static void answerOffers(final SignalingClient sig, final int lanPort, final List<Object> closeables) {
        // Copy-on-write because the listener iterates the list while it may also be adding to it.
        final List<WebRtcSignaling> peers = new CopyOnWriteArrayList<>();
        sig.addListener(new SignalingClient.PayloadListener() {
            @Override public void onPayload(JsonObject p) {
                // Each existing peer gets first chance at a payload. A peer that claims it ends
                // the handling, so answers and candidates reach the peer they belong to.
                for (WebRtcSignaling w : peers) if (w.handlePayload(p)) return;
                // Only an unclaimed offer creates a new peer. A payload without sdpType compares
                // as an empty string and is ignored.
                if (!"offer".equals(p.has("sdpType") ? p.get("sdpType").getAsString() : "")) return;
                WebRtcHostBridge bridge = new WebRtcHostBridge(lanPort, () -> { });
                // The exchange id is copied from the offer, and the host side is not the
                // initiator.
                WebRtcSignaling w = new WebRtcSignaling(sig, "sess-1", p.get("exch").getAsString(), false, null, bridge);
                // The bridge is bound before start, so it already has its signaling when the
                // channel comes up.
                bridge.bind(w);
                peers.add(w);
                closeables.add(w);
                w.start();
                // The offer that created the peer is handed to it only after start.
                w.handlePayload(p);
            }
            @Override public void onConnected() {}
            @Override public void onDisconnected(String reason) {}
        });
    }

    /** A guest peer whose tunnel trusts only hostKey. */
    private static WebRtcGuestTunnel guest(String base, KeyPair hostKey, List<Object> closeables) throws Exception {
        // The guest signs with its own fresh key; only the host's key is trusted.
        SignalingClient sig = new SignalingClient(base, pkcs8(p256()));
        // The trusted key is the Base64 of the host public key's encoded form.
        sig.setHostPubKeyPem(Base64.getEncoder().encodeToString(hostKey.getPublic().getEncoded()));
        WebRtcGuestTunnel tunnel = new WebRtcGuestTunnel(reason -> { }, () -> { });
        // A random exchange id per guest keeps the forged run and the real run from sharing an
        // exchange.
        final WebRtcSignaling w = new WebRtcSignaling(sig, "sess-1", UUID.randomUUID().toString(), true, null, tunnel);
        tunnel.bind(w);
        sig.addListener(new SignalingClient.PayloadListener() {
            @Override public void onPayload(JsonObject p) { w.handlePayload(p); }
            // The guest starts negotiating only once its relay connection is up, so its offer is
            // not sent before it can be delivered.
            @Override public void onConnected() { w.start(); }
            @Override public void onDisconnected(String reason) {}
        });
        sig.connect("sess-1", () -> "jwt", "guest");
        closeables.add(sig);
        closeables.add(w);
        closeables.add(tunnel);
        return tunnel;
    }

    @Test
    void onlyTheHostsAnswerOpensTheTunnel() throws Exception {
        Relay relay = Relay.running();
        String base = "ws://127.0.0.1:" + relay.getPort();
        KeyPair hostKey = p256();
        AtomicInteger hostLan = new AtomicInteger();
        AtomicInteger forgerLan = new AtomicInteger();
        List<Object> closeables = new CopyOnWriteArrayList<>();
        try (ServerSocket lan = JobHarness.echoServer(hostLan); ServerSocket forgedLan = JobHarness.echoServer(forgerLan)) {
            // Another device in the host's role answers with its own key: its answer and
            // candidates are refused and no tunnel opens.
            List<Object> forged = new CopyOnWriteArrayList<>();
            SignalingClient forger = new SignalingClient(base, pkcs8(p256()));
            forged.add(forger);
            answerOffers(forger, forgedLan.getLocalPort(), forged);
            forger.connect("sess-1", () -> "jwt", "host");
            // awaitOpen returns -1 when the tunnel has not opened within 6000 ms.
            assertEquals(-1, guest(base, hostKey, forged).awaitOpen(6000));
            // Exactly one non-initiator signaling in the forged list proves the forger did answer,
            // so the closed tunnel comes from the guest refusing it, not from silence.
            assertEquals(1, forged.stream().filter(o -> o instanceof WebRtcSignaling
                    && !((WebRtcSignaling) o).isInitiator()).count(), "the forger answered");
            // The forger is shut down before the host joins, so only the host answers the next
            // offer.
            close(forged);

            // The host's answer opens it.
            SignalingClient host = new SignalingClient(base, pkcs8(hostKey));
            closeables.add(host);
            answerOffers(host, lan.getLocalPort(), closeables);
            host.connect("sess-1", () -> "jwt", "host");
            int port = guest(base, hostKey, closeables).awaitOpen(20_000);
            assertTrue(port > 0, "tunnel open");

            // 2 << 20 is 2,097,152 bytes, filled from seed 5 so every run sends the same data.
            byte[] data = new byte[2 << 20];
            new Random(5).nextBytes(data);
            assertArrayEquals(data, JobHarness.roundTrip("127.0.0.1", port, 30_000, data));
            // The host's echo server counter reads 1 and the forger's reads 0, so the data went
            // only to the real host's LAN port.
            assertEquals(1, hostLan.get());
            assertEquals(0, forgerLan.get());
        } finally {
            close(closeables);
            relay.stop(1000);
        }
    }

    private static void close(List<Object> closeables) {
        // Anything that is neither a signaling nor a guest tunnel must be a SignalingClient, or
        // the cast fails.
        for (Object c : closeables) {
            if (c instanceof WebRtcSignaling) ((WebRtcSignaling) c).close();
            else if (c instanceof WebRtcGuestTunnel) ((WebRtcGuestTunnel) c).stop();
            else ((SignalingClient) c).disconnect();
        }
    }
}
