package com.telnemex.core.network.preflight;

/**
 * Self-test реактивного фолбэка — только чистая логика {@link ReactiveFallback}. Сценарии:
 * <ol>
 *   <li><b>healthy</b> → 0 фолбэков за все тики;</li>
 *   <li><b>stall</b> → фолбэк ровно один раз (FALLBACK_STALL), дальше гистерезис;</li>
 *   <li><b>never-stable</b> → путь так и не стабилизировался до дедлайна → фолбэк
 *       (FALLBACK_NEVER_STABLE);</li>
 *   <li><b>r2r-нога</b> → ни одного фолбэка (негативный сценарий);</li>
 *   <li><b>гейтинг treatment по флагу</b> (флаги выставляются вручную).</li>
 * </ol>
 *
 * <p>Запускается под plain JDK через {@link #main}, exit 1 при проваленном ассерте. Все тики детерминированы
 * синтетическим {@code nowMs}.
 */
public final class ReactiveFallbackSelfTest {

    private ReactiveFallbackSelfTest() {}

    /** Один прогон; exit 1 при провале. */
    public static void main(String[] args) {
        testHealthyNoTrigger();
        testStallSustainedFires();
        testNeverStableFires();
        testR2RLegNeverFires();
        testHysteresisOnePerSession();
        testTransientStallRecovers();
        testTreatmentGating();
        // Assertions only count failures and never throw, so every scenario runs and the exit code
        // is set once at the end.
        if (failures > 0) {
            System.err.println("SELF-TEST FAILED: " + failures + " assertion(s)");
            System.exit(1);
        }
        System.out.println("ReactiveFallbackSelfTest: ALL PASSED");
    }

    /** 1. Healthy: стабильный ICE-путь все тики → ни одного фолбэка. */
    private static void testHealthyNoTrigger() {
        ReactiveFallback rf = new ReactiveFallback();
        long[] ticks = {4000L, 8000L, 12000L, 20000L, 40000L, 84000L};
        boolean anyTrigger = false;
        for (long t : ticks) {
            // The second flag marks the path as stalled and the third says it has been stable. A
            // stable, unstalled ICE path must stay NONE even at 84000 ms.
            ReactiveFallback.Decision d = rf.evaluate(PathMethod.ICE_DIRECT, false, true, t);
            anyTrigger |= (d != ReactiveFallback.Decision.NONE);
        }
        // Healthy ticks must not use up the hysteresis either, so isFallbackDone stays false.
        assertTrue("healthy: фолбэк не срабатывает", !anyTrigger && !rf.isFallbackDone());
    }

    /** 2. Stall: путь был стабилен, stalled держится достаточно долго → FALLBACK_STALL ровно один раз. */
    private static void testStallSustainedFires() {
        ReactiveFallback rf = new ReactiveFallback();
        // The stall is counted from the 8000 tick: 12000 − 8000 = 4000 ms is under the 8 s window,
        // and 16000 − 8000 = 8000 ms reaches it.
        assertEq("stall @8000 (в grace)", ReactiveFallback.Decision.NONE,
                rf.evaluate(PathMethod.ICE_DIRECT, true, true, 8000L));
        assertEq("stall @12000 (elapsed 4с<8с)", ReactiveFallback.Decision.NONE,
                rf.evaluate(PathMethod.ICE_DIRECT, true, true, 12000L));
        assertEq("stall @16000 (elapsed 8с≥8с)", ReactiveFallback.Decision.FALLBACK_STALL,
                rf.evaluate(PathMethod.ICE_DIRECT, true, true, 16000L));
        assertTrue("stall: reason=STALL_SUSTAINED",
                "STALL_SUSTAINED".equals(ReactiveFallback.Decision.FALLBACK_STALL.code()));
        assertTrue("stall: гистерезис израсходован", rf.isFallbackDone());
    }

    /** 3. Never-stable: путь ни разу не был стабилен → FALLBACK_NEVER_STABLE на дедлайне. */
    private static void testNeverStableFires() {
        ReactiveFallback rf = new ReactiveFallback();
        // A path that was never stable stays NONE at 12000 and 16000 and fires first at the 20000
        // deadline.
        assertEq("neverstable @12000", ReactiveFallback.Decision.NONE,
                rf.evaluate(PathMethod.ICE_DIRECT, false, false, 12000L));
        assertEq("neverstable @16000", ReactiveFallback.Decision.NONE,
                rf.evaluate(PathMethod.ICE_DIRECT, false, false, 16000L));
        assertEq("neverstable @20000 (дедлайн)", ReactiveFallback.Decision.FALLBACK_NEVER_STABLE,
                rf.evaluate(PathMethod.ICE_DIRECT, false, false, 20000L));
        assertTrue("neverstable: reason=NEVER_STABLE",
                "NEVER_STABLE".equals(ReactiveFallback.Decision.FALLBACK_NEVER_STABLE.code()));
    }

