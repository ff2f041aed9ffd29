/*
 * Runs both sides of a shared game-world session over the network, as one process-wide instance
 * created by init and read with get. As host, it registers the session with the backend, keeps one
 * signaling channel open, and answers each guest exchange with one leg: an ICE race, a direct
 * probe to a public guest, the relay-asymmetric or relay-to-relay TURN legs, or a WebRTC peer.
 * Each successful leg ends in a bridge to the local LAN port. As guest, acceptInvite accepts at
 * the backend and then tries the candidate race, a TCP probe, a direct-public handshake and the
 * TURN fallback in turn, or only WebRTC when that switch is on, and hands a local proxy port to
 * the callbacks. Server pushes from the WebSocket client update pending invites and connected
 * guests, and can trigger cleanupGuest and cleanupHost. Per-tunnel metrics threads sample every
 * few seconds for logs and pre-flight telemetry, and stop once their tunnel or bridge is no longer
 * the registered one.
 */
package com.telnemex.core.network.world;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.telnemex.core.network.HttpClient;
import com.telnemex.core.network.HttpException;
import com.telnemex.core.network.WsClient;
import com.telnemex.core.network.preflight.PathMethod;
import com.telnemex.core.network.preflight.ReactiveFallback;
import com.telnemex.core.network.preflight.adapter.ReliableUdpMetricsSource;
import com.telnemex.core.network.preflight.scoring.StabilityTracker;
import com.telnemex.core.network.preflight.telemetry.PreflightTelemetry;
import com.telnemex.core.network.world.netlog.NetLog;
import com.telnemex.core.webrtc.WebRtcConfig;
import com.telnemex.core.webrtc.WebRtcConnectionState;
import com.telnemex.core.webrtc.WebRtcGuestTunnel;
import com.telnemex.core.webrtc.WebRtcHostBridge;
import com.telnemex.core.webrtc.WebRtcSignaling;
import com.telnemex.core.webrtc.WebRtcStats;
import com.telnemex.protocol.dto.WorldSessionItem;
import com.telnemex.protocol.enums.ConnectionMethod;
import com.telnemex.protocol.ws.ServerWorldTurnCredentials;
import com.telnemex.protocol.ws.WsEnvelope;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Every network step runs on its own daemon thread, so state shared between those threads lives in
 * volatile fields and concurrent collections. Host-side attempts are keyed by exchange id, while
 * the guest side keeps a single current tunnel or WebRTC pair that identity checks in the
 * listeners compare against.
 */
public final class WorldSessionManager {
    /**
     * Written once by init while holding the class lock; get reads it without locking and returns
     * null until init has run.
     */
    private static WorldSessionManager INSTANCE;
    // Cap on simultaneous guest bridges per host session.
    private static final int MAX_WORLD_GUESTS = 2;

    // How long the guest waits for the host's WORLD_CANDIDATES answer.
    private static final int CANDIDATES_WAIT_MS = 3500;
    // Delay before the host's legacy punch toward a guest's server-reported address.
    private static final int LEGACY_PUNCH_DELAY_MS = 2500;

    /**
     * Callbacks are invoked from background threads and from the WebSocket listener, never from a
     * single UI thread. Ten methods are abstract and six default to no-ops, so a listener must
     * handle the core host and guest events and may ignore the rest.
     */
    public interface Callbacks {
        void onHostSessionReady(WorldSessionItem session);
        void onHostSessionError(String message);
        void onGuestConnecting(String hostName, String stage);
        void onGuestConnected(String ip, int port, ConnectionMethod method);
        void onGuestConnectError(String hostName, String message);
        void onIncomingInvite(JsonObject invite);
        void onGuestJoined(long guestUserId);
        void onGuestLeft(long guestUserId);
        void onSessionPaused(String reason);
        void onSessionClosed(String reason);
        default void onHostStage(String stage) {}
        default void onInviteSent(long guestUserId) {}
        default void onInviteRejectedDisabled() {}
        default void onSessionFull() {}
        default void onAlreadyInSession(String hostName) {}
        default void onInviteExpired(String hostName) {}
    }

    // Handshake probe the host sends toward the guest, and the guest's acknowledgement.
    private static final byte[] TURN_PROBE = {(byte) 'M', (byte) 'F', (byte) '-', (byte) 'T'}; // ASCII "MF-T"
    /**
     * The guest checks all four bytes of TURN_PROBE before it answers. The host probe loops accept
     * any reply whose first two bytes are 'M','F' or 'M','R', and this ack passes that test.
     */
    private static final byte[] TURN_PROBE_ACK = {(byte) 'M', (byte) 'F', (byte) '-', (byte) 'K'}; // "MF-K"
    /**
     * Used by the host's direct and relay-to-relay probe loops and by the guest's wait for a host
     * probe in the TURN fallback. There the deadline can restart once, so a guest can wait up to
     * about twice this long.
     */
    private static final int TURN_HOST_PROBE_MS = 50_000;
    private static final int TURN_GUEST_HANDSHAKE_MS = 50_000;
    /**
     * The host probes a public guest for 8s while the guest listens for 9s
     * (DIRECT_PUBLIC_HANDSHAKE_MS). The guest's window therefore still covers the host's full run
     * when the public-address message reaches the host slightly late.
     */
    private static final int DIRECT_PUBLIC_PROBE_MS = 8_000;
    private static final int DIRECT_PUBLIC_HANDSHAKE_MS = 9_000;
    /**
     * Shorter than the 50s relay-to-relay window because a failed asymmetric attempt is followed
     * by relay-to-relay on the same thread, so this value adds directly to the worst-case join
     * time.
     */
    private static final int RELAY_ASYM_PROBE_MS = 12_000;

    /**
     * Backend calls for session create, accept, invite, close and leave, TURN credentials,
     * connection logs and quality reports.
     */
    private final HttpClient http;
    /**
     * Used only to receive server push events and to tell the heartbeat which world session is
     * active.
     */
    private final WsClient ws;
    private final String relayBaseWss;
    private final String devicePrivKeyB64;
    /**
     * Built from worldNetworkDir in the constructor. Its cached NAT result decides whether
     * tryDirectRace tries port prediction, and it supplies the NAT and ip-family labels in quality
     * reports.
     */
    private final ConnectionMethodDetector detector;
    /**
     * Supplies the sleep before each of the three TCP connect attempts in tryTcpDirect, indexed by
     * attempt number starting at 1.
     */
    private final ConnectionRetryPolicy retryPolicy = new ConnectionRetryPolicy();
    /**
     * Copy-on-write, so network threads can iterate the listeners while UI code adds or removes
     * them without a ConcurrentModificationException.
     */
    private final List<Callbacks> callbacks = new CopyOnWriteArrayList<Callbacks>();

    /**
     * Non-null while hosting. Host handlers compare the sessionId of each incoming message with
     * this value and drop messages that belong to a previous or closed session. cleanupHost sets
     * it back to null.
     */
    private volatile WorldSessionItem activeSession;
    // Whether the LAN world of the active session was opened by the mod itself.
    private volatile boolean lanOpenedByMod = false;
    // Guest user ids reported by the backend via WORLD_SESSION_CONNECT / WORLD_GUEST_LEFT.
    private final Set<Long> connectedGuests =
            Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    // Host-side signaling channel, receives guest candidates / addresses.
    private volatile SignalingClient hostSignaling;
    // All live host-mode UDP bridges, one per connected guest.
    private final List<HostUdpBridge> hostBridges = new CopyOnWriteArrayList<HostUdpBridge>();
    // Time of the last WORLD_CANDIDATES received by the host.
    private volatile long lastGuestCandidatesAt = 0;

    // Exchange ids that currently own a host-side attempt or bridge.
    private final ConcurrentHashMap<String, Boolean> activeGuestExch = new ConcurrentHashMap<String, Boolean>();
    // Tunnel keys negotiated per exchange id.
    private final ConcurrentHashMap<String, byte[]> hostExchEncKey = new ConcurrentHashMap<String, byte[]>();
    // Live host WebRTC peers per exchange id.
    private final ConcurrentHashMap<String, WebRtcSignaling> hostWebRtcByExch =
            new ConcurrentHashMap<String, WebRtcSignaling>();
    // ICE that arrived before the offer for its exchange; drained when the peer starts.
    private final ConcurrentHashMap<String, List<JsonObject>> hostWebRtcPendingIce =
            new ConcurrentHashMap<String, List<JsonObject>>();
    // When set by the host, incoming relayed guest legs go straight to relay-to-relay.
    private volatile boolean forceRelay2RelayArmed = false;

    // Guest-side signaling channel.
    private volatile SignalingClient signaling;
    // Guest-side UDP tunnel (direct or through TURN).
    private volatile UdpTunnelProxy currentTunnel;
    // Guest-side WebRTC path: signaling peer and DataChannel tunnel.
    private volatile WebRtcSignaling guestWebRtc;
    /**
     * Published together with guestWebRtc in connectWebRtcGuest. Its death and local-close hooks
     * act only while this field still holds the same tunnel, so a replaced tunnel cannot tear down
     * its successor.
     */
    private volatile WebRtcGuestTunnel guestWebRtcTunnel;
    // Session and method of the current guest connection, for quality reporting.
    private volatile String guestQualitySessionId;
    /**
     * ICE_DIRECT for the direct race, direct-public and WebRTC paths, and TURN_RELAY for the
     * fallback. reportQuality turns it into the method label sent to the backend.
     */
    private volatile ConnectionMethod guestQualityMethod;

    // Pending invites received via WORLD_RELAY_OFFER, keyed by sessionId.
    private final ConcurrentHashMap<String, JsonObject> pendingInvites = new ConcurrentHashMap<String, JsonObject>();

    // Single-flight guard for acceptInvite on the same sessionId.
    private volatile String acceptingSessionId;

    // Exchange id of the guest's current attempt; host candidates for other ids are ignored.
    private volatile String expectedExch;
    /**
     * Written by handleGuestSignal only after the host signature over session, exch and candidate
     * string verifies. acceptInvite reads it once hostCandLatch opens.
     */
    private volatile String receivedHostCandidates;
    // Host's ephemeral public key, if the host advertised one with a valid signature.
    private volatile String receivedHostEpk;
    /**
     * Host mod version sent with the candidates. It is only logged and never changes the path
     * chosen.
     */
    private volatile String receivedHostVersion;
    /**
     * A fresh one-count latch per join attempt. Verified host candidates count it down, so
     * acceptInvite can stop waiting before CANDIDATES_WAIT_MS has passed.
     */
    private volatile CountDownLatch hostCandLatch;
    // Host source ip from a signed WORLD_RELAYED_ACK.
    private volatile String turnAckHostIp;
    // Whether the host announced the relay-asymmetric leg.
    private volatile boolean turnAckHostAsym;
    // Host's own relayed address from a signed WORLD_HOST_RELAYED_ADDR.
    private volatile String hostRelayedIp;
    /**
     * Zero until a signed WORLD_HOST_RELAYED_ADDR with a positive port arrives. The fallback loop
     * uses 3478 as the permission port while it is zero, and resets it at each fallback start.
     */
    private volatile int hostRelayedPort;

    /**
     * Private, so construction goes only through init. The WebSocket listener is registered here,
     * so server pushes are handled from the moment the instance exists.
     */
    private WorldSessionManager(HttpClient http, WsClient ws,
                                String relayBaseWss, String devicePrivKeyB64,
                                Path worldNetworkDir) {
        this.http = http;
        this.ws = ws;
        this.relayBaseWss = relayBaseWss;
        this.devicePrivKeyB64 = devicePrivKeyB64;
        this.detector = new ConnectionMethodDetector(worldNetworkDir);
        registerWsListener();
    }

    /**
     * Returns the first instance ever created. Arguments passed on later calls are ignored once
     * INSTANCE is set, so a changed relay URL or key needs a restart of the process.
     */
    public static synchronized WorldSessionManager init(HttpClient http, WsClient ws,
                                                        String relayBaseWss,
                                                        String devicePrivKeyB64,
                                                        Path worldNetworkDir) {
        if (INSTANCE == null) {
            INSTANCE = new WorldSessionManager(http, ws, relayBaseWss, devicePrivKeyB64, worldNetworkDir);
        }
        return INSTANCE;
    }

    /**
     * Null until init has run; callers must check before use.
     */
    public static WorldSessionManager get() { return INSTANCE; }

    /**
     * Process-wide flag with a setter and getter. Nothing in this class reads it except
     * isCubicEnabled.
     */
    private static volatile boolean cubicEnabled = true;

    public static void setCubicEnabled(boolean on) { cubicEnabled = on; }
    public static boolean isCubicEnabled() { return cubicEnabled; }

    // Process-wide pre-flight flag, default OFF. Feeds the shadow scoring telemetry
    // and the reactive-fallback treatment decision.
    private static volatile boolean preflightEnabled = false;
    /**
     * Read on every metrics tick through ReactiveFallback.isTreatment, so toggling it affects
     * tunnels that are already running.
     */
    public static void setPreflightEnabled(boolean on) { preflightEnabled = on; }
    public static boolean isPreflightEnabled() { return preflightEnabled; }

    // WebRTC switch, default OFF. Seeded from -Dmyfriends.webrtcEnabled=(1|true|on);
    // setWebrtcEnabled overrides the seed.
    private static volatile boolean webrtcEnabled = initWebrtcDefault();
    /**
     * Runs once during class initialization. An absent property, or any value other than "1" or
     * case-insensitive "true" or "on", leaves WebRTC off until setWebrtcEnabled is called.
     */
    private static boolean initWebrtcDefault() {
        String v = System.getProperty("myfriends.webrtcEnabled");
        return v != null && (v.equals("1") || v.equalsIgnoreCase("true")
                || v.equalsIgnoreCase("on"));
    }
    /**
     * Checked when a join starts and when host signaling connects, so a change affects only later
     * sessions and joins.
     */
    public static void setWebrtcEnabled(boolean on) { webrtcEnabled = on; }
    public static boolean isWebrtcEnabled() { return webrtcEnabled; }

    // When true the WebRTC config is built relay-only.
    private static volatile boolean webrtcRelayOnly = false;
    /**
     * Passed to WebRtcSignaling.configFrom when each host or guest peer is built. Toggling it
     * later leaves existing peers unchanged.
     */
    public static void setWebrtcRelayOnly(boolean on) { webrtcRelayOnly = on; }
    public static boolean isWebrtcRelayOnly() { return webrtcRelayOnly; }

    // Used to pick the preflight treatment bucket.
    private static volatile long selfUserId = 0L;
    /**
     * Read lazily by jwtProvider at each signaling connect. While it is null or empty the host
     * never connects signaling and the guest skips its connect call.
     */
    private volatile String jwt;

    // Period of the tunnel metric snapshots.
    private static final long METRIC_SNAPSHOT_MS = 4_000;
    // Ack stall after which a stall warning is logged.
    private static final long STALL_WARN_MS = 6_000L;
    // Received bytes after which the reverse path counts as alive.
    private static final long REVERSE_TRAFFIC_MIN_BYTES = 4_096L;
    // How long the TURN guest leg waits for the first host reply through the tunnel.
    private static final long REVERSE_PATH_GATE_MS = 30_000L;
    // How long the guest waits for the WebRTC DataChannel to open.
    private static final long WEBRTC_OPEN_TIMEOUT_MS = 20_000L;

    /**
     * Feeds ReactiveFallback.isTreatment both in the guest metrics loop and in outcome telemetry;
     * it stays 0 until set.
     */
    public static void setSelfUserId(long userId) { selfUserId = userId; }

    public void addCallback(Callbacks cb) { callbacks.add(cb); }
    public void removeCallback(Callbacks cb) { callbacks.remove(cb); }

