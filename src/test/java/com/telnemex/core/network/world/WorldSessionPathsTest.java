/*
 * Drives the host's shared WorldSessionManager and a fresh guest manager through StubServer, a
 * local coturn and signaling, with one test per connection path. The paths are relay to relay, the
 * guest's TURN relay reached from the host's own socket, and the WebRTC data channel. up() starts
 * the services, onboards the host through a game client, registers the guest over HTTP and makes
 * the two users friends. carry() then runs create, invite, accept and a 1 MB echo round trip. It
 * also closes the host session, so the next test can open a new one on the same host manager.
 */
package com.telnemex.core.network.world;

import com.google.gson.JsonObject;
import com.telnemex.core.network.HttpClient;
import com.telnemex.core.network.WsClient;
import com.telnemex.core.portal.PortalController;
import com.telnemex.core.webrtc.WebRtcEngine;
import com.telnemex.jobs.JobHarness;
import com.telnemex.protocol.ProtocolConstants;
import com.telnemex.protocol.dto.AuthRegisterRequest;
import com.telnemex.protocol.dto.WorldSessionItem;
import com.telnemex.protocol.enums.ConnectionMethod;
import com.telnemex.stub.server.StubServer;
import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Base64;
import java.util.Collections;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A host's and a guest's WorldSessionManager against the stand-in server and coturn on 127.0.0.1:
 * the host's is the one PortalController made in the mod (the stand-in game in this JVM), the
 * guest's a second instance, built with the same arguments, of a user registered over HTTP. The
 * guest's loopback socket carries bytes to the host's LAN port and back, once per path.
 */
class WorldSessionPathsTest {

    /**
     * Seconds the guest may take to report that it is connected, for each path.
     */
    private static final long PATH_TIMEOUT_S = 120;

    /**
     * Static, so one temporary game directory serves the host client for the whole class.
     */
    @TempDir
    static Path gameDir;

    /**
     * True only if this class started coturn, so down() stops only what it started itself.
     */
    private static boolean startedCoturn;
    private static StubServer server;
    private static String url;
    private static JobHarness.Client hostGame;
    private static PortalController host;
    private static User guest;

    /** A registered user: id, access token, device key. */
    static final class User {
        long id;
        String token;
        String privKeyB64;
        HttpClient http;
    }

    @BeforeAll
    static void up() throws Exception {
        // The harness output tells whether coturn was already running before this class began.
        startedCoturn = !JobHarness.coturn().contains("already running");
        // The STUN default must be loopback so every path stays on this machine. The message names
        // the system property that sets it.
        assertEquals("127.0.0.1", StunClient.DEFAULT_STUN_HOST, "run with -Dmyfriends.stunServer=127.0.0.1:3478");

        server = JobHarness.server();
        url = "http://127.0.0.1:" + server.getPort();
        hostGame = JobHarness.Client.start("1165", server, gameDir, "Host", true);
        // onboard returns the host's PortalController, whose cache and HTTP client set up the
        // friendship and the host token.
        host = hostGame.onboard();
        guest = register("Guest");
        // The guest asks and the host accepts, so the two are friends before any invite is sent.
        guest.http.post("/v1/friends/request", id(host.getCache().getUserId()), Void.class);
        host.getHttpClient().post("/v1/friends/accept", id(guest.id), Void.class);
    }

    @AfterAll
    static void down() throws Exception {
        if (hostGame != null) hostGame.close();
        if (server != null) server.stop();
        if (startedCoturn) JobHarness.coturn("--stop");
    }