    /** 4. R2R-нога: фолбэк не должен сработать ни на одном тике (негативный сценарий). */
    private static void testR2RLegNeverFires() {
        ReactiveFallback rf = new ReactiveFallback();
        boolean anyTrigger = false;
        for (long t : new long[]{8000L, 16000L, 24000L, 40000L}) {
            // The RELAY2RELAY leg is stalled and never stable, and the ticks run past both the
            // stall window and the 20000 deadline. It must still stay NONE.
            anyTrigger |= rf.evaluate(PathMethod.RELAY2RELAY, true, false, t) != ReactiveFallback.Decision.NONE;
        }
        assertTrue("r2r-нога: фолбэк не срабатывает", !anyTrigger);
    }

    /** 5. Гистерезис: ≤ 1 фолбэка за сессию (после FALLBACK_STALL ни stall-, ни never-stable не активны). */
    private static void testHysteresisOnePerSession() {
        ReactiveFallback rf = new ReactiveFallback();
        rf.evaluate(PathMethod.ICE_DIRECT, true, true, 8000L);
        rf.evaluate(PathMethod.ICE_DIRECT, true, true, 12000L);
        ReactiveFallback.Decision fired = rf.evaluate(PathMethod.ICE_DIRECT, true, true, 16000L);
        assertEq("hysteresis: первый фолбэк", ReactiveFallback.Decision.FALLBACK_STALL, fired);
        // Далее и очередной stall, и never-stable-условие — NONE.
        assertEq("hysteresis: второй тик — NONE", ReactiveFallback.Decision.NONE,
                rf.evaluate(PathMethod.ICE_DIRECT, true, true, 20000L));
        // By 40000 the never-stable deadline has passed, but after one fallback an instance
        // returns NONE for any input.
        assertEq("hysteresis: и never-stable тоже не сработает", ReactiveFallback.Decision.NONE,
                rf.evaluate(PathMethod.ICE_DIRECT, false, false, 40000L));
    }

    /** 6. Транзиент-защита: короткий stalled, прерванный восстановлением, не копится до окна. */
    private static void testTransientStallRecovers() {
        ReactiveFallback rf = new ReactiveFallback();
        boolean anyTrigger = false;
        // Stalled and recovered ticks alternate every 4 s. Each recovery restarts the stall count,
        // so no stall lasts the 8 s window.
        anyTrigger |= rf.evaluate(PathMethod.ICE_DIRECT, true, true, 12000L) != ReactiveFallback.Decision.NONE;
        anyTrigger |= rf.evaluate(PathMethod.ICE_DIRECT, false, true, 16000L) != ReactiveFallback.Decision.NONE;
        anyTrigger |= rf.evaluate(PathMethod.ICE_DIRECT, true, true, 20000L) != ReactiveFallback.Decision.NONE;
        anyTrigger |= rf.evaluate(PathMethod.ICE_DIRECT, false, true, 24000L) != ReactiveFallback.Decision.NONE;
        anyTrigger |= rf.evaluate(PathMethod.ICE_DIRECT, true, true, 28000L) != ReactiveFallback.Decision.NONE;
        assertTrue("transient: восстановление рвёт непрерывность → NONE", !anyTrigger);
    }

    /**
     * 7. Гейтинг treatment-руки через {@link ReactiveFallback#isTreatment}: при выключенном флаге — false,
     * при включённом — true.
     */
    private static void testTreatmentGating() {
        assertTrue("treatment: флаг off → false", !ReactiveFallback.isTreatment(false, 123456L));
        assertTrue("treatment: флаг off + userId<=0 → false", !ReactiveFallback.isTreatment(false, 0L));
        // These cases rely on the rollout being 100; any enabled flag must mean treatment.
        assertTrue("treatment: флаг on, ROLLOUT=100 → true", ReactiveFallback.isTreatment(true, 123456L));
        // With the flag on, a user id of 0 or less still counts as treatment.
        assertTrue("treatment: флаг on, userId<=0 → true (деградация)", ReactiveFallback.isTreatment(true, 0L));
    }

    // ---- ассерты ----
    private static int failures = 0;

    private static void assertTrue(String what, boolean cond) {
        if (!cond) {
            failures++;
            System.err.println("  ASSERT FAIL: " + what);
        } else {
            System.out.println("  ok: " + what);
        }
    }

    private static void assertEq(String what, ReactiveFallback.Decision expected, ReactiveFallback.Decision actual) {
        // Reference equality is exact for enum constants. The actual value is added to the label
        // to show what came back on failure.
        assertTrue(what + " (=" + actual + ")", expected == actual);
    }
}
