package com.telnemex.core.network.preflight.load;

import com.telnemex.core.network.preflight.spi.TransportControl;

/**
 * Synthetic load generator for active Preflight measurements.
 *
 * <p>Sends a paced test-only stream through the {@link TransportControl}.
 * Sizes/pace are driven by the {@link TrafficProfile}.
 *
 * <p>This class never picks a destination; payloads are all-zero buffers,
 * each phase is bounded by {@code PHASE_MAX_MS}, and it is stoppable via
 * {@link #stop()}.
 */
public final class SyntheticLoadGenerator {

    /** Steady-stream datagram size (bytes). */
    private static final int STEADY_PACKET_BYTES = 256;
    /** Hard cap on any single phase so a generator can never run unbounded. */
    private static final long PHASE_MAX_MS = 60_000L;
    /** Minimum inter-packet gap (floor on pacing). */
    private static final long STEADY_MIN_SLEEP_MS = 5L;

    private final TransportControl transport;
    private final TrafficProfile profile;
    private volatile boolean running = false;

    public SyntheticLoadGenerator(TransportControl transport, TrafficProfile profile) {
        this.transport = transport;
        this.profile = profile;
    }

    /**
     * Send the initial burst (up to {@code burstBytes}) at {@code burstPacketBytes}.
     * Returns when the burst completes, is stopped, or hits the duration cap.
     */
    public void runBurst() {
        if (transport == null || profile == null) return;
        running = true;
        // Packet size is clamped to 64..1200, so a profile value of 0 or 9000 sends 64- or
        // 1200-byte packets.
        int pkt = clampPacket(profile.burstPacketBytes);
        byte[] buf = new byte[pkt];
        // A zero or negative burstBytes means no burst is sent.
        long remaining = profile.burstBytes > 0 ? profile.burstBytes : 0L;
        long deadline = System.currentTimeMillis() + PHASE_MAX_MS;
        try {
            // Burst packets go back-to-back with no sleep. The loop also ends at PHASE_MAX_MS, on
            // stop, or on interrupt.
            while (running && remaining > 0 && !Thread.currentThread().isInterrupted()
                    && System.currentTimeMillis() < deadline) {
                // The last packet carries only the remainder. For example, 4 MiB in 1200-byte
                // packets gives 3495 full packets and one of 304 bytes.
                int len = remaining < pkt ? (int) remaining : pkt;
                transport.sendSynthetic(buf, 0, len);
                remaining -= len;
            }
        } catch (RuntimeException closedOrInterrupted) {
            running = false; // generation is a best-effort load source
        }
    }

    /**
     * Sustain {@code steadyRateBps}. Returns on stop or the duration cap.
     */
    public void runSteady() {
        if (transport == null || profile == null) return;
        running = true;
        byte[] buf = new byte[STEADY_PACKET_BYTES];
        // A non-positive rate becomes 1 B/s, which avoids division by zero.
        int rate = profile.steadyRateBps > 0 ? profile.steadyRateBps : 1;
        // Example: 80 KiB/s gives 256*1000/81920 = 3 ms. That is raised to the 5 ms floor, so this
        // profile actually sends about 51 KB/s.
        long gapMs = (STEADY_PACKET_BYTES * 1000L) / rate;
        if (gapMs < STEADY_MIN_SLEEP_MS) gapMs = STEADY_MIN_SLEEP_MS;
        long deadline = System.currentTimeMillis() + PHASE_MAX_MS;
        try {
            while (running && !Thread.currentThread().isInterrupted()
                    && System.currentTimeMillis() < deadline) {
                transport.sendSynthetic(buf, 0, STEADY_PACKET_BYTES);
                Thread.sleep(gapMs);
            }
        } catch (InterruptedException ie) {
            // Restores the interrupt flag so the calling thread can still see it.
            Thread.currentThread().interrupt();
            running = false;
        } catch (RuntimeException closed) {
            running = false;
        }
    }

    /** Stop the currently running phase. */
    public void stop() {
        running = false;
    }

    public boolean isRunning() { return running; }

    /** Keeps burst packets within 64..1200 bytes. */
    private static int clampPacket(int p) {
        if (p < 64) return 64;
        if (p > 1200) return 1200;
        return p;
    }
}
