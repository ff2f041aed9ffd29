package com.telnemex.core.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Configuration for a WebRTC peer connection.
 *
 * <p>This is a small, pure POD: a list of ICE servers (STUN/TURN), protected by
 * {@link List} copies, plus a relay-only flag. It does not depend on the onvoid
 * {@code RTCConfiguration}/{@code RTCIceServer} types, so callers can build a
 * config without linking the native types.
 */
public final class WebRtcConfig {

    /** One ICE server: its urls plus optional credentials. */
    public static final class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        public IceServer(List<String> urls, String username, String password) {
            // The urls are copied and wrapped, so later changes to the caller's list do not affect
            // this server. A null list becomes empty. Null credentials are allowed.
            this.urls = urls == null ? Collections.<String>emptyList()
                    : Collections.unmodifiableList(new ArrayList<String>(urls));
            this.username = username;
            this.password = password;
        }
    }

    private final List<IceServer> iceServers = new ArrayList<IceServer>();

    /** Relay-only policy flag: when true, only relayed (TURN) paths are wanted.
     *  Defaults to false. */
    private boolean relayOnly = false;

    /** Add a STUN server url (e.g. {@code stun:stun1.l.google.com:19302}). */
    public WebRtcConfig addStun(String url) {
        // Null or empty urls are silently ignored, and the builder stays chainable.
        if (url != null && !url.isEmpty()) {
            iceServers.add(new IceServer(Collections.singletonList(url), null, null));
        }
        return this;
    }

    /** Add a TURN server url with optional credentials. */
    public WebRtcConfig addTurn(String url, String username, String password) {
        if (url != null && !url.isEmpty()) {
            iceServers.add(new IceServer(Collections.singletonList(url), username, password));
        }
        return this;
    }

    /** Add a TURN server with multiple url aliases sharing one credential. */
    public WebRtcConfig addTurn(List<String> urls, String username, String password) {
        // The list's elements are not checked; null or empty urls inside a non-empty list are
        // kept.
        if (urls != null && !urls.isEmpty()) {
            iceServers.add(new IceServer(urls, username, password));
        }
        return this;
    }

    /** Add an already-formed {@link IceServer}. */
    public WebRtcConfig addServer(IceServer server) {
        if (server != null) {
            iceServers.add(server);
        }
        return this;
    }

    /** Set the relayOnly flag. Chainable. */
    public WebRtcConfig setRelayOnly(boolean relayOnly) {
        this.relayOnly = relayOnly;
        return this;
    }

    /** @return an unmodifiable copy of the configured servers in insertion order. */
    public List<IceServer> iceServers() {
        // A fresh copy on every call, so later add* calls do not show up in a list already
        // returned.
        return Collections.unmodifiableList(new ArrayList<IceServer>(iceServers));
    }

    /** @return true iff the relay-only policy is set. */
    public boolean relayOnly() {
        return relayOnly;
    }
}
