/*
 * Wraps a transport metrics snapshot, a caller-supplied reverse-traffic count and flag, and an
 * optional stability tracker behind the engine's MetricsSource interface. All values are fixed at
 * construction. Each getter reads straight from the stored snapshot, the constructor arguments or
 * the tracker, with no computation of its own.
 */
package com.telnemex.core.network.preflight.adapter;

import com.telnemex.core.network.preflight.scoring.StabilityTracker;
import com.telnemex.core.network.preflight.spi.MetricsSource;
import com.telnemex.core.network.world.ReliableUdp;

/**
 * Адаптер: отдаёт движку скора метрики снапшота транспорта + счётчик обратного трафика
 * и данные трекера стабильности. Движок зависит только от этого SPI.
 */
public final class ReliableUdpMetricsSource implements MetricsSource {

    private final ReliableUdp.Metrics m;
    private final long reverseBytes;
    private final boolean hadReverse;
    private final StabilityTracker stab;

    public ReliableUdpMetricsSource(ReliableUdp.Metrics m, long reverseBytes, boolean hadReverse,
                                    StabilityTracker stab) {
        this.m = m;
        this.reverseBytes = reverseBytes;
        this.hadReverse = hadReverse;
        this.stab = stab;
    }

    @Override public int lossPpm() { return m.lossPpm(); }
    @Override public int srttMs() { return m.srttMs; }
    /**
     * Jitter is reported as the snapshot's RTT variance field, not as a separately measured value.
     */
    @Override public int jitterMs() { return m.rttVarMs; }
    @Override public int cwnd() { return m.cwnd; }
    @Override public long reverseBytes() { return reverseBytes; }
    @Override public boolean hadReverseTraffic() { return hadReverse; }
    @Override public long burstAckCount() { return m.burstAckCount; }
    @Override public long burstSendCount() { return m.burstSendCount; }
    @Override public long burstRetransmitCount() { return m.burstRetransmitCount; }
    @Override public long mtuProbeSendCount() { return m.mtuProbeSendCount; }
    @Override public long mtuProbeAckCount() { return m.mtuProbeAckCount; }
    /**
     * Without a tracker, variance reads as 0.0 and sample count as 0, so the engine sees an empty
     * stability history rather than a null.
     */
    @Override public double srttEwmaVarianceMs2() { return stab != null ? stab.variance() : 0.0; }
    @Override public int stabilitySampleCount() { return stab != null ? stab.count() : 0; }
}
