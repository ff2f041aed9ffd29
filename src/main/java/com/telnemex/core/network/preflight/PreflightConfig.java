package com.telnemex.core.network.preflight;

/**
 * Реестр констант preflight: пороги, веса, лимиты и таймауты.
 */
public final class PreflightConfig {
    private PreflightConfig() {}

    // ---------- feature flag ----------

    /** Имя ключа флага, передаваемого через PreflightRequest.preflightEnabled. */
    public static final String FLAG_PREFLIGHT_ENABLED = "preflightEnabled";

    /** Значение флага по умолчанию: preflight выключен. */
    public static final boolean PREFLIGHT_ENABLED_DEFAULT = false;

    // ---------- скоринг / бюджеты ----------

    public static final long BATTLE_BUDGET_MS = 60000L;

    public static final long PHASE_FAST_MS = 3000L;

    public static final long T_PREFLIGHT_E1_MS = 5000L;

    public static final boolean COMMIT_BEST_OVER_BUDGET = true;

    /** Пороги итогового скора. */
    public static final double SCORE_GREAT = 85.0;
    /**
     * The thresholds must stay in descending order: GREAT > GOOD > MIN > HOPELESS.
     */
    public static final double SCORE_GOOD = 60.0;
    public static final double SCORE_MIN = 35.0;
    public static final double SCORE_HOPELESS = 20.0;

    public static final long K_STABLE_MS = 3000L;

    // ---------- пробы ----------

    public static final long T_PROBE_MS = 4000L;

    public static final int    N_BURST_MIN = 50;
    public static final int    F_BURST_MIN = 60;
    public static final double LOSS_L0 = 0.05;
    public static final double LOSS_K = 2.5;
    public static final double LOSS_HARDGATE = 0.8;
    public static final double DRAIN_SRTT_MULT = 2.0;
    public static final long   T_REVERSE_MIN_MS = 3000L;
    public static final long   REVERSE_MIN_BYTES = 1024L;
    public static final long   REVERSE_DIVISOR_BYTES = 512L;
    public static final double STABILITY_ALPHA = 0.3;
    public static final double STABILITY_SIGMA2_REF = 500.0;
    public static final int    N_STABILITY_MIN = 7;
    public static final int RTT_HALF_MS = 150;
    public static final int JITTER_HALF_MS = 30;
    public static final double RTT_JITTER_EXP = 2.0;
    public static final long RF_GRACE_MS = 10000L;

    // ---------- reactive fallback ----------

    /** Пороги реактивного fallback во время сессии. */
    public static final long RF_STALL_FALLBACK_MS = 8000L;
    /**
     * ReactiveFallback checks both thresholds only after RF_GRACE_MS (10 s) has passed.
     */
    public static final long RF_NEVER_STABLE_MS = 20000L;

    public static final int    AB_ROLLOUT_PERCENT = 100;

    /** Штрафы методов пути (см. {@link PathMethod}). */
    public static final double PENALTY_ICE_DIRECT = 0.0;
    public static final double PENALTY_DIRECT_PUBLIC = 0.0;
    public static final double PENALTY_RELAY_ASYM = 5.0;
    public static final double PENALTY_RELAY2RELAY = 10.0;
    public static final double PENALTY_TURN = 15.0;

    // ---------- кандидаты: pacing / ssthresh / CUBIC / keepalive / MTU ----------

    /** Кандидаты интервала pacing, мс. */
    public static final int[] PACING_GAP_MS = {0, 2, 5, 10, 20};

    /** Кандидаты ssthresh. */
    public static final int[] SSTHRESH_CHECKPOINTS = {8, 16, 32, 64};

    /** Кандидаты beta для CUBIC. */
    public static final double[] CUBIC_BETA_CHECKPOINTS = {0.5, 0.6, 0.7};

    /** Кандидаты интервала keepalive, мс. */
    public static final int[] KEEPALIVE_MS = {5000, 10000, 15000};

