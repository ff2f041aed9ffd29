package com.telnemex.core.network.preflight.optimize;

import com.telnemex.core.network.preflight.PreflightConfig;
import com.telnemex.core.network.preflight.spi.TransportControl;
import com.telnemex.core.network.world.netlog.NetLog;

import java.util.ArrayDeque;

/**
 * Coordinate-descent optimizer for transport-tunable axes.
 *
 * <p>Two subclasses:
 * <ul>
 *   <li>{@link Subclass#B1} — a diagonal pacingGapMs+ssthresh step first, then
 *       {@code pacingGapMs} (-1/+1), {@code ssthresh} (-1/+1),
 *       {@code cubicBeta} (-1/+1).
 *   <li>{@link Subclass#B3} — {@code keepaliveMs} (-1/+1), then
 *       {@code pacingGapMs} (-1/+1).
 * </ul>
 *
 * <p>Stop rule: 3 consecutive candidates without an improvement of more than
 * 3 points, or the candidate queue is exhausted.
 */
public final class Optimizer {

    public enum Subclass { B1, B3 }

    /** A candidate parameter set for one optimizer step. */
    public static final class Variant {
        public final int    pacingGapMs;
        public final int    ssthresh;
        public final double cubicBeta;
        public final int    keepaliveMs;
        public Variant(int pacingGapMs, int ssthresh, double cubicBeta, int keepaliveMs) {
            this.pacingGapMs = pacingGapMs;
            this.ssthresh    = ssthresh;
            this.cubicBeta   = cubicBeta;
            this.keepaliveMs = keepaliveMs;
        }
    }

    private static final int AX_PACING   = 0;
    private static final int AX_SSTHRESH = 1;
    private static final int AX_BETA     = 2;
    private static final int AX_KEEPALIVE = 3;
    private static final int AX_DIAG     = 4;

    private final TransportControl transport;
    private final NetLog.Session   nl;

    // Current index per axis (into the corresponding discrete checkpoint arrays).
    private int pIdx, sIdx, bIdx, kIdx;

    /**
     * Filled once in the constructor and never refilled, so each axis/direction is tried at most
     * once per optimizer.
     */
    private final ArrayDeque<int[]> queue = new ArrayDeque<>(); // {axis, ±1} or {AX_DIAG, 0}

    private double      bestScore = -1.0;
    private int         stall     = 0;
    private boolean     done      = false;

    // State of the candidate awaiting record().
    private int[]  pending;       // {axis, direction}
    private int    pendingP, pendingS, pendingB, pendingK;
    private int    stepNo = 0;

    public Optimizer(TransportControl transport, Subclass subclass, NetLog.Session nl) {
        this.transport = transport;
        this.nl        = nl;
        // Starting checkpoints. A default that is not found exactly in its array starts at index
        // 0.
        this.pIdx = indexOf(PreflightConfig.PACING_GAP_MS,           5);
        this.sIdx = indexOf(PreflightConfig.SSTHRESH_CHECKPOINTS,    16);
        this.bIdx = indexOf(PreflightConfig.CUBIC_BETA_CHECKPOINTS,  0.6);
        this.kIdx = indexOf(PreflightConfig.KEEPALIVE_MS,            10_000);
        buildQueue(subclass);
    }

    private void buildQueue(Subclass subclass) {
        if (subclass == Subclass.B3) {
            // B3: keepalive ±1, then pacing ±1.
            queue.add(new int[]{AX_KEEPALIVE, -1});
            queue.add(new int[]{AX_KEEPALIVE,  1});
            queue.add(new int[]{AX_PACING,    -1});
            queue.add(new int[]{AX_PACING,     1});
            // No diagonal step for B3.
        } else {
            // The diagonal always moves both pacing and ssthresh up one checkpoint; its second
            // element is ignored.
            queue.add(new int[]{AX_DIAG, 0});           // diagonal pacing+ssthresh first
            queue.add(new int[]{AX_PACING,   -1});
            queue.add(new int[]{AX_PACING,    1});
            queue.add(new int[]{AX_SSTHRESH, -1});
            queue.add(new int[]{AX_SSTHRESH,  1});
            queue.add(new int[]{AX_BETA,     -1});
            queue.add(new int[]{AX_BETA,      1});
        }
    }

    /** The starting variant, built from the current axis indices. */
    public Variant baseline() {
        return variantOf(pIdx, sIdx, bIdx, kIdx);
    }

    /** Set the baseline score from the just-finished baseline window. */
    public void setBaselineScore(double score) {
        // Without this, bestScore stays at -1.0 and any first candidate scoring above 2.0 is
        // promoted.
        this.bestScore = score;
    }

