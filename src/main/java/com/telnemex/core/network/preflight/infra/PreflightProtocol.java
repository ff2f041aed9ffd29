package com.telnemex.core.network.preflight.infra;

import com.google.gson.JsonObject;

import java.net.InetSocketAddress;

/**
 * Preflight wire protocol: {@code PREFLIGHT_*} message types and the JSON
 * payload keys used to carry an endpoint.
 */
public final class PreflightProtocol {

    private PreflightProtocol() { }

    // --- message types ---------------------------------------------------------
    public static final String PREFLIGHT_START         = "PREFLIGHT_START";
    public static final String PREFLIGHT_ACK           = "PREFLIGHT_ACK";
    public static final String PREFLIGHT_IN_PROGRESS   = "PREFLIGHT_IN_PROGRESS";
    public static final String PREFLIGHT_DONE          = "PREFLIGHT_DONE";
    public static final String PREFLIGHT_DONE_ACK      = "PREFLIGHT_DONE_ACK";

    // --- wire payload keys -----------------------------------------------------
    public static final String K_EXCH          = "exch";
    public static final String K_ENDPOINT_IP   = "epIp";
    public static final String K_ENDPOINT_PORT = "epPort";

    // --- endpoint (de)serialization --------------------------------------------

    /** Add the IP and port of {@code ep} onto a payload object. */
    public static void putEndpoint(JsonObject payload, InetSocketAddress ep) {
        // Without a resolved address nothing is written, so readEndpoint later returns null for
        // this payload.
        if (payload == null || ep == null || ep.getAddress() == null) return;
        payload.addProperty(K_ENDPOINT_IP, ep.getAddress().getHostAddress());
        payload.addProperty(K_ENDPOINT_PORT, ep.getPort());
    }

    /**
     * Parse an endpoint out of a payload, or null if absent/invalid
     * (a bad field must never throw).
     */
    public static InetSocketAddress readEndpoint(JsonObject payload) {
        if (payload == null || !payload.has(K_ENDPOINT_IP) || !payload.has(K_ENDPOINT_PORT)) {
            return null;
        }
        try {
            // getAsString and getAsInt throw RuntimeExceptions on wrong JSON types, such as an
            // object or a non-numeric port. The catch below turns those into null.
            String ip = payload.get(K_ENDPOINT_IP).getAsString();
            int port = payload.get(K_ENDPOINT_PORT).getAsInt();
            // No name lookup happens here. createUnresolved rejects a port outside 0..65535 with
            // IllegalArgumentException, which also ends in null.
            return InetSocketAddress.createUnresolved(ip, port);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
