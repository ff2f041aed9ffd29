package com.telnemex.core.network.preflight.load;

/**
 * Traffic profile driving load generation.
 *
 * <p>{@link #source} records the provenance of the profile: generic workload,
 * learned, cold-start, or generic TCP direct traffic.
 */
public final class TrafficProfile {

    /** Provenance of this profile. */
    public enum Source { GENERIC, LEARNED, COLD_START, GENERIC_TCP_DIRECT }

    public final Source source;
    /** Initial burst size in bytes. */
    public final long burstBytes;
    /** Initial burst packet size in bytes. */
    public final int burstPacketBytes;
    /** Rate (bytes/sec) for the steady stream. */
    public final int steadyRateBps;

    /**
     * No validation happens here. The generator handles out-of-range values: it clamps packet
     * size, treats a non-positive burst as none, and floors the rate at 1.
     */
    public TrafficProfile(Source source, long burstBytes, int burstPacketBytes, int steadyRateBps) {
        this.source = source;
        this.burstBytes = burstBytes;
        this.burstPacketBytes = burstPacketBytes;
        this.steadyRateBps = steadyRateBps;
    }

    /**
     * GENERIC profile: a 4 MiB burst in 1200-byte packets and an 80 KiB/s
     * steady stream.
     */
    public static TrafficProfile generic() {
        // 4 MiB is 4,194,304 bytes and 80 KiB/s is 81,920 bytes per second. A 1200-byte packet
        // sits at the generator's upper clamp.
        return new TrafficProfile(Source.GENERIC, 4L * 1024 * 1024, 1200, 80 * 1024);
    }
}
