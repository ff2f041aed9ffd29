/*
 * Holds the string event codes for Preflight telemetry; the class has no state or behavior, only
 * constants that callers pass as event names alongside the shared phase tag.
 */
package com.telnemex.core.network.preflight.infra;

/**
 * Preflight telemetry event-code constants.
 */
public final class PreflightTelemetry {

    /**
     * The private constructor keeps this constant holder from being instantiated.
     */
    private PreflightTelemetry() { }

    /** Lifecycle-phase tag shared by every Preflight evidence line. */
    public static final String PHASE                          = "P_PREFLIGHT";

    /**
     * Each code's value equals its field name except the last one, so renaming a field leaves the
     * emitted code unchanged unless the string is edited too.
     */
    public static final String NET_PF_START                   = "NET_PF_START";
    public static final String NET_PF_VARIANT_START           = "NET_PF_VARIANT_START";
    public static final String NET_PF_VARIANT_METRIC          = "NET_PF_VARIANT_METRIC";
    public static final String NET_PF_VARIANT_RESULT          = "NET_PF_VARIANT_RESULT";
    public static final String NET_PF_REVERSE_GATE            = "NET_PF_REVERSE_GATE";
    public static final String NET_PF_MTU_PROBE               = "NET_PF_MTU_PROBE";
    public static final String NET_PF_OPTIMIZER_STEP          = "NET_PF_OPTIMIZER_STEP";
    public static final String NET_PF_AXIS_SKIPPED            = "NET_PF_AXIS_SKIPPED";
    public static final String NET_PF_NAT_KEEPALIVE           = "NET_PF_NAT_KEEPALIVE";
    public static final String NET_PF_SELF_INTERFERE          = "NET_PF_SELF_INTERFERE";
    public static final String NET_PF_RATE_LIMITED            = "NET_PF_RATE_LIMITED";
    public static final String NET_PF_STALE                   = "NET_PF_STALE";
    public static final String NET_PF_CACHE_INVALIDATED       = "NET_PF_CACHE_INVALIDATED";
    public static final String NET_PF_PROFILE_ANOMALY         = "NET_PF_PROFILE_ANOMALY";
    public static final String NET_PF_EARLY_EXIT              = "NET_PF_EARLY_EXIT";
    public static final String NET_PF_BUDGET_EXHAUSTED        = "NET_PF_BUDGET_EXHAUSTED";
    public static final String NET_PF_OUTCOME                 = "NET_PF_OUTCOME";
    public static final String NET_PF_CANCELLED               = "NET_PF_CANCELLED";
    /**
     * Unlike the others, this value starts with PREFLIGHT_ instead of NET_PF_, so log searches
     * must match this string rather than the field name.
     */
    public static final String NET_PF_ABUSE_ENDPOINT_MISMATCH = "PREFLIGHT_ABUSE_ENDPOINT_MISMATCH";
}
