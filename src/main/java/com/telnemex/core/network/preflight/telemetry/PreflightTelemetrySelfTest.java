/*
 * Builds flat key/value payloads through PreflightTelemetry with a stub metrics source, then
 * checks that the required keys are present and that values come through unchanged. main runs
 * three checks in a fixed order. Each check records misses through assertTrue into one shared
 * counter instead of throwing, so later checks still run. main prints the total and exits with
 * code 1 when any check failed.
 */
package com.telnemex.core.network.preflight.telemetry;

import com.telnemex.core.network.preflight.PathMethod;
import com.telnemex.core.network.preflight.scoring.Score;
import com.telnemex.core.network.preflight.scoring.ScoreEngine;
import com.telnemex.core.network.preflight.scoring.StabilityTracker;
import com.telnemex.core.network.preflight.spi.MetricsSource;

/**
 * Самопроверка полноты kv-payload событий {@link PreflightTelemetry};
 * запускается через {@link #main(String[])}, при ошибках завершает процесс с кодом 1.
 */
public final class PreflightTelemetrySelfTest {

    private PreflightTelemetrySelfTest() {}

    /**
     * Static and never reset, so it sums failures across every check that main runs during one
     * process.
     */
    private static int failures = 0;

    /** Mock {@link MetricsSource} с задаваемыми метриками. */
    private static final class MockMetrics implements MetricsSource {
        /**
         * Fields hold the values the getters return. The burst counters have no setter, so they
         * always stay 0; the absent-factor check depends on that.
         */
        private int lossPpm;
        private int srttMs;
        private int jitterMs;
        /**
         * Defaults to 16 so that a stub that never calls cwnd() still reports a non-zero window.
         */
        private int cwnd = 16;
        private long reverseBytes;
        private boolean hadReverse;
        private long burstAck;
        private long burstSend;
        private long burstRetransmit;
        private double stabilityVar;
        private int stabilitySamples;

        MockMetrics loss(int ppm) { lossPpm = ppm; return this; }
        MockMetrics srtt(int ms) { srttMs = ms; return this; }
        MockMetrics jitter(int ms) { jitterMs = ms; return this; }
        MockMetrics cwnd(int c) { cwnd = c; return this; }
        MockMetrics reverse(boolean had, long bytes) { hadReverse = had; reverseBytes = bytes; return this; }
        MockMetrics stability(double var, int samples) { stabilityVar = var; stabilitySamples = samples; return this; }

        @Override public int lossPpm() { return lossPpm; }
        @Override public int srttMs() { return srttMs; }
        @Override public int jitterMs() { return jitterMs; }
        @Override public int cwnd() { return cwnd; }
        @Override public long reverseBytes() { return reverseBytes; }
        @Override public boolean hadReverseTraffic() { return hadReverse; }
        @Override public long burstAckCount() { return burstAck; }
        @Override public long burstSendCount() { return burstSend; }
        @Override public long burstRetransmitCount() { return burstRetransmit; }
        /**
         * MTU probe counters are fixed at 0 because the payloads under test never read them.
         */
        @Override public long mtuProbeSendCount() { return 0L; }
        @Override public long mtuProbeAckCount() { return 0L; }
        @Override public double srttEwmaVarianceMs2() { return stabilityVar; }
        @Override public int stabilitySampleCount() { return stabilitySamples; }
    }

    public static void main(String[] args) {
        testShadowKvCompleteness();
        testShadowAbsentFactorSentinel();
        testOutcomeKvCompleteness();
        if (failures > 0) {
            System.err.println("SELF-TEST FAILED: " + failures + " assertion(s)");
            System.exit(1);
        }
        System.out.println("PreflightTelemetrySelfTest: ALL PASSED");
    }

    private static void testShadowKvCompleteness() {
        // стабильная серия (низкая вариация)
        StabilityTracker stab = new StabilityTracker();
        // Ten equal samples of 20 give a steady series; its variance and count are passed into the
        // stub so the engine scores stability from real tracker output.
        for (int i = 0; i < 10; i++) stab.sample(20);
        MockMetrics m = new MockMetrics()
                .loss(0).srtt(20).jitter(1).cwnd(32)
                .reverse(true, 1 << 20)
                .stability(stab.variance(), stab.count());

        Score s = new ScoreEngine().computeScore(m, PathMethod.ICE_DIRECT);
        // 40000L is passed only to check that it ends up under the sessionMs key.
        Object[] kv = PreflightTelemetry.shadowKv(PathMethod.ICE_DIRECT, s, m, 40000L);

        String[] required = {"method", "score", "cls", "sw", "reason",
                "fLoss", "fBurst", "fReverse", "fStability", "fRtt", "fJitter",
                "lossPpm", "srtt", "jitter", "cwnd", "reverseBytes",
                "hadReverse", "burstSend", "stabN", "sessionMs"};
        for (int i = 0; i < required.length; i++) {
            assertTrue("shadow: присутствует ключ '" + required[i] + "'", has(kv, required[i]));
        }
        // eq uses equals on the boxed values, so this passes only if the payload keeps the same
        // numeric type as Score.activeSumW, not just an equal number.
        assertTrue("shadow: sw == активная Σw движка", eq(val(kv, "sw"), s.activeSumW));
        assertTrue("shadow: score == score движка", eq(val(kv, "score"), s.value));
        // A missing key gives NaN through asDouble, and NaN >= 0.0 is false, so this fails both
        // when fLoss is missing and when it is the -1.0 sentinel.
        assertTrue("shadow: fLoss присутствует и не сентинел",
                asDouble(val(kv, "fLoss")) >= 0.0 && !Double.isNaN(asDouble(val(kv, "fLoss"))));
        assertTrue("shadow: e1==true (пассивный Э1)", Boolean.TRUE.equals(val(kv, "e1")));
        System.out.println("shadow-complete: keys OK, sw=" + val(kv, "sw") + " score=" + val(kv, "score"));
    }

