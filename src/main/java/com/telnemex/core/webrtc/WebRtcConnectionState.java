/*
 * Translates the onvoid peer-connection state into this package's own enum, mapping each state to
 * the constant of the same name.
 */
package com.telnemex.core.webrtc;

import dev.onvoid.webrtc.RTCPeerConnectionState;

/** Decoded peer-connection state surfaced to {@link WebRtcPeerListener}. */
public enum WebRtcConnectionState {
    NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED;

    static WebRtcConnectionState from(RTCPeerConnectionState s) {
        // A null state is reported as NEW, which also keeps the switch from throwing.
        if (s == null) return NEW;
        switch (s) {
            case CONNECTING:    return CONNECTING;
            case CONNECTED:     return CONNECTED;
            case DISCONNECTED:  return DISCONNECTED;
            case FAILED:        return FAILED;
            case CLOSED:        return CLOSED;
            case NEW:
            // Any native constant not listed above also falls back to NEW.
            default:            return NEW;
        }
    }
}
