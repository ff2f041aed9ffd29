package com.telnemex.core.network.preflight.scoring;

/**
 * Значения компонент скоринга. Чистые static-функции возвращают 0..100.
 *
 * <p>Большинство факторов имеют форму {@code 100/(1+(x/k)^p)}: при x=k значение равно 50.</p>
 */
public final class ScoringFactors {

    /** Полумера f_loss: при потере 5% фактор равен 50. */
    private static final double LOSS_HALF_K = 0.05;

    /** Показатель крутизны loss-кривой. */
    private static final double LOSS_P = 2.5;

    private ScoringFactors() {
    }

    /** f_loss: доля потерь (0..1); отсутствие потерь даёт 100. */
    public static double fLoss(double lossRate) {
        // Zero or negative loss returns 100 directly. Example: 7% gives r = 1.4 and about 30, and
        // 5% gives exactly 50.
        if (lossRate <= 0.0) {
            return 100.0;
        }
        double r = lossRate / LOSS_HALF_K;
        return 100.0 / (1.0 + Math.pow(r, LOSS_P));
    }

    /** f_burst: доля подтверждённых burst-пакетов от отправленных; 0 без отправок. */
    public static double fBurst(long burstAckCount, long burstSendCount) {
        // A non-positive send count returns 0 instead of dividing. An ack count above the send
        // count is clamped to 100.
        if (burstSendCount <= 0) {
            return 0.0;
        }
        double v = 100.0 * ((double) burstAckCount / (double) burstSendCount);
        return clamp(v);
    }

    /** f_reverse: 100·log2(1 + bytes/512), не выше 100; 0 без обратного трафика. */
    public static double fReverse(boolean hadReverse, long reverseBytes) {
        // 512 bytes already give log2(2)·100 = 100, and 256 bytes give ≈ 58.5.
        if (!hadReverse || reverseBytes <= 0) {
            return 0.0;
        }
        double ratio = (double) reverseBytes / 512.0;
        double v = 100.0 * (Math.log(1.0 + ratio) / LOG2);
        return Math.min(100.0, v);
    }

    /** f_stability: штраф за флаппинг SRTT (EWMA-дисперсия, мс²). */
    public static double fStability(double ewmaVariance) {
        if (ewmaVariance <= 0.0) {
            return 100.0;
        }
        // 500 ms² gives 50, and 805 ms² gives ≈ 38.3.
        return 100.0 / (1.0 + ewmaVariance / 500.0);
    }

    /** f_rtt: латентность. Полумера 150 мс. */
    public static double fRtt(int srttMs) {
        if (srttMs <= 0) {
            return 100.0; // неизмеримо ~0 мс — идеально
        }
        double r = (double) srttMs / 150.0;
        return 100.0 / (1.0 + Math.pow(r, 2.0));
    }

    /** f_jitter: нестабильность RTT. Полумера 30 мс. */
    public static double fJitter(int jitterMs) {
        if (jitterMs <= 0) {
            return 100.0;
        }
        double r = (double) jitterMs / 30.0;
        return 100.0 / (1.0 + Math.pow(r, 2.0));
    }

    /**
     * This is a static final initialised at class load, so fReverse can use it above its
     * declaration.
     */
    private static final double LOG2 = Math.log(2.0);

    private static double clamp(double v) {
        if (v < 0.0) return 0.0;
        if (v > 100.0) return 100.0;
        return v;
    }
}
