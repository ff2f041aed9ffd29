/*
 * Forwards the engine's transport-tuning and probe-phase calls one-to-one to a live ReliableUdp,
 * and applies a whole audit result in one step. Only applyAuditResult holds logic; the other
 * methods are direct delegations.
 */
package com.telnemex.core.network.preflight.adapter;

import com.telnemex.core.network.preflight.AuditResult;
import com.telnemex.core.network.preflight.spi.TransportControl;
import com.telnemex.core.network.world.ReliableUdp;

/**
 * Адаптер: вяжет движковый {@link TransportControl} к живому {@link ReliableUdp}.
 */
public final class ReliableUdpTransportControl implements TransportControl {

    private final ReliableUdp udp;

    public ReliableUdpTransportControl(ReliableUdp udp) {
        this.udp = udp;
    }

    @Override public void setPaced(boolean on) { udp.setPaced(on); }

    @Override public void setPacingGapMs(int gapMs) { udp.setPacingGapMs(gapMs); }

    @Override public void setSsthresh(int ssthresh) { udp.setSsthresh(ssthresh); }

    @Override public void setCubicBeta(double beta) { udp.setCubicBeta(beta); }

    @Override public void resetCongestionState(int newSsthresh, int newPacingGapMs) {
        udp.resetCongestionState(newSsthresh, newPacingGapMs);
    }

    @Override public void setMtu(int payloadBytes) { udp.setMtu(payloadBytes); }

    /**
     * The keepalive setting maps onto the transport's ping interval.
     */
    @Override public void setKeepaliveIntervalMs(int ms) { udp.setPingIntervalMs(ms); }

    @Override
    public void applyAuditResult(AuditResult result) {
        // A null or fallback result changes nothing, so the transport keeps its current tuning.
        if (result == null || result.isFallback()) return;
        if (result.mtuConfirmed > 0) udp.setMtu(result.mtuConfirmed);
        // A positive ssthresh resets congestion state together with the pacing gap; otherwise only
        // a non-negative gap is set, so a negative gap leaves pacing untouched. For example,
        // ssthresh 0 with gap 5 sets only the gap to 5.
        if (result.ssthresh > 0) udp.resetCongestionState(result.ssthresh, result.pacingGapMs);
        else if (result.pacingGapMs >= 0) udp.setPacingGapMs(result.pacingGapMs);
        if (result.cubicBeta > 0.0) udp.setCubicBeta(result.cubicBeta);
        if (result.keepaliveMs > 0) udp.setPingIntervalMs(result.keepaliveMs);
        // Pacing is switched on last, after the gap is in place; this method never switches it
        // off.
        if (result.pacingGapMs >= 0) udp.setPaced(true);
    }

    @Override public void drainAuditBuffer(long deadlineMs) { udp.drainRecvBuffer(deadlineMs); }

    @Override public boolean inBurstPhase() { return udp.isInBurstPhase(); }

    @Override public void sendSynthetic(byte[] buf, int off, int len) { udp.send(buf, off, len); }

    @Override public void setBurstPhase(boolean on) { udp.setBurstPhase(on); }

    @Override public void resetBurstCounters() { udp.resetBurstCounters(); }

    @Override public void setMtuProbePhase(boolean on) { udp.setMtuProbePhase(on); }

    @Override public void resetMtuProbeCounters() { udp.resetMtuProbeCounters(); }
}
