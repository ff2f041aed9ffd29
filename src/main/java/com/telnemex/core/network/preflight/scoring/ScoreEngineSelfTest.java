/*
 * Runs seven fixed scenarios through one ScoreEngine. Each builds a MockMetrics source with
 * chained setters, sometimes fed by a StabilityTracker that has been given SRTT samples, then
 * scores it for a path method and checks the class, reason, active weight sum and per-factor
 * values. Checks never throw: assertTrue counts misses in the shared static failures counter, so
 * every scenario runs and main sets the exit status only after the last one. Each scenario also
 * prints one line through log, where factor slots 0 to 5 are loss, burst, reverse, stability, rtt
 * and jitter, and NaN marks a factor left out.
 */
package com.telnemex.core.network.preflight.scoring;

import com.telnemex.core.network.preflight.PathMethod;
import com.telnemex.core.network.preflight.spi.MetricsSource;

import java.util.Locale;

/**
 * Самопроверка ScoreEngine. Запускается явным main'ом; при любой провальной проверке
 * процесс завершается с кодом 1.
 *
 * <p>Сценарии:
 * <ol>
 *   <li>устойчивый плохой путь (7% потерь, 16 семплов SRTT): не GREAT, f_loss подавлен,
 *       burst исключён, stability есть, Σw=3.2, итог в коридоре [40,75];</li>
 *   <li>ранний путь (11.6% потерь, 2 семпла): не GREAT, f_loss &lt; 20, stability и burst
 *       исключены, Σw=2.7;</li>
 *   <li>идеальный пассивный путь: GREAT, Σw=3.2;</li>
 *   <li>идеальный путь с burst-пробой: все 6 факторов, Σw=4.7, GREAT;</li>
 *   <li>hard-гейт по потерям: FAIL с причиной LOSS_TOO_HIGH;</li>
 *   <li>нет обратного трафика: FAIL с причиной NO_REVERSE_TRAFFIC;</li>
 *   <li>TURN при одинаковых метриках ниже ICE_DIRECT ровно на 15.</li>
 * </ol>
 */
public final class ScoreEngineSelfTest {

    /**
     * No instances: every member is static and the run starts from main.
     */
    private ScoreEngineSelfTest() {
    }

    /** Последовательность SRTT (мс) для сценария устойчивого плохого пути. */
    private static final int[] UNLUCK337_SRTT = {172, 98, 72, 74, 87, 87, 79, 90, 79, 84, 83, 96, 94, 124, 124, 124};

    /**
     * Shared by all scenarios and only incremented by assertTrue; it is never reset, so one run of
     * main adds up misses from every scenario.
     */
    private static int failures = 0;

    /** Точка входа самопроверки; ненулевой exit, если провалилась хоть одна проверка. */
    public static void main(String[] args) {
        // The same engine instance is passed to every scenario, in the fixed order below.
        ScoreEngine engine = new ScoreEngine();

        testUnluck337Steady(engine);
        testUnluck337Early(engine);
        testPerfectPassive(engine);
        testPerfectWithBurst(engine);
        testLossHardGate(engine);
        testNoReverseGate(engine);
        testPenaltyLowersScore(engine);

        // Exit code 1 on any miss lets a calling script or build step detect failure; otherwise
        // the process prints the pass line and ends normally.
        if (failures > 0) {
            System.err.println("SELF-TEST FAILED: " + failures + " assertion(s)");
            System.exit(1);
        }
        System.out.println("ScoreEngineSelfTest: ALL PASSED");
    }