    /**
     * The body both friend endpoints take, holding only the target userId.
     */
    private static JsonObject id(long userId) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", userId);
        return o;
    }

    private static User register(String name) throws Exception {
        KeyPair kp = SignalingClientTest.p256();
        AuthRegisterRequest r = new AuthRegisterRequest();
        r.setInstallId(UUID.randomUUID().toString());
        r.setClientVersion(ProtocolConstants.CLIENT_VERSION);
        r.setMcName(name);
        r.setLicenseType(2);
        // The public key in its X.509 encoding, as Base64. The matching private key is kept as
        // PKCS#8 for the guest's signaling.
        r.setDevicePublicKey(Base64.getEncoder().encodeToString(kp.getPublic().getEncoded()));
        User u = new User();
        u.http = new HttpClient(url);
        JsonObject res = u.http.post("/v1/auth/register", r, JsonObject.class);
        u.id = res.get("userId").getAsLong();
        u.token = res.get("accessToken").getAsString();
        u.privKeyB64 = SignalingClientTest.pkcs8(kp);
        // Every later request through this client carries the guest's access token.
        u.http.setAccessToken(u.token);
        return u;
    }

    /** A fresh manager of the guest, with the arguments PortalController passes, signaling through relayBase. */
    private static WorldSessionManager manager(User u, String relayBase) throws Exception {
        // The constructor is reached by reflection and made accessible, so a second, independent
        // manager can be built next to the shared one.
        Constructor<WorldSessionManager> c = WorldSessionManager.class.getDeclaredConstructor(
                HttpClient.class, WsClient.class, String.class, String.class, Path.class);
        c.setAccessible(true);
        HttpClient http = new HttpClient(url);
        http.setAccessToken(u.token);
        // Each guest manager gets its own HTTP client, WebSocket client and temporary directory.
        // Its signaling goes to relayBase, which may be a filtering relay placed in front of the
        // server.
        WorldSessionManager m = c.newInstance(http, new WsClient("ws://127.0.0.1:" + server.getPort() + "/v1/ws"),
                relayBase, u.privKeyB64, Files.createTempDirectory("world-net"));
        m.setJwt(u.token);
        return m;
    }

    /** Records what a test waits for. */
    static final class Events implements WorldSessionManager.Callbacks {
        /**
         * Each callback a test waits on appends to a queue. Errors from either side collect in one
         * queue, whose text is added to assertion messages.
         */
        final BlockingQueue<WorldSessionItem> ready = new LinkedBlockingQueue<>();
        final BlockingQueue<Long> invited = new LinkedBlockingQueue<>();
        final BlockingQueue<String> connected = new LinkedBlockingQueue<>();
        final BlockingQueue<String> errors = new LinkedBlockingQueue<>();

        @Override public void onHostSessionReady(WorldSessionItem session) { ready.add(session); }
        @Override public void onHostSessionError(String message) { errors.add("host: " + message); }
        @Override public void onGuestConnecting(String hostName, String stage) {}
        @Override public void onGuestConnected(String ip, int port, ConnectionMethod method) {
            connected.add(ip + " " + port + " " + method);
        }
        @Override public void onGuestConnectError(String hostName, String message) { errors.add("guest: " + message); }
        @Override public void onIncomingInvite(JsonObject invite) {}
        @Override public void onGuestJoined(long guestUserId) {}
        @Override public void onGuestLeft(long guestUserId) {}
        @Override public void onSessionPaused(String reason) {}
        @Override public void onSessionClosed(String reason) {}
        @Override public void onInviteSent(long guestUserId) { invited.add(guestUserId); }
        @Override public void onSessionFull() { errors.add("session full"); }
        @Override public void onInviteExpired(String hostName) { errors.add("invite expired"); }
    }

    /**
     * The host's manager (PortalController's) opens a session for the echo server and invites the
     * guest; the guest accepts; 1 MB goes through the guest's socket to the LAN port and back.
     *
     * @return the method the guest reported.
     */
    private static ConnectionMethod carry(WorldSessionManager guestM, boolean forceRelay2Relay) throws Exception {
        // The shared host manager. Each carry adds its own callback and removes it in finally, so
        // events from earlier tests do not pile up.
        WorldSessionManager hostM = WorldSessionManager.get();
        Events he = new Events();
        Events ge = new Events();
        hostM.addCallback(he);
        guestM.addCallback(ge);
        // The echo server plays the host's LAN port; its counter is not read here.
        try (ServerSocket lan = JobHarness.echoServer(new AtomicInteger())) {
            // The host token is set again on every run, taken from the client's cache.
            hostM.setJwt(host.getCache().getAccessToken());
            hostM.createSession(lan.getLocalPort(), "1.18.2", "FABRIC", 2, "pack-hash", false);
            // Waits up to 30 s for the session, then requires it to carry the host's public key.
            WorldSessionItem s = he.ready.poll(30, TimeUnit.SECONDS);
            assertNotNull(s, "session created " + he.errors);
            assertNotNull(s.getHostPubKeyPem());
            hostM.inviteGuest(guest.id);
            assertEquals(Long.valueOf(guest.id), he.invited.poll(10, TimeUnit.SECONDS), "invited " + he.errors);

            // true asks the guest to take the relay-to-relay path; false leaves the choice of path
            // to the guest.
            guestM.acceptInvite(s.getSessionId(), forceRelay2Relay);
            String c = ge.connected.poll(PATH_TIMEOUT_S, TimeUnit.SECONDS);
            assertNotNull(c, "guest connected " + ge.errors);
            String[] f = c.split(" ");
            assertEquals("127.0.0.1", f[0]);
            // The guest gets a local port of its own that tunnels to the host, never the LAN port
            // itself.
            assertFalse(Integer.parseInt(f[1]) == lan.getLocalPort(), "the guest's own tunnel port");

            // 1 << 20 = 1,048,576 seeded bytes are sent through the guest's port and read back
            // within the 60_000 timeout. The echo must match byte for byte.
            byte[] data = new byte[1 << 20];
            new Random(7).nextBytes(data);
            assertArrayEquals(data, JobHarness.roundTrip(f[0], Integer.parseInt(f[1]), 60_000, data));
            assertTrue(ge.errors.isEmpty(), ge.errors.toString());
            // The method is the third field, parsed back into the enum.
            return ConnectionMethod.valueOf(f[2]);
        } finally {
            // The echo server is already closed when this runs, because try-with-resources closes
            // it before finally.
            hostM.closeSession("test_done");
            // Waits for the shared host manager to have no active session, so the next test can
            // create one.
            JobHarness.waitFor("the host's session to close", 10_000, () -> !hostM.hasActiveSession());
            hostM.removeCallback(he);
        }
    }

    @Test
    void relayToRelay() throws Exception {
        String relay = "ws://127.0.0.1:" + server.getPort();
        WorldSessionManager guestM = manager(guest, relay);
        // Even when relay to relay is forced, the guest reports TURN_RELAY.
        assertEquals(ConnectionMethod.TURN_RELAY, carry(guestM, true));
        // The host's relayed address came signed; the relay-asymmetric ack did not come.
        assertEquals("127.0.0.1", JobHarness.field(guestM, "hostRelayedIp"));
        // JobHarness.field reads the guest manager's private state. It shows the host's signed
        // relayed address was taken and turnAckHostAsym stayed false.
        assertFalse((Boolean) JobHarness.field(guestM, "turnAckHostAsym"));
    }

    /**
     * Without the host's candidates (a relay in front of the guest drops them, as when no direct
     * pair can work) the guest falls back to its TURN relay and the host reaches it from its own
     * socket (the relay-asymmetric leg), with no relay of its own.
     */
    @Test
    void turnRelay() throws Exception {
        // The guest's signaling runs through this relay, which passes everything to the server
        // except the host's candidates.
        CandidateDroppingRelay front = new CandidateDroppingRelay("ws://127.0.0.1:" + server.getPort());
        front.start();
        assertTrue(front.started.await(5, TimeUnit.SECONDS));
        try {
            WorldSessionManager guestM = manager(guest, "ws://127.0.0.1:" + front.getPort());
            assertEquals(ConnectionMethod.TURN_RELAY, carry(guestM, false));
            // A zero count shows at least one WORLD_CANDIDATES frame was sent and dropped.
            assertTrue(front.dropped.getCount() == 0, "host candidates were sent and dropped");
            // Here the asymmetric ack did arrive and no relayed host address was stored, the
            // reverse of what relayToRelay sees.
            assertTrue((Boolean) JobHarness.field(guestM, "turnAckHostAsym"));
            assertNull(JobHarness.field(guestM, "hostRelayedIp"));
        } finally {
            front.stop(1000);
        }
    }

    /**
     * The WebRTC DataChannel once the server's config enables it (the client applies it), relay-only
     * (the reserve-only setting) through coturn, with the native library the client fetched from the server.
     */
    @Test
    void webrtc() throws Exception {
        // Saved so finally can restore the static setting for the tests that follow.
        boolean relayOnly = WorldSessionManager.isWebrtcRelayOnly();
        // Turns WebRTC on in the server's config. The client applies the change on its own, hence
        // the wait below.
        server.command("webrtc on");
        WorldSessionManager.setWebrtcRelayOnly(true);
        try {
            JobHarness.waitFor("the client to apply webrtc on", 10_000, WorldSessionManager::isWebrtcEnabled);
            WorldSessionManager guestM = manager(guest, "ws://127.0.0.1:" + server.getPort());
            // With relay-only set, this path still reports ICE_DIRECT.
            assertEquals(ConnectionMethod.ICE_DIRECT, carry(guestM, false));
            // The native engine must be loaded by the end of the run.
            assertTrue(WebRtcEngine.get().isAvailable());
        } finally {
            WorldSessionManager.setWebrtcRelayOnly(relayOnly);
            server.command("webrtc off");
            // Waits until the client has applied webrtc off, so later tests run without it.
            JobHarness.waitFor("the client to apply webrtc off", 10_000, () -> !WorldSessionManager.isWebrtcEnabled());
        }
    }

    /** Forwards each client to the server's signaling relay and drops the host's WORLD_CANDIDATES. */
    static final class CandidateDroppingRelay extends WebSocketServer {
        /**
         * Base ws URL of the server; each client's path and query are appended to it.
         */
        final String upstream;
        final CountDownLatch started = new CountDownLatch(1);
        /**
         * Counted down on the first dropped frame; further drops leave it at zero.
         */
        final CountDownLatch dropped = new CountDownLatch(1);

        CandidateDroppingRelay(String upstream) {
            super(new InetSocketAddress("127.0.0.1", 0));
            this.upstream = upstream;
        }

        @Override public void onOpen(final WebSocket down, ClientHandshake hs) {
            // One upstream connection per client, to the same path and with the client's
            // Authorization header copied, so the server sees the same handshake.
            WebSocketClient up = new WebSocketClient(URI.create(upstream + hs.getResourceDescriptor()),
                    Collections.singletonMap("Authorization", hs.getFieldValue("Authorization"))) {
                @Override public void onOpen(ServerHandshake h) {}
                @Override public void onMessage(String m) {
                    // A plain text match on the raw frame, so it catches only the exact form
                    // "type":"WORLD_CANDIDATES" with no spaces.
                    if (m.contains("\"type\":\"WORLD_CANDIDATES\"")) dropped.countDown();
                    else down.send(m);
                }
                // When the upstream closes, the client's socket is closed too, so the client sees
                // the drop.
                @Override public void onClose(int code, String reason, boolean remote) { down.close(); }
                @Override public void onError(Exception ex) {}
            };
            // The upstream client is attached to the downstream socket so that onMessage and
            // onClose can find it.
            down.setAttachment(up);
            try {
                // Blocks this server callback for up to 5 s; a connect that fails or is
                // interrupted closes the client's socket.
                if (!up.connectBlocking(5, TimeUnit.SECONDS)) down.close();
            } catch (InterruptedException e) {
                down.close();
            }
        }
        @Override public void onMessage(WebSocket down, String message) {
            WebSocketClient up = down.getAttachment();
            // A frame is forwarded only while the upstream is open; otherwise it is dropped.
            if (up != null && up.isOpen()) up.send(message);
        }
        @Override public void onClose(WebSocket down, int code, String reason, boolean remote) {
            WebSocketClient up = down.getAttachment();
            // Closing the client's socket also closes its upstream.
            if (up != null) up.close();
        }
        @Override public void onError(WebSocket conn, Exception ex) {}
        @Override public void onStart() { started.countDown(); }
    }
}