    /**
     * Activate the next candidate variant. Applies it to the transport and
     * returns true if there is a candidate to test; returns false when the
     * optimizer is done (stall cap reached or queue exhausted).
     */
    public boolean advance() {
        if (done) return false;
        while (!queue.isEmpty()) {
            // Checked before each poll: after 3 consecutive record() calls without promotion, no
            // further candidates are applied. stall only changes in record().
            if (stall >= 3) {
                done = true; return false;
            }
            final int[] cand = queue.poll();
            int np = pIdx, ns = sIdx, nb = bIdx, nk = kIdx;
            switch (cand[0]) {
                // Steps are relative to the current indices, which move on promotion, so later
                // candidates search around the latest best.
                case AX_PACING:    np = pIdx + cand[1]; break;
                case AX_SSTHRESH:  ns = sIdx + cand[1]; break;
                case AX_BETA:      nb = bIdx + cand[1]; break;
                case AX_KEEPALIVE: nk = kIdx + cand[1]; break;
                case AX_DIAG:      np = pIdx + 1; ns = sIdx + 1; break;
            }
            // Out-of-range candidates are dropped without being applied and without counting as a
            // stall.
            if (!inRange(np, ns, nb, nk)) continue;
            // A snapshot of the applied indices, so record() promotes exactly what was measured.
            this.pending  = cand;
            this.pendingP = np;
            this.pendingS = ns;
            this.pendingB = nb;
            this.pendingK = nk;
            final Variant v = variantOf(np, ns, nb, nk);
            applyVariant(v);
            stepNo++;
            logStep(cand[0], v);
            return true;
        }
        // Once done, every later advance() returns false.
        done = true;
        return false;
    }

    /** Record the just-finished candidate's score. Promotes or stalls. */
    public void record(double score) {
        // Ignored when no candidate is pending, e.g. before the first advance() or on a second
        // call for the same candidate.
        if (pending == null) return;
        // Improvement must be strictly more than 3 points. With best 70, a score of 73 stalls and
        // 73.5 promotes.
        if (score > bestScore + 3.0) {
            bestScore = score;
            pIdx = pendingP;
            sIdx = pendingS;
            bIdx = pendingB;
            kIdx = pendingK;
            stall = 0;
        } else {
            stall++;
        }
        pending = null;
    }

    public Variant best() {
        return variantOf(pIdx, sIdx, bIdx, kIdx);
    }

    public double bestScore() { return bestScore; }

    private Variant variantOf(int p, int s, int b, int k) {
        return new Variant(
                PreflightConfig.PACING_GAP_MS[p],
                PreflightConfig.SSTHRESH_CHECKPOINTS[s],
                PreflightConfig.CUBIC_BETA_CHECKPOINTS[b],
                PreflightConfig.KEEPALIVE_MS[k]
        );
    }

    private void applyVariant(Variant v) {
        if (transport == null) return;
        transport.resetCongestionState(v.ssthresh, v.pacingGapMs);
        transport.setCubicBeta(v.cubicBeta);
        transport.setKeepaliveIntervalMs(v.keepaliveMs);
        // Burst counters are reset after the new settings are applied, so the burst counts start
        // fresh for this candidate.
        transport.resetBurstCounters();
    }

    private void logStep(int axis, Variant v) {
        if (nl == null) return;
        nl.evt("PREFLIGHT", "NET_PF_OPTIMIZER_STEP",
                "step",         stepNo,
                "axis",         axisName(axis),
                "pacingGapMs",  v.pacingGapMs,
                "ssthresh",     v.ssthresh,
                "cubicBeta",    v.cubicBeta,
                "keepaliveMs",  v.keepaliveMs,
                "bestScore",    bestScore,
                "stall",        stall);
    }

    private static String axisName(int axis) {
        switch (axis) {
            case AX_PACING:    return "pacing";
            case AX_SSTHRESH:  return "ssthresh";
            case AX_BETA:      return "cubicBeta";
            case AX_KEEPALIVE: return "keepalive";
            case AX_DIAG:      return "diagonal";
            default:           return "?";
        }
    }

    /**
     * All four indices are checked, although a candidate changes at most two.
     */
    private static boolean inRange(int p, int s, int b, int k) {
        return p >= 0 && p < PreflightConfig.PACING_GAP_MS.length
            && s >= 0 && s < PreflightConfig.SSTHRESH_CHECKPOINTS.length
            && b >= 0 && b < PreflightConfig.CUBIC_BETA_CHECKPOINTS.length
            && k >= 0 && k < PreflightConfig.KEEPALIVE_MS.length;
    }

    /**
     * Returns 0 when the value is absent.
     */
    private static int indexOf(int[] arr, int val) {
        for (int i = 0; i < arr.length; i++) if (arr[i] == val) return i;
        return 0;
    }
    private static int indexOf(double[] arr, double val) {
        for (int i = 0; i < arr.length; i++) if (arr[i] == val) return i;
        return 0;
    }
}
