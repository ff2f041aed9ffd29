package com.telnemex.core.network.preflight.infra;

/**
 * Network Fingerprint.
 *
 * <p>A small, coarse representation of "where we are" on the network:
 * local IP prefix, external IP prefix, NAT type, first-hop RTT bucket, and
 * network type. It is the key under which the Preflight recommendation is
 * cached.
 */
public final class NetworkFingerprint {

    /** Access class label. */
    public final String networkType;
    /** Coarse external IP prefix (e.g. "203.0.113" for a /24). */
    public final String externalIpPrefix24;
    /** Coarse local IP prefix (e.g. "192.168.1"). */
    public final String localIpPrefix24;
    /** NAT classification label. */
    public final String natType;
    /** Coarse first-hop RTT bucket in ms. */
    public final int firstHopRttBucketMs;

    public NetworkFingerprint(String localIpPrefix24, String externalIpPrefix24,
                              String natType, int firstHopRttBucketMs,
                              String networkType) {
        this.localIpPrefix24 = localIpPrefix24;
        this.externalIpPrefix24 = externalIpPrefix24;
        this.natType = natType;
        this.firstHopRttBucketMs = firstHopRttBucketMs;
        this.networkType = networkType;
    }

    /**
     * Stable string key for the cache map. Includes every component that,
     * if changed, means "not the same network".
     */
    public String key() {
        // Fields are joined with "|" in a fixed order, so reordering them changes every key and
        // leaves existing cache entries unreachable. A null field appears in the key as the text
        // "null".
        return localIpPrefix24 + "|" + externalIpPrefix24 + "|"
                + natType + "|" + firstHopRttBucketMs + "|" + networkType;
    }

    /** True if this network is in CGNAT/symmetric territory. */
    public boolean isCgnatOrSymmetric() {
        // Constant-first equals keeps a null natType from throwing. Any other label, including a
        // different letter case, gives false.
        return "cgnat".equals(natType) || "symmetric".equals(natType);
    }
}
