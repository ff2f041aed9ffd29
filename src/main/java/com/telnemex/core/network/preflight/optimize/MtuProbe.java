package com.telnemex.core.network.preflight.optimize;

import com.telnemex.core.network.preflight.PreflightConfig;
import com.telnemex.core.network.preflight.spi.MetricsProvider;
import com.telnemex.core.network.preflight.spi.MetricsSource;
import com.telnemex.core.network.preflight.spi.TransportControl;
import com.telnemex.core.network.world.netlog.NetLog;

/**
 * MTU black-hole detection. Sends 5 probe datagrams at the base payload of
 * 1200 bytes and compares the probe ACK count against the probe send count.
 *
 * <p>If fewer than 66% make it through, steps down through
 * {@link PreflightConfig#MTU_STEPDOWN_PAYLOAD} and uses the first size that passes.
 */
public final class MtuProbe {

    /** Outcome of an MTU probe. */
    public static final class MtuResult {
        /** Effective outbound payload size. */
        public final int payload;
        /** True if the base MTU was a black hole and we stepped down. */
        public final boolean blackHole;
        public MtuResult(int payload, boolean blackHole) {
            this.payload = payload;
            this.blackHole = blackHole;
        }
    }

    private final TransportControl transport;
    private final MetricsProvider  metrics;
    private final NetLog.Session   nl;

    public MtuProbe(TransportControl transport, MetricsProvider metrics, NetLog.Session nl) {
        this.transport = transport;
        this.metrics   = metrics;
        this.nl        = nl;
    }

    /**
     * Returns the base 1200 bytes with no step-down when transport or metrics is absent.
     * Otherwise, if the base size fails, step-down sizes are tried in configured order and the
     * first that passes wins.
     */
    public MtuResult probe() {
        if (transport == null || metrics == null) {
            // No transport or metrics: nothing to probe.
            return new MtuResult(1200, /*blackHole=*/false);
        }
        final int baseSize = 1200;
        double deliveredFrac = probeSize(baseSize);
        log(baseSize, deliveredFrac, "BASE");

        // The pass mark is 66% delivered. With all 5 probes counted, 4 ACKs (0.8) pass and 3 ACKs
        // (0.6) fail.
        if (deliveredFrac >= 0.66) {
            return new MtuResult(baseSize, false);
        }
        // Black hole at the base size — try step-downs in configured order.
        for (int size : PreflightConfig.MTU_STEPDOWN_PAYLOAD) {
            double frac = probeSize(size);
            log(size, frac, "STEPDOWN");
            if (frac >= 0.66) {
                return new MtuResult(size, true);
            }
        }
        // Even the smallest fails — fall back to the base size.
        return new MtuResult(baseSize, false);
    }

    /**
     * Send 5 probes of {@code size} bytes and return the fraction that
     * produce an ACK response.
     */
    private double probeSize(int size) {
        final byte[] buf = new byte[size]; // zero-filled — payload content irrelevant

        // Reset the probe counters for a clean read at sample time, then
        // phase-tag the outgoing probes.
        transport.setMtu(size);
        transport.resetMtuProbeCounters();
        transport.setMtuProbePhase(true);

        try {
            // An interrupt stops sending early; the ratio then uses whatever send count the
            // metrics recorded.
            for (int i = 0; i < 5 && !Thread.currentThread().isInterrupted(); i++) {
                transport.sendSynthetic(buf, 0, size);
            }
        } catch (RuntimeException e) {
            // Closed mid-probe: count as nothing delivered.
            transport.setMtuProbePhase(false);
            return 0.0;
        }

        // Wait for ACKs to drain: twice the most recent SRTT if available,
        // never less than 200 ms.
        final MetricsSource m = metrics.sample();
        // Example: SRTT 150 ms waits 300 ms; SRTT 60 ms waits the 200 ms floor.
        final long waitMs = (m != null) ? Math.max(200L, 2L * m.srttMs()) : 200L;
        sleep(waitMs);

        transport.setMtuProbePhase(false);
        final MetricsSource after = metrics.sample();
        // No recorded sends, or no sample, scores 0.0; this also keeps the division off a zero
        // count.
        if (after != null && after.mtuProbeSendCount() > 0L) {
            return (double) after.mtuProbeAckCount() / after.mtuProbeSendCount();
        }
        return 0.0;
    }

    private void log(int size, double deliveredFrac, String tag) {
        if (nl == null) return;
        final boolean pass = deliveredFrac >= 0.66;
        // Only the 1200-byte size is flagged as a base black hole; step-down failures are logged
        // with this false.
        final boolean baseBlackHole = (size == 1200) && !pass;
        nl.evt("PREFLIGHT", "NET_PF_MTU_PROBE",
                "phase",         tag,
                "size",          size,
                "deliveredPct",  (int) Math.round(deliveredFrac * 100.0),
                "pass",          pass,
                "baseBlackHole", baseBlackHole);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ie) {
            // The interrupt flag is restored, so any later probeSize call sends nothing and scores
            // 0.0.
            Thread.currentThread().interrupt();
        }
    }
}
