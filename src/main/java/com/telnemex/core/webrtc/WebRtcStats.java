package com.telnemex.core.webrtc;

import dev.onvoid.webrtc.RTCStats;
import dev.onvoid.webrtc.RTCStatsReport;
import dev.onvoid.webrtc.RTCStatsType;

import java.util.Map;

/**
 * A parsed, plain-number snapshot of one WebRTC {@code RTCStatsReport}. Built by
 * {@link #from(RTCStatsReport)}; consumed via {@link WebRtcSignaling#sampleStats}.
 *
 * <p>Parsing rule: ONE selected candidate pair resolved via the
 * {@code TRANSPORT.selectedCandidatePairId} back-ref, falling back to the first {@code succeeded}
 * nominated pair, else the first nominated pair; candidate TYPES are kept as raw strings
 * ({@code srflx}/{@code relay}/{@code host}/…).</p>
 *
 * <p>Path KIND is the one derived label, as a plain string ({@link #PATH_DIRECT} /
 * {@link #PATH_RELAY} / {@link #PATH_UNKNOWN}).</p>
 */
public final class WebRtcStats {

    /** Plain path strings returned by {@link #pathKind()}. */
    public static final String PATH_UNKNOWN = "unknown";
    public static final String PATH_DIRECT = "direct";
    public static final String PATH_RELAY = "relay";

    /** A resolved selected candidate pair exists (false → all pair fields are defaults). */
    public boolean hasSelectedPair = false;
    /** Selected pair currentRoundTripTime in ms; -1 = not reported. */
    public int rttMs = -1;
    /** Selected pair bytesSent (see {@link #effectiveBytesSent()}). */
    public long bytesSent = 0L;
    /** Selected pair bytesReceived (see {@link #effectiveBytesReceived()}). */
    public long bytesReceived = 0L;
    /** Selected pair availableOutgoingBitrate bps; -1 = not reported. */
    public long availableOutgoingBitrateBps = -1L;
    /** Raw selected-pair state string ("succeeded" etc.); null = no pair. */
    public String pairState = null;

    /** Local candidate raw type ("host"/"srflx"/"relay"/…); null = not reported. */
    public String localCandidateType = null;
    /** Remote candidate raw type; null = not reported. */
    public String remoteCandidateType = null;
    /** Remote candidate is a port-mapped server-reflexive (srflx with port == relatedPort). */
    public boolean remotePortMapped = false;
    /** Local candidate is a port-mapped server-reflexive (srflx with port == relatedPort). */
    public boolean localPortMapped = false;

    /** Transport dtlsState raw string; null = no TRANSPORT report. */
    public String dtlsState = null;
    /** Transport-level bytesSent. */
    public long transportBytesSent = 0L;
    /** Transport-level bytesReceived. */
    public long transportBytesReceived = 0L;

    /** DataChannel raw state string ("open"/"closed"/…); null = no DATA_CHANNEL report. */
    public String dataChannelState = null;
    /** DataChannel messagesSent. */
    public long dataMessagesSent = 0L;
    /** DataChannel messagesReceived. */
    public long dataMessagesReceived = 0L;

    /**
     * Instances come only from from(), so every field starts at the default its doc names.
     */
    private WebRtcStats() { }

    /** Derived path KIND as a plain string: any-local-or-remote {@code relay} → {@link #PATH_RELAY};
     *  a pair seen but NO candidate type reported → {@link #PATH_UNKNOWN}; else {@link #PATH_DIRECT};
     *  no selected pair at all → {@link #PATH_UNKNOWN}. */
    public String pathKind() {
        if (!hasSelectedPair) return PATH_UNKNOWN;
        // Relay on either side makes the path relay, even if the other side is host or srflx.
        boolean relay = "relay".equals(localCandidateType) || "relay".equals(remoteCandidateType);
        if (relay) return PATH_RELAY;
        // If only one side's type is reported, the path still counts as direct.
        if (localCandidateType == null && remoteCandidateType == null) return PATH_UNKNOWN;
        return PATH_DIRECT;
    }

    /** Effective inbound bytes: the selected pair's figure when positive, else the transport figure. */
    public long effectiveBytesReceived() {
        // A pair figure of 0 (unreported, or nothing moved yet) falls back to the transport total:
        // pair 0, transport 5120 → 5120.
        return bytesReceived > 0 ? bytesReceived : transportBytesReceived;
    }

    /** Effective outbound bytes with the same fallback as {@link #effectiveBytesReceived()}. */
    public long effectiveBytesSent() {
        return bytesSent > 0 ? bytesSent : transportBytesSent;
    }

