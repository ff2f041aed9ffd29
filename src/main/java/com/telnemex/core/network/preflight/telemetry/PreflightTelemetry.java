package com.telnemex.core.network.preflight.telemetry;

import com.telnemex.core.network.preflight.PathMethod;
import com.telnemex.core.network.preflight.scoring.Score;
import com.telnemex.core.network.preflight.spi.MetricsSource;
import com.telnemex.core.network.world.netlog.NetLog;

/**
 * Эмиттер телеметрии preflight-аудита. Каждый вызов пишет одно событие через
 * {@link NetLog.Session}; payload — плоские kv. Вызов с {@code nl==null} — no-op.
 */
public final class PreflightTelemetry {

    private PreflightTelemetry() {}

    /** Имена событий. */
    public static final String EV_START = "NET_PF_START";
    public static final String EV_SHADOW = "NET_PF_SHADOW";
    public static final String EV_OUTCOME = "NET_PF_OUTCOME";

    /** Исход join. */
    public enum JoinOutcome { PASS, FAIL, RELAY, ABORTED }

    /**
     * Sentinel сабфактора в kv-выводе, когда значение недоступно
     * ({@code NaN} в {@code Score.perFactor}).
     */
    public static final double ABSENT_FACTOR = -1.0d;

    /** Начало аудита. */
    public static void start(NetLog.Session nl, String profileVersion,
            String networkFingerprint) {
        if (nl == null) return;
        nl.evt("PREFLIGHT", EV_START, startKv(profileVersion, networkFingerprint));
    }

    /**
     * Теневая оценка пути: {@code s} — скор, {@code m} — снимок метрик,
     * {@code sessionMs} — длительность сессии, {@code peer} — необязательный идентификатор пира.
     */
    public static void shadow(NetLog.Session nl, PathMethod method, Score s,
            MetricsSource m, long sessionMs, String peer) {
        if (nl == null) return;
        // s and m must be non-null here, because shadowKv reads their fields without null checks.
        nl.evt("PREFLIGHT", EV_SHADOW, withPeer(shadowKv(method, s, m, sessionMs), peer));
    }

    /** Исход join. */
    public static void outcome(NetLog.Session nl, JoinOutcome outcome, PathMethod method,
            long timeToStableMs, boolean relayUsed, long durationMs, boolean dropoutUnder90,
            boolean preflightEnabled, String reason, String peer) {
        if (nl == null) return;
        nl.evt("PREFLIGHT", EV_OUTCOME, withPeer(outcomeKv(outcome, method, timeToStableMs, relayUsed,
                durationMs, dropoutUnder90, preflightEnabled, reason), peer));
    }

    /** Дописывает пару "peer" в конец kv, если peer непустой. */
    private static Object[] withPeer(Object[] kv, String peer) {
        // A null or empty peer returns the same array unchanged, so the event carries no "peer"
        // key at all.
        if (peer != null && peer.length() != 0) {
            // The pair is appended last so the fixed key order stays intact; start's 4 entries
            // would become 6.
            Object[] out = new Object[kv.length + 2];
            System.arraycopy(kv, 0, out, 0, kv.length);
            out[kv.length] = "peer";
            out[kv.length + 1] = peer;
            return out;
        }
        return kv;
    }

    // --- сборка плоских kv ---

    public static Object[] startKv(String profileVersion, String networkFingerprint) {
        // Null strings become "" so every key always has a non-null value in the payload.
        return new Object[]{
                "profileVersion", profileVersion == null ? "" : profileVersion,
                "fingerprint", networkFingerprint == null ? "" : networkFingerprint
        };
    }

    public static Object[] shadowKv(PathMethod method, Score s, MetricsSource m, long sessionMs) {
        // perFactor may be null or shorter than six; factor() maps those slots to the sentinel.
        double[] pf = s.perFactor;
        return new Object[]{
                "method", method == null ? "?" : method.name(),
                "score", s.value,
                "cls", s.cls == null ? "?" : s.cls.name(),
                "sw", s.activeSumW,
                "reason", s.reason == null ? "" : s.reason,
                // пофакторный вклад (0 loss, 1 burst, 2 reverse, 3 stab, 4 rtt, 5 jitter);
                // недоступный сабфактор (NaN) → ABSENT_FACTOR
                "fLoss", factor(pf, 0),
                "fBurst", factor(pf, 1),
                "fReverse", factor(pf, 2),
                "fStability", factor(pf, 3),
                "fRtt", factor(pf, 4),
                "fJitter", factor(pf, 5),
                // сырые метрики
                "lossPpm", m.lossPpm(),
                "srtt", m.srttMs(),
                "jitter", m.jitterMs(),
                "cwnd", m.cwnd(),
                "reverseBytes", m.reverseBytes(),
                "hadReverse", m.hadReverseTraffic(),
                "burstSend", m.burstSendCount(),
                "stabN", m.stabilitySampleCount(),
                "sessionMs", sessionMs,
                "e1", Boolean.TRUE
        };
    }

    public static Object[] outcomeKv(JoinOutcome outcome, PathMethod method, long timeToStableMs,
            boolean relayUsed, long durationMs, boolean dropoutUnder90, boolean preflightEnabled,
            String reason) {
        return new Object[]{
                "outcome", outcome == null ? "?" : outcome.name(),
                "method", method == null ? "?" : method.name(),
                "timeToStableMs", timeToStableMs,
                "relayUsed", relayUsed,
                "durationMs", durationMs,
                "dropoutUnder90", dropoutUnder90,
                "preflightEnabled", preflightEnabled,
                "reason", reason == null ? "" : reason
        };
    }

    /**
     * Сабфактор {@code i} → реальное число либо {@link #ABSENT_FACTOR}
     * для недоступного ({@code NaN} или вне массива).
     */
    private static Object factor(double[] pf, int i) {
        // A null array or an index past the end counts as absent, just like a NaN entry.
        double v = (pf != null && i < pf.length) ? pf[i] : Double.NaN;
        // Real values and the sentinel are both boxed as Double, so readers can always cast to
        // Number.
        return Double.isNaN(v) ? ABSENT_FACTOR : v;
    }
}
