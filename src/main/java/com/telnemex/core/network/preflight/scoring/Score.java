package com.telnemex.core.network.preflight.scoring;

/**
 * ScoreEngine output. {@link #perFactor} is a fixed-length array indexed per
 * factor; {@link Double#NaN} marks factors that were not measured in this run
 * (sample-gate failed).
 */
public final class Score {
    public enum ScoreClass { GREAT, GOOD, MIN, FAIL }

    public final double     value;
    public final ScoreClass cls;
    /**
     * Indices follow ScoreEngine's order: 0 loss, 1 burst, 2 reverse, 3 stability, 4 RTT, 5
     * jitter. Hard-fail scores leave every entry NaN.
     */
    public final double[]   perFactor;        // fixed-length, NaN = not measured
    /**
     * Sum of the weights actually used; 0.0 on every early FAIL.
     */
    public final double     activeSumW;
    public final String     reason;

    public Score(double value, ScoreClass cls, double[] perFactor, double activeSumW, String reason) {
        this.value      = value;
        this.cls        = cls;
        this.perFactor  = perFactor;
        this.activeSumW = activeSumW;
        this.reason     = reason;
    }
}
