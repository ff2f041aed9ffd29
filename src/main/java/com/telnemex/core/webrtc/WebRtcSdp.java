package com.telnemex.core.webrtc;

import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;

/**
 * Portable session description (SDP) exchanged between two {@link WebRtcPeer}s
 * during negotiation. A plain value object — no {@code dev.onvoid.*} type
 * appears in its public surface.
 *
 * <p>{@link #type} is compared case-insensitively against the wire values
 * ({@code offer}/{@code answer}/{@code pranswer}/{@code rollback}). The native
 * side is bridged by the package-private converters.
 */
public final class WebRtcSdp {

    public static final String TYPE_OFFER = "offer";
    public static final String TYPE_ANSWER = "answer";
    public static final String TYPE_PRANSWER = "pranswer";
    public static final String TYPE_ROLLBACK = "rollback";

    /** SDP type ("offer"/"answer"/...). */
    public final String type;
    /** The raw SDP text. */
    public final String sdp;

    public WebRtcSdp(String type, String sdp) {
        this.type = type;
        this.sdp = sdp;
    }

    /** @return an offer {@code WebRtcSdp} built from raw SDP text. */
    public static WebRtcSdp offer(String sdp) {
        return new WebRtcSdp(TYPE_OFFER, sdp);
    }

    /** @return an answer {@code WebRtcSdp} built from raw SDP text. */
    public static WebRtcSdp answer(String sdp) {
        return new WebRtcSdp(TYPE_ANSWER, sdp);
    }

    /** @return whether this description is an offer. */
    public boolean isOffer() {
        // Case-insensitive, so "OFFER" and "Offer" count as offers.
        return TYPE_OFFER.equalsIgnoreCase(type);
    }

    /** @return whether this description is an answer. */
    public boolean isAnswer() {
        return TYPE_ANSWER.equalsIgnoreCase(type);
    }

    // --- native bridging (package-private) ---

    static WebRtcSdp fromNative(RTCSessionDescription d) {
        if (d == null) return null;
        // Null native types and unknown native types both become "offer" through typeToString.
        return new WebRtcSdp(typeToString(d.sdpType), d.sdp);
    }

    RTCSessionDescription toNative() {
        return new RTCSessionDescription(typeFromString(this.type), this.sdp);
    }

    static String typeToString(RTCSdpType t) {
        // A null type maps to offer, the same fallback the default branch uses.
        if (t == null) return TYPE_OFFER;
        switch (t) {
            case ANSWER: return TYPE_ANSWER;
            case PR_ANSWER: return TYPE_PRANSWER;
            case ROLLBACK: return TYPE_ROLLBACK;
            case OFFER:
            default: return TYPE_OFFER;
        }
    }

    static RTCSdpType typeFromString(String s) {
        // Null or unrecognised strings fall back to OFFER. For example, "ANSWER" gives ANSWER and
        // "bogus" gives OFFER.
        if (s == null) return RTCSdpType.OFFER;
        if (TYPE_ANSWER.equalsIgnoreCase(s)) return RTCSdpType.ANSWER;
        if (TYPE_PRANSWER.equalsIgnoreCase(s)) return RTCSdpType.PR_ANSWER;
        if (TYPE_ROLLBACK.equalsIgnoreCase(s)) return RTCSdpType.ROLLBACK;
        return RTCSdpType.OFFER;
    }

    @Override
    public String toString() {
        // Only the SDP length is printed, never the SDP text. A null sdp prints as length 0.
        final int len = sdp == null ? 0 : sdp.length();
        return "WebRtcSdp[type=" + type + ", sdpLen=" + len + "]";
    }
}
