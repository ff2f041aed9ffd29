package com.telnemex.core.webrtc;

import com.google.gson.JsonObject;
import com.telnemex.core.network.world.SignalingClient;
import com.telnemex.protocol.ws.ServerWorldTurnCredentials;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The {@link SignalingClient} &harr; {@link WebRtcPeer} bridge.
 *
 * <p>Rides the signed WS control channel ({@link SignalingClient#sendSigned}). Offer/answer/ICE
 * travel as two {@code type}s:</p>
 *
 * <pre>
 * type      : WORLD_WEBRTC_SDP
 * sessionId, exch, sdpType ("offer"|"answer"), sdp, signature
 *
 * type      : WORLD_WEBRTC_ICE
 * sessionId, exch, sdpMid, sdpMLineIndex, candidate, signature
 * </pre>
 *
 * <p>Outbound frames are signed over {@link #sdpCanonical(String, String, String, String)} /
 * {@link #iceCanonical(String, String, String, int, String)}; inbound frames are checked with
 * {@link SignalingClient#verifyHostSignature(byte[], String)} over the same canonical string
 * encoded as UTF-8.</p>
 *
 * <p>The peer config is built from {@link ServerWorldTurnCredentials} via {@link #configFrom}.
 * {@link #main(String[])} runs offline checks of the canonical builders, the STUN-URL derivation
 * and {@link #configFrom}.</p>
 */
public final class WebRtcSignaling {
    /**
     * The wire type values. sdpCanonical and iceCanonical repeat them as literals, so a change
     * here must be mirrored there and on the remote side, or signatures stop matching.
     */
    public static final String TYPE_SDP = "WORLD_WEBRTC_SDP";
    public static final String TYPE_ICE = "WORLD_WEBRTC_ICE";

    /** Bridge callbacks for the data channel and connection state. */
    public interface Listener {
        default void onOpen() {}
        default void onData(byte[] data, boolean binary) {}
        default void onClosed() {}
        default void onState(WebRtcConnectionState state) {}
        default void onFailed(String reason) {}
        /** Diagnostic event with key/value pairs; default no-op. */
        default void onDiag(String event, String... kv) {}
    }

    /**
     * Listener exceptions are swallowed so a faulty diagnostics hook cannot abort signature
     * handling or delivery of the frame that triggered it.
     */
    private void diag(String event, String... kv) { try { consumer.onDiag(event, kv); } catch (Throwable ignore) {} }

    /**
     * Kill-switch for the port-mapped candidate source ({@link PortMapperCandidateSource}).
     * Read when the peer is created in {@link #start}. Paired with
     * {@link WebRtcConfig#setRelayOnly}: a relay-only config never gets a port mapper.
     */
    public static volatile boolean portMapperEnabled = true;

    private final SignalingClient sig;
    private final String sessionId;
    private final String exch;
    private final boolean initiator;
    private final WebRtcConfig config;
    private final Listener consumer;

    private final Object lock = new Object();
    private volatile boolean started = false;
    private volatile boolean closed = false;
    private WebRtcPeer peer;
    /** Last known connectionState (NEW until a {@link PeerBridge#onConnectionState} fires). */
    private volatile WebRtcConnectionState lastState = WebRtcConnectionState.NEW;
    /** Active port mapper for the peer lifetime, closed on close(). Null = disabled / unavailable. */
    private PortMapperCandidateSource portMapper;

    /**
     * Only sig and consumer are required; sessionId, exch and config may be null. A null exch is
     * left off outgoing frames, is signed as "", and turns off the exch filter in handlePayload.
     */
    public WebRtcSignaling(SignalingClient sig, String sessionId, String exch, boolean initiator,
                           WebRtcConfig config, Listener consumer) {
        if (sig == null) throw new IllegalArgumentException("sig == null");
        if (consumer == null) throw new IllegalArgumentException("consumer == null");
        this.sig = sig;
        this.sessionId = sessionId;
        this.exch = exch;
        this.initiator = initiator;
        this.config = config;
        this.consumer = consumer;
    }

    /**
     * Create the peer and start negotiation via {@link WebRtcPeer#start()}. Idempotent; does
     * nothing once closed. When enabled and the config is not relay-only, a
     * {@link PortMapperCandidateSource} is attached whose emitter ships mapped candidates through
     * the same signed candidate path as local ICE candidates. Reports
     * {@link Listener#onFailed} when no peer could be created.
     */
    public void start() {
        WebRtcPeer p;
        // started is set before createPeer, so if peer creation returned null, a later start()
        // does not retry it.
        synchronized (lock) {
            if (started || closed) return;
            started = true;
            // The peer is created under the lock so two concurrent start() calls cannot create two
            // peers, and close() cannot run between creation and the assignment to peer.
            p = WebRtcEngine.get().createPeer(config, initiator, new PeerBridge());
            peer = p;

            // A mapper is only created alongside a live peer and never for a relay-only config. A
            // failed construction leaves it null and the peer runs without mapped candidates.
            if (p != null && portMapperEnabled && !(config != null && config.relayOnly())) {
                try { portMapper = new PortMapperCandidateSource(new PortMapEmitter()); }
                catch (Throwable t) { portMapper = null; }
            }
        }
        // onFailed and p.start() are called after the lock is released, so close() on another
        // thread is not held up by listener or engine code.
        if (p == null) {
            consumer.onFailed("webrtc native unavailable");
            return;
        }
        p.start();
    }

    /**
     * Demultiplex an inbound conn payload. Returns {@code true} ONLY if it was a
     * {@link #TYPE_SDP}/{@link #TYPE_ICE} frame this bridge consumed; {@code false} for any other
     * type, a mismatched exch, or when there is no peer.
     */
    public boolean handlePayload(JsonObject p) {
        // closed is checked first, so frames arriving after close() are reported as not consumed.
        if (p == null || closed) return false;
        String type = optString(p, "type");
        if (!TYPE_SDP.equals(type) && !TYPE_ICE.equals(type)) return false;

        // exch binding: a frame for a different exchange of the SAME session is ignored; a
        // null/absent exch binds to nothing and is parsed as-is.
        String frameExch = optString(p, "exch");
        // When this bridge has no exch, frames for any exch pass. The frame's own exch still goes
        // into the verified canonical, so a signature only matches the exch it was made for.
        if (exch != null && frameExch != null && !exch.equals(frameExch)) return false;

        WebRtcPeer pr = peer;
        if (pr == null) return false; // not started / closed; drop

        try {
            if (TYPE_SDP.equals(type)) handleSdp(p, pr);
            else handleIce(p, pr);
        } catch (Throwable t) {
            // A malformed offer/answer/candidate is dropped and logged, never re-thrown.
            System.err.println("[MyFriends/webrtc-sig] bad " + type + ": " + t);
        }
        // True even when the frame was dropped for a bad signature or a parse error, because the
        // frame type belongs to this bridge and the caller treats it as handled.
        return true;
    }

    private void handleSdp(JsonObject p, WebRtcPeer pr) {
        String sdpType = optString(p, "sdpType");
        String sdp = optString(p, "sdp");
        // A frame without sdp or sdpType is dropped before any signature check.
        if (sdp == null || sdpType == null) return;
        // Verify the inbound offer/answer against the host signature. The canonical binds
        // (sessionId ‖ frameExch ‖ type ‖ sdp).
        String signature = optString(p, "signature");
        // frameExchOf turns an absent exch into "", which matches nz(null) on a sender that
        // omitted the field, so both sides sign and verify the same bytes.
        byte[] sigInput = sdpCanonical(sessionId, frameExchOf(p), sdpType, sdp)
                .getBytes(StandardCharsets.UTF_8);
        if (!sig.verifyHostSignature(sigInput, signature)) {
            System.err.println("[MyFriends/webrtc-sig] SDP signature rejected");
            diag("NET_WEBRTC_SDP_REJECT", "sdpType", sdpType);
            return;
        }
        diag("NET_WEBRTC_SDP_RECV", "sdpType", sdpType, "len", String.valueOf(sdp.length()));
        // Only a description whose signature verified reaches the peer.
        pr.setRemoteDescription(new WebRtcSdp(sdpType, sdp));
    }

    private void handleIce(JsonObject p, WebRtcPeer pr) {
        String candidate = optString(p, "candidate");
        if (candidate == null) return;
        String sdpMid = optString(p, "sdpMid");
        // A missing sdpMLineIndex, or one Gson cannot read as an int, becomes 0 in both the
        // canonical and the candidate.
        int sdpMLineIndex = optInt(p, "sdpMLineIndex", 0);
        // Verified against the host signature (see handleSdp).
        String signature = optString(p, "signature");
        byte[] sigInput = iceCanonical(sessionId, frameExchOf(p), sdpMid, sdpMLineIndex, candidate)
                .getBytes(StandardCharsets.UTF_8);
        if (!sig.verifyHostSignature(sigInput, signature)) {
            System.err.println("[MyFriends/webrtc-sig] ICE signature rejected");
            diag("NET_WEBRTC_ICE_REJECT");
            return;
        }
        diag("NET_WEBRTC_ICE_RECV", "typ", candTyp(candidate));
        pr.addRemoteIceCandidate(new WebRtcIceCandidate(sdpMid, sdpMLineIndex, candidate));
    }

    /** Extract the ICE {@code typ} ("host"/"srflx"/"relay") from an SDP candidate attribute, for
     *  diagnostics only — never logs the candidate string itself (could carry an ip/port). */
    private static String candTyp(String cand) {
        if (cand == null) return "?";
        int i = cand.indexOf(" typ ");
        if (i < 0) return "?";
        String rest = cand.substring(i + 5).trim();
        int sp = rest.indexOf(' ');
        return sp < 0 ? rest : rest.substring(0, sp);
    }

    // ===== outbound surface =====

    /** Send to the remote peer over the DataChannel; false if not started. */
    public boolean send(byte[] data, boolean binary) {
        WebRtcPeer p = peer;
        // After close() peer is null, so sends return false instead of reaching a closed peer.
        return p != null && p.send(data, binary);
    }

    /** getBufferedAmount; 0 if not started. */
    public long bufferedAmount() {
        WebRtcPeer p = peer;
        return p == null ? 0L : p.bufferedAmount();
    }

    /** Data channel open gate. */
    public boolean isOpen() {
        WebRtcPeer p = peer;
        return p != null && p.isChannelOpen();
    }

    /** Receives a parsed stats sample (see {@link #sampleStats}). */
    public interface StatsListener { void onStats(WebRtcStats stats); }

    /** Request a parsed stats sample; no-op if not started / closed. Exceptions from the native
     *  stats path or from the listener are swallowed — diagnostics must never break the link. */
    public void sampleStats(StatsListener cb) {
        if (cb == null) return;
        WebRtcPeer p = peer;
        if (p == null || closed) return;
        try {
            p.getParsedStats(stats -> {
                try { cb.onStats(stats); } catch (Throwable ignore) {}
            });
        } catch (Throwable t) {
            // Defensive only — a native anomaly here must not propagate to the caller.
        }
    }

    /** Live {@link WebRtcConnectionState} (from {@link PeerBridge#onConnectionState}; NEW until then). */
    public WebRtcConnectionState connectionState() {
        return lastState;
    }

    public String getExch() {
        return exch;
    }

    public boolean isInitiator() {
        return initiator;
    }

    /** Tear the peer and port mapper down; idempotent. */
    public void close() {
        WebRtcPeer p;
        PortMapperCandidateSource pm;
        synchronized (lock) {
            if (closed) return;
            // Fields are swapped out under the lock and closed outside it. A start() after close()
            // returns early, so no peer is created later.
            closed = true;
            p = peer;
            peer = null;
            pm = portMapper;
            portMapper = null;
        }
        // The port mapper is closed before the peer. Each close is wrapped separately, so a
        // failure in one still closes the other.
        if (pm != null) { try { pm.close(); } catch (Throwable ignore) {} }
        if (p != null) {
            try { p.close(); } catch (Throwable ignore) {}
        }
    }

    // ===== internals =====

    /** Engine → wire: an SDP the LOCAL peer produced. Sign it and send it over the signaling channel. */
    private void sendLocalDescription(WebRtcSdp sdp) {
        // Descriptions produced after close() are not sent.
        if (sdp == null || closed) return;
        JsonObject o = new JsonObject();
        o.addProperty("type", TYPE_SDP);
        o.addProperty("sessionId", sessionId);
        // A null exch is omitted rather than sent empty; the receiver restores it as "" for
        // verification.
        if (exch != null) o.addProperty("exch", exch);
        o.addProperty("sdpType", sdp.type);
        o.addProperty("sdp", sdp.sdp);
        // The remote verifies against sdpCanonical(sessionId, exch, sdpType, sdp).getBytes(UTF_8).
        sig.sendSigned(o, sdpCanonical(sessionId, exch, sdp.type, sdp.sdp));
    }

    /** Engine → wire: a local ICE candidate trickled to the remote peer. */
    private void sendLocalCandidate(WebRtcIceCandidate c) {
        // Candidates without a candidate string are skipped. Port-mapped candidates from
        // PortMapEmitter also arrive here and get the same closed check and signing.
        if (c == null || c.candidate == null || closed) return;
        JsonObject o = new JsonObject();
        o.addProperty("type", TYPE_ICE);
        o.addProperty("sessionId", sessionId);
        if (exch != null) o.addProperty("exch", exch);
        // A null sdpMid is left off the wire and signed as "", which the receiver reproduces from
        // the absent field.
        if (c.sdpMid != null) o.addProperty("sdpMid", c.sdpMid);
        o.addProperty("sdpMLineIndex", c.sdpMLineIndex);
        o.addProperty("candidate", c.candidate);
        // The remote verifies against iceCanonical(sessionId, exch, sdpMid, sdpMLineIndex, candidate).getBytes(UTF_8).
        sig.sendSigned(o, iceCanonical(sessionId, exch, c.sdpMid, c.sdpMLineIndex, c.candidate));
    }

    /**
     * Engine listener → consumer: ships local SDP/ICE over signaling and forwards channel open,
     * messages, close and connection state to the {@link Listener}, swallowing its exceptions.
     */
    private final class PeerBridge implements WebRtcPeerListener {
        @Override public void onLocalDescription(WebRtcSdp sdp) { sendLocalDescription(sdp); }
        @Override public void onLocalIceCandidate(WebRtcIceCandidate candidate) {
            // The candidate is signalled before the mapper sees it, so the remote still gets it if
            // the mapper throws.
            sendLocalCandidate(candidate);
            // Feed the LOCAL candidate to a live port mapper.
            PortMapperCandidateSource pm = portMapper;
            if (pm != null) { try { pm.observeLocalCandidate(candidate); } catch (Throwable ignore) {} }
        }
        @Override public void onConnectionState(WebRtcConnectionState state) {
            // A null state is still passed to onState but does not overwrite lastState.
            if (state != null) lastState = state;
            try { consumer.onState(state); } catch (Throwable ignore) {}
            // A FAILED transport is additionally reported as a failure.
            if (state == WebRtcConnectionState.FAILED) {
                try { consumer.onFailed("ice failed"); } catch (Throwable ignore) {}
            }
        }
        @Override public void onChannelOpen() {
            try { consumer.onOpen(); } catch (Throwable ignore) {}
        }
        @Override public void onMessage(byte[] data, boolean binary) {
            try { consumer.onData(data, binary); } catch (Throwable ignore) {}
        }
        @Override public void onChannelClose() {
            try { consumer.onClosed(); } catch (Throwable ignore) {}
        }
        @Override public void onError(String stage, String message) {
            System.err.println("[MyFriends/webrtc-sig] peer error @" + stage + ": " + message);
        }
    }

    // ===== port-mapped candidate source =====

    /** Emitter shim → the same signed candidate path the ICE loop uses. */
    private final class PortMapEmitter implements PortMapperCandidateSource.Emitter {
        @Override public void emitMappedCandidate(WebRtcIceCandidate candidate) { sendLocalCandidate(candidate); }
    }

    // ===== canonical builders + config helpers =====

    /**
     * Exact string signed for an SDP offer/answer: {@code type ‖ sessionId ‖ exch ‖ sdpType ‖ sdp},
     * joined by ':' so the receiver can reproduce it before
     * {@link SignalingClient#verifyHostSignature(byte[], String)}. A null field is normalised to "".
     */
    static String sdpCanonical(String sessionId, String exch, String sdpType, String sdp) {
        // Example: sessionId "s", exch null, sdpType "offer", sdp "v=0" →
        // "WORLD_WEBRTC_SDP:s::offer:v=0". Null and "" produce the same string, so they verify
        // interchangeably.
        return "WORLD_WEBRTC_SDP:" + nz(sessionId) + ":" + nz(exch)
                + ":" + nz(sdpType) + ":" + nz(sdp);
    }

    /**
     * Exact string signed for an ICE candidate:
     * {@code type ‖ sessionId ‖ exch ‖ sdpMid ‖ sdpMLineIndex ‖ candidate}, ':'-joined.
     */
    static String iceCanonical(String sessionId, String exch, String sdpMid, int sdpMLineIndex,
                               String candidate) {
        // Example: sessionId "s", exch "e", sdpMid null, index 0, candidate "c" →
        // "WORLD_WEBRTC_ICE:s:e::0:c".
        return "WORLD_WEBRTC_ICE:" + nz(sessionId) + ":" + nz(exch)
                + ":" + nz(sdpMid) + ":" + sdpMLineIndex + ":" + nz(candidate);
    }

    /**
     * Build a {@link WebRtcConfig} from TURN credentials, role-aware. Adds a {@code stun:} URL
     * derived from {@code turnUri}, then one TURN server with the UDP {@code turn:} and TLS
     * {@code turns:} legs and the credential's username/password.
     *
     * @param creds     may be {@code null} → an empty {@link WebRtcConfig} with only relayOnly set.
     * @param guestRole {@code true} → prefer {@code guestTurnUri} / {@code guestTurnUriTls} when
     *                  present; otherwise {@code turnUri} / {@code turnUriTls}.
     * @param relayOnly passed to {@link WebRtcConfig#setRelayOnly}.
     */
    public static WebRtcConfig configFrom(ServerWorldTurnCredentials creds, boolean guestRole, boolean relayOnly) {
        WebRtcConfig cfg = new WebRtcConfig();
        if (creds == null) {
            return cfg.setRelayOnly(relayOnly);
        }
        // The leg this client allocates on (guest = guestTurnUri when present; otherwise turnUri).
        String turn = (guestRole && notEmpty(creds.getGuestTurnUri())) ? creds.getGuestTurnUri() : creds.getTurnUri();
        String turnTls = (guestRole && notEmpty(creds.getGuestTurnUriTls())) ? creds.getGuestTurnUriTls() : creds.getTurnUriTls();
        // STUN is always derived from turnUri, even for a guest on a different TURN host, so both
        // roles in main() get stun:host1:3478.
        String stun = deriveStun(creds.getTurnUri()); // STUN on the same relay node (always full turnUri)
        if (stun != null) cfg.addStun(stun);
        List<String> urls = new ArrayList<>();
        if (notEmpty(turn)) urls.add(turn);       // UDP first, TLS after
        if (notEmpty(turnTls)) urls.add(turnTls);
        // If neither leg is set, no TURN server is added and the config holds at most the STUN
        // entry. Both legs share one username/password.
        if (!urls.isEmpty()) cfg.addTurn(urls, creds.getUsername(), creds.getPassword());
        return cfg.setRelayOnly(relayOnly);
    }

    /** {@code turn:host:port?transport=udp} → {@code stun:host:port} (package-visible for main()).
     *  Returns {@code null} when nothing follows the scheme. */
    static String deriveStun(String turnUri) {
        if (!notEmpty(turnUri)) return null;
        String s = turnUri.trim();
        int q = s.indexOf('?');
        if (q >= 0) s = s.substring(0, q);       // drop ?transport=udp
        int c = s.indexOf(':');                  // turn:  /  turns:
        // Input is trimmed and the scheme is cut at the first ':'.
        // "turns:host1:5349?transport=tcp" → "stun:host1:5349"; "turn:" has nothing after the
        // colon and gives null.
        if (c < 0 || c + 1 >= s.length()) return null;
        return "stun:" + s.substring(c + 1);     // host:port
    }

    // ===== JSON field helpers =====

    private static String frameExchOf(JsonObject p) {
        String e = optString(p, "exch");
        return e != null ? e : "";
    }
    private static String optString(JsonObject o, String key) {
        try {
            // A value of the wrong JSON kind, such as an object where a string is expected, reads
            // as absent instead of throwing.
            if (o == null || !o.has(key) || o.get(key).isJsonNull()) return null;
            return o.get(key).getAsString();
        } catch (Throwable t) { return null; }
    }
    private static int optInt(JsonObject o, String key, int def) {
        try {
            if (o == null || !o.has(key) || o.get(key).isJsonNull()) return def;
            return o.get(key).getAsInt();
        } catch (Throwable t) { return def; }
    }
    private static boolean notEmpty(String s) { return s != null && !s.isEmpty(); }
    private static String nz(String s) { return s == null ? "" : s; }

    // ===== offline self-checks =====

    /**
     * Offline checks of the two canonical builders, the STUN-URL derivation and the role-aware
     * configFrom (turn-vs-guestTurn legs, relayOnly, STUN, null-safety). Exits with 1 on failure.
     */
    public static void main(String[] args) {
        int fail = 0;
        String sid = "sess-123";
        String ex = "exch-abc";

        // ---- SDP canonical: sign over (sessionId, exch, sdpType, sdp); null-normalised ----
        WebRtcSdp offer = WebRtcSdp.offer("v=0\r\no=- 1 2 IN IP4 0.0.0.0\r\n");
        String canA = sdpCanonical(sid, ex, offer.type, offer.sdp);
        String canB = sdpCanonical(sid, ex, "offer", offer.sdp); // same thing spelled the guest way
        boolean sdpOk = canA.equals(canB) && canA.startsWith("WORLD_WEBRTC_SDP:" + sid + ":" + ex + ":offer:");
        System.out.println((sdpOk ? "PASS" : "FAIL") + " sdp canonical symmetry");
        if (!sdpOk) fail++;

        // ---- ICE canonical binds sdpMid + sdpMLineIndex + candidate; null mid → "" ----
        String icA = iceCanonical(sid, ex, null, 0, "candidate:1 1 udp 2 1.2.3.4 5 typ host");
        String icB = iceCanonical(sid, ex, "", 0, "candidate:1 1 udp 2 1.2.3.4 5 typ host");
        boolean iceOk = icA.equals(icB) && icA.equals(
                "WORLD_WEBRTC_ICE:" + sid + ":" + ex + "::0:candidate:1 1 udp 2 1.2.3.4 5 typ host");
        System.out.println((iceOk ? "PASS" : "FAIL") + " ice canonical (null mid)");
        if (!iceOk) fail++;

        // ---- deriveStun: strips ?transport=udp, rewrites the scheme to stun:, null/empty-safe ----
        boolean stunOk = "stun:turn.example:3478".equals(deriveStun("turn:turn.example:3478?transport=udp"))
                && "stun:turn.example:3478".equals(deriveStun("turn:turn.example:3478"))
                && deriveStun("") == null && deriveStun(null) == null;
        System.out.println((stunOk ? "PASS" : "FAIL") + " deriveStun");
        if (!stunOk) fail++;

        // ---- configFrom ROLE-AWARE legs: host=turnUri+turnUriTls; guest=guestTurnUri; both get STUN ----
        ServerWorldTurnCredentials creds = new ServerWorldTurnCredentials();
        creds.setTurnUri("turn:host1:3478");
        creds.setTurnUriTls("turns:host1:5349");
        creds.setGuestTurnUri("turn:host2:3478");
        creds.setUsername("u");
        creds.setPassword("p");
        // The guest is built with relayOnly false and the host with true, so one pass checks both
        // flag values and both leg selections.
        WebRtcConfig guestCfg = configFrom(creds, true, false);
        WebRtcConfig hostCfg = configFrom(creds, false, true);
        // GUEST: [stun, guest TURN]; NOT relay-only.
        boolean guestServers = guestCfg.iceServers().size() == 2
                && guestCfg.iceServers().get(0).urls.contains("stun:host1:3478")
                && guestCfg.iceServers().get(1).urls.contains("turn:host2:3478")
                && "u".equals(guestCfg.iceServers().get(1).username)
                && !guestCfg.relayOnly();
        // HOST: [stun, FULL TURN]; relayOnly=true.
        boolean hostServers = hostCfg.iceServers().size() == 2
                && hostCfg.iceServers().get(1).urls.contains("turn:host1:3478")
                && hostCfg.iceServers().get(1).urls.contains("turns:host1:5349")
                && hostCfg.relayOnly();
        boolean cfgOk = guestServers && hostServers;
        System.out.println((cfgOk ? "PASS" : "FAIL") + " configFrom role-aware turn+stun");
        if (!cfgOk) fail++;

        // Even with null credentials the relayOnly flag must be carried through.
        WebRtcConfig empty = configFrom(null, true, true);
        boolean emptyOk = empty.iceServers().isEmpty() && empty.relayOnly();
        System.out.println((emptyOk ? "PASS" : "FAIL") + " configFrom(null) safe");
        if (!emptyOk) fail++;

        System.out.println(fail == 0 ? "ALL PASSED" : fail + " FAILED");
        if (fail != 0) System.exit(1);
    }
}