    /**
     * Feeds all 16 recorded SRTT samples into a default tracker so the stability factor has a full
     * history, then scores 70230 ppm (about 7.0% loss), 124 ms SRTT and 22 ms jitter. No burst()
     * call leaves the burst counters at 0, and the checks expect burst to be absent while
     * stability is present.
     */
    private static void testUnluck337Steady(ScoreEngine engine) {
        StabilityTracker stab = new StabilityTracker();
        for (int i = 0; i < UNLUCK337_SRTT.length; i++) {
            stab.sample(UNLUCK337_SRTT[i]);
        }
        MockMetrics m = new MockMetrics()
                .loss(70230)
                .srtt(124)
                .jitter(22)
                .reverse(true, 9512139L)
                .stability(stab.variance(), stab.count());
        Score s = engine.computeScore(m, PathMethod.ICE_DIRECT);

        log("fieldpeer-steady", s);
        assertTrue("steady: НЕ GREAT (нет слепого раннего коммита, R-05)",
                s.cls != Score.ScoreClass.GREAT && s.value < 85.0);
        assertTrue("steady: f_loss подавлен потерей 7% (<40)", s.perFactor[0] < 40.0);
        assertTrue("steady: Σw==3.2 (Э1 f_burst исключ., f_stability присутствует)",
                approx(s.activeSumW, 3.2, 1e-9));
        assertTrue("steady: score в коридоре класса B [40,75]", s.value >= 40.0 && s.value <= 75.0);
        assertTrue("steady: f_burst отсутствует (NaN)", Double.isNaN(s.perFactor[1]));
        assertTrue("steady: f_stability присутствует", !Double.isNaN(s.perFactor[3]));
    }

    /**
     * Uses only the first two samples of the same sequence. With alpha 0.3 the tracker gives mu =
     * 0.3·98 + 0.7·172 = 149.8 and variance = 0.3·(98 − 149.8)² ≈ 805, with count 2, and the
     * checks expect stability to be excluded at this count. 116279 ppm is about 11.6% loss.
     */
    private static void testUnluck337Early(ScoreEngine engine) {
        StabilityTracker stab = new StabilityTracker();
        stab.sample(172);
        stab.sample(98);
        MockMetrics m = new MockMetrics()
                .loss(116279)
                .srtt(98)
                .jitter(15)
                .reverse(true, 315121L)
                .stability(stab.variance(), stab.count());
        Score s = engine.computeScore(m, PathMethod.ICE_DIRECT);

        log("fieldpeer-early", s);
        assertTrue("early: f_loss очень низкий при 11.6% (<20)", s.perFactor[0] < 20.0);
        assertTrue("early: НЕ GREAT", s.cls != Score.ScoreClass.GREAT);
        assertTrue("early: Σw==2.7 (loss+reverse+rtt+jitter; stability и burst исключ.)",
                approx(s.activeSumW, 2.7, 1e-9));
        assertTrue("early: f_stability отсутствует (warm-up)", Double.isNaN(s.perFactor[3]));
    }

    /**
     * Ten identical 20 ms samples keep mu at 20 and every deviation at 0, so the tracker reports
     * variance 0 with count 10. Together with zero loss, low RTT and jitter and 1 MiB of reverse
     * traffic, this is the best passive case.
     */
    private static void testPerfectPassive(ScoreEngine engine) {
        StabilityTracker stab = new StabilityTracker();
        for (int i = 0; i < 10; i++) {
            stab.sample(20);
        }
        MockMetrics m = new MockMetrics()
                .loss(0)
                .srtt(20)
                .jitter(1)
                .reverse(true, 1048576L)
                .stability(stab.variance(), stab.count());
        Score s = engine.computeScore(m, PathMethod.ICE_DIRECT);

        log("perfect-passive", s);
        assertTrue("perfect: GREAT (ранний коммит достижим)", s.cls == Score.ScoreClass.GREAT && s.value >= 85.0);
        assertTrue("perfect: Σw==3.2 (без burst)", approx(s.activeSumW, 3.2, 1e-9));
    }

