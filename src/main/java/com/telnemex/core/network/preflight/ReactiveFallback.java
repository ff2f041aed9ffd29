package com.telnemex.core.network.preflight;

/**
 * Реактивный fallback во время сессии: переключение при затяжном stall
 * или если соединение так и не стало стабильным. Для {@code RELAY2RELAY}
 * не срабатывает.
 */
public final class ReactiveFallback {

    /** Решение evaluate. */
    public enum Decision {
        NONE(null),
        FALLBACK_STALL("STALL_SUSTAINED"),
        FALLBACK_NEVER_STABLE("NEVER_STABLE");

        private final String code;

        Decision(String code) { this.code = code; }

        public String code() { return code; }
    }

    /** Момент начала текущего stall, -1 если stall нет. */
    private long stallSinceMs = -1L;

    /** Fallback уже выдан; повторно не срабатывает. */
    private boolean fallbackDone = false;

    /** Включён ли реактивный fallback; {@code userId} не учитывается. */
    public static boolean isTreatment(boolean flagOn, long userId) {
        // userId is ignored and AB_ROLLOUT_PERCENT is not consulted, so the flag alone decides.
        if (!flagOn) return false;
        return true;
    }

    /**
     * Оценка состояния сессии. {@code stallLogged} — stall на текущем тике;
     * {@code everStable} — соединение хоть раз было стабильным;
     * {@code sessionMs} — время от начала сессии.
     *
     * @return решение (FALLBACK_* — не более одного раза)
     */
    public Decision evaluate(PathMethod method, boolean stallLogged, boolean everStable,
                             long sessionMs) {
        // For RELAY2RELAY, or once a fallback has fired, the stall timer is no longer updated.
        if (fallbackDone || method == PathMethod.RELAY2RELAY) return Decision.NONE;
        // stall должен длиться не меньше RF_STALL_FALLBACK_MS
        if (stallLogged) {
            // The stall start is recorded even during the grace period: a stall from 5 s fires at
            // 13 s (13000−5000 ≥ 8000).
            if (stallSinceMs < 0) stallSinceMs = sessionMs;
        } else {
            stallSinceMs = -1L;
        }
        if (sessionMs < PreflightConfig.RF_GRACE_MS) return Decision.NONE;
        // The stall check comes first, so it wins when both conditions hold on the same tick.
        if (stallLogged && stallSinceMs >= 0
                && (sessionMs - stallSinceMs) >= PreflightConfig.RF_STALL_FALLBACK_MS) {
            fallbackDone = true;
            return Decision.FALLBACK_STALL;
        }
        // never_stable: к RF_NEVER_STABLE_MS соединение ни разу не было стабильным
        if (!everStable && sessionMs >= PreflightConfig.RF_NEVER_STABLE_MS) {
            fallbackDone = true;
            return Decision.FALLBACK_NEVER_STABLE;
        }
        return Decision.NONE;
    }

    public boolean isFallbackDone() { return fallbackDone; }
}
