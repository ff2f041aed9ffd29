package com.telnemex.core.network.preflight;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * Итог preflight-аудита: исход, выбранный путь и параметры транспорта.
 * {@link Outcome#FALLBACK} означает, что preflight не дал результата и
 * применяется прежняя настройка сети.
 */
public final class AuditResult {
    /**
     * fallback() builds only FALLBACK; every other outcome comes through the public constructor,
     * which checks nothing.
     */
    public enum Outcome { FALLBACK, PASS, FAIL, RELAY, CANCELLED }

    public final Outcome outcome;
    /** {@code null} для {@link Outcome#FALLBACK}. */
    public final PathMethod method;
    /** {@code null} для {@link Outcome#FALLBACK}. */
    public final InetSocketAddress endpoint;
    /** {@code null} для {@link Outcome#FALLBACK}. */
    public final DatagramSocket liveSocket;
    /**
     * In a FALLBACK result every number from here down is zero, so read them only after
     * isFallback() returns false.
     */
    public final int ssthresh;
    public final int cwnd;
    public final int pacingGapMs;
    public final double cubicBeta;
    public final int mtuConfirmed;
    public final int keepaliveMs;
    public final long drainDeadlineMs;
    public final double finalScore;
    public final String reason;

    public AuditResult(Outcome outcome, PathMethod method, InetSocketAddress endpoint,
                       DatagramSocket liveSocket, int ssthresh, int cwnd, int pacingGapMs,
                       double cubicBeta, int mtuConfirmed, int keepaliveMs, long drainDeadlineMs,
                       double finalScore, String reason) {
        this.outcome = outcome; this.method = method; this.endpoint = endpoint;
        this.liveSocket = liveSocket; this.ssthresh = ssthresh; this.cwnd = cwnd;
        this.pacingGapMs = pacingGapMs; this.cubicBeta = cubicBeta; this.mtuConfirmed = mtuConfirmed;
        this.keepaliveMs = keepaliveMs; this.drainDeadlineMs = drainDeadlineMs;
        this.finalScore = finalScore; this.reason = reason;
    }

    /** Результат FALLBACK с заданной причиной; остальные поля пустые. */
    public static AuditResult fallback(String reason) {
        // Method, endpoint and liveSocket are null and all numbers are zero; reason is the only
        // data carried.
        return new AuditResult(Outcome.FALLBACK, null, null, null,
                0, 0, 0, 0.0, 0, 0, 0L, 0.0, reason);
    }

    public boolean isFallback() {
        return outcome == Outcome.FALLBACK;
    }
}
