package com.telnemex.core.webrtc;

/**
 * Callback for the local-side events of a {@link WebRtcPeer}. All methods have
 * no-op defaults so a consumer overrides only what it needs.
 *
 * <p><b>Threading.</b> {@link #onLocalDescription}, {@link #onLocalIceCandidate},
 * {@link #onConnectionState} and {@link #onError} are invoked on a single
 * internal dispatch thread owned by the {@link WebRtcPeer}.
 * {@link #onChannelOpen}, {@link #onMessage} and {@link #onChannelClose} are
 * invoked directly on the thread that observed the event (a native WebRTC
 * worker thread, or the caller of {@link WebRtcPeer#close}). Implementations
 * must not block for long.
 */
public interface WebRtcPeerListener {

    /**
     * The local peer produced an SDP offer or answer (after
     * {@link WebRtcPeer#setRemoteDescription} on the non-initiator side, the
     * answer is emitted automatically). Forward it to the remote peer over
     * signaling.
     *
     * @param sdp the local description.
     */
    default void onLocalDescription(WebRtcSdp sdp) {}

    /**
     * The local peer discovered a new ICE candidate. Forward it to the remote
     * peer over signaling.
     *
     * @param candidate the new local candidate.
     */
    default void onLocalIceCandidate(WebRtcIceCandidate candidate) {}

    /**
     * The overall peer-connection state changed.
     *
     * @param state the new state.
     */
    default void onConnectionState(WebRtcConnectionState state) {}

    /** The tunnel data channel reached {@code OPEN} and can send/receive. */
    default void onChannelOpen() {}

    /**
     * An inbound message arrived on the tunnel data channel. The byte array is
     * a copy the callee owns.
     *
     * @param data the raw bytes.
     * @param binary whether this was received as a binary message.
     */
    default void onMessage(byte[] data, boolean binary) {}

    /** The tunnel data channel closed (remote close or {@link WebRtcPeer#close}). */
    default void onChannelClose() {}

    /**
     * A non-fatal error occurred in the peer. {@code stage} names the
     * operation (e.g. {@code "addIceCandidate"}, {@code "getStats"}); the
     * message is best-effort.
     *
     * @param stage short operation label.
     * @param message human-readable description.
     */
    default void onError(String stage, String message) {}
}