    /**
     * Only one stability sample is given, and the burst counters are left at 0. The check expects
     * both of those subfactors to come out as ABSENT_FACTOR rather than NaN.
     */
    private static void testShadowAbsentFactorSentinel() {
        // warm-up: один сэмпл стабильности, burst-счётчики нулевые
        MockMetrics m = new MockMetrics()
                .loss(70230).srtt(124).jitter(22).cwnd(16)
                .reverse(true, 9_512_139L).stability(0.0, 1);

        Score s = new ScoreEngine().computeScore(m, PathMethod.ICE_DIRECT);
        Object[] kv = PreflightTelemetry.shadowKv(PathMethod.ICE_DIRECT, s, m, 8000L);
        assertTrue("absent: fBurst == сентинел ABSENT_FACTOR",
                asDouble(val(kv, "fBurst")) == PreflightTelemetry.ABSENT_FACTOR);
        assertTrue("absent: fStability == сентинел (warm-up, 1 сэмпл)",
                asDouble(val(kv, "fStability")) == PreflightTelemetry.ABSENT_FACTOR);
        String[] fx = {"fLoss", "fBurst", "fReverse", "fStability", "fRtt", "fJitter"};
        // factor() turns NaN or an out-of-range index into -1.0, so no subfactor value should read
        // as NaN unless its key is missing.
        for (int i = 0; i < fx.length; i++) {
            assertTrue("absent: " + fx[i] + " не NaN", !Double.isNaN(asDouble(val(kv, fx[i]))));
        }
        System.out.println("absent-sentinel: fBurst/fStability == -1.0, без NaN");
    }

    private static void testOutcomeKvCompleteness() {
        // -1L for timeToStableMs stands for a join that never became stable; it is not checked
        // here, only required to be present.
        Object[] kv = PreflightTelemetry.outcomeKv(PreflightTelemetry.JoinOutcome.FAIL, PathMethod.ICE_DIRECT,
                -1L, false, 84023L, true, false, "MC_LOGIN_TIMEOUT");
        String[] required = {"outcome", "method", "timeToStableMs",
                "relayUsed", "durationMs", "dropoutUnder90", "preflightEnabled", "reason"};
        for (int i = 0; i < required.length; i++) {
            assertTrue("outcome: присутствует ключ '" + required[i] + "'", has(kv, required[i]));
        }
        assertTrue("outcome: outcome==FAIL", "FAIL".equals(val(kv, "outcome")));
        assertTrue("outcome: dropoutUnder90==true (умер на 84с < 90с)",
                Boolean.TRUE.equals(val(kv, "dropoutUnder90")));
        // The literal is a long on purpose: durationMs is stored as a Long, and Long.equals
        // rejects an Integer.
        assertTrue("outcome: durationMs пробрасывается сырьём", eq(val(kv, "durationMs"), 84023L));
        assertTrue("outcome: preflightEnabled пробрасывается (A/B control/treatment)",
                Boolean.FALSE.equals(val(kv, "preflightEnabled")));
        System.out.println("outcome-complete: keys OK, outcome=" + val(kv, "outcome"));
    }

    private static boolean has(Object[] kv, String key) {
        return indexOf(kv, key) >= 0;
    }

    private static Object val(Object[] kv, String key) {
        int i = indexOf(kv, key);
        return i >= 0 ? kv[i + 1] : null;
    }

    private static int indexOf(Object[] kv, String key) {
        // Stepping by 2 tests only key slots, so a value equal to the key is never matched. The i
        // + 1 bound skips a trailing key that has no value.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (key.equals(kv[i])) return i;
        }
        return -1;
    }

    /**
     * Any non-number, including the null that val returns for a missing key, becomes NaN so that
     * numeric comparisons fail.
     */
    private static double asDouble(Object v) {
        return v instanceof Number ? ((Number) v).doubleValue() : Double.NaN;
    }

    private static boolean eq(Object a, Object b) {
        // A null left side (a missing key) always counts as unequal, even when the expected value
        // is also null.
        return a != null && a.equals(b);
    }

    private static void assertTrue(String what, boolean cond) {
        if (!cond) {
            failures++;
            System.err.println("  ASSERT FAIL: " + what);
        }
    }
}