    // Warms the NAT detector cache in the background after a 10s delay.
    public void detectNat() {
        // One-shot daemon thread. The result callback is empty because detectAsync is called only
        // to fill the detector's cache, which getCachedResult later reads.
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                // Interrupting the thread during the 10s sleep abandons detection entirely instead
                // of running it early.
                try { Thread.sleep(10_000L); } catch (InterruptedException ignored) { return; }
                detector.detectAsync(new ConnectionMethodDetector.DetectCallback() {
                    @Override public void onResult(ConnectionMethodDetector.Result r) { /* cache warm only */ }
                });
            }
        });
        t.setDaemon(true);
        t.setName("MyFriends-NatDetect-delayed");
        t.start();
    }

    // Progress/result snapshot of the NAT check, polled by the UI.
    public static final class Diagnostics {
        public volatile int stage;                                  // 1 after STUN, 2/3/4 after TURN UDP/TCP/TLS
        public volatile ConnectionMethodDetector.Result nat;        // ready after STUN
        /**
         * Copied from ConnectionMethodDetector.verdictFor on the STUN result; it stays 0 until
         * STUN has finished.
         */
        public volatile int verdict = 0;
        /**
         * True only when credentials with a non-empty TURN URI were fetched. The three transport
         * fields stay null otherwise, which the UI reads as untested.
         */
        public volatile boolean turnCredsAvailable;
        // null = untested (creds unavailable); TRUE/FALSE = probe outcome per transport.
        public volatile Boolean turnUdp;
        public volatile Boolean turnTcp;
        public volatile Boolean turnTls;
        /**
         * Set in finally, so a poller sees the end state even when detection or a probe throws.
         */
        public volatile boolean complete;                           // terminal state
    }

    // Run the NAT/TURN diagnostics synchronously (caller runs on a background
    // thread). Progress is published through Diagnostics.
    public void fillDiagnostics(Diagnostics d) {
        // A null target is ignored. Otherwise every outcome, including an unchecked exception,
        // ends with complete set to true.
        if (d == null) return;
        try {
            // detectNow blocks on the STUN check. The NAT result and verdict are published with
            // stage 1 before TURN probing starts, so the UI can show them early.
            d.nat = detector.detectNow();
            d.verdict = ConnectionMethodDetector.verdictFor(d.nat);
            d.stage = 1;

            ServerWorldTurnCredentials creds = null;
            try {
                creds = http.getTurnCredentials();
            } catch (IOException e) {
                System.err.println("[MyFriends/world] diag: TURN creds fetch failed: " + e.getMessage());
            }
            // Both a failed fetch and a reply without a TURN URI jump stage to 4 without setting
            // turnCredsAvailable.
            if (creds == null || creds.getTurnUri() == null || creds.getTurnUri().isEmpty()) {
                System.err.println("[MyFriends/world] diag: no TURN creds — skipping reachability probe");
                d.stage = 4;
                return;
            }
            d.turnCredsAvailable = true;
            // One fresh allocate per transport, in the order UDP → TCP → TLS.
            d.turnUdp = probeTurnReachable(creds, /*transport*/ 0, /*timeout*/ 4_000);
            // Stage advances after each probe returns: 2 after UDP, 3 after TCP and 4 after TLS.
            // With a 4s budget per probe, a run where every transport times out lasts about 12s
            // after STUN.
            d.stage = 2;
            d.turnTcp = probeTurnReachable(creds, /*transport*/ 1, /*timeout*/ 4_000);
            d.stage = 3;
            d.turnTls = probeTurnReachable(creds, /*transport*/ 2, /*timeout*/ 4_000);
            d.stage = 4;
        } finally {
            d.complete = true; // terminal state
        }
    }

    // One single-transport allocate reachability probe. transport: 0=UDP 1=TCP
    // 2=TLS. TLS uses turnUriTls when present, otherwise the primary host on port
    // 5349. Always deallocates.
    private boolean probeTurnReachable(ServerWorldTurnCredentials creds, int transport, int timeoutMs) {
        String host;
        int port;
        // Transport codes match TurnClient.allocate: 0 is UDP, 1 is TCP and 2 is TLS.
        boolean tls = (transport == /*TRANSPORT_TLS*/ 2);
        // TLS prefers the dedicated TLS URI. If that URI is absent or unparsable, the host comes
        // from the primary URI but the port is always 5349. Example: primary "turn:h:3478" with no
        // TLS URI probes h:5349.
        if (tls) {
            String tlsUri = creds.getTurnUriTls();
            String[] tlsHp = (tlsUri != null && !tlsUri.isEmpty()) ? parseTurnHostPort(tlsUri, 5349) : null;
            if (tlsHp != null) {
                host = tlsHp[0];
                port = Integer.parseInt(tlsHp[1]);
            } else {
                String[] hp = parseTurnHostPort(creds.getTurnUri(), 3478);
                // A missing or empty primary URI reports the transport as unreachable without
                // contacting any server.
                if (hp == null) return false;
                host = hp[0]; port = 5349;
            }
        } else {
            String[] hp = parseTurnHostPort(creds.getTurnUri(), 3478);
            if (hp == null) return false;
            host = hp[0]; port = Integer.parseInt(hp[1]);
        }
        String label = tls ? "TLS" : (transport == /*TRANSPORT_TCP*/ 1 ? "TCP" : "UDP");
        System.err.println("[MyFriends/world] diag: probing TURN " + label + " " + host + ":" + port);
        // A fresh TurnClient per probe keeps the three results independent. The finally block
        // deallocates even after success, so a diagnostic probe never keeps a relay allocation.
        TurnClient turn = new TurnClient();
        try {
            boolean ok = turn.allocate(host, port, transport, creds.getUsername(), creds.getPassword(), timeoutMs);
            System.err.println("[MyFriends/world] diag: TURN " + label + (ok ? " reachable" : " unreachable"));
            return ok;
        } finally {
            turn.deallocate();
        }
    }

    public WorldSessionItem getActiveSession() { return activeSession; }
    /**
     * A session object whose status reads "CLOSED" counts as inactive even before cleanupHost
     * clears the field.
     */
    public boolean hasActiveSession() {
        return activeSession != null && !"CLOSED".equals(activeSession.getStatus());
    }

    // Create a world session: discover the external address (UPnP, then STUN),
    // register the session at the backend and connect host signaling.
    public void createSession(final int lanPort,
                              final String mcVersion,
                              final String loaderType,
                              final int licenseType,
                              final String packExactHash,
                              final boolean lanOpenedByMod) {
        // Stored on the caller's thread before the worker starts, so isLanOpenedByMod reflects the
        // request even if session creation later fails.
        this.lanOpenedByMod = lanOpenedByMod;
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    notifyHostStage("address");
                    String externalIp = "";
                    int externalPort = lanPort;
                    UpnpClient upnp = new UpnpClient();
                    // UPnP is tried first with a 2s discovery budget. The mapping uses the same
                    // port inside and outside, so the gateway is asked only for the external ip.
                    if (upnp.discoverIgd(2000) && upnp.addPortMapping(lanPort, lanPort, "MyFriends World Session")) {
                        String ip = upnp.getExternalIp();
                        if (ip != null) { externalIp = ip; externalPort = lanPort; }
                    }
                    // STUN runs only when UPnP gave no ip. Its socket is closed at once because
                    // the mapping is only reported to the backend here. If both methods fail, the
                    // session is registered with an empty ip and lanPort as the external port.
                    if (externalIp.isEmpty()) {
                        StunClient stun = new StunClient();
                        StunClient.StunResult sr = stun.discoverExternalAddress(
                                StunClient.DEFAULT_STUN_HOST, StunClient.DEFAULT_STUN_PORT, 2000);
                        if (sr != null) {
                            externalIp = sr.ip;
                            externalPort = sr.port;
                            sr.socket.close();
                        }
                    }
                    notifyHostStage("magic");
                    final WorldSessionItem session = http.worldSessionCreate(
                            mcVersion, loaderType, licenseType, packExactHash,
                            lanPort, externalIp, externalPort);
                    // Published before signaling connects, so messages arriving on the new channel
                    // pass the session check in each host handler.
                    activeSession = session;
                    // A new session starts with an empty guest set; guests are added again by
                    // WORLD_SESSION_CONNECT pushes.
                    connectedGuests.clear();

                    // Registers the session id with the WebSocket heartbeat; cleanupHost clears it
                    // again with null.
                    ws.setHeartbeatWorldSession(session.getSessionId());

                    NetLog.session(session.getSessionId(), "host",
                            "mcVersion", mcVersion, "loader", loaderType,
                            "lanPort", lanPort,
                            "externalIp", externalIp, "externalPort", externalPort,
                            "externalPrivate", isPrivateOrCgnatIpv4(externalIp));

                    // Signaling connects before the ready callbacks fire. Without a jwt,
                    // connectHostSignaling returns early and the session still reports ready, but
                    // the host then cannot answer guest candidates or relayed addresses.
                    connectHostSignaling(session.getSessionId());

                    for (Callbacks cb : callbacks) cb.onHostSessionReady(session);
                } catch (Exception e) {
                    // No session id exists yet when creation fails, so the error is logged under a
                    // "pending|" key made from the current millis.
                    NetLog.session("pending|" + System.currentTimeMillis(), "host")
                            .err("SESSION", "NET_HOST_CREATE_FAILED", "msg", String.valueOf(e));
                    for (Callbacks cb : callbacks) cb.onHostSessionError(e.getMessage());
                }
            }
        });
        t.setDaemon(true);
        t.setName("MyFriends-World-CreateSession");
        t.start();
    }

    /**
     * One SignalingClient serves the whole host session and every guest. The first listener routes
     * messages by their type field to the per-leg handlers and drops any whose required fields are
     * empty or zero.
     */
    private void connectHostSignaling(final String sessionId) {
        if (this.jwt == null || this.jwt.isEmpty()) {
            System.err.println("[MyFriends/world] connectHostSignaling: jwt is null/empty — host won't connect to relay; direct-UDP degraded to TCP/TURN. Did T4 forget setJwt before createSession?");
            return;
        }
        SignalingClient sig = new SignalingClient(relayBaseWss, devicePrivKeyB64);
        sig.addListener(new SignalingClient.PayloadListener() {
            @Override public void onPayload(JsonObject p) {
                String type = p.has("type") ? p.get("type").getAsString() : "";
                if ("WORLD_CANDIDATES".equals(type)) {
                    String exch = p.has("exch") ? p.get("exch").getAsString() : "";
                    String cands = p.has("candidates") ? p.get("candidates").getAsString() : "";
                    // The guest's key counts only when enc is "1" and epk is present. Otherwise
                    // gEpk stays null and this exchange runs unencrypted.
                    String gEpk = "1".equals(p.has("enc") ? p.get("enc").getAsString() : "")
                            && p.has("epk") ? p.get("epk").getAsString() : null;
                    String gVer = p.has("ver") ? p.get("ver").getAsString() : ""; // guest mod version
                    if (!exch.isEmpty() && !cands.isEmpty()) {
                        // Both exch and candidates must be non-empty, because the exch is the key
                        // for the per-exchange reservation and tunnel key.
                        handleGuestCandidates(sessionId, exch, cands, gEpk, gVer);
                    }
                } else if ("WORLD_GUEST_PUBLIC_ADDR".equals(type)) { // host-side: direct public guest path
                    String ip = p.has("ip") ? p.get("ip").getAsString() : "";
                    int port = p.has("port") ? p.get("port").getAsInt() : 0;
                    String exch = p.has("exch") ? p.get("exch").getAsString() : "";
                    // Encryption is assumed unless enc is exactly "0", so a message without the
                    // field is treated as coming from an encrypting guest.
                    boolean guestEnc = !"0".equals(p.has("enc") ? p.get("enc").getAsString() : "");
                    if (!ip.isEmpty() && port > 0) {
                        handleGuestPublicAddr(sessionId, ip, port, exch, guestEnc);
                    }
                } else if ("WORLD_RELAYED_ADDR".equals(type)) {
                    String ip = p.has("ip") ? p.get("ip").getAsString() : "";
                    int port = p.has("port") ? p.get("port").getAsInt() : 0;
                    String exch = p.has("exch") ? p.get("exch").getAsString() : "";
                    boolean guestEnc = !"0".equals(p.has("enc") ? p.get("enc").getAsString() : "");
                    // Guest asks the host to go straight to relay-to-relay.
                    boolean forceR2R = "1".equals(p.has("forceR2R") ? p.get("forceR2R").getAsString() : "");
                    if (!ip.isEmpty() && port > 0) {
                        // Reached only with a non-empty ip and a positive port; exch may still be
                        // empty here, and then no stored key is found.
                        handleGuestRelayedAddr(sessionId, ip, port, exch, guestEnc, forceR2R);
                    }
                }
            }
            @Override public void onConnected() { /* quiet */ }
            @Override public void onDisconnected(String reason) { /* quiet */ }
        });
        // WebRTC host path: guest SDP/ICE arrive on this same signaling socket.
        // Registered before connect so no payload is missed.
        if (isWebrtcEnabled()) {
            // Added only when WebRTC is on at connect time. Turning WebRTC on later does not add
            // it to a session that is already running.
            sig.addListener(new SignalingClient.PayloadListener() {
                @Override public void onPayload(JsonObject p) { handleHostWebRtcPayload(sessionId, p); }
                @Override public void onConnected() { /* quiet */ }
                @Override public void onDisconnected(String reason) { /* quiet */ }
            });
        }
        // Published before connect. Leg handlers read this field to reply, and cleanupHost reads
        // it to disconnect.
        hostSignaling = sig;
        // A lazy token provider is passed, so a jwt replaced by setJwt is used on later
        // reconnects.
        sig.connect(sessionId, jwtProvider(), "host");
    }

    // Host-side WebRTC signaling demux. SDP/ICE for a live exchange go straight to
    // its peer; a new offer (within the guest cap, first per exchange) starts a new
    // peer; ICE that arrives before its offer is parked. Failures are logged and
    // never propagate to the signaling socket.
    private void handleHostWebRtcPayload(String sessionId, JsonObject p) {
        try {
            String type = p.has("type") ? p.get("type").getAsString() : "";
            boolean isSdp = "WORLD_WEBRTC_SDP".equals(type);
            boolean isIce = "WORLD_WEBRTC_ICE".equals(type);
            // Anything other than WebRTC SDP or ICE is ignored here, because the first listener on
            // the same socket handles the other types.
            if (!isSdp && !isIce) return;
            String exch = p.has("exch") ? p.get("exch").getAsString() : "";
            if (exch.isEmpty()) return;

            // The fast path runs without the lock. A peer registered after this read is still
            // found by the locked re-check in the ICE branch.
            WebRtcSignaling hsig = hostWebRtcByExch.get(exch);
            if (hsig != null) {
                // Peer already live — feed subsequent SDP/ICE straight through.
                hsig.handlePayload(p);
                return;
            }
            if (isSdp) {
                String sdpType = p.has("sdpType") ? p.get("sdpType").getAsString() : "";
                // A stray answer or other SDP for an exch with no live peer is dropped, since only
                // an offer can start a host peer.
                if (!"offer".equals(sdpType)) return; // a stray answer for an exch we don't own: ignore
                // The cap counts registered peers only. Offers still being set up on their own
                // threads are held in hostWebRtcReserved and are not counted.
                if (hostWebRtcByExch.size() >= MAX_WORLD_GUESTS) return;
                // First caller per exch wins (a duplicate offer mustn't spawn a second bridge).
                if (hostWebRtcReserved.putIfAbsent(exch, Boolean.TRUE) != null) return;
                // Setup runs on a new thread, so this signaling callback returns at once.
                startHostWebRtcGuest(sessionId, exch, p);
            } else {
                // This lock pairs with the registration block in startHostWebRtcGuest. Either the
                // peer is already registered and gets the ICE now, or the ICE is parked and
                // drained there, so no candidate is lost between the two.
                synchronized (hostWebRtcPendingIce) {
                    WebRtcSignaling live = hostWebRtcByExch.get(exch);
                    if (live != null) {
                        live.handlePayload(p);
                        return;
                    }
                    // ICE ahead of the offer — park until the peer is up.
                    List<JsonObject> pend = hostWebRtcPendingIce.get(exch);
                    if (pend == null) {
                        // A copy-on-write list per exchange. Parked ICE is replayed in arrival
                        // order once the peer exists.
                        pend = new CopyOnWriteArrayList<JsonObject>();
                        hostWebRtcPendingIce.put(exch, pend);
                    }
                    pend.add(p);
                }
            }
        } catch (Throwable t) {
            // Catches Throwable so that a malformed payload or a peer error never reaches the
            // shared signaling socket's listener loop.
            System.err.println("[MyFriends/world] host webrtc payload error: " + t);
        }
    }

    // Reservation flag (value unused) — set on the first offer per exch so a
    // duplicate can't start two bridges. Cleared on teardown or a failed start.
    private final ConcurrentHashMap<String, Boolean> hostWebRtcReserved =
            new ConcurrentHashMap<String, Boolean>();

    // Start a WebRTC peer for one guest: a WebRtcHostBridge to the LAN port and a
    // host-role WebRtcSignaling on the shared host signaling client, then feed it
    // the offer and any parked ICE. Runs on its own daemon thread because fetching
    // TURN credentials and building the bridge may block.
    private void startHostWebRtcGuest(final String sessionId, final String exch,
                                      final JsonObject offerFrame) {
        final NetLog.Session nlHost = NetLog.session(sessionId, "host");
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                WebRtcSignaling hsig = null;
                try {
                    WorldSessionItem s = activeSession;
                    // The session may have closed or changed while the offer was queued. Releasing
                    // the reservation lets a later offer for the same exch try again.
                    if (s == null || !sessionId.equals(s.getSessionId())) {
                        hostWebRtcReserved.remove(exch);
                        return;
                    }
                    int lanPort = s.getLanPort();
                    // Without credentials the config is built from null.
                    ServerWorldTurnCredentials creds = null;
                    try {
                        creds = http.getTurnCredentials();
                    } catch (Exception ce) {
                        nlHost.warn("TURN_ALLOC", "NET_WEBRTC_NO_CREDS", "exch", exch);
                    }
                    // false marks the host role. webrtcRelayOnly is read once here, so toggling it
                    // later does not affect this peer.
                    final WebRtcConfig cfg = WebRtcSignaling.configFrom(creds, false, webrtcRelayOnly);
                    SignalingClient hostSig = hostSignaling;
                    // Host signaling may have been torn down by cleanupHost in the meantime. The
                    // reservation is released so no entry is left behind.
                    if (hostSig == null) {
                        hostWebRtcReserved.remove(exch);
                        return;
                    }
                    // When the bridge dies it calls removeHostWebRtc, which closes the signaling
                    // peer and frees the exch for a new offer.
                    final WebRtcHostBridge bridge = new WebRtcHostBridge(lanPort,
                            new WebRtcHostBridge.DeathListener() {
                                @Override public void onBridgeDead() {
                                    removeHostWebRtc(exch);
                                }
                            });
                    hsig = new WebRtcSignaling(hostSig, sessionId, exch, false, cfg, bridge);
                    // The order matters: the bridge is linked to the peer, the peer is started,
                    // and only then is the offer applied, followed by any parked ICE. Remote
                    // candidates need the remote description from the offer first.
                    bridge.bind(hsig);
                    hsig.start();
                    hsig.handlePayload(offerFrame);
                    synchronized (hostWebRtcPendingIce) {
                        // putIfAbsent inside the lock keeps one peer per exch. The parked list is
                        // removed under the same lock, so ICE parked by handleHostWebRtcPayload
                        // until now is all drained here.
                        if (hostWebRtcByExch.putIfAbsent(exch, hsig) != null) {
                            // Another thread already registered this exch.
                            hsig.close();
                            return;
                        }
                        List<JsonObject> pend = hostWebRtcPendingIce.remove(exch);
                        if (pend != null) {
                            for (JsonObject ice : pend) hsig.handlePayload(ice);
                        }
                    }
                    nlHost.evt("TUNNEL", "NET_HOST_BRIDGE_UP", "exch", exch, "mode", "webrtc",
                            "lanPort", lanPort);
                    final WebRtcSignaling hsigF = hsig;
                    // The metrics loop stops once this exch maps to another peer or to none, for
                    // example after removeHostWebRtc.
                    startWebRtcMetrics(nlHost, hsigF, "host", exch, new WebRtcLiveCheck() {
                        @Override public boolean isAlive() { return hostWebRtcByExch.get(exch) == hsigF; }
                    });
                } catch (Throwable ex) {
                    // Any failure releases the reservation, the parked ICE and any registered
                    // peer, then closes the local peer in case it was never registered.
                    System.err.println("[MyFriends/world] host webrtc setup crashed: " + ex);
                    nlHost.err("TUNNEL", "NET_WEBRTC_HOST_CRASH", "exch", exch, "msg", String.valueOf(ex));
                    removeHostWebRtc(exch);
                    if (hsig != null) { try { hsig.close(); } catch (Throwable ig) { /* ignore */ } }
                }
            }
        });
        t.setDaemon(true);
        // At most the first eight characters of exch go into the thread name, so a shorter id does
        // not throw.
        t.setName("MyFriends-WebRtcHost-" + exch.substring(0, Math.min(8, exch.length())));
        t.start();
    }

    // Tear down a single host WebRTC guest and release its exch.
    private void removeHostWebRtc(String exch) {
        // Each removal does nothing if the exch is already gone, so the bridge death listener, the
        // crash path and a repeated teardown can all call this.
        hostWebRtcReserved.remove(exch);
        hostWebRtcPendingIce.remove(exch);
        WebRtcSignaling hsig = hostWebRtcByExch.remove(exch);
        if (hsig != null) { try { hsig.close(); } catch (Throwable ig) { /* ignore */ } }
    }

    // Token provider that reads jwt lazily at (re)connect time.
    private SignalingClient.TokenProvider jwtProvider() {
        return new SignalingClient.TokenProvider() {
            @Override public String getToken() { return jwt; }
        };
    }

    // Host side of the direct ICE race: on a guest's WORLD_CANDIDATES, gather our
    // own candidates, answer with them (and our ephemeral key), derive the tunnel
    // key and race toward the guest's candidates.
    private void handleGuestCandidates(final String sessionId, final String exch,
                                       final String candJoined, final String guestEpk,
                                       final String guestVer) {
        // Host side of the exchange; each guest's candidates message is handled at most once per
        // exch.
        final WorldSessionItem s = activeSession;
        if (s == null || !sessionId.equals(s.getSessionId())) return;
        // The timestamp is recorded before the dedupe checks, so even a repeated or over-cap
        // candidates message suppresses the legacy punch for 15s.
        lastGuestCandidatesAt = System.currentTimeMillis();
        // A key was already negotiated for this exchange.
        if (hostExchEncKey.containsKey(exch)) return;
        // The cap counts only UDP bridges already up; WebRTC peers are counted separately in
        // hostWebRtcByExch.
        if (hostBridges.size() >= MAX_WORLD_GUESTS) return;
        // One attempt per exchange id.
        if (activeGuestExch.putIfAbsent(exch, Boolean.TRUE) != null) return;

        // Everything after the reservation runs on its own thread, because STUN, gathering and the
        // punch race all block.
        final NetLog.Session nlHost = NetLog.session(sessionId, "host");
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                DatagramSocket sock = null;
                boolean bridged = false;
                try {
                    List<IceCandidate> guestCands = CandidateGatherer.parseList(candJoined);
                    nlHost.evt("CANDIDATES", "NET_GUEST_CANDS_RECV", "exch", exch, "guestCount", guestCands.size(), "enc", guestEpk != null, "guestVersion", guestVer == null ? "" : guestVer);
                    // A candidate list that parses empty ends the attempt. finally still releases
                    // the exch because bridged stays false.
                    if (guestCands.isEmpty()) return;
                    // The STUN socket is reused so the srflx candidate matches its mapping.
                    StunClient stun = new StunClient();
                    StunClient.StunResult mine = stun.discoverExternalAddress(StunClient.DEFAULT_STUN_HOST, StunClient.DEFAULT_STUN_PORT, 2000);
                    String myIp = null; int myPort = 0;
                    if (mine != null) {
                        sock = mine.socket;
                        myIp = mine.ip;
                        myPort = mine.port;
                    } else {
                        // Without a STUN answer a fresh unbound socket is used, and gather gets a
                        // null ip and port 0 for the reflexive address.
                        sock = new DatagramSocket();
                    }
                    // Candidates are gathered on the same socket the race uses later, so the
                    // addresses sent to the guest are the ones that will answer.
                    List<IceCandidate> myCands = CandidateGatherer.gather(sock, myIp, myPort);

                    // Ephemeral key pair for this exchange's tunnel encryption.
                    KeyPair hostEph = null;
                    String hostEpkB64 = null;
                    SessionEncryption tunnelEnc = null;
                    try {
                        hostEph = WorldTunnelCrypto.generateEphemeral();
                        hostEpkB64 = Base64.getEncoder().encodeToString(
                                WorldTunnelCrypto.encodePublic(hostEph.getPublic()));
                    } catch (Exception ce) {
                        // A failure to create the key pair leaves the exchange unencrypted instead
                        // of aborting it; hostEpkB64 then goes out as null.
                        hostEph = null; hostEpkB64 = null;
                    }

                    // Send our candidates and public key to the guest.
                    SignalingClient sig = hostSignaling;
                    // Candidates are sent only over a connected channel. If nothing is sent, the
                    // guest's latch times out and the guest skips its race, while this thread
                    // still races toward the guest.
                    if (sig != null && sig.isConnected() && !myCands.isEmpty()) {
                        sig.sendCandidatesEnc(sessionId, exch,
                                CandidateGatherer.serialize(myCands), hostEpkB64);
                    }

                    // Derive the tunnel key from our private key, the guest's public key and the session id.
                    if (hostEph != null && guestEpk != null && !guestEpk.isEmpty()) {
                        // Any parse or derive failure leaves tunnelEnc null, so the bridge runs
                        // unencrypted even though our key was advertised.
                        try {
                            PublicKey gPub = WorldTunnelCrypto.parsePublic(
                                    Base64.getDecoder().decode(guestEpk));
                            if (gPub != null) {
                                byte[] key = WorldTunnelCrypto.deriveKey(
                                        hostEph.getPrivate(), gPub, sessionId);
                                tunnelEnc = new SessionEncryption(key);
                                // Storing the key under exch makes later candidates for this
                                // exchange return early, and lets the relayed and direct-public
                                // legs reuse the same key.
                                hostExchEncKey.put(exch, key);
                                System.err.println("[MyFriends/world] tunnel encryption negotiated (host, exch=" + exch + ")");
                            }
                        } catch (Exception ke) {
                            tunnelEnc = null;
                        }
                    }

                    // punchRace returns the winning socket and peer, or null when no guest
                    // candidate answered.
                    HolePuncher.PunchResult pr = new HolePuncher().punchRace(sock, guestCands);
                    if (pr == null) {
                        nlHost.outcome("TURN_HS", "NET_HOST_ICE_DIRECT", false, "RACE_FAILED", "exch", exch, "guestCount", guestCands.size());
                        return;
                    }
                    final String iceTag = pr.peer.getAddress().getHostAddress() + ":" + pr.peer.getPort();
                    final HostUdpBridge bridge = new HostUdpBridge(
                            pr.socket, pr.peer, s.getLanPort(), tunnelEnc);
                    // On death the bridge releases its slot, the exch and the key, so the same
                    // guest can start a fresh exchange.
                    bridge.setDeathListener(new HostUdpBridge.DeathListener() {
                        @Override public void onBridgeDead() {
                            hostBridges.remove(bridge);
                            activeGuestExch.remove(exch);
                            hostExchEncKey.remove(exch);
                        }
                    });
                    bridge.start();
                    hostBridges.add(bridge);
                    bridged = true;
                    nlHost.evt("TUNNEL", "NET_HOST_BRIDGE_UP", "exch", exch, "mode", "ice-direct", "enc", tunnelEnc != null, "lanPort", s.getLanPort(), "peer", iceTag);
                    startBridgeMetrics(nlHost, bridge, iceTag, PathMethod.ICE_DIRECT);
                    sock = null; // handed to HostUdpBridge
                } catch (Exception e) {
                    /* attempt abandoned */
                } finally {
                    // If the socket was not handed to a bridge, it is closed here on every exit,
                    // including an early return or an exception.
                    if (sock != null && !sock.isClosed()) sock.close();
                    // The exch is freed only when no bridge came up; on success the death listener
                    // frees it later.
                    if (!bridged) activeGuestExch.remove(exch);
                }
            }
        });
        t.setDaemon(true);
        t.setName("MyFriends-World-HostRace");
        t.start();
    }

    // Host side of the TURN fallback: the guest announced its relayed address.
    // Depending on our own address the host bridges directly to it, tries the
    // relay-asymmetric leg, or falls back to relay-to-relay.
    private void handleGuestRelayedAddr(final String sessionId, final String relayedIp,
                                        final int relayedPort, final String exch,
                                        final boolean guestEnc, final boolean guestForceR2R) {
        // A host-armed reserve method forces relay-to-relay for every later relayed leg, not only
        // for the guest that asked for it.
        final boolean forceR2R = guestForceR2R || forceRelay2RelayArmed;
        // Over-cap and stale-session messages are dropped before any thread or socket is created.
        final WorldSessionItem s = activeSession;
        if (s == null || !sessionId.equals(s.getSessionId())) return;
        if (hostBridges.size() >= MAX_WORLD_GUESTS) return;
        System.err.println("[MyFriends/world] TURN host leg: guest relayed addr " + relayedIp + ":" + relayedPort);
        // Reuses the key derived during the candidates exchange, found by the exch the guest sends
        // with its relayed address.
        byte[] encKey = (exch != null && !exch.isEmpty()) ? hostExchEncKey.get(exch) : null;
        // Guest is plaintext although we hold a key: bridge plaintext.
        if (encKey != null && !guestEnc) {
            // The host drops its key and bridges without encryption, so both ends agree on the
            // framing and the leg can still connect.
            NetLog.session(sessionId, "host").evt("TURN_HS", "NET_ENC_MISMATCH", "exch", exch, "leg", "relayed", "hostHadKey", true, "guestEnc", false, "resolved", "plaintext");
            System.err.println("[MyFriends/world] enc mismatch (relayed leg): host had key but guest is plaintext (lost our epk) — bridging plaintext, exch=" + exch);
            encKey = null;
        }
        // Each leg gets its own SessionEncryption instance built from the shared key bytes.
        final SessionEncryption turnEnc = (encKey != null) ? new SessionEncryption(encKey) : null;
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                StunClient stun = new StunClient();
                StunClient.StunResult mine = stun.discoverExternalAddress(StunClient.DEFAULT_STUN_HOST, StunClient.DEFAULT_STUN_PORT, 2000);
                // hostPublic needs a STUN answer with a public IPv4 address; a STUN failure is
                // treated like a private host.
                boolean hostPublic = (mine != null) && !isPrivateOrCgnatIpv4(mine.ip);
                NetLog.session(sessionId, "host").evt("TURN_HS", "NET_HOST_LEG_MODE",
                        "exch", exch,
                        "hostAddr", mine != null ? mine.ip : "unknown",
                        "hostPublic", hostPublic,
                        "mode", forceR2R ? "relay2relay-forced" : hostPublic ? "direct" : "relay2relay",
                        "forceR2R", forceR2R,
                        "guestRelayedIp", relayedIp, "guestRelayedPort", relayedPort);
                if (forceR2R) {
                    // The forced path does not need the STUN socket, so it is closed before a
                    // relay is allocated.
                    if (mine != null && mine.socket != null && !mine.socket.isClosed()) mine.socket.close();
                    NetLog.session(sessionId, "host").evt("TURN_HS", "NET_HOST_RELAY_FORCED",
                            "exch", exch, "reason", guestForceR2R ? "guest_reserve" : "host_armed");
                    System.err.println("[MyFriends/world] TURN host leg: relay2relay FORCED (reserve method) — skipping direct/asymmetric");
                    runHostRelayToRelayLeg(s, sessionId, relayedIp, relayedPort, turnEnc, exch);
                } else if (hostPublic) {
                    // The direct leg keeps using the STUN socket.
                    runHostDirectLeg(s, sessionId, relayedIp, relayedPort, turnEnc, mine);
                } else {
                    // The private-host path opens its own socket for the asymmetric leg, so this
                    // STUN socket is closed first.
                    if (mine != null && mine.socket != null && !mine.socket.isClosed()) mine.socket.close();
                    System.err.println("[MyFriends/world] TURN host leg: host addr " + (mine != null ? mine.ip : "unknown(STUN failed)") + " is private/CGNAT — trying relay-asymmetric (host raw-UDP to guest relay) before relay-to-relay");
                    // The asymmetric and relay-to-relay legs run in sequence on this thread.
                    // Relay-to-relay therefore starts only after the 12s asymmetric window has
                    // passed.
                    boolean asym = runHostRelayAsymmetricLeg(s, sessionId, relayedIp, relayedPort, turnEnc, exch);
                    if (!asym) {
                        NetLog.session(sessionId, "host").evt("TURN_HS", "NET_HOST_RELAY_ASYM_FALLBACK",
                                "exch", exch, "to", "relay2relay",
                                "guestRelayedIp", relayedIp, "guestRelayedPort", relayedPort);
                        System.err.println("[MyFriends/world] relay-asymmetric did not latch — falling back to relay-to-relay");
                        runHostRelayToRelayLeg(s, sessionId, relayedIp, relayedPort, turnEnc, exch);
                    }
                }
            }
        });
        t.setDaemon(true);
        t.setName("MyFriends-World-HostTurn");
        t.start();
    }

    // Public host: announce our address to the guest, then probe the guest's
    // relayed address from the STUN socket until an answer arrives.
    private void runHostDirectLeg(WorldSessionItem s, String sessionId, String relayedIp,
                                  int relayedPort, SessionEncryption turnEnc,
                                  StunClient.StunResult mine) {
        // Takes ownership of the STUN socket: either the bridge keeps it, or finally closes it.
        DatagramSocket sock = mine.socket;
        NetLog.Session nl = NetLog.session(sessionId, "host");
        try {
            SignalingClient sig = hostSignaling;
            // asym=false tells the guest this is not the asymmetric leg, so it will bind a TURN
            // channel. The ack also gives the guest our ip for its relay permission.
            if (sig != null && sig.isConnected()) sig.sendRelayedAck(sessionId, mine.ip, false);
            InetAddress relayAddr = InetAddress.getByName(relayedIp);
            InetSocketAddress peer = new InetSocketAddress(relayAddr, relayedPort);
            // A 250ms receive timeout paces the loop. While the guest is silent that is one probe
            // about every 250ms, roughly 200 probes in 50s.
            sock.setSoTimeout(250);
            byte[] buf = new byte[64];
            long deadline = System.currentTimeMillis() + TURN_HOST_PROBE_MS;
            boolean confirmed = false;
            while (System.currentTimeMillis() < deadline) {
                sock.send(new DatagramPacket(TURN_PROBE, TURN_PROBE.length, peer));
                try {
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    sock.receive(in);
                    // Only a reply from the exact relayed ip and port, starting with 'M','F' or
                    // 'M','R', confirms the leg. Other packets are consumed and probing goes on.
                    if (in.getAddress() != null && in.getAddress().equals(relayAddr)
                            && in.getPort() == relayedPort && in.getLength() >= 2
                            && ((buf[0] == (byte) 'M' && buf[1] == (byte) 'F')
                                || (buf[0] == (byte) 'M' && buf[1] == (byte) 'R'))) {
                        confirmed = true;
                        break;
                    }
                } catch (SocketTimeoutException ignored) { /* retry */ }
            }
            if (!confirmed) {
                System.err.println("[MyFriends/world] TURN host leg (direct): no answer from "
                        + relayedIp + ":" + relayedPort + " in " + TURN_HOST_PROBE_MS + "ms");
                nl.outcome("TURN_HS", "NET_HOST_DIRECT", false, "HANDSHAKE_TIMEOUT", "guestRelayedIp", relayedIp, "guestRelayedPort", relayedPort);
                return;
            }
            nl.outcome("TURN_HS", "NET_HOST_DIRECT", true, "", "guestRelayedIp", relayedIp, "guestRelayedPort", relayedPort);
            System.err.println("[MyFriends/world] TURN host leg (direct) confirmed, bridging to LAN port "
                    + s.getLanPort() + (turnEnc != null ? " (encrypted)" : ""));
            // Only the relay-facing bridges pass a fifth argument of 1024; the ICE-direct and
            // direct-public bridges use the four-argument constructor. This bridge also pings
            // every 4s and sends paced.
            final HostUdpBridge bridge = new HostUdpBridge(sock, peer, s.getLanPort(), turnEnc, 1024);
            bridge.setPingIntervalMs(4_000);
            bridge.setPaced(true);
            bridge.setDeathListener(new HostUdpBridge.DeathListener() {
                // This leg has no exch of its own, so death only frees the bridge slot.
                @Override public void onBridgeDead() { hostBridges.remove(bridge); }
            });
            bridge.start();
            hostBridges.add(bridge);
            nl.evt("TUNNEL", "NET_HOST_BRIDGE_UP", "mode", "direct", "enc", turnEnc != null, "lanPort", s.getLanPort(), "guestRelayedIp", relayedIp, "guestRelayedPort", relayedPort);
            // Logged under the RELAY_ASYM bucket, because the peer is the guest's TURN relayed
            // address.
            startBridgeMetrics(nl, bridge, relayedIp + ":" + relayedPort, PathMethod.RELAY_ASYM);
            sock = null;
        } catch (Exception e) {
            System.err.println("[MyFriends/world] TURN host leg (direct) failed: " + e);
            nl.err("TURN_HS", "NET_HOST_DIRECT_CRASH", "msg", String.valueOf(e));
        } finally {
            // If no bridge took the socket, it is closed on every exit.
            if (sock != null && !sock.isClosed()) sock.close(); // no bridge took it
        }
    }

    // Guest with a public address asked the host to probe it directly.
    private void handleGuestPublicAddr(final String sessionId, final String guestIp, final int guestPort,
                                       final String exch, final boolean guestEnc) {
        final WorldSessionItem s = activeSession;
        if (s == null || !sessionId.equals(s.getSessionId())) return;
        if (hostBridges.size() >= MAX_WORLD_GUESTS) return;
        // When an exch is present it is reserved here, so a repeated public-address message starts
        // no second probe. Without an exch no reservation is made and repeats are not filtered.
        if (exch != null && !exch.isEmpty() && activeGuestExch.putIfAbsent(exch, Boolean.TRUE) != null) return;
        System.err.println("[MyFriends/world] direct-public host leg: guest public addr " + guestIp + ":" + guestPort);
        // Same key reuse and mismatch handling as the relayed leg: a plaintext guest makes the
        // host drop its key.
        byte[] encKey = (exch != null && !exch.isEmpty()) ? hostExchEncKey.get(exch) : null;
        if (encKey != null && !guestEnc) {
            NetLog.session(sessionId, "host").evt("TURN_HS", "NET_ENC_MISMATCH", "exch", exch, "leg", "direct-public", "hostHadKey", true, "guestEnc", false, "resolved", "plaintext");
            System.err.println("[MyFriends/world] enc mismatch (direct-public leg): host had key but guest is plaintext — bridging plaintext, exch=" + exch);
            encKey = null;
        }
        final SessionEncryption turnEnc = (encKey != null) ? new SessionEncryption(encKey) : null;
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                runHostDirectToPublicGuestLeg(s, sessionId, guestIp, guestPort, turnEnc, exch);
            }
        });
        t.setDaemon(true);
        t.setName("MyFriends-World-HostDirectPub");
        t.start();
    }

    // Probe the guest's public address from a fresh socket and bridge on answer.
    private void runHostDirectToPublicGuestLeg(WorldSessionItem s, String sessionId, String guestIp,
                                               int guestPort, SessionEncryption turnEnc, final String exch) {
        DatagramSocket sock = null;
        boolean bridged = false;
        NetLog.Session nl = NetLog.session(sessionId, "host");
        try {
            // A fresh socket is used instead of a STUN socket, because the public guest accepts
            // the probe from whatever source address it arrives on.
            sock = new DatagramSocket();
            InetAddress guestAddr = InetAddress.getByName(guestIp);
            InetSocketAddress peer = new InetSocketAddress(guestAddr, guestPort);
            sock.setSoTimeout(250);
            byte[] buf = new byte[64];
            // At the 250ms receive timeout, the 8s window sends about 32 probes; the actual count
            // is logged.
            long deadline = System.currentTimeMillis() + DIRECT_PUBLIC_PROBE_MS;
            int probes = 0;
            boolean confirmed = false;
            while (System.currentTimeMillis() < deadline) {
                sock.send(new DatagramPacket(TURN_PROBE, TURN_PROBE.length, peer));
                probes++;
                try {
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    sock.receive(in);
                    if (in.getAddress() != null && in.getAddress().equals(guestAddr)
                            && in.getPort() == guestPort && in.getLength() >= 2
                            && ((buf[0] == (byte) 'M' && buf[1] == (byte) 'F')
                                || (buf[0] == (byte) 'M' && buf[1] == (byte) 'R'))) {
                        confirmed = true;
                        break;
                    }
                } catch (SocketTimeoutException ignored) { /* retry */ }
            }
            if (!confirmed) {
                System.err.println("[MyFriends/world] direct-public host leg: no answer from "
                        + guestIp + ":" + guestPort + " in " + DIRECT_PUBLIC_PROBE_MS + "ms");
                nl.outcome("TURN_HS", "NET_HOST_DIRECT_PUB", false, "HANDSHAKE_TIMEOUT", "exch", exch, "guestIp", guestIp, "guestPort", guestPort, "probes", probes);
                return;
            }
            nl.outcome("TURN_HS", "NET_HOST_DIRECT_PUB", true, "", "exch", exch, "guestIp", guestIp, "guestPort", guestPort, "probes", probes);
            System.err.println("[MyFriends/world] direct-public host leg confirmed, bridging to LAN port "
                    + s.getLanPort() + (turnEnc != null ? " (encrypted)" : ""));
            // Uses the four-argument constructor with 4s pings and pacing, like the other direct
            // legs.
            final HostUdpBridge bridge = new HostUdpBridge(sock, peer, s.getLanPort(), turnEnc);
            bridge.setPingIntervalMs(4_000);
            bridge.setPaced(true);
            bridge.setDeathListener(new HostUdpBridge.DeathListener() {
                @Override public void onBridgeDead() {
                    hostBridges.remove(bridge);
                    if (exch != null && !exch.isEmpty()) {
                        activeGuestExch.remove(exch);
                        hostExchEncKey.remove(exch);
                    }
                }
            });
            bridge.start();
            hostBridges.add(bridge);
            bridged = true;
            nl.evt("TUNNEL", "NET_HOST_BRIDGE_UP", "exch", exch, "mode", "direct-public", "enc", turnEnc != null, "lanPort", s.getLanPort(), "guestIp", guestIp, "guestPort", guestPort);
            startBridgeMetrics(nl, bridge, guestIp + ":" + guestPort, PathMethod.DIRECT_PUBLIC);
            sock = null;
        } catch (Exception e) {
            System.err.println("[MyFriends/world] direct-public host leg failed: " + e);
            nl.err("TURN_HS", "NET_HOST_DIRECT_PUB_CRASH", "msg", String.valueOf(e));
        } finally {
            if (sock != null && !sock.isClosed()) sock.close();
            // The exch is released only on failure; on success the bridge's death listener
            // releases it.
            if (!bridged && exch != null && !exch.isEmpty()) activeGuestExch.remove(exch);
        }
    }

    // Private/CGNAT host: learn our source address as seen by the TURN server,
    // announce it so the guest can permit it, then probe the guest's relayed
    // address with raw UDP. Returns true if a bridge came up.
    private boolean runHostRelayAsymmetricLeg(WorldSessionItem s, String sessionId, String guestRelayedIp,
                                              int guestRelayedPort, SessionEncryption turnEnc, String exch) {
        DatagramSocket sock = null;
        NetLog.Session nl = NetLog.session(sessionId, "host");
        nl.evt("TURN_HS", "NET_HOST_RELAY_ASYM_BEGIN", "exch", exch, "guestRelayedIp", guestRelayedIp, "guestRelayedPort", guestRelayedPort);
        try {
            ServerWorldTurnCredentials creds = http.getTurnCredentials();
            if (creds == null || creds.getTurnUri() == null) {
                System.err.println("[MyFriends/world] relay-asym host leg: no TURN credentials");
                nl.outcome("TURN_HS", "NET_HOST_RELAY_ASYM", false, "NO_CREDENTIALS", "exch", exch);
                return false;
            }
            // The default port 3478 is used when the URI names none or has an unparsable port.
            String[] hp = parseTurnHostPort(creds.getTurnUri(), 3478);
            if (hp == null) {
                System.err.println("[MyFriends/world] relay-asym host leg: malformed turnUri '" + creds.getTurnUri() + "'");
                nl.outcome("TURN_HS", "NET_HOST_RELAY_ASYM", false, "MALFORMED_TURN_URI", "exch", exch);
                return false;
            }
            String coturnHost = hp[0];
            int coturnPort = Integer.parseInt(hp[1]);
            StunClient stun = new StunClient();
            // The TURN server itself answers the STUN request, so the source ip learned is the one
            // that server sees, which is the ip the guest's relay permission must name.
            StunClient.StunResult mine = stun.discoverExternalAddress(coturnHost, coturnPort, 3000);
            if (mine == null || mine.ip == null || mine.ip.isEmpty()) {
                System.err.println("[MyFriends/world] relay-asym host leg: STUN to coturn " + coturnHost + ":" + coturnPort + " failed — cannot learn our src ip");
                nl.outcome("TURN_HS", "NET_HOST_RELAY_ASYM", false, "STUN_COTURN_FAILED", "exch", exch, "coturnHost", coturnHost, "coturnPort", coturnPort);
                // Nothing else owns this STUN socket yet, so it is closed before returning false.
                if (mine != null && mine.socket != null && !mine.socket.isClosed()) mine.socket.close();
                return false;
            }
            sock = mine.socket;
            // srcPublic is only logged; the leg continues either way.
            boolean srcPublic = !isPrivateOrCgnatIpv4(mine.ip);
            nl.evt("TURN_HS", "NET_HOST_RELAY_ASYM_SRC", "exch", exch, "coturnHost", coturnHost, "myCoturnIp", mine.ip, "myCoturnPort", mine.port, "srcPublic", srcPublic);
            SignalingClient sig = hostSignaling;
            // Signaling is required because the guest can permit our ip only after receiving this
            // ack.
            if (sig == null || !sig.isConnected()) {
                System.err.println("[MyFriends/world] relay-asym host leg: signaling down — guest can't permit our ip, aborting");
                nl.outcome("TURN_HS", "NET_HOST_RELAY_ASYM", false, "SIGNALING_DOWN", "exch", exch);
                return false;
            }
            // asym=true makes the guest install a permission for this ip and skip ChannelBind, so
            // its replies can follow a change of our source port.
            sig.sendRelayedAck(sessionId, mine.ip, true);
            nl.evt("TURN_HS", "NET_HOST_RELAY_ASYM_ACK_SENT", "exch", exch, "myIp", mine.ip);
            System.err.println("[MyFriends/world] relay-asym host leg: announced src " + mine.ip
                    + " to guest, probing guest relay RA=" + guestRelayedIp + ":" + guestRelayedPort);
            InetAddress relayAddr = InetAddress.getByName(guestRelayedIp);
            InetSocketAddress peer = new InetSocketAddress(relayAddr, guestRelayedPort);
            sock.setSoTimeout(250);
            byte[] buf = new byte[64];
            long start = System.currentTimeMillis();
            long deadline = start + RELAY_ASYM_PROBE_MS;
            int probes = 0;
            boolean confirmed = false;
            // At the 250ms timeout, about 48 probes fit into the 12s window.
            while (System.currentTimeMillis() < deadline) {
                sock.send(new DatagramPacket(TURN_PROBE, TURN_PROBE.length, peer));
                probes++;
                try {
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    sock.receive(in);
                    if (in.getAddress() != null && in.getAddress().equals(relayAddr)
                            && in.getPort() == guestRelayedPort && in.getLength() >= 2
                            && ((buf[0] == (byte) 'M' && buf[1] == (byte) 'F')
                                || (buf[0] == (byte) 'M' && buf[1] == (byte) 'R'))) {
                        confirmed = true;
                        break;
                    }
                } catch (SocketTimeoutException ignored) { /* retry */ }
            }
            if (!confirmed) {
                System.err.println("[MyFriends/world] relay-asym host leg: no answer from guest relay "
                        + guestRelayedIp + ":" + guestRelayedPort + " in " + RELAY_ASYM_PROBE_MS + "ms");
                nl.outcome("TURN_HS", "NET_HOST_RELAY_ASYM", false, "HANDSHAKE_TIMEOUT", "exch", exch, "probes", probes, "myIp", mine.ip, "guestRelayedIp", guestRelayedIp, "guestRelayedPort", guestRelayedPort, "elapsed_ms", (int) (System.currentTimeMillis() - start));
                return false;
            }
            nl.outcome("TURN_HS", "NET_HOST_RELAY_ASYM", true, "", "exch", exch, "probes", probes, "myIp", mine.ip, "elapsed_ms", (int) (System.currentTimeMillis() - start));
            System.err.println("[MyFriends/world] relay-asym host leg confirmed, bridging to LAN port "
                    + s.getLanPort() + (turnEnc != null ? " (encrypted)" : ""));
            // Bridges over the same socket that talked to the TURN server, so the source mapping
            // the guest permitted stays in use.
            final HostUdpBridge bridge = new HostUdpBridge(sock, peer, s.getLanPort(), turnEnc, 1024);
            bridge.setPingIntervalMs(4_000);
            bridge.setPaced(true);
            bridge.setDeathListener(new HostUdpBridge.DeathListener() {
                @Override public void onBridgeDead() { hostBridges.remove(bridge); }
            });
            bridge.start();
            hostBridges.add(bridge);
            nl.evt("TUNNEL", "NET_HOST_BRIDGE_UP", "exch", exch, "mode", "relay-asymmetric", "enc", turnEnc != null, "lanPort", s.getLanPort(), "guestRelayedIp", guestRelayedIp, "guestRelayedPort", guestRelayedPort);
            startBridgeMetrics(nl, bridge, "asym:" + guestRelayedIp + ":" + guestRelayedPort, PathMethod.RELAY_ASYM);
            // The bridge owns the socket now, so finally must not close it.
            sock = null;
            return true;
        } catch (Exception e) {
            System.err.println("[MyFriends/world] relay-asym host leg failed: " + e);
            nl.err("TURN_HS", "NET_HOST_RELAY_ASYM_CRASH", "exch", exch, "msg", String.valueOf(e));
            return false;
        } finally {
            if (sock != null && !sock.isClosed()) sock.close();
        }
    }

    // Host allocates its own relay, announces it to the guest and probes the
    // guest's relayed address through it.
    private void runHostRelayToRelayLeg(WorldSessionItem s, String sessionId, String guestRelayedIp,
                                        int guestRelayedPort, SessionEncryption turnEnc, String exch) {
        TurnClient hostTurn = null;
        NetLog.Session nl = NetLog.session(sessionId, "host");
        nl.evt("TURN_ALLOC", "NET_HOST_RELAY_BEGIN", "exch", exch, "guestRelayedIp", guestRelayedIp, "guestRelayedPort", guestRelayedPort);
        try {
            ServerWorldTurnCredentials creds = http.getTurnCredentials();
            if (creds == null || creds.getTurnUri() == null) {
                System.err.println("[MyFriends/world] TURN host leg (relay): no credentials from backend");
                nl.outcome("TURN_ALLOC", "NET_HOST_RELAY", false, "NO_CREDENTIALS", "exch", exch);
                return;
            }
            // Allocate on the other TURN server than the one holding the guest's relay.
            boolean guestOnIp2 = false;
            // The guest TURN URI identifies which server holds the guest's relay.
            String gu = creds.getGuestTurnUri();
            if (gu != null && !gu.isEmpty()) {
                String[] ghp = parseTurnHostPort(gu, 3478);
                // Example: if the guest URI's host equals the guest's relayed ip, guestOnIp2 is
                // true and the host allocates on the primary server. Otherwise hostUseGuestServer
                // is true, and with a guest URI present the host uses the guest server.
                if (ghp != null && ghp[0].equals(guestRelayedIp)) guestOnIp2 = true;
            }
            boolean hostUseGuestServer = !guestOnIp2;
            nl.evt("TURN_ALLOC", "NET_HOST_RELAY_IP_SELECT", "exch", exch, "guestRelayedIp", guestRelayedIp, "guestOnIp2", guestOnIp2, "hostUseGuestServer", hostUseGuestServer);
            // Each transport gets 8s, so a host where every transport fails spends up to about 24s
            // here.
            hostTurn = allocateTurnOrdered(creds, hostUseGuestServer, 8000, nl);
            if (hostTurn == null) {
                System.err.println("[MyFriends/world] TURN host leg (relay): allocate failed on all transports (UDP/TCP/TLS)");
                nl.outcome("TURN_ALLOC", "NET_HOST_RELAY", false, "TURN_UNAVAILABLE", "exch", exch);
                return;
            }
            // The permission for the guest's relay is installed before our relay is announced, so
            // the guest's first packets through it are not dropped by our TURN server.
            hostTurn.createPermissionBlind(guestRelayedIp, guestRelayedPort);
            SignalingClient sig = hostSignaling;
            if (sig == null || !sig.isConnected()) {
                System.err.println("[MyFriends/world] TURN host leg (relay): signaling down, guest can't learn our relayed addr — aborting");
                nl.outcome("TURN_HS", "NET_HOST_RELAY", false, "SIGNALING_DOWN", "exch", exch);
                return;
            }
            // The guest installs a permission for this relayed address when it arrives, which lets
            // our probes through its relay.
            sig.sendHostRelayedAddr(sessionId, hostTurn.relayedIp, hostTurn.relayedPort, exch);
            nl.evt("TURN_HS", "NET_HOST_RELAY_RB_SENT", "exch", exch, "rbIp", hostTurn.relayedIp, "rbPort", hostTurn.relayedPort);
            System.err.println("[MyFriends/world] TURN host leg (relay): RB=" + hostTurn.relayedIp + ":"
                    + hostTurn.relayedPort + ", probing guest RA=" + guestRelayedIp + ":" + guestRelayedPort);
            boolean confirmed = false;
            int probes = 0;
            long hsStart = System.currentTimeMillis();
            long deadline = hsStart + TURN_HOST_PROBE_MS;
            while (System.currentTimeMillis() < deadline) {
                hostTurn.send(guestRelayedIp, guestRelayedPort, TURN_PROBE);
                probes++;
                // Each pass sends one probe through the relay and waits up to 300ms for a data
                // indication, about 166 probes in 50s.
                TurnClient.DataIndication di = hostTurn.receiveFrom(300);
                if (di != null && di.data != null && di.data.length >= 2
                        && ((di.data[0] == (byte) 'M' && di.data[1] == (byte) 'F')
                            || (di.data[0] == (byte) 'M' && di.data[1] == (byte) 'R'))) {
                    confirmed = true;
                    break;
                }
            }
            if (!confirmed) {
                System.err.println("[MyFriends/world] TURN host leg (relay): no answer from guest "
                        + guestRelayedIp + ":" + guestRelayedPort + " in " + TURN_HOST_PROBE_MS + "ms");
                nl.outcome("TURN_HS", "NET_HOST_RELAY", false, "HANDSHAKE_TIMEOUT", "exch", exch, "probes", probes, "elapsed_ms", (int) (System.currentTimeMillis() - hsStart));
                return;
            }
            nl.outcome("TURN_HS", "NET_HOST_RELAY", true, "", "exch", exch, "probes", probes, "elapsed_ms", (int) (System.currentTimeMillis() - hsStart));
            System.err.println("[MyFriends/world] TURN host leg (relay) confirmed, bridging to LAN port "
                    + s.getLanPort() + (turnEnc != null ? " (encrypted)" : ""));
            // The channel is bound only after confirmation, and the keepalive starts before the
            // bridge takes over the relay.
            hostTurn.requestChannelBind(guestRelayedIp, guestRelayedPort);
            hostTurn.startKeepalive();
            // TurnDatagramSocket presents the relay as a datagram socket with a fixed virtual
            // peer, so HostUdpBridge runs over TURN unchanged.
            TurnDatagramSocket tsock = new TurnDatagramSocket(hostTurn, guestRelayedIp, guestRelayedPort);
            final HostUdpBridge bridge = new HostUdpBridge(tsock, tsock.virtualPeer(), s.getLanPort(), turnEnc, 1024);
            bridge.setPingIntervalMs(4_000);
            bridge.setPaced(true);
            bridge.setDeathListener(new HostUdpBridge.DeathListener() {
                @Override public void onBridgeDead() { hostBridges.remove(bridge); }
            });
            bridge.start();
            hostBridges.add(bridge);
            nl.evt("TUNNEL", "NET_HOST_BRIDGE_UP", "exch", exch, "mode", "relay2relay", "enc", turnEnc != null, "lanPort", s.getLanPort());
            startBridgeMetrics(nl, bridge, exch, PathMethod.RELAY2RELAY);
            hostTurn = null; // owned by the bridge now
        } catch (Exception e) {
            System.err.println("[MyFriends/world] TURN host leg (relay) failed: " + e);
            nl.err("TURN_HS", "NET_HOST_RELAY_CRASH", "exch", exch, "msg", String.valueOf(e));
        } finally {
            // Deallocates the relay on every failure or early return after allocation.
            if (hostTurn != null) hostTurn.deallocate();
        }
    }

    /**
     * Does nothing without an active session. An error body containing WORLD_INVITES_DISABLED gets
     * its own callback; every other failure goes to onHostSessionError.
     */
    public void inviteGuest(final long guestUserId) {
        final WorldSessionItem s = activeSession;
        if (s == null) return;
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    http.worldSessionInvite(s.getSessionId(), guestUserId);
                    for (Callbacks cb : callbacks) cb.onInviteSent(guestUserId);
                } catch (HttpException he) {
                    if (he.getErrorBody() != null && he.getErrorBody().contains("WORLD_INVITES_DISABLED")) {
                        for (Callbacks cb : callbacks) cb.onInviteRejectedDisabled();
                    } else {
                        for (Callbacks cb : callbacks) cb.onHostSessionError(he.getMessage());
                    }
                } catch (Exception e) {
                    for (Callbacks cb : callbacks) cb.onHostSessionError(e.getMessage());
                }
            }
        });
        t.setDaemon(true);
        t.setName("MyFriends-World-Invite");
        t.start();
    }

    /**
     * Local teardown and onSessionClosed run in finally, so the host is cleaned up even when the
     * backend close call fails.
     */
    public void closeSession(final String reason) {
        final WorldSessionItem s = activeSession;
        if (s == null) return;
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    http.worldSessionClose(s.getSessionId());
                } catch (Exception ignored) {
                    /* local teardown happens regardless */
                } finally {
                    // Teardown runs on this background thread, after the backend call has returned
                    // or failed.
                    cleanupHost();
                    for (Callbacks cb : callbacks) cb.onSessionClosed(reason);
                }
            }
        });
        t.setDaemon(true);
        t.setName("MyFriends-World-Close");
        t.start();
    }

    public boolean isLanOpenedByMod() { return lanOpenedByMod; }

    /**
     * Order: end the log, clear session and heartbeat, stop bridges, clear exchange state, close
     * WebRTC peers, disarm the reserve method, and disconnect signaling last. Stopping a bridge
     * can fire its death listener, which removes from the list being walked; the copy-on-write
     * list allows that.
     */
    private void cleanupHost() {
        WorldSessionItem sPrev = activeSession;
        if (sPrev != null) NetLog.session(sPrev.getSessionId(), "host").end("host_cleanup");
        activeSession = null;
        connectedGuests.clear();
        ws.setHeartbeatWorldSession(null);
        for (HostUdpBridge b : hostBridges) {
            try { b.stop(); } catch (Exception ignored) { /* ok */ }
        }
        hostBridges.clear();
        activeGuestExch.clear();
        hostExchEncKey.clear();
        for (WebRtcSignaling hsig : hostWebRtcByExch.values()) {
            try { hsig.close(); } catch (Exception ignored) { /* ok */ }
        }
        hostWebRtcByExch.clear();
        hostWebRtcReserved.clear();
        hostWebRtcPendingIce.clear();
        // The reserve arm belongs to one session; the next session starts disarmed.
        forceRelay2RelayArmed = false;
        SignalingClient sig = hostSignaling;
        // Cleared before disconnect, so handlers running concurrently find no channel instead of
        // one that is closing.
        hostSignaling = null;
        if (sig != null) sig.disconnect();
    }

    // Host-side switch: following relayed guest legs go straight to relay-to-relay.
    public void armReserveMethod() {
        // Stays armed until cleanupHost. Legs already running keep the mode they chose when they
        // started.
        forceRelay2RelayArmed = true;
        WorldSessionItem s = activeSession;
        System.err.println("[MyFriends/world] reserve method ARMED by host — incoming guest legs will force relay2relay");
        if (s != null) NetLog.session(s.getSessionId(), "host").evt("TURN_HS", "NET_HOST_RESERVE_ARMED");
    }

    public boolean isReserveMethodArmed() { return forceRelay2RelayArmed; }

    /**
     * The normal join, without forcing relay-to-relay.
     */
    public void acceptInvite(String sessionId) {
        acceptInvite(sessionId, false);
    }

    // Guest join: accept at the backend, then try direct ICE race, TCP direct,
    // direct-public and finally the TURN fallback (or WebRTC when enabled).
    public void acceptInvite(final String sessionId, final boolean forceRelay2Relay) {
        JsonObject offer = pendingInvites.get(sessionId);
        // hostName is used only for the UI and logs. An invite that is no longer pending gives an
        // empty name, but the join still proceeds.
        final String hostName = offer != null && offer.has("hostName") ? offer.get("hostName").getAsString() : "";
        if (sessionId != null) {
            // A tunnel of either kind already up for this session stops the join with
            // onAlreadyInSession.
            if (sessionId.equals(guestQualitySessionId) && (currentTunnel != null || guestWebRtcTunnel != null)) {
                for (Callbacks cb : callbacks) cb.onAlreadyInSession(hostName);
                return;
            }
            // A second accept for the same session while one runs is dropped silently. A null
            // sessionId bypasses this guard.
            if (sessionId.equals(acceptingSessionId)) return;
            acceptingSessionId = sessionId;
        }
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                DatagramSocket guestSock = null;
                final NetLog.Session nl = NetLog.session(sessionId, "guest", "hostName", hostName);
                try {
                    notifyGuest(hostName, "Согласовываем адрес");
                    StunClient stun = new StunClient();
                    // The STUN socket is kept as guestSock, so the reported address matches the
                    // mapping later used by the race and the direct-public handshake.
                    StunClient.StunResult mine = stun.discoverExternalAddress(StunClient.DEFAULT_STUN_HOST, StunClient.DEFAULT_STUN_PORT, 2000);
                    String myIp = mine != null ? mine.ip : "";
                    int myPort = mine != null ? mine.port : 0;
                    nl.evt("STUN", "NET_STUN", "ok", mine != null, "ip", myIp, "port", myPort, "private", isPrivateOrCgnatIpv4(myIp));
                    if (mine != null) {
                        guestSock = mine.socket;
                    } else {
                        guestSock = new DatagramSocket();
                    }
                    // Accept reports our STUN address. An HttpException here is sorted by its
                    // error body in the catch below.
                    WorldSessionItem session = http.worldSessionAccept(sessionId, myIp, myPort);
                    if (session.isAlreadyInSession()) {
                        nl.end("already_in_session");
                        pendingInvites.remove(sessionId);
                        for (Callbacks cb : callbacks) cb.onAlreadyInSession(hostName);
                        return;
                    }
                    // With WebRTC on, every UDP path is skipped and the STUN socket is left for
                    // finally to close.
                    if (isWebrtcEnabled()) {
                        boolean okW = connectWebRtcGuest(sessionId, hostName, session, nl);
                        if (!okW) {
                            nl.err("TEARDOWN", "NET_WEBRTC_CONNECT_FAILED");
                            nl.end("webrtc_failed");
                            for (Callbacks cb : callbacks) cb.onGuestConnectError(hostName, "Не удалось подключиться");
                        }
                        return;
                    }
                    List<IceCandidate> myCands = CandidateGatherer.gather(guestSock, myIp, myPort);
                    final String myCandsJoined = CandidateGatherer.serialize(myCands);
                    nl.evt("CANDIDATES", "NET_CAND_GATHER", "count", myCands.size(), "hostExtIp", session.getExternalIp(), "hostExtPort", session.getExternalPort());
                    // A fresh random exch per attempt. handleGuestSignal ignores host candidates
                    // for any other exch, so answers to an earlier attempt cannot leak into this
                    // one.
                    final String exch = UUID.randomUUID().toString();
                    expectedExch = exch;
                    receivedHostCandidates = null;
                    receivedHostEpk = null;
                    receivedHostVersion = null;
                    // Host-answer state is reset before signaling connects, because the answer can
                    // arrive as soon as onConnected has sent the candidates.
                    hostCandLatch = new CountDownLatch(1);

                    KeyPair guestEphTmp = null;
                    String myEpkTmp = null;
                    try {
                        guestEphTmp = WorldTunnelCrypto.generateEphemeral();
                        myEpkTmp = Base64.getEncoder().encodeToString(
                                WorldTunnelCrypto.encodePublic(guestEphTmp.getPublic()));
                    } catch (Exception ce) {
                        // A failure to create the key pair leaves this attempt unencrypted;
                        // myEpkB64 then goes out as null.
                        guestEphTmp = null; myEpkTmp = null;
                    }
                    final KeyPair guestEph = guestEphTmp;
                    final String myEpkB64 = myEpkTmp;

                    final SignalingClient sig = new SignalingClient(relayBaseWss, devicePrivKeyB64);
                    // The host public key from the accept response lets the signaling client
                    // verify host signatures in handleGuestSignal.
                    if (session.getHostPubKeyPem() != null) sig.setHostPubKeyPem(session.getHostPubKeyPem());
                    sig.addListener(new SignalingClient.PayloadListener() {
                        @Override public void onPayload(JsonObject p) { handleGuestSignal(sig, sessionId, p); }
                        @Override public void onConnected() {
                            nl.evt("SIGNALING", "NET_SIG_CONNECTED");
                            // Candidates are sent each time the channel reports connected, and
                            // only when at least one was gathered.
                            if (!myCandsJoined.isEmpty()) {
                                sig.sendCandidatesEnc(sessionId, exch, myCandsJoined, myEpkB64);
                                nl.evt("CANDIDATES", "NET_CAND_SENT", "exch", exch);
                            }
                        }
                        @Override public void onDisconnected(String reason) {
                            nl.warn("SIGNALING", "NET_SIG_DISCONNECTED", "reason", reason);
                        }
                    });
                    signaling = sig;
                    // Without a jwt the channel never connects. The latch then times out, and the
                    // direct-public and TURN paths report SIGNALING_DOWN.
                    if (jwt != null) sig.connect(sessionId, jwtProvider(), "guest");
                    notifyGuest(hostName, "Пробиваем NAT");

                    boolean connected = false;
                    String externalIp = session.getExternalIp();
                    int externalPort = session.getExternalPort();
                    String hostCandJoined = null;
                    try {
                        CountDownLatch l = hostCandLatch;
                        // Waits at most CANDIDATES_WAIT_MS. Only a verified answer for this exch
                        // opens the latch early; a timeout leaves hostCandJoined null and skips
                        // the race.
                        if (l != null && l.await(CANDIDATES_WAIT_MS, TimeUnit.MILLISECONDS)) {
                            hostCandJoined = receivedHostCandidates;
                        }
                    } catch (InterruptedException ignored) { /* go on without host candidates */ }

                    // Derive the tunnel key from our private key, the host's public key and the session id.
                    SessionEncryption guestEnc = null;
                    // Read after the latch, because handleGuestSignal writes the key before
                    // counting down.
                    String hostEpk = receivedHostEpk;
                    if (guestEph != null && hostEpk != null && !hostEpk.isEmpty()) {
                        try {
                            PublicKey hPub = WorldTunnelCrypto.parsePublic(Base64.getDecoder().decode(hostEpk));
                            if (hPub != null) {
                                byte[] key = WorldTunnelCrypto.deriveKey(guestEph.getPrivate(), hPub, sessionId);
                                guestEnc = new SessionEncryption(key);
                                System.err.println("[MyFriends/world] tunnel encryption negotiated (guest)");
                            }
                        } catch (Exception ke) {
                            guestEnc = null;
                        }
                    }
                    nl.evt("CANDIDATES", "NET_HOST_CANDS", "received", hostCandJoined != null, "enc", guestEnc != null,
                            "hostVersion", receivedHostVersion == null ? "" : receivedHostVersion);

                    // forceRelay2Relay skips the direct race, the TCP probe and the direct-public
                    // handshake.
                    if (!forceRelay2Relay && hostCandJoined != null && guestSock != null) {
                        List<IceCandidate> hostCands = CandidateGatherer.parseList(hostCandJoined);
                        // Add the backend-reported host address unless it is already listed.
                        if (externalIp != null && !externalIp.isEmpty() && externalPort > 0) {
                            boolean dup = false;
                            for (IceCandidate c : hostCands) {
                                if (c.ip.equals(externalIp) && c.port == externalPort) { dup = true; break; }
                            }
                            // The backend-reported address is appended as srflx with a fixed
                            // priority of 90, so the race also tries it.
                            if (!dup) hostCands.add(new IceCandidate(externalIp, externalPort, 90L, "srflx"));
                        }
                        nl.evt("DIRECT", "NET_DIRECT_RACE", "pairs", hostCands.size());
                        if (tryDirectRace(sessionId, guestSock, hostCands, guestEnc)) {
                            // Null marks the socket as owned by the tunnel, so finally will not
                            // close it.
                            guestSock = null;
                            connected = true;
                            nl.outcome("DIRECT", "NET_DIRECT", true, "");
                        } else {
                            nl.outcome("DIRECT", "NET_DIRECT", false, "RACE_FAILED");
                        }
                    }
                    if (!forceRelay2Relay && !connected && externalIp != null && !externalIp.isEmpty() && externalPort > 0) {
                        // This only checks that the host's external port accepts a TCP connection.
                        // On success no tunnel is built; callbacks get the external address
                        // directly, reported as ICE_DIRECT.
                        boolean tcpOk = tryTcpDirect(externalIp, externalPort);
                        nl.outcome("TCP", "NET_TCP_DIRECT", tcpOk, tcpOk ? "" : "TCP_FAILED", "ip", externalIp, "port", externalPort);
                        if (tcpOk) {
                            nl.outcome("TUNNEL", "NET_TUNNEL_UP", true, "", "method", "TCP_DIRECT", "enc", false, "ip", externalIp, "port", externalPort);
                            logConn(sessionId, "TCP_DIRECT", true, "", 0);
                            for (Callbacks cb : callbacks) cb.onGuestConnected(externalIp, externalPort, ConnectionMethod.ICE_DIRECT);
                            connected = true;
                        }
                    }
                    // Public guest with a private host: the host probes us directly.
                    if (!forceRelay2Relay && !connected && guestSock != null && mine != null
                            && !isPrivateOrCgnatIpv4(myIp) && isPrivateOrCgnatIpv4(externalIp)
                            && tryDirectPublicGuest(sessionId, guestSock, myIp, myPort, exch, guestEnc)) {
                        // The direct-public handshake needs a public guest, a private or unknown
                        // host address, and a live STUN socket, which the tunnel then owns.
                        guestSock = null;
                        connected = true;
                    }
                    if (!connected) {
                        notifyGuest(hostName, "Резервный канал");
                        // The forced flag is passed on, so the host is asked to go straight to
                        // relay-to-relay.
                        if (initiateFallbackAndConnect(sessionId, externalIp, externalPort, guestEnc, forceRelay2Relay)) {
                            connected = true;
                        }
                    }
                    if (!connected) {
                        // The shared field is cleared only if no later attempt has replaced it.
                        if (signaling == sig) signaling = null;
                        sig.disconnect();
                        nl.err("TEARDOWN", "NET_CONNECT_FAILED");
                        nl.end("all_paths_failed");
                        for (Callbacks cb : callbacks) cb.onGuestConnectError(hostName, "Не удалось подключиться");
                    }
                } catch (HttpException he) {
                    // SESSION_FULL and INVITE_NOT_FOUND remove the pending invite, so
                    // retryWithReserveMethod refuses it afterwards; other HTTP errors keep it.
                    if (he.getErrorBody() != null && he.getErrorBody().contains("SESSION_FULL")) {
                        nl.err("TEARDOWN", "NET_SESSION_FULL");
                        nl.end("session_full");
                        pendingInvites.remove(sessionId);
                        for (Callbacks cb : callbacks) cb.onSessionFull();
                        return;
                    }
                    if (he.getErrorBody() != null && he.getErrorBody().contains("INVITE_NOT_FOUND")) {
                        nl.err("TEARDOWN", "NET_ACCEPT_HTTP_ERROR", "msg", he.getMessage());
                        nl.end("invite_expired");
                        pendingInvites.remove(sessionId);
                        for (Callbacks cb : callbacks) cb.onInviteExpired(hostName);
                        return;
                    }
                    nl.err("TEARDOWN", "NET_ACCEPT_HTTP_ERROR", "msg", he.getMessage());
                    nl.end("http_error");
                    for (Callbacks cb : callbacks) cb.onGuestConnectError(hostName, he.getMessage());
                } catch (Exception e) {
                    nl.err("TEARDOWN", "NET_ACCEPT_CRASH", "msg", String.valueOf(e));
                    nl.end("crash");
                    for (Callbacks cb : callbacks) cb.onGuestConnectError(hostName, e.getMessage());
                } finally {
                    // expectedExch is cleared on every exit, so late host candidates for this
                    // attempt are ignored.
                    expectedExch = null;
                    // The single-flight marker is released only if it still names this session, so
                    // a newer accept for another session keeps its own.
                    if (sessionId != null && sessionId.equals(acceptingSessionId)) acceptingSessionId = null;
                    if (guestSock != null && !guestSock.isClosed()) guestSock.close();
                }
            }
        });
        t.setDaemon(true);
        t.setName("MyFriends-World-Accept");
        t.start();
    }

    // Guest-side signaling: every host message is accepted only with a valid host signature.
    private void handleGuestSignal(SignalingClient sig, String sessionId, JsonObject p) {
        String type = p.has("type") ? p.get("type").getAsString() : "";
        if ("WORLD_RELAYED_ACK".equals(type)) {
            String ip = p.has("ip") ? p.get("ip").getAsString() : "";
            String ackSig = p.has("signature") ? p.get("signature").getAsString() : null;
            // Canonical strings are rebuilt locally from our sessionId and the received fields, so
            // a message signed for another session fails verification.
            String ackCanonical = "WORLD_RELAYED_ACK:" + sessionId + ":" + ip;
            if (!ip.isEmpty() && sig.verifyHostSignature(ackCanonical.getBytes(StandardCharsets.UTF_8), ackSig)) {
                turnAckHostIp = ip;
                // asym is taken only from a verified ack; a missing or other value means false.
                turnAckHostAsym = p.has("asym") && "1".equals(p.get("asym").getAsString());
            }
            return;
        }
        if ("WORLD_HOST_RELAYED_ADDR".equals(type)) {
            String ip = p.has("ip") ? p.get("ip").getAsString() : "";
            int port = p.has("port") ? p.get("port").getAsInt() : 0;
            String sigB64 = p.has("signature") ? p.get("signature").getAsString() : null;
            String canon = "WORLD_HOST_RELAYED_ADDR:" + sessionId + ":" + ip + ":" + port;
            // Needs a non-empty ip, a positive port and a valid signature over session, ip and
            // port before the address is stored.
            if (!ip.isEmpty() && port > 0 && sig.verifyHostSignature(canon.getBytes(StandardCharsets.UTF_8), sigB64)) {
                hostRelayedIp = ip;
                hostRelayedPort = port;
            }
            return;
        }
        if (!"WORLD_CANDIDATES".equals(type)) return;
        String exch = p.has("exch") ? p.get("exch").getAsString() : "";
        String cands = p.has("candidates") ? p.get("candidates").getAsString() : "";
        String signature = p.has("signature") ? p.get("signature").getAsString() : null;
        String expected = expectedExch;
        // A stale exch, no active attempt or empty candidates are dropped before any signature
        // check.
        if (expected == null || !expected.equals(exch) || cands.isEmpty()) return;
        String canonical = "WORLD_CANDIDATES:" + sessionId + ":" + exch + ":" + cands;
        if (!sig.verifyHostSignature(canonical.getBytes(StandardCharsets.UTF_8), signature)) return;
        String enc = p.has("enc") ? p.get("enc").getAsString() : "";
        String epk = p.has("epk") ? p.get("epk").getAsString() : "";
        String esig = p.has("esig") ? p.get("esig").getAsString() : null;
        // The ephemeral key has its own signature over session, exch and key. A bad esig keeps the
        // candidates but leaves the tunnel unencrypted.
        if ("1".equals(enc) && epk != null && !epk.isEmpty()) {
            String encCanonical = "WORLD_ENC:" + sessionId + ":" + exch + ":" + epk;
            if (sig.verifyHostSignature(encCanonical.getBytes(StandardCharsets.UTF_8), esig)) {
                receivedHostEpk = epk;
            } else {
                System.err.println("[MyFriends/world] host epk signature mismatch — tunnel stays plaintext (possible relay tampering)");
            }
        }
        String hostVer = p.has("ver") ? p.get("ver").getAsString() : "";
        receivedHostVersion = hostVer == null ? "" : hostVer;
        // Candidates and version are written before countDown, so the waiting thread sees them
        // once the latch opens.
        receivedHostCandidates = cands;
        CountDownLatch l = hostCandLatch;
        if (l != null) l.countDown();
    }

    public void rejectInvite(String sessionId) {
        // Forgets the invite locally only; nothing is sent to the backend.
        pendingInvites.remove(sessionId);
    }

    // Re-run the join for a pending invite with relay-to-relay forced.
    public void retryWithReserveMethod(String sessionId) {
        // The invite must still be pending, so a session dropped after SESSION_FULL or expiry
        // cannot be retried.
        if (sessionId == null || !pendingInvites.containsKey(sessionId)) return;
        // A leftover signaling channel is dropped only when no UDP tunnel is up; an existing UDP
        // tunnel keeps its channel.
        if (currentTunnel == null) {
            SignalingClient stale = signaling;
            if (stale != null) {
                signaling = null;
                try { stale.disconnect(); } catch (Exception ignored) { /* ok */ }
            }
        }
        NetLog.session(sessionId, "guest").evt("TURN_HS", "NET_GUEST_RESERVE_RETRY");
        // acceptInvite's single-flight check still applies, so a retry while the first attempt for
        // this session is running is dropped.
        acceptInvite(sessionId, true);
    }

    public long getInviteHostUserId(String sessionId) {
        JsonObject offer = pendingInvites.get(sessionId);
        // Returns 0 when the invite is unknown or lacks the field, and also when the value is not
        // numeric.
        if (offer == null || !offer.has("hostUserId")) return 0L;
        try {
            return offer.get("hostUserId").getAsLong();
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    public void setJwt(String jwt) { this.jwt = jwt; }

    @Deprecated
    public void setGuestJwt(String jwt) { setJwt(jwt); }

    // Teredo (2001:0::/32) and 6to4 (2002::/16) addresses are raced last.
    private static boolean isTunneledIpv6(String ip) {
        if (ip == null || ip.isEmpty() || ip.indexOf(':') < 0) return false;
        String lo = ip.toLowerCase();
        // A plain prefix match on the lower-cased text. "2001:0:" and "2001:0000:" cover two
        // spellings of the Teredo prefix, and "2002:" covers 6to4.
        return lo.startsWith("2001:0:") || lo.startsWith("2001:0000:") || lo.startsWith("2002:");
    }

    // Parses "turn:host:port" / "turns:host:port" into {host, port}; null if no host.
    private static String[] parseTurnHostPort(String uri, int defaultPort) {
        if (uri == null || uri.isEmpty()) return null;
        String s = uri;
        // Examples: "turns:h:443" gives {h, 443}; "turn:h" gives {h, default}; "turn:h:abc" gives
        // {h, default}, because an unparsable port falls back to the default.
        if (s.startsWith("turns:")) s = s.substring(6);
        else if (s.startsWith("turn:")) s = s.substring(5);
        int colon = s.lastIndexOf(':');
        String host;
        int port;
        if (colon > 0) {
            host = s.substring(0, colon);
            try {
                port = Integer.parseInt(s.substring(colon + 1));
            } catch (NumberFormatException e) {
                port = defaultPort;
            }
        } else {
            host = s;
            port = defaultPort;
        }
        // An empty host, for example from "turn:", returns null; callers treat that as a malformed
        // URI.
        if (host.isEmpty()) return null;
        return new String[] { host, Integer.toString(port) };
    }

    // Host punches toward the guest's server-reported address, unless a
    // WORLD_CANDIDATES exchange happened within the last 15s.
    private void hostPunchTowardGuest(final String guestIp, final int guestPort) {
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                DatagramSocket sock = null;
                try {
                    // The delay gives a candidate exchange time to arrive first, so
                    // lastGuestCandidatesAt can suppress this punch.
                    Thread.sleep(LEGACY_PUNCH_DELAY_MS);
                    // Skipped when a candidates message arrived within 15s, measured after the
                    // delay.
                    if (System.currentTimeMillis() - lastGuestCandidatesAt < 15_000) {
                        return;
                    }
                    StunClient stun = new StunClient();
                    StunClient.StunResult mine = stun.discoverExternalAddress(
                            StunClient.DEFAULT_STUN_HOST, StunClient.DEFAULT_STUN_PORT, 2000);
                    // No STUN answer means no punch.
                    if (mine == null) return;
                    sock = mine.socket;
                    HolePuncher puncher = new HolePuncher();
                    // The punch only opens a mapping on our NAT. No bridge is built from this
                    // socket, and finally closes it.
                    puncher.punch(sock, guestIp, guestPort);
                } catch (Exception e) {
                    /* best effort */
                } finally {
                    if (sock != null && !sock.isClosed()) sock.close();
                }
            }
        });
        t.setDaemon(true);
        t.setName("MyFriends-World-HostPunch");
        t.start();
    }

    // Guest-side direct race toward the host's candidates. Tunneled IPv6
    // candidates are raced only after the others fail; behind a symmetric NAT a
    // port-prediction punch toward the host's srflx candidate is tried last.
    private boolean tryDirectRace(String sessionId, DatagramSocket warmSock,
                                  List<IceCandidate> hostCands,
                                  SessionEncryption enc) {
        // Returns false without racing on a missing or closed socket, or with no candidates.
        if (warmSock == null || warmSock.isClosed()
                || hostCands == null || hostCands.isEmpty()) return false;
        try {
            HolePuncher puncher = new HolePuncher();
            long start = System.currentTimeMillis();
            HolePuncher.PunchResult pr;
            List<IceCandidate> primary = new ArrayList<IceCandidate>();
            List<IceCandidate> tunneled = new ArrayList<IceCandidate>();
            // Tunneled IPv6 candidates are held back so that native addresses are raced first.
            for (IceCandidate c : hostCands) {
                if (isTunneledIpv6(c.ip)) tunneled.add(c); else primary.add(c);
            }
            if (!tunneled.isEmpty()) {
                NetLog.session(sessionId, "guest").evt("DIRECT", "NET_DIRECT_DEPRIORITIZE", "reason", "tunneled_ipv6", "count", tunneled.size());
            }
            // When every candidate is tunneled, primary is empty and the full list is raced once.
            pr = puncher.punchRace(warmSock, primary.isEmpty() ? hostCands : primary);
            // The tunneled retry runs only after a failed primary race that had at least one
            // native candidate.
            if (pr == null && !tunneled.isEmpty() && !primary.isEmpty()) {
                pr = puncher.punchRace(warmSock, tunneled);
            }
            if (pr == null) {
                ConnectionMethodDetector.Result nat = detector.getCachedResult();
                String natType = nat != null ? nat.natType : "UNKNOWN";
                // Port prediction is tried only when the cached NAT result is SYMMETRIC. It
                // targets the first srflx candidate in list order, with 64 as the prediction
                // argument.
                if ("SYMMETRIC".equals(natType)) {
                    IceCandidate srflx = null;
                    for (IceCandidate c : hostCands) {
                        if ("srflx".equals(c.type)) { srflx = c; break; }
                    }
                    if (srflx != null) {
                        pr = puncher.punchPredict(warmSock, srflx.ip, srflx.port, 64);
                    }
                }
            }
            if (pr == null) {
                logConn(sessionId, "ICE_DIRECT", false, "NAT_UNREACHABLE", (int) (System.currentTimeMillis() - start));
                return false;
            }
            final String sid = sessionId;
            // The tunnel takes over the winning socket and peer; enc may be null for an
            // unencrypted tunnel.
            final UdpTunnelProxy tunnel = new UdpTunnelProxy(pr.socket, pr.peer, enc);
            tunnel.setDeathListener(new UdpTunnelProxy.DeathListener() {
                @Override public void onTunnelDead(String reason) {
                    System.err.println("[MyFriends/world] ICE_DIRECT tunnel dead: " + reason);
                    NetLog.session(sid, "guest").evt("TEARDOWN", "NET_TUNNEL_DEAD",
                            "method", "ICE_DIRECT", "reason", reason);
                    // The identity check turns the death of a replaced tunnel into a no-op, so it
                    // cannot tear down a newer connection.
                    if (currentTunnel == tunnel) {
                        cleanupGuest();
                        notifyServerLeave(sid);
                        for (Callbacks cb : callbacks) cb.onSessionClosed("connection_lost");
                    }
                }
            });
            tunnel.setLocalCloseListener(new Runnable() {
                @Override public void run() {
                    // The local game client closed the proxy: leave the session instead of
                    // reporting a lost connection.
                    if (currentTunnel == tunnel) {
                        handleGuestLeftWorld(sid);
                    }
                }
            });
            // currentTunnel and the quality fields are set before start, so the listeners see this
            // tunnel as current if it dies at once. Only currentTunnel is reset if start yields no
            // port.
            currentTunnel = tunnel;
            guestQualitySessionId = sessionId;
            guestQualityMethod = ConnectionMethod.ICE_DIRECT;
            int localPort = tunnel.start();
            if (localPort <= 0) {
                tunnel.stop();
                currentTunnel = null;
                return false;
            }
            NetLog.Session nl = NetLog.session(sessionId, "guest");
            nl.outcome("TUNNEL", "NET_TUNNEL_UP", true, "", "method", "ICE_DIRECT", "enc", enc != null, "localPort", localPort, "elapsed_ms", (int) (System.currentTimeMillis() - start));
            startTunnelMetrics(nl, tunnel, PathMethod.ICE_DIRECT);
            logConn(sessionId, "ICE_DIRECT", true, "", (int) (System.currentTimeMillis() - start));
            for (Callbacks cb : callbacks) {
                cb.onGuestConnected("127.0.0.1", localPort, ConnectionMethod.ICE_DIRECT);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Public guest: announce our address, wait for the host's probe on our warm
    // socket, acknowledge it and run the tunnel over that socket.
    private boolean tryDirectPublicGuest(String sessionId, DatagramSocket guestSock, String myIp,
                                         int myPort, String exch, SessionEncryption enc) {
        NetLog.Session nl = NetLog.session(sessionId, "guest");
        long start = System.currentTimeMillis();
        try {
            SignalingClient sig = signaling;
            // Signaling is needed because the host learns our public address only through it.
            if (sig == null || !sig.isConnected()) {
                nl.outcome("DIRECT", "NET_DIRECT_PUBLIC", false, "SIGNALING_DOWN");
                return false;
            }
            guestSock.setSoTimeout(250);
            nl.evt("DIRECT", "NET_DIRECT_PUBLIC_BEGIN", "myIp", myIp, "myPort", myPort);
            // Our address goes out with exch and the enc flag. The host reserves that exch and
            // reuses any key it derived for it.
            sig.sendGuestPublicAddr(sessionId, myIp, myPort, exch, enc != null);
            String hostIp = null;
            int hostPort = 0;
            byte[] buf = new byte[64];
            long deadline = System.currentTimeMillis() + DIRECT_PUBLIC_HANDSHAKE_MS;
            // Unlike the host loops, the guest needs all four bytes of TURN_PROBE and accepts them
            // from any source. The sender's address becomes the tunnel peer.
            while (System.currentTimeMillis() < deadline) {
                try {
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    guestSock.receive(in);
                    if (in.getLength() >= 4 && buf[0] == (byte) 'M' && buf[1] == (byte) 'F'
                            && buf[2] == (byte) '-' && buf[3] == (byte) 'T'
                            && in.getAddress() != null && in.getPort() > 0) {
                        hostIp = in.getAddress().getHostAddress();
                        hostPort = in.getPort();
                        break;
                    }
                } catch (SocketTimeoutException ignored) { /* keep waiting */ }
            }
            if (hostIp == null) {
                nl.outcome("DIRECT", "NET_DIRECT_PUBLIC", false, "HANDSHAKE_TIMEOUT", "elapsed_ms", (int) (System.currentTimeMillis() - start));
                return false;
            }
            InetSocketAddress hostPeer = new InetSocketAddress(InetAddress.getByName(hostIp), hostPort);
            // Three acks 50ms apart, so one lost datagram does not leave the host's probe loop
            // unconfirmed.
            for (int i = 0; i < 3; i++) {
                guestSock.send(new DatagramPacket(TURN_PROBE_ACK, TURN_PROBE_ACK.length, hostPeer));
                try { Thread.sleep(50); } catch (InterruptedException ignored) { /* ok */ }
            }
            nl.evt("TURN_HS", "NET_DIRECT_PUBLIC_PROBE_RECV", "fromIp", hostIp, "fromPort", hostPort);
            // The socket goes back to blocking reads before the tunnel takes it over.
            guestSock.setSoTimeout(0);
            final String sid = sessionId;
            final UdpTunnelProxy tunnel = new UdpTunnelProxy(guestSock, hostPeer, enc);
            tunnel.setPingIntervalMs(4_000);
            tunnel.setPaced(true);
            tunnel.setDeathListener(new UdpTunnelProxy.DeathListener() {
                @Override public void onTunnelDead(String reason) {
                    System.err.println("[MyFriends/world] direct-public tunnel dead: " + reason);
                    NetLog.session(sid, "guest").evt("TEARDOWN", "NET_TUNNEL_DEAD",
                            "method", "DIRECT_PUBLIC", "reason", reason);
                    if (currentTunnel == tunnel) {
                        cleanupGuest();
                        notifyServerLeave(sid);
                        for (Callbacks cb : callbacks) cb.onSessionClosed("connection_lost");
                    }
                }
            });
            tunnel.setLocalCloseListener(new Runnable() {
                @Override public void run() {
                    if (currentTunnel == tunnel) handleGuestLeftWorld(sid);
                }
            });
            currentTunnel = tunnel;
            guestQualitySessionId = sessionId;
            // Reported as ICE_DIRECT for quality and callbacks, while pre-flight telemetry uses
            // DIRECT_PUBLIC.
            guestQualityMethod = ConnectionMethod.ICE_DIRECT;
            int localPort = tunnel.start();
            if (localPort <= 0) {
                tunnel.stop();
                currentTunnel = null;
                nl.outcome("TUNNEL", "NET_DIRECT_PUBLIC", false, "LOCAL_PROXY");
                return false;
            }
            System.err.println("[MyFriends/world] direct-public: tunnel up at 127.0.0.1:" + localPort);
            nl.outcome("TUNNEL", "NET_TUNNEL_UP", true, "", "method", "DIRECT_PUBLIC", "enc", enc != null, "localPort", localPort, "elapsed_ms", (int) (System.currentTimeMillis() - start));
            startTunnelMetrics(nl, tunnel, PathMethod.DIRECT_PUBLIC);
            logConn(sessionId, "ICE_DIRECT", true, "", (int) (System.currentTimeMillis() - start));
            for (Callbacks cb : callbacks) cb.onGuestConnected("127.0.0.1", localPort, ConnectionMethod.ICE_DIRECT);
            return true;
        } catch (Exception e) {
            System.err.println("[MyFriends/world] direct-public guest leg failed: " + e);
            nl.outcome("DIRECT", "NET_DIRECT_PUBLIC", false, "CRASH", "msg", String.valueOf(e));
            return false;
        }
    }

    // Up to three TCP connect attempts to the host's external address.
    private boolean tryTcpDirect(String ip, int port) {
        // Each attempt first sleeps the policy delay for its attempt number, then connects with a
        // 2s timeout. Any exception, including an interrupt during the sleep, counts as a failed
        // attempt.
        int attempt = 1;
        while (attempt <= 3) {
            try {
                int delay = retryPolicy.getNextDelayMs(attempt);
                if (delay > 0) Thread.sleep(delay);
                Socket probe = new Socket();
                // The socket is closed at once, because only reachability is checked.
                probe.connect(new InetSocketAddress(ip, port), 2000);
                probe.close();
                return true;
            } catch (Exception e) {
                attempt++;
            }
        }
        return false;
    }

    private TurnClient allocateTurnOrdered(ServerWorldTurnCredentials creds, int timeoutMs,
                                           NetLog.Session nl) {
        // An overload that never prefers the guest TURN server.
        return allocateTurnOrdered(creds, false, timeoutMs, nl);
    }

    // Allocate a TURN relay, trying UDP, TCP and TLS in that order. With
    // useGuestServer the guest TURN URIs are used when present.
    private TurnClient allocateTurnOrdered(ServerWorldTurnCredentials creds, boolean useGuestServer,
                                           int timeoutMs, NetLog.Session nl) {
        String primaryUri = creds.getTurnUri();
        String primaryTls = creds.getTurnUriTls();
        // The guest TLS URI replaces the primary one only together with a non-empty guest URI. If
        // the guest TLS URI is then null, TLS uses the chosen host on port 5349.
        if (useGuestServer) {
            String gu = creds.getGuestTurnUri();
            if (gu != null && !gu.isEmpty()) {
                primaryUri = gu;
                primaryTls = creds.getGuestTurnUriTls();
            }
        }
        String[] hp = parseTurnHostPort(primaryUri, 3478);
        if (hp == null) {
            System.err.println("[MyFriends/world] TURN: malformed turnUri '" + primaryUri + "'");
            return null;
        }
        String host;
        int udpTcpPort;
        host = hp[0];
        udpTcpPort = Integer.parseInt(hp[1]);
        String tlsUri = primaryTls;
        String[] tlsHp = (tlsUri != null && !tlsUri.isEmpty()) ? parseTurnHostPort(tlsUri, 5349) : null;
        // Without a TLS URI, TLS reuses the UDP/TCP host. Example: primary "turn:h:3478" and no
        // TLS URI try h:3478 for UDP and TCP, then h:5349 for TLS.
        String tlsHost = tlsHp != null ? tlsHp[0] : host;
        int tlsPort = tlsHp != null ? Integer.parseInt(tlsHp[1]) : 5349;
        // Transports: 0=UDP, 1=TCP, 2=TLS.
        int[] order = new int[] { 0, 1, 2 };
        for (int i = 0; i < order.length; i++) {
            int tr = order[i];
            boolean tls = tr == 2;
            String h = tls ? tlsHost : host;
            int port = tls ? tlsPort : udpTcpPort;
            String trName = tls ? "TLS" : (tr == 1 ? "TCP" : "UDP");
            System.err.println("[MyFriends/world] TURN: trying transport " + trName + " " + h + ":" + port);
            long ta = System.currentTimeMillis();
            TurnClient turn = new TurnClient();
            // Each transport gets its own TurnClient and the full timeout, so the worst case is
            // three timeouts in a row: 24s with 8000.
            boolean ok = turn.allocate(h, port, tr,
                    creds.getUsername(), creds.getPassword(), timeoutMs);
            if (nl != null) nl.evt("TURN_ALLOC", "NET_TURN_TRANSPORT", "transport", trName, "host", h, "port", port, "ok", ok, "elapsed_ms", (int) (System.currentTimeMillis() - ta));
            if (ok) return turn;
            // A failed client is deallocated before the next transport is tried.
            turn.deallocate();
        }
        return null;
    }

    // True for anything that is not a public IPv4 address: null/empty, non-IPv4,
    // 10/8, 127/8, 172.16/12, 192.168/16, 169.254/16 and 100.64/10.
    private static boolean isPrivateOrCgnatIpv4(String ip) {
        if (ip == null || ip.isEmpty()) return true;
        String[] o = ip.split("\\.");
        if (o.length != 4) return true;
        int a, b;
        try {
            a = Integer.parseInt(o[0]);
            b = Integer.parseInt(o[1]);
            Integer.parseInt(o[2]);
            Integer.parseInt(o[3]);
        } catch (NumberFormatException e) {
            return true;
        }
        if (a == 10 || a == 127) return true;
        if (a == 172 && b >= 16 && b <= 31) return true;
        if (a == 192 && b == 168) return true;
        if (a == 169 && b == 254) return true; // link-local (APIPA)
        if (a == 100 && b >= 64 && b <= 127) return true; // CGNAT
        return false;
    }

    // Guest TURN fallback: allocate a relay, send its address to the host, install
    // permissions as host addresses become known, wait for the host's probe,
    // acknowledge it and run the tunnel through the relay once the reverse path
    // answers.
    private boolean initiateFallbackAndConnect(final String sessionId,
                                               final String hostExternalIp,
                                               final int hostExternalPort,
                                               final SessionEncryption enc,
                                               final boolean forceRelay2Relay) {
        TurnClient turn = null;
        final NetLog.Session nl = NetLog.session(sessionId, "guest");
        try {
            SignalingClient sig = signaling;
            // Signaling is required because the host learns our relayed address only through it.
            if (sig == null || !sig.isConnected()) {
                System.err.println("[MyFriends/world] TURN: relay signaling is not connected - host cannot learn our relayed addr, aborting fallback");
                nl.outcome("TURN_HS", "NET_TURN_FALLBACK", false, "SIGNALING_DOWN");
                logConn(sessionId, "TURN_RELAY", false, "SIGNALING_DOWN", 0);
                return false;
            }
            nl.evt("TURN_ALLOC", "NET_TURN_BEGIN");
            JsonObject fb = new JsonObject();
            fb.addProperty("type", "WORLD_FALLBACK_INITIATED");
            fb.addProperty("sessionId", sessionId);
            // The fallback notice goes out before credentials are fetched or a relay is allocated.
            sig.send(fb);

            ServerWorldTurnCredentials creds = http.getTurnCredentials();
            if (creds == null || creds.getTurnUri() == null) {
                System.err.println("[MyFriends/world] TURN: no credentials from backend");
                nl.outcome("TURN_ALLOC", "NET_TURN_FALLBACK", false, "NO_CREDENTIALS");
                logConn(sessionId, "TURN_RELAY", false, "NO_CREDENTIALS", 0);
                return false;
            }
            // Used only for the log line; allocateTurnOrdered with true applies the same
            // preference itself.
            String guestUri = creds.getGuestTurnUri() != null && !creds.getGuestTurnUri().isEmpty()
                    ? creds.getGuestTurnUri() : creds.getTurnUri();
            System.err.println("[MyFriends/world] TURN: allocating (guest leg) on " + guestUri);
            long start = System.currentTimeMillis();
            // true prefers the guest TURN server when a guest URI is configured, with 8s per
            // transport.
            turn = allocateTurnOrdered(creds, true, 8000, nl);
            if (turn == null) {
                System.err.println("[MyFriends/world] TURN: allocate failed on all transports (UDP/TCP/TLS) — see turn log above");
                nl.outcome("TURN_ALLOC", "NET_TURN_FALLBACK", false, "TURN_UNAVAILABLE", "elapsed_ms", (int) (System.currentTimeMillis() - start));
                logConn(sessionId, "TURN_RELAY", false, "TURN_UNAVAILABLE", (int) (System.currentTimeMillis() - start));
                return false;
            }
            nl.evt("TURN_ALLOC", "NET_TURN_ALLOCATED", "relayedIp", turn.relayedIp, "relayedPort", turn.relayedPort);

            // Forget host addresses left over from a previous attempt.
            turnAckHostIp = null;
            turnAckHostAsym = false;
            hostRelayedIp = null;
            hostRelayedPort = 0;

            String permitted = "";
            // A public host address from the backend gets a permission at once, with 3478 when the
            // port is unknown. A private or missing one waits for the host's signed messages.
            if (hostExternalIp != null && !hostExternalIp.isEmpty()
                    && !isPrivateOrCgnatIpv4(hostExternalIp)) {
                turn.createPermissionBlind(hostExternalIp, hostExternalPort > 0 ? hostExternalPort : 3478);
                permitted = hostExternalIp;
            } else {
                System.err.println("[MyFriends/world] TURN: host external ip unknown/private, waiting for WORLD_RELAYED_ACK or WORLD_HOST_RELAYED_ADDR to install a permission");
            }
            // expectedExch ties the relayed address to this attempt's key on the host, and
            // forceRelay2Relay is sent as forceR2R.
            sig.sendRelayedAddr(sessionId, turn.relayedIp, turn.relayedPort, expectedExch, enc != null, forceRelay2Relay);
            System.err.println("[MyFriends/world] TURN: sent relayed addr " + turn.relayedIp + ":" + turn.relayedPort
                    + ", waiting for host probes");
            nl.evt("TURN_HS", "NET_TURN_RA_SENT", "raIp", turn.relayedIp, "raPort", turn.relayedPort, "hostExtPermitted", permitted);

            // WORLD_RELAYED_ACK and WORLD_HOST_RELAYED_ADDR may arrive while we wait;
            // each new host address gets a permission. The deadline is extended once
            // when the first of them arrives.
            String hostIp = null;
            int hostPort = 0;
            long deadline = System.currentTimeMillis() + TURN_HOST_PROBE_MS;
            boolean deadlineExtended = false;
            while (System.currentTimeMillis() < deadline) {
                String ackIp = turnAckHostIp;
                // Each pass installs a permission for a newly announced host ip. permitted
                // remembers only the last ip installed, to avoid repeating the request every
                // 300ms.
                if (ackIp != null && !ackIp.equals(permitted)) {
                    turn.createPermissionBlind(ackIp, 3478);
                    permitted = ackIp;
                    System.err.println("[MyFriends/world] TURN: permission installed for host ip " + ackIp
                            + " (from WORLD_RELAYED_ACK)");
                }
                String rbIp = hostRelayedIp;
                if (rbIp != null && rbIp.length() > 0 && !rbIp.equals(permitted)) {
                    turn.createPermissionBlind(rbIp, hostRelayedPort > 0 ? hostRelayedPort : 3478);
                    permitted = rbIp;
                    System.err.println("[MyFriends/world] TURN: permission installed for host relay " + rbIp
                            + ":" + hostRelayedPort + " (from WORLD_HOST_RELAYED_ADDR)");
                }
                // Example: an ack arrives 20s into the wait, and the deadline moves to 20s plus
                // 50s, about 70s in total. The extension can happen only once.
                if (!deadlineExtended && (ackIp != null || rbIp != null)) {
                    deadlineExtended = true;
                    deadline = System.currentTimeMillis() + TURN_HOST_PROBE_MS;
                }
                // Also paces the loop: each pass waits up to 300ms for relayed data before
                // checking for new host addresses again.
                TurnClient.DataIndication di = turn.receiveFrom(300);
                // Payloads shorter than four bytes are skipped; others that are not a full
                // TURN_PROBE are ignored below.
                if (di == null || di.data == null || di.data.length < 4) continue;
                if (di.data[0] == (byte) 'M' && di.data[1] == (byte) 'F'
                        && di.data[2] == (byte) '-' && di.data[3] == (byte) 'T'
                        && di.peerIp != null && di.peerPort > 0) {
                    hostIp = di.peerIp;
                    hostPort = di.peerPort;
                    break;
                }
            }
            if (hostIp == null) {
                System.err.println("[MyFriends/world] TURN: handshake timeout - no host probe through relay (host offline, old host version or permission ip mismatch)");
                nl.outcome("TURN_HS", "NET_TURN_FALLBACK", false, "HANDSHAKE_TIMEOUT", "permitted", permitted, "rbReceived", hostRelayedIp != null, "ackReceived", turnAckHostIp != null, "elapsed_ms", (int) (System.currentTimeMillis() - start));
                logConn(sessionId, "TURN_RELAY", false, "HANDSHAKE_TIMEOUT", (int) (System.currentTimeMillis() - start));
                return false;
            }
            nl.evt("TURN_HS", "NET_TURN_PROBE_RECV", "fromIp", hostIp, "fromPort", hostPort);
            System.err.println("[MyFriends/world] TURN: host probe received from " + hostIp + ":" + hostPort + ", acking");
            // Read after the probe has arrived, because the host sends its ack before it starts
            // probing.
            boolean asymLeg = turnAckHostAsym;
            if (asymLeg) {
                // Stay on Send/Data indications so the reverse path follows host source-port remaps.
                turn.disableChannelBind();
                nl.evt("TURN_HS", "NET_TURN_ASYM_NOBIND", "fromIp", hostIp, "fromPort", hostPort, "reason", "relay_asym_follow_remap");
                System.err.println("[MyFriends/world] TURN: host on relay-asymmetric leg — keeping Send/Data-indication (ChannelBind disabled) so reverse path follows host src-port remap");
            }
            for (int i = 0; i < 3; i++) {
                turn.send(hostIp, hostPort, TURN_PROBE_ACK);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ignored) { /* ok */ }
            }
            // Without asym, the channel is bound to the probe's source after the acks went out as
            // Send indications.
            if (!asymLeg) turn.requestChannelBind(hostIp, hostPort);
            turn.startKeepalive();

            final String sid = sessionId;
            // The virtual peer hides the TURN framing from UdpTunnelProxy; a peer remap is only
            // logged.
            final TurnDatagramSocket tsock = new TurnDatagramSocket(turn, hostIp, hostPort);
            tsock.setPeerRemapListener(new TurnDatagramSocket.PeerRemapListener() {
                @Override public void onPeerRemap(String oldIp, int oldPort, String newIp, int newPort) {
                    NetLog.session(sid, "guest").evt("TURN_HS", "NET_TURN_PEER_REMAP",
                            "oldIp", oldIp, "oldPort", oldPort,
                            "newIp", newIp, "newPort", newPort);
                }
            });
            // The relay-facing tunnel passes 1024 as a fourth argument, like the host's relayed
            // bridges, and pings every 4s with pacing.
            final UdpTunnelProxy tunnel = new UdpTunnelProxy(tsock, tsock.virtualPeer(), enc, 1024);
            tunnel.setPingIntervalMs(4_000);
            tunnel.setPaced(true);
            tunnel.setDeathListener(new UdpTunnelProxy.DeathListener() {
                @Override public void onTunnelDead(String reason) {
                    System.err.println("[MyFriends/world] TURN tunnel dead: " + reason);
                    nl.end("tunnel_dead", "reasonDetail", reason);
                    if (currentTunnel == tunnel) {
                        cleanupGuest();
                        notifyServerLeave(sid);
                        for (Callbacks cb : callbacks) cb.onSessionClosed("connection_lost");
                    }
                }
            });
            tunnel.setLocalCloseListener(new Runnable() {
                @Override public void run() {
                    if (currentTunnel == tunnel) handleGuestLeftWorld(sid);
                }
            });
            // On failure turn is nulled after stop, so finally does not deallocate the relay that
            // was handed to the tunnel.
            int localPort = tunnel.start();
            if (localPort <= 0) {
                tunnel.stop();
                System.err.println("[MyFriends/world] TURN: local proxy failed to start");
                nl.outcome("TUNNEL", "NET_TURN_FALLBACK", false, "LOCAL_PROXY", "elapsed_ms", (int) (System.currentTimeMillis() - start));
                logConn(sessionId, "TURN_RELAY", false, "LOCAL_PROXY", (int) (System.currentTimeMillis() - start));
                turn = null;
                return false;
            }
            // Refuse a one-way tunnel: wait for the first reply from the host.
            nl.evt("TURN_HS", "NET_REVERSE_PATH_WAIT", "gateMs", REVERSE_PATH_GATE_MS);
            long gateStart = System.currentTimeMillis();
            // Waits up to 30s for any reply from the host. A false result tears the tunnel down
            // and logs the attempt as ONEWAY.
            if (!tunnel.awaitPeerResponse(REVERSE_PATH_GATE_MS)) {
                int waited = (int) (System.currentTimeMillis() - gateStart);
                System.err.println("[MyFriends/world] TURN: reverse path dead (no host reply in " + waited + "ms) — refusing one-way tunnel");
                nl.outcome("TUNNEL", "NET_REVERSE_PATH_DEAD", false, "NO_HOST_REPLY",
                        "method", "TURN_RELAY", "waitedMs", waited);
                tunnel.stop();
                turn = null;
                logConn(sessionId, "TURN_RELAY", false, "ONEWAY", waited);
                return false;
            }
            nl.evt("TURN_HS", "NET_REVERSE_PATH_OK", "waitedMs", (int) (System.currentTimeMillis() - gateStart));
            // currentTunnel is published only after the reverse path is confirmed, unlike the
            // direct paths, which publish before start.
            currentTunnel = tunnel;
            guestQualitySessionId = sessionId;
            guestQualityMethod = ConnectionMethod.TURN_RELAY;
            turn = null; // tunnel owns it; finally must not deallocate
            System.err.println("[MyFriends/world] TURN: tunnel up at 127.0.0.1:" + localPort);
            nl.outcome("TUNNEL", "NET_TUNNEL_UP", true, "", "method", "TURN_RELAY", "enc", enc != null, "localPort", localPort, "elapsed_ms", (int) (System.currentTimeMillis() - start));
            startTunnelMetrics(nl, tunnel, PathMethod.TURN);
            logConn(sessionId, "TURN_RELAY", true, "", (int) (System.currentTimeMillis() - start));
            for (Callbacks cb : callbacks) cb.onGuestConnected("127.0.0.1", localPort, ConnectionMethod.TURN_RELAY);
            return true;
        } catch (Exception e) {
            System.err.println("[MyFriends/world] TURN: fallback crashed: " + e);
            e.printStackTrace();
            nl.outcome("TURN_HS", "NET_TURN_FALLBACK", false, "CRASH", "msg", String.valueOf(e));
            return false;
        } finally {
            // Any exit before the tunnel owns the relay releases the allocation here.
            if (turn != null) turn.deallocate();
        }
    }

    /**
     * One engine shared by every metrics thread.
     */
    private static final com.telnemex.core.network.preflight.scoring.ScoreEngine PF_SCORE_ENGINE =
            new com.telnemex.core.network.preflight.scoring.ScoreEngine();

    // Shadow pre-flight score for one metrics snapshot; telemetry only.
    private void emitPreflightShadow(NetLog.Session nl, PathMethod method, ReliableUdp.Metrics m,
                                     long reverseBytes, boolean hadReverse,
                                     StabilityTracker stab, String peer) {
        try {
            // Wraps the snapshot with reverse-traffic and stability state before scoring; any
            // failure is swallowed.
            ReliableUdpMetricsSource src = new ReliableUdpMetricsSource(m, reverseBytes, hadReverse, stab);
            com.telnemex.core.network.preflight.scoring.Score s = PF_SCORE_ENGINE.computeScore(src, method);
            PreflightTelemetry.shadow(nl, method, s, src, m.sessionMs, peer);
        } catch (Throwable ignored) {
            // Telemetry must never affect the connection.
        }
    }

    // Final pre-flight outcome of a path when its metrics loop ends.
    private void emitPreflightOutcome(NetLog.Session nl, PathMethod method, boolean everStable,
                                      boolean deathSuspected, long firstStableMs, long durationMs,
                                      String peer) {
        try {
            // Example: everStable=true with no suspected death gives PASS with reason CLEAN.
            // everStable=false gives ABORTED with NEVER_STABLE whatever the stalls were, and
            // time-to-stable -1.
            PreflightTelemetry.JoinOutcome outcome = !everStable ? PreflightTelemetry.JoinOutcome.ABORTED
                    : (deathSuspected ? PreflightTelemetry.JoinOutcome.FAIL : PreflightTelemetry.JoinOutcome.PASS);
            // Asymmetric, relay-to-relay and guest TURN paths count as relayed; the direct paths
            // do not.
            boolean relayUsed = method == PathMethod.RELAY_ASYM || method == PathMethod.RELAY2RELAY
                    || method == PathMethod.TURN;
            // A path that ended at sessionMs 45000 counts as a dropout under 90s; 0, meaning never
            // sampled, does not.
            boolean dropoutUnder90 = durationMs > 0 && durationMs < 90_000L;
            long timeToStableMs = everStable ? firstStableMs : -1L;
            String reason = !everStable ? "NEVER_STABLE"
                    : (deathSuspected ? "DEATH_SUSPECTED" : "CLEAN");
            boolean treatment = ReactiveFallback.isTreatment(isPreflightEnabled(), selfUserId);
            PreflightTelemetry.outcome(nl, outcome, method, timeToStableMs, relayUsed, durationMs,
                    dropoutUnder90, treatment, reason, peer);
        } catch (Throwable ignored) {
            // Telemetry must never affect the connection.
        }
    }

    // Guest tunnel metrics loop: periodic snapshots, stall warnings, pre-flight
    // telemetry and, for the treatment bucket, a reactive retry with the reserve method.
    private void startTunnelMetrics(final NetLog.Session nl, final UdpTunnelProxy tunnel,
                                    final PathMethod pfMethod) {
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                boolean stallLogged = false;
                StabilityTracker stab = new StabilityTracker();
                final ReactiveFallback fallback = new ReactiveFallback();
                // The session id is captured once at start. A null id disables the reactive retry
                // but not the telemetry.
                final String pfSid = guestQualitySessionId;
                long reverseBytes = 0L;
                boolean hadReverse = false;
                boolean everStable = false;
                long firstStableMs = -1L;
                long lastSessionMs = 0L;
                PreflightTelemetry.start(nl, "e1-passive", "");
                try {
                    // Runs while this tunnel is current; cleanupGuest or a newer tunnel ends it at
                    // the next tick.
                    while (currentTunnel == tunnel) {
                        Thread.sleep(METRIC_SNAPSHOT_MS);
                        if (currentTunnel != tunnel) break; // switched paths mid-sleep
                        ReliableUdp.Metrics m = tunnel.metrics();
                        if (m == null) continue;
                        nl.metric("TUNNEL", "srtt", m.srttMs, "jitter", m.rttVarMs, "lossPpm", m.lossPpm(),
                                "cwnd", m.cwnd, "up", m.bytesSent, "down", m.bytesRecv,
                                "bpPpm", m.backpressurePpm(), "unacked", m.unackedFrames,
                                "stallMs", m.msSinceAckAdvance, "paceUs", m.paceGapUs,
                                "ssthresh", m.ssthresh, "wMax", m.wMax, "cc", m.cubic ? "cubic" : "aimd",
                                "sessionMs", m.sessionMs);
                        stab.sample(m.srttMs);
                        // reverseBytes is the running maximum of bytesRecv.
                        if (m.bytesRecv > reverseBytes) reverseBytes = m.bytesRecv;
                        // Example: 3000 bytes received is not yet enough; 5000 meets the 4096-byte
                        // threshold, so hadReverse becomes true.
                        hadReverse = reverseBytes >= REVERSE_TRAFFIC_MIN_BYTES;
                        // A stall at or above STALL_WARN_MS both warns and blocks "stable".
                        boolean ackAdvancing = (m.unackedFrames == 0) || (m.msSinceAckAdvance < STALL_WARN_MS);
                        // Stable is latched on the first tick with reverse traffic and advancing
                        // acks; firstStableMs is the tunnel's sessionMs at that tick.
                        if (!everStable && hadReverse && ackAdvancing) {
                            everStable = true;
                            firstStableMs = m.sessionMs;
                        }
                        lastSessionMs = m.sessionMs;
                        emitPreflightShadow(nl, pfMethod, m, reverseBytes, hadReverse, stab, "");

                        // stallLogged stays true until acks resume, so it also serves as the
                        // death-suspected flag in the final outcome.
                        if (m.unackedFrames > 0 && m.msSinceAckAdvance >= STALL_WARN_MS) {
                            nl.warn("TUNNEL", "NET_TUNNEL_STALL", "dir", "guest",
                                    "unacked", m.unackedFrames, "stallMs", m.msSinceAckAdvance,
                                    "cwnd", m.cwnd, "up", m.bytesSent, "down", m.bytesRecv);
                            stallLogged = true;
                        } else if (stallLogged && m.msSinceAckAdvance < STALL_WARN_MS) {
                            nl.evt("TUNNEL", "NET_TUNNEL_STALL_RECOVERED", "dir", "guest");
                            stallLogged = false;
                        }

                        // Only users in the treatment bucket act on a fallback decision; everyone
                        // else only gets the telemetry.
                        if (!ReactiveFallback.isTreatment(isPreflightEnabled(), selfUserId)) continue;
                        ReactiveFallback.Decision fd =
                                fallback.evaluate(pfMethod, stallLogged, everStable, m.sessionMs);
                        if (fd == ReactiveFallback.Decision.NONE || pfSid == null) continue;
                        nl.warn("PREFLIGHT", "NET_PF_FALLBACK_TRIGGER", "reason", fd.code(),
                                "method", pfMethod.name(), "sessionMs", m.sessionMs,
                                "unacked", m.unackedFrames, "stallMs", m.msSinceAckAdvance,
                                "everStable", everStable);
                        final String sidF = pfSid;
                        Thread rt = new Thread(new Runnable() {
                            @Override public void run() {
                                // Runs on its own thread because cleanupGuest nulls currentTunnel
                                // and retryWithReserveMethod starts a new join. The break stops
                                // sampling right away.
                                cleanupGuest();
                                retryWithReserveMethod(sidF);
                            }
                        });
                        rt.setDaemon(true);
                        rt.setName("MyFriends-PF-ReactiveFallback");
                        rt.start();
                        break;
                    }
                    // The outcome is emitted only when the loop exits normally, not after an
                    // interrupt.
                    emitPreflightOutcome(nl, pfMethod, everStable, stallLogged, firstStableMs, lastSessionMs, "");
                } catch (InterruptedException ignored) { /* loop stopped */ }
            }
        });
        t.setDaemon(true);
        t.setName("MyFriends-NetLog-GuestMetrics");
        t.start();
    }

    // Host bridge metrics loop: runs while the bridge is registered, then logs a
    // final NET_HOST_BRIDGE_END line and the pre-flight outcome.
    private void startBridgeMetrics(final NetLog.Session nl, final HostUdpBridge bridge,
                                    final String tag, final PathMethod pfMethod) {
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                boolean stallLogged = false;
                boolean ackEverAdvanced = false;
                long reverseBytes = 0L;
                StabilityTracker stab = new StabilityTracker();
                boolean everStable = false;
                long firstStableMs = -1L;
                long lastSessionMs = 0L;
                PreflightTelemetry.start(nl, "e1-passive", tag == null ? "" : tag);
                try {
                    // Membership in hostBridges is the liveness test; death listeners and
                    // cleanupHost remove the bridge.
                    while (hostBridges.contains(bridge)) {
                        Thread.sleep(METRIC_SNAPSHOT_MS);
                        if (!hostBridges.contains(bridge)) break;
                        ReliableUdp.Metrics m = bridge.metrics();
                        if (m == null) continue;
                        if (m.bytesRecv > reverseBytes) reverseBytes = m.bytesRecv;
                        boolean ackAdvancing = (m.unackedFrames == 0) || (m.msSinceAckAdvance < STALL_WARN_MS);
                        // A tick with nothing unacked also counts as advancing, so an idle bridge
                        // reports ackAdvanced true.
                        if (ackAdvancing) ackEverAdvanced = true;
                        stab.sample(m.srttMs);
                        boolean hadReverseNow = reverseBytes >= REVERSE_TRAFFIC_MIN_BYTES;
                        if (!everStable && hadReverseNow && ackAdvancing) {
                            everStable = true;
                            firstStableMs = m.sessionMs;
                        }
                        lastSessionMs = m.sessionMs;
                        emitPreflightShadow(nl, pfMethod, m, reverseBytes, hadReverseNow, stab, tag);
                        nl.metric("TUNNEL", "tag", tag, "srtt", m.srttMs, "jitter", m.rttVarMs,
                                "lossPpm", m.lossPpm(), "cwnd", m.cwnd, "up", m.bytesSent,
                                "down", m.bytesRecv, "unacked", m.unackedFrames,
                                "stallMs", m.msSinceAckAdvance, "paceUs", m.paceGapUs,
                                "ssthresh", m.ssthresh, "wMax", m.wMax, "cc", m.cubic ? "cubic" : "aimd",
                                "sessionMs", m.sessionMs);
                        if (m.unackedFrames > 0 && m.msSinceAckAdvance >= STALL_WARN_MS) {
                            nl.warn("TUNNEL", "NET_TUNNEL_STALL", "dir", "host", "tag", tag,
                                    "unacked", m.unackedFrames, "stallMs", m.msSinceAckAdvance,
                                    "cwnd", m.cwnd, "up", m.bytesSent, "down", m.bytesRecv);
                            stallLogged = true;
                        } else if (stallLogged && m.msSinceAckAdvance < STALL_WARN_MS) {
                            nl.evt("TUNNEL", "NET_TUNNEL_STALL_RECOVERED", "dir", "host", "tag", tag);
                            stallLogged = false;
                        }
                    }
                    // Logged once per bridge after it leaves the list, with the same 4096-byte
                    // threshold as the guest loop.
                    boolean hadReverse = reverseBytes >= REVERSE_TRAFFIC_MIN_BYTES;
                    nl.evt("TEARDOWN", "NET_HOST_BRIDGE_END", "tag", tag,
                            "hadReverseTraffic", hadReverse, "reverseBytes", reverseBytes,
                            "ackAdvanced", ackEverAdvanced);
                    emitPreflightOutcome(nl, pfMethod, everStable, stallLogged, firstStableMs, lastSessionMs, tag);
                } catch (InterruptedException ignored) { /* loop stopped */ }
            }
        });
        t.setDaemon(true);
        t.setName("MyFriends-NetLog-HostMetrics");
        t.start();
    }

    // WebRTC metrics loop: samples stats while the leg is alive, logs state
    // changes, the selected pair, inbound stalls and a final NET_WEBRTC_END line.
    private void startWebRtcMetrics(final NetLog.Session nl, final WebRtcSignaling sig,
                                    final String dir, final String tag,
                                    final WebRtcLiveCheck live) {
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                boolean stallLogged = false;
                boolean selectedLogged = false;
                long reverseBytes = 0L;
                int stallTicks = 0;
                WebRtcConnectionState lastState = null;
                try {
                    // Liveness is supplied by the caller: exch identity on the host side, field
                    // identity and a non-closed state on the guest side.
                    while (live.isAlive()) {
                        Thread.sleep(METRIC_SNAPSHOT_MS);
                        if (!live.isAlive()) break;
                        // Stats arrive asynchronously; wait at most 2s for them.
                        final WebRtcStats[] box = new WebRtcStats[1];
                        final CountDownLatch got = new CountDownLatch(1);
                        try {
                            sig.sampleStats(new WebRtcSignaling.StatsListener() {
                                @Override public void onStats(WebRtcStats s) { box[0] = s; got.countDown(); }
                            });
                        } catch (Throwable ignored) {
                            // If sampleStats throws, the latch is released at once and the tick
                            // goes on without stats.
                            got.countDown();
                        }
                        // A fresh box per tick, so stats arriving after the 2s wait fill an array
                        // that is never read again.
                        got.await(2_000, TimeUnit.MILLISECONDS);
                        WebRtcStats m = box[0];
                        WebRtcConnectionState state = sig.connectionState();
                        // A state is logged only when it differs from the previous logged one.
                        if (state != null && state != lastState) {
                            nl.evt("TUNNEL", "NET_WEBRTC_STATE", "dir", dir, "tag", tag, "state", state.name());
                            lastState = state;
                        }
                        if (m == null) continue;
                        if (!selectedLogged && m.hasSelectedPair) {
                            selectedLogged = true;
                            nl.evt("TUNNEL", "NET_WEBRTC_SELECTED", "dir", dir, "tag", tag, "path", m.pathKind(), "via", webRtcVia(m), "localCand", nz(m.localCandidateType), "remoteCand", nz(m.remoteCandidateType), "rtt", m.rttMs);
                        }
                        long down = m.effectiveBytesReceived();
                        long up = m.effectiveBytesSent();
                        nl.metric("TUNNEL", "src", "webrtc", "dir", dir, "tag", tag,
                                "srtt", m.rttMs, "down", down, "up", up,
                                "availBps", m.availableOutgoingBitrateBps, "path", m.pathKind(),
                                "dtls", nz(m.dtlsState), "dc", nz(m.dataChannelState), "pair", nz(m.pairState), "state", state == null ? "" : state.name(), "dcMsgSent", m.dataMessagesSent, "dcMsgRecv", m.dataMessagesReceived);
                        // Stall: connected, but no new inbound bytes for several ticks.
                        boolean connected = (state == WebRtcConnectionState.CONNECTED);
                        // Example: with 4s ticks, two ticks without new inbound bytes give 8000ms,
                        // at least 6000, and the stall warning fires; one tick (4000ms) does not.
                        // Any tick not in CONNECTED resets the count.
                        if (connected && down <= reverseBytes) stallTicks++; else stallTicks = 0;
                        if (down > reverseBytes) reverseBytes = down;
                        boolean stalling = connected && (stallTicks * METRIC_SNAPSHOT_MS >= STALL_WARN_MS);
                        if (stalling && !stallLogged) {
                            nl.warn("TUNNEL", "NET_TUNNEL_STALL", "dir", dir, "tag", tag, "src", "webrtc", "down", down, "up", up, "stallTicks", stallTicks);
                            stallLogged = true;
                        } else if (stallLogged && !stalling) {
                            nl.evt("TUNNEL", "NET_TUNNEL_STALL_RECOVERED", "dir", dir, "tag", tag, "src", "webrtc");
                            stallLogged = false;
                        }
                    }
                    boolean hadReverse = reverseBytes >= REVERSE_TRAFFIC_MIN_BYTES;
                    nl.evt("TEARDOWN", "NET_WEBRTC_END", "dir", dir, "tag", tag, "hadReverseTraffic", hadReverse, "reverseBytes", reverseBytes, "finalState", lastState == null ? "" : lastState.name());
                } catch (InterruptedException ignored) { /* loop stopped */ }
                  catch (Throwable ignored) { /* telemetry only */ }
            }
        });
        t.setDaemon(true);
        t.setName("MyFriends-NetLog-WebRtc-" + dir);
        t.start();
    }

    private static String nz(String s) { return s == null ? "" : s; }

    // How the selected WebRTC pair connects: "relay", "portmapper" when a port is
    // mapped, "stun" for srflx/prflx, "host" for host candidates, "?" otherwise.
    private static String webRtcVia(WebRtcStats m) {
        // Checks run in priority order: relay before a port mapping, a mapping before srflx or
        // prflx, and those before host. A match on either side's candidate type decides.
        if (m == null || !m.hasSelectedPair) return "?";
        if ("relay".equals(m.pathKind())) return "relay";
        if (m.remotePortMapped || m.localPortMapped) return "portmapper";
        if ("srflx".equals(m.localCandidateType) || "srflx".equals(m.remoteCandidateType)
                || "prflx".equals(m.localCandidateType) || "prflx".equals(m.remoteCandidateType)) {
            return "stun";
        }
        if ("host".equals(m.localCandidateType) || "host".equals(m.remoteCandidateType)) {
            return "host";
        }
        return "?";
    }

    // Best-effort connection log to the backend.
    private void logConn(String sessionId, String method, boolean success, String err, int elapsedMs) {
        try {
            // Errors are swallowed, so a failed backend log never changes the join result.
            http.worldSessionConnectionLog(sessionId, method, success, err, elapsedMs);
        } catch (Exception ignored) { /* best effort */ }
    }

    private void notifyHostStage(String stage) {
        for (Callbacks cb : callbacks) cb.onHostStage(stage);
    }

    private void notifyGuest(String hostName, String stage) {
        for (Callbacks cb : callbacks) cb.onGuestConnecting(hostName, stage);
    }

    // Subscribe to WsClient to receive World* events.
    private void registerWsListener() {
        ws.addListener(new WsClient.WsMessageListener() {
            @Override public void onMessage(WsEnvelope envelope) {
                if (envelope == null || envelope.getType() == null) return;
                handleServerEvent(envelope);
            }
            @Override public void onConnected() { /* quiet */ }
            @Override public void onDisconnected(String reason) { /* quiet */ }
        });
    }

    private void handleServerEvent(WsEnvelope envelope) {
        String type = envelope.getType();
        // A null payload becomes an empty object, so every has() check below simply misses.
        JsonObject data = envelope.getData() == null
                ? new JsonObject()
                : new Gson().fromJson(envelope.getData(), JsonObject.class);
        if ("WORLD_RELAY_OFFER".equals(type)) {
            String sessionId = data.has("sessionId") ? data.get("sessionId").getAsString() : null;
            if (sessionId == null) return;
            // A repeated offer for the same session replaces the stored one and notifies the
            // listeners again.
            pendingInvites.put(sessionId, data);
            for (Callbacks cb : callbacks) cb.onIncomingInvite(data);
        } else if ("WORLD_SESSION_CONNECT".equals(type)) {
            // Punch toward the guest's server-reported address.
            if (data.has("guestExternalIp") && data.has("guestExternalPort")) {
                String gIp = data.get("guestExternalIp").getAsString();
                int gPort = data.get("guestExternalPort").getAsInt();
                // Host side: any connect push with an ip and a positive port schedules the legacy
                // punch, which then checks for a recent candidates exchange itself.
                if (gIp != null && !gIp.isEmpty() && gPort > 0) {
                    hostPunchTowardGuest(gIp, gPort);
                }
            }
            if (data.has("guestUserId")) {
                long guestId = data.get("guestUserId").getAsLong();
                connectedGuests.add(guestId);
                for (Callbacks cb : callbacks) cb.onGuestJoined(guestId);
            }
        } else if ("WORLD_GUEST_LEFT".equals(type)) {
            if (data.has("guestUserId")) {
                long guestId = data.get("guestUserId").getAsLong();
                connectedGuests.remove(guestId);
                for (Callbacks cb : callbacks) cb.onGuestLeft(guestId);
            }
        } else if ("WORLD_SESSION_CLOSE".equals(type)) {
            // A missing, null or empty closeReason becomes "closed".
            String reason = data.has("closeReason") ? data.get("closeReason").getAsString() : "closed";
            if (reason == null || reason.isEmpty()) reason = "closed";
            // Record the close push in whichever role's log exists for this session.
            String closeSid = data.has("sessionId") ? data.get("sessionId").getAsString() : null;
            if (closeSid != null && !closeSid.isEmpty()) {
                NetLog.peek(closeSid, "guest").evt("TEARDOWN", "NET_SESSION_CLOSE_PUSH", "reason", reason);
                NetLog.peek(closeSid, "host").evt("TEARDOWN", "NET_SESSION_CLOSE_PUSH", "reason", reason);
            }
            // Guest state is always cleaned, host state only if a session is active; the callbacks
            // fire in both cases.
            cleanupGuest();
            if (activeSession != null) {
                cleanupHost();
            }
            for (Callbacks cb : callbacks) cb.onSessionClosed(reason);
        } else if ("WORLD_TURN_CREDENTIALS".equals(type)) {
            // Only updates the UI stage; credentials are fetched over HTTP wherever they are
            // needed.
            for (Callbacks cb : callbacks) {
                cb.onGuestConnecting("", "Резервный канал");
            }
        }
    }

    // Local client left the world: tear down the guest path and tell the backend.
    private void handleGuestLeftWorld(String sessionId) {
        // Returns early once nothing is connected, so repeated close hooks send only one leave.
        if (currentTunnel == null && signaling == null) return;
        cleanupGuest();
        notifyServerLeave(sessionId);
    }

    // Tell the backend we left the session, on a background thread.
    private void notifyServerLeave(final String sessionId) {
        // A null or empty id sends nothing.
        if (sessionId == null || sessionId.isEmpty()) return;
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    http.worldSessionLeave(sessionId);
                } catch (Exception ignored) {
                    /* best effort */
                }
            }
        });
        t.setDaemon(true);
        t.setName("MyFriends-World-Leave");
        t.start();
    }

    // Liveness check for a WebRTC leg, polled by its metrics loop.
    private interface WebRtcLiveCheck { boolean isAlive(); }

    // Guest WebRTC path: build the DataChannel tunnel and signaling peer, connect
    // signaling and wait for the channel to open. Returns true once the tunnel is up.
    private boolean connectWebRtcGuest(final String sessionId, final String hostName,
                                       final WorldSessionItem session, final NetLog.Session nl) {
        long start = System.currentTimeMillis();
        try {
            ServerWorldTurnCredentials creds = null;
            try {
                creds = http.getTurnCredentials();
            } catch (Exception ce) {
                nl.warn("TURN_ALLOC", "NET_WEBRTC_NO_CREDS", "msg", String.valueOf(ce));
            }
            final String exch = UUID.randomUUID().toString();
            final WebRtcConfig cfg = WebRtcSignaling.configFrom(creds, true, webrtcRelayOnly);
            // The listeners compare against the tunnel itself, which does not exist yet at construction.
            final WebRtcGuestTunnel[] holder = new WebRtcGuestTunnel[1];
            // The tunnel's listeners compare through holder[0], which is filled right after
            // construction, so a hook firing later sees this tunnel.
            WebRtcGuestTunnel tunnel = new WebRtcGuestTunnel(new WebRtcGuestTunnel.DeathListener() {
                @Override public void onTunnelDead(String reason) {
                    System.err.println("[MyFriends/world] WebRTC tunnel dead: " + reason);
                    nl.end("tunnel_dead", "reasonDetail", reason);
                    // The identity check turns the death of a replaced WebRTC tunnel into a no-op.
                    if (guestWebRtcTunnel == holder[0]) {
                        cleanupGuest();
                        notifyServerLeave(sessionId);
                        for (Callbacks cb : callbacks) cb.onSessionClosed("connection_lost");
                    }
                }
            }, new Runnable() {
                @Override public void run() {
                    if (guestWebRtcTunnel == holder[0]) handleGuestLeftWorld(sessionId);
                }
            });
            holder[0] = tunnel;

            SignalingClient sig = new SignalingClient(relayBaseWss, devicePrivKeyB64);
            if (session.getHostPubKeyPem() != null) sig.setHostPubKeyPem(session.getHostPubKeyPem());
            // true marks the guest role. The peer is bound to the tunnel before signaling
            // connects, and wsig.start runs from onConnected.
            final WebRtcSignaling wsig = new WebRtcSignaling(sig, sessionId, exch, true, cfg, tunnel);
            tunnel.bind(wsig);

            sig.addListener(new SignalingClient.PayloadListener() {
                @Override public void onPayload(JsonObject p) { wsig.handlePayload(p); }
                @Override public void onConnected() { nl.evt("SIGNALING", "NET_SIG_CONNECTED"); wsig.start(); }
                @Override public void onDisconnected(String reason) { nl.warn("SIGNALING", "NET_SIG_DISCONNECTED", "reason", reason); }
            });

            // The fields are published before connect, so death hooks fired during negotiation
            // find this tunnel current, and cleanupGuest can tear it down.
            guestWebRtc = wsig;
            guestWebRtcTunnel = tunnel;
            signaling = sig;
            guestQualitySessionId = sessionId;
            guestQualityMethod = ConnectionMethod.ICE_DIRECT;
            if (jwt != null) sig.connect(sessionId, jwtProvider(), "guest");
            notifyGuest(hostName, "Прямое соединение");
            nl.evt("TUNNEL", "NET_WEBRTC_WAIT", "openMs", WEBRTC_OPEN_TIMEOUT_MS);

            // Blocks up to 20s for the DataChannel. A result of 0 or less is treated as a timeout,
            // and cleanupGuest then drops the partial state.
            int localPort = tunnel.awaitOpen(WEBRTC_OPEN_TIMEOUT_MS);
            if (localPort <= 0) {
                int waitedMs = (int) (System.currentTimeMillis() - start);
                nl.outcome("TUNNEL", "NET_WEBRTC_UP", false, "OPEN_TIMEOUT", "waitedMs", waitedMs);
                logConn(sessionId, "WEBRTC", false, "OPEN_TIMEOUT", waitedMs);
                cleanupGuest();
                return false;
            }
            nl.outcome("TUNNEL", "NET_TUNNEL_UP", true, "", "method", "WEBRTC", "localPort", localPort, "elapsed_ms", (int) (System.currentTimeMillis() - start));
            logConn(sessionId, "WEBRTC", true, "", (int) (System.currentTimeMillis() - start));
            System.err.println("[MyFriends/world] WebRTC: tunnel up at 127.0.0.1:" + localPort);
            final WebRtcSignaling wsigF = wsig;
            startWebRtcMetrics(nl, wsig, "guest", "", new WebRtcLiveCheck() {
                @Override public boolean isAlive() {
                    // The metrics loop stops once this peer is no longer the guest's current one
                    // or its state reaches CLOSED.
                    return guestWebRtc == wsigF
                            && !wsigF.connectionState().equals(WebRtcConnectionState.CLOSED);
                }
            });
            for (Callbacks cb : callbacks) cb.onGuestConnected("127.0.0.1", localPort, ConnectionMethod.ICE_DIRECT);
            return true;
        } catch (Exception e) {
            System.err.println("[MyFriends/world] WebRTC: guest connect crashed: " + e);
            e.printStackTrace();
            nl.outcome("TUNNEL", "NET_WEBRTC_UP", false, "CRASH", "msg", String.valueOf(e));
            cleanupGuest();
            return false;
        }
    }

    // Tear down the guest connection: UDP tunnel (after reporting its quality),
    // WebRTC tunnel and peer, and the guest signaling channel.
    private void cleanupGuest() {
        if (currentTunnel != null) {
            // Quality is reported before stop, while the metrics can still be read; WebRTC tunnels
            // are not reported.
            reportQuality();
            currentTunnel.stop();
            currentTunnel = null;
            guestQualitySessionId = null;
            guestQualityMethod = null;
        }
        WebRtcGuestTunnel tun = guestWebRtcTunnel;
        WebRtcSignaling rtc = guestWebRtc;
        // Fields are nulled before the objects are stopped, so their death hooks fail the identity
        // check and don't recurse into teardown.
        if (tun != null || rtc != null) {
            guestWebRtcTunnel = null;
            guestWebRtc = null;
            guestQualitySessionId = null;
            guestQualityMethod = null;
            if (tun != null) { try { tun.stop(); } catch (Exception ignored) { /* ok */ } }
            if (rtc != null) { try { rtc.close(); } catch (Exception ignored) { /* ok */ } }
        }
        // Signaling goes last, after every tunnel that might have used it has stopped.
        if (signaling != null) {
            signaling.disconnect();
            signaling = null;
        }
    }

    // Log the current tunnel's quality and send it to the backend in the background.
    private void reportQuality() {
        UdpTunnelProxy t = currentTunnel;
        final String sid = guestQualitySessionId;
        ConnectionMethod m = guestQualityMethod;
        // Needs a current tunnel, a session id and a method. cleanupGuest calls this before
        // clearing them.
        if (t == null || sid == null || m == null) return;
        final ReliableUdp.Metrics mx = t.metrics();
        if (mx == null) return;
        ConnectionMethodDetector.Result nat = detector.getCachedResult();
        final String natType = nat != null ? nat.natType : "UNKNOWN";
        // The ip family comes from the text of the cached external address: a colon means v6. It
        // is null when nothing is cached.
        final String ipFamily = (nat != null && nat.externalIp != null)
                ? (nat.externalIp.indexOf(':') >= 0 ? "v6" : "v4") : null;
        // Every method other than TURN_RELAY is reported as ICE_DIRECT.
        final String method = (m == ConnectionMethod.TURN_RELAY) ? "TURN_RELAY" : "ICE_DIRECT";
        System.err.println("[MyFriends/world] quality " + method + " nat=" + natType
                + " rtt=" + mx.srttMs + "ms jitter=" + mx.rttVarMs + "ms loss=" + mx.lossPpm() + "ppm"
                + " up=" + mx.bytesSent + "B down=" + mx.bytesRecv + "B bp=" + mx.backpressurePpm()
                + "ppm dur=" + mx.sessionMs + "ms");
        // The backend call runs on its own thread so teardown does not wait for the network.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    http.worldSessionQuality(sid, method, natType, ipFamily,
                            mx.srttMs, mx.rttVarMs, mx.lossPpm(),
                            mx.bytesSent, mx.bytesRecv, mx.backpressurePpm(), mx.sessionMs);
                } catch (IOException ignored) { /* best-effort analytics */ }
            }
        }).start();
    }

    public List<Long> getConnectedGuests() {
        // Returns a copy, so callers cannot change the live set.
        return new ArrayList<Long>(connectedGuests);
    }
}
