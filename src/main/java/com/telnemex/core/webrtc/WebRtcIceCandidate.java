/*
 * Holds one ICE candidate as three plain fields and converts to and from the native library's
 * candidate type, so code outside the package never handles that type. fromNative copies the
 * native sdp text into candidate; toNative builds a new native object from the same three values.
 */
package com.telnemex.core.webrtc;

import dev.onvoid.webrtc.RTCIceCandidate;

/**
 * Portable ICE candidate exchanged between two {@link WebRtcPeer}s over
 * signaling. A plain value object — no {@code dev.onvoid.*} type appears in
 * its public surface; the native side is bridged by the package-private
 * converters.
 */
public final class WebRtcIceCandidate {

    /** Media stream id the candidate belongs to (may be null). */
    public final String sdpMid;
    /** Index of the m-line the candidate belongs to. */
    public final int sdpMLineIndex;
    /** The SDP {@code candidate:} attribute text. */
    public final String candidate;

    public WebRtcIceCandidate(String sdpMid, int sdpMLineIndex, String candidate) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.candidate = candidate;
    }

    // --- native bridging (package-private) ---

    static WebRtcIceCandidate fromNative(RTCIceCandidate c) {
        // A null native candidate maps to null, not to an empty candidate.
        if (c == null) return null;
        return new WebRtcIceCandidate(c.sdpMid, c.sdpMLineIndex, c.sdp);
    }

    RTCIceCandidate toNative() {
        return new RTCIceCandidate(sdpMid, sdpMLineIndex, candidate);
    }
}