    /**
     * Uses the same ideal inputs plus burst counters: 198 of 200 acknowledged is 99%. Adding the
     * burst factor is expected to raise the active weight sum from 3.2 to 4.7.
     */
    private static void testPerfectWithBurst(ScoreEngine engine) {
        StabilityTracker stab = new StabilityTracker();
        for (int i = 0; i < 10; i++) {
            stab.sample(20);
        }
        MockMetrics m = new MockMetrics()
                .loss(0)
                .srtt(20)
                .jitter(1)
                .reverse(true, 1048576L)
                .stability(stab.variance(), stab.count())
                .burst(198L, 200L, 2L);
        Score s = engine.computeScore(m, PathMethod.ICE_DIRECT);

        log("perfect+burst", s);
        assertTrue("burst: Σw==4.7 (все 6 факторов)", approx(s.activeSumW, 4.7, 1e-9));
        assertTrue("burst: f_burst присутствует ~99", !Double.isNaN(s.perFactor[1]) && s.perFactor[1] > 95.0);
        assertTrue("burst: GREAT", s.cls == Score.ScoreClass.GREAT);
    }

    /**
     * 850000 ppm is 85% loss. No stability() call leaves variance and sample count at 0, and the
     * check expects a hard FAIL with reason LOSS_TOO_HIGH despite the moderate RTT and jitter.
     */
    private static void testLossHardGate(ScoreEngine engine) {
        MockMetrics m = new MockMetrics()
                .loss(850000)
                .srtt(90)
                .jitter(5)
                .reverse(true, 100000L);
        Score s = engine.computeScore(m, PathMethod.ICE_DIRECT);

        log("loss-hardgate", s);
        assertTrue("hardgate: FAIL", s.cls == Score.ScoreClass.FAIL);
        assertTrue("hardgate: reason=LOSS_TOO_HIGH", "LOSS_TOO_HIGH".equals(s.reason));
    }

    /**
     * Loss is low (10000 ppm, 1%) and RTT is good, but there is no reverse traffic, so the failure
     * reason must come from the reverse gate and not from loss.
     */
    private static void testNoReverseGate(ScoreEngine engine) {
        MockMetrics m = new MockMetrics()
                .loss(10000)
                .srtt(50)
                .jitter(2)
                .reverse(false, 0L);
        Score s = engine.computeScore(m, PathMethod.ICE_DIRECT);

        log("no-reverse", s);
        assertTrue("no-reverse: FAIL", s.cls == Score.ScoreClass.FAIL);
        assertTrue("no-reverse: reason=NO_REVERSE_TRAFFIC", "NO_REVERSE_TRAFFIC".equals(s.reason));
    }

    private static void testPenaltyLowersScore(ScoreEngine engine) {
        StabilityTracker stab = new StabilityTracker();
        for (int i = 0; i < 10; i++) {
            stab.sample(20);
        }
        MockMetrics m = new MockMetrics()
                .loss(0)
                .srtt(20)
                .jitter(1)
                .reverse(true, 1048576L)
                .stability(stab.variance(), stab.count());
        // The same MockMetrics object is scored for both methods, so only the path method differs
        // and the whole 15-point gap must come from it; the 1e-6 tolerance absorbs floating error.
        Score direct = engine.computeScore(m, PathMethod.ICE_DIRECT);
        Score turn = engine.computeScore(m, PathMethod.TURN);

        log("penalty-turn", turn);
        assertTrue("penalty: TURN ниже ICE_DIRECT ровно на penalty(TURN)",
                approx(direct.value - turn.value, 15.0, 1e-6));
    }

    /**
     * Records a miss instead of throwing, so later checks and scenarios still run and print their
     * messages.
     */
    private static void assertTrue(String what, boolean cond) {
        if (!cond) {
            failures++;
            System.err.println("  ASSERT FAIL: " + what);
        }
    }

    /**
     * Absolute tolerance check; weight sums such as 3.2 use 1e-9 because sums of doubles rarely
     * equal a decimal literal exactly.
     */
    private static boolean approx(double a, double b, double eps) {
        return Math.abs(a - b) <= eps;
    }

    /**
     * Locale.ROOT keeps '.' as the decimal separator, so the output is the same under any default
     * locale.
     */
    private static void log(String name, Score s) {
        System.out.println(String.format(Locale.ROOT,
                "%-18s score=%6.2f cls=%-5s Sw=%.2f reason=%-18s f=[loss=%s burst=%s rev=%s stab=%s rtt=%s jit=%s]",
                name, s.value, s.cls, s.activeSumW, s.reason,
                fmt(s.perFactor[0]), fmt(s.perFactor[1]), fmt(s.perFactor[2]),
                fmt(s.perFactor[3]), fmt(s.perFactor[4]), fmt(s.perFactor[5])));
    }