    /**
     * Build from a native report. Parsing is best-effort: any failure leaves the remaining
     * fields at their defaults and returns what was parsed so far; a null report or stats map
     * yields an all-default instance.
     */
    public static WebRtcStats from(RTCStatsReport report) {
        WebRtcStats out = new WebRtcStats();
        if (report == null) return out;
        try {
            Map<String, RTCStats> stats = report.getStats();
            if (stats == null) return out;

            // TRANSPORT first: its selectedCandidatePairId is the authoritative pair back-ref.
            String selectedPairId = null;
            RTCStats transport = null;
            // With several TRANSPORT reports, the last one iterated supplies the transport fields
            // and the last non-null selectedCandidatePairId wins. The order follows the report
            // map.
            for (RTCStats s : stats.values()) {
                if (s == null || s.getType() != RTCStatsType.TRANSPORT) continue;
                transport = s;
                Map<String, Object> a = s.getAttributes();
                String sel = asString(a, "selectedCandidatePairId");
                if (sel != null) selectedPairId = sel;
            }

            // Resolve the ONE selected pair: by id, else first succeeded+nominated.
            RTCStats pair = null;
            if (selectedPairId != null) {
                RTCStats byId = stats.get(selectedPairId);
                // An id that points at a missing or non-pair entry is ignored, and the nominated
                // fallback is used.
                if (byId != null && byId.getType() == RTCStatsType.CANDIDATE_PAIR) pair = byId;
            }
            if (pair == null) {
                RTCStats nominatedAny = null;
                for (RTCStats s : stats.values()) {
                    if (s == null || s.getType() != RTCStatsType.CANDIDATE_PAIR) continue;
                    Map<String, Object> a = s.getAttributes();
                    Boolean nominated = asBool(a, "nominated");
                    if (nominated == null || !nominated) continue;
                    if (nominatedAny == null) nominatedAny = s;
                    // Only nominated pairs qualify. The first one in map order whose state is
                    // "succeeded" wins outright.
                    if ("succeeded".equals(asString(a, "state"))) { pair = s; break; }
                }
                if (pair == null) pair = nominatedAny; // first nominated, even if not succeeded
            }

            if (pair != null) {
                out.hasSelectedPair = true;
                Map<String, Object> a = pair.getAttributes();
                out.pairState = asString(a, "state");
                out.bytesSent = asLong(a, "bytesSent", 0L);
                out.bytesReceived = asLong(a, "bytesReceived", 0L);
                Double rttSec = asDouble(a, "currentRoundTripTime");
                // Seconds are converted to ms and rounded, so 0.0425 s → 43 ms. A missing or
                // negative value leaves -1.
                if (rttSec != null && rttSec >= 0) out.rttMs = (int) Math.round(rttSec * 1000.0);
                // The bitrate is rounded rather than truncated because the stat may be fractional:
                // 1500.6 → 1501.
                out.availableOutgoingBitrateBps = asLongFromNumber(a, "availableOutgoingBitrate", -1L);
                String localId = asString(a, "localCandidateId");
                String remoteId = asString(a, "remoteCandidateId");
                out.localCandidateType = candidateType(stats, localId);
                out.remoteCandidateType = candidateType(stats, remoteId);
                out.localPortMapped = isPortMapped(stats, localId);
                out.remotePortMapped = isPortMapped(stats, remoteId);
            }

            if (transport != null) {
                Map<String, Object> a = transport.getAttributes();
                out.dtlsState = asString(a, "dtlsState");
                out.transportBytesSent = asLong(a, "bytesSent", 0L);
                out.transportBytesReceived = asLong(a, "bytesReceived", 0L);
            }

            for (RTCStats s : stats.values()) {
                if (s != null && s.getType() == RTCStatsType.DATA_CHANNEL) {
                    Map<String, Object> a = s.getAttributes();
                    out.dataChannelState = asString(a, "state");
                    out.dataMessagesSent = asLong(a, "messagesSent", 0L);
                    out.dataMessagesReceived = asLong(a, "messagesReceived", 0L);
                    break; // first DATA_CHANNEL report only
                }
            }
        } catch (Throwable t) {
            // Best-effort: return what parsed so far.
        }
        return out;
    }

    // ===== helpers =====

    private static String candidateType(Map<String, RTCStats> stats, String candId) {
        if (candId == null) return null;
        RTCStats c = stats.get(candId);
        if (c == null) return null;
        return asString(c.getAttributes(), "candidateType");
    }

    /** The candidate is a server-reflexive whose public port EQUALS its related port, i.e. the
        mapping mirrored the local port. */
    private static boolean isPortMapped(Map<String, RTCStats> stats, String candId) {
        if (candId == null) return false;
        RTCStats c = stats.get(candId);
        if (c == null) return false;
        Map<String, Object> a = c.getAttributes();
        if (!"srflx".equals(asString(a, "candidateType"))) return false;
        long port = asLong(a, "port", -1L);
        // The different defaults (-1 and -2) keep two missing ports from comparing equal, and the
        // port must also be positive.
        long related = asLong(a, "relatedPort", -2L);
        return port > 0 && port == related;
    }

    private static String asString(Map<String, Object> a, String key) {
        if (a == null) return null;
        Object v = a.get(key);
        return v == null ? null : String.valueOf(v);
    }

    private static Boolean asBool(Map<String, Object> a, String key) {
        if (a == null) return null;
        Object v = a.get(key);
        if (v instanceof Boolean) return (Boolean) v;
        // Non-Boolean values are parsed from their string form: "true" in any letter case gives
        // true, anything else false.
        return v == null ? null : Boolean.valueOf(String.valueOf(v));
    }

    private static long asLong(Map<String, Object> a, String key, long def) {
        if (a == null) return def;
        Object v = a.get(key);
        // Numbers are truncated by longValue, so 12.9 → 12. A string must be integer text, so
        // "12.9" gives def.
        if (v instanceof Number) return ((Number) v).longValue();
        if (v == null) return def;
        try { return Long.parseLong(String.valueOf(v)); } catch (NumberFormatException nfe) { return def; }
    }

    private static long asLongFromNumber(Map<String, Object> a, String key, long def) {
        if (a == null) return def;
        Object v = a.get(key);
        if (v instanceof Number) return Math.round(((Number) v).doubleValue());
        if (v == null) return def;
        try { return Math.round(Double.parseDouble(String.valueOf(v))); } catch (NumberFormatException nfe) { return def; }
    }

    private static Double asDouble(Map<String, Object> a, String key) {
        if (a == null) return null;
        Object v = a.get(key);
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v == null) return null;
        // An unparseable string gives null, which callers treat as not reported.
        try { return Double.valueOf(String.valueOf(v)); } catch (NumberFormatException nfe) { return null; }
    }
}
