package com.telnemex.core.network.preflight;

/**
 * Способ построения пути к пиру со штрафом для скоринга.
 */
public enum PathMethod {
    ICE_DIRECT(PreflightConfig.PENALTY_ICE_DIRECT),

    DIRECT_PUBLIC(PreflightConfig.PENALTY_DIRECT_PUBLIC),

    RELAY_ASYM(PreflightConfig.PENALTY_RELAY_ASYM),

    RELAY2RELAY(PreflightConfig.PENALTY_RELAY2RELAY),

    TURN(PreflightConfig.PENALTY_TURN);

    /**
     * The value comes from PreflightConfig: 0 for the direct methods, rising to 15 for TURN.
     */
    private final double penalty;

    PathMethod(double penalty) {
        this.penalty = penalty;
    }

    /** Штраф метода. */
    public double penalty() {
        return penalty;
    }
}