    /**
     * A NaN factor is one the engine left out, and it is printed as -- instead of NaN.
     */
    private static String fmt(double v) {
        return Double.isNaN(v) ? "--" : String.format(Locale.ROOT, "%.1f", v);
    }

    /** Простой мок-источник метрик для самопроверки. */
    private static final class MockMetrics implements MetricsSource {
        private int lossPpm;
        private int srttMs;
        private int jitterMs;
        /**
         * Fixed at 16 with no setter, so every scenario reports the same congestion window.
         */
        private int cwnd = 16;
        private long reverseBytes;
        private boolean hadReverse;
        /**
         * The burst counters stay 0 unless burst() is called; the passive scenarios expect the
         * burst factor to be excluded in that state.
         */
        private long burstAck;
        private long burstSend;
        private long burstRetransmit;
        /**
         * Set from a tracker's variance() and count(); both stay 0 in scenarios that skip
         * stability().
         */
        private double stabilityVar;
        private int stabilitySamples;
        private long mtuProbeAck;
        private long mtuProbeSend;

        /** Устанавливает потерю в ppm. */
        MockMetrics loss(int ppm) {
            // In parts per million, so 70230 means 7.023% loss and 850000 means 85%.
            this.lossPpm = ppm;
            return this;
        }

        /** Устанавливает SRTT в мс. */
        MockMetrics srtt(int ms) {
            this.srttMs = ms;
            return this;
        }

        /** Устанавливает джиттер в мс. */
        MockMetrics jitter(int ms) {
            this.jitterMs = ms;
            return this;
        }

        /** Устанавливает признак/счётчик reverse-трафика. */
        MockMetrics reverse(boolean had, long bytes) {
            // Flag and byte count are set together in one call; the no-reverse scenario passes
            // false with 0 bytes.
            this.hadReverse = had;
            this.reverseBytes = bytes;
            return this;
        }

        /** Устанавливает дисперсию и число семплов для f_stability. */
        MockMetrics stability(double var, int samples) {
            this.stabilityVar = var;
            this.stabilitySamples = samples;
            return this;
        }

        /** Устанавливает счётчики burst-пробы. */
        MockMetrics burst(long ack, long send, long retx) {
            // The retransmit count is stored alongside ack and send; the burst scenario passes 2
            // for it.
            this.burstAck = ack;
            this.burstSend = send;
            this.burstRetransmit = retx;
            return this;
        }

        /** Устанавливает счётчики MTU-пробы. */
        MockMetrics mtuProbe(long ack, long send) {
            this.mtuProbeAck = ack;
            this.mtuProbeSend = send;
            return this;
        }

        /**
         * The getters below only return what the setters stored; the mock computes nothing itself.
         */
        @Override
        public int lossPpm() {
            return lossPpm;
        }

        @Override
        public int srttMs() {
            return srttMs;
        }

        @Override
        public int jitterMs() {
            return jitterMs;
        }

        @Override
        public int cwnd() {
            return cwnd;
        }

        @Override
        public long reverseBytes() {
            return reverseBytes;
        }

        @Override
        public boolean hadReverseTraffic() {
            return hadReverse;
        }

        @Override
        public long burstAckCount() {
            return burstAck;
        }

        @Override
        public long burstSendCount() {
            return burstSend;
        }

        @Override
        public long burstRetransmitCount() {
            return burstRetransmit;
        }

        @Override
        public long mtuProbeSendCount() {
            return mtuProbeSend;
        }

        @Override
        public long mtuProbeAckCount() {
            return mtuProbeAck;
        }

        @Override
        public double srttEwmaVarianceMs2() {
            // Returns the number copied from the tracker at setup, so later samples fed to that
            // tracker do not change what the engine sees.
            return stabilityVar;
        }

        @Override
        public int stabilitySampleCount() {
            return stabilitySamples;
        }
    }
}