    /** Значения по умолчанию. */
    public static final int    DEFAULT_PACING_GAP_MS = 5;
    /**
     * Each default is one of the candidates above: 5 ms pacing, ssthresh 16, beta 0.6, keepalive
     * 10000 ms.
     */
    public static final int    DEFAULT_SSTHRESH = 16;
    public static final double DEFAULT_CUBIC_BETA = 0.6;
    public static final int    DEFAULT_KEEPALIVE_MS = 10000;

    public static final int K_STALL = 3;

    public static final double IMPROVE_EPSILON = 3.0;

    /** Параметры поиска MTU (размеры payload в байтах). */
    public static final int        MTU_BASE_PAYLOAD = 1200;
    public static final int[]      MTU_SEARCH_PAYLOAD = {1350, 1450};
    public static final int        MTU_N_PROBE = 5;
    public static final int        MTU_TURN_OVERHEAD = 52;
    public static final int[]      MTU_STEPDOWN_PAYLOAD = {1000, 700};
    public static final double     MTU_PASS_RATIO = 0.66;

    // ---------- повторные пробы / drain / keepalive ----------

    public static final long REPROBE_SYMMETRIC_MS = 5000L;
    public static final long REPROBE_CONE_MS = 7500L;    // x1.5

    public static final long   DRAIN_WINDOW_CAP_MS = 1000L;

    /** Верхняя граница интервала keepalive. */
    public static final long   KEEPALIVE_MAX_MS = 15000L;

    // ---------- кэш ----------

    /** TTL кэша по умолчанию. 24ч. */
    public static final long CACHE_TTL_DEFAULT_MS = 86_400_000L;

    /** TTL кэша для CGNAT. 2ч. */
    public static final long CACHE_TTL_CGNAT_MS = 7_200_000L;

    // ---------- безопасность ----------

    /** Лимит запросов preflight: не более N_MAX за окно. */
    public static final int    RATE_LIMIT_N_MAX = 3;
    /**
     * With N_MAX this allows 3 requests per peer for each 60 000 ms window.
     */
    public static final long                  RATE_LIMIT_WINDOW_MS = 60_000L;

    public static final long                  SIGNALING_TIMEOUT_MS = 2000L;

    /** Параметры generic-профиля трафика. */
    public static final long                  GENERIC_BURST_BYTES = 4_194_304L;
    /**
     * Burst packets use the 1200-byte base payload, so a 4 194 304-byte burst needs 3496 packets.
     */
    public static final int                   GENERIC_BURST_PACKET_BYTES = MTU_BASE_PAYLOAD;
    public static final int                   GENERIC_STEADY_RATE_BPS = 81920;

    // ---------- хост ----------

    public static final int  MAX_GUESTS = 4;

    // ---------- протокол ----------

    public static final long                  INVITE_TTL_MS = 120_000L;

    public static final long                  PREFLIGHT_IN_PROGRESS_MS = 10_000L;

    /** Фактор скоринга: имя, вес и признак участия в сумме весов. */
    public static final class Factor {
        public final String name;
        public final double weight;
        public final boolean active;

        public Factor(String name, double weight, boolean active) {
            this.name = name; this.weight = weight; this.active = active;
        }
    }

    /**
     * The active weights add up to 4.7 (1.0+1.5+1.0+0.5+0.4+0.3), and f_burst carries the largest
     * share.
     */
    public static final Factor[] FACTORS = new Factor[] {
            new Factor("f_loss",      1.0, true),
            new Factor("f_burst",     1.5, true),
            new Factor("f_reverse",   1.0, true),
            new Factor("f_stability", 0.5, true),
            new Factor("f_rtt",       0.4, true),
            new Factor("f_jitter",    0.3, true),
    };

    /** Сумма весов активных факторов. */
    public static double sumActiveWeights(Factor[] factors) {
        double s = 0.0;
        // Inactive factors are skipped; an empty array or one with no active factors returns 0.0.
        for (int i = 0; i < factors.length; i++) if (factors[i].active) s += factors[i].weight;
        return s;
    }
}
