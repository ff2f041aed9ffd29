package com.telnemex.core.network.preflight.scoring;

/**
 * Датчик для f_stability: EWMA сглаженного SRTT (mu) и EWMA-дисперсии семплов от mu.
 */
public final class StabilityTracker {

    private final double alpha;

    private double mu;
    private double variance;
    private int count;

    /** Дефолтное сглаживание alpha=0.3. */
    public StabilityTracker() {
        this(0.3);
    }

    /**
     * @param alpha вес свежего семпла: {@code EWMA := alpha*x + (1-alpha)*EWMA}
     */
    public StabilityTracker(double alpha) {
        this.alpha = alpha;
    }

    /** Принять семпл SRTT (мс). */
    public void sample(int srttMs) {
        // The first sample seeds mu with zero variance, so a constant series keeps the variance at
        // 0.
        count++;
        if (count == 1) {
            mu = srttMs;
            variance = 0.0;
            return;
        }
        // EWMA mu:=alpha*x+(1-alpha)*mu; дисперсия считается от уже обновлённого mu.
        mu = alpha * srttMs + (1.0 - alpha) * mu;
        // The deviation taken from the updated mu equals (1-alpha)·(x - old mu), e.g. 98 after 172
        // gives -51.8.
        double dev = srttMs - mu;
        variance = alpha * (dev * dev) + (1.0 - alpha) * variance;
    }

    /** EWMA-дисперсия SRTT от mu, мс². */
    public double variance() {
        return variance;
    }

    /** Сглаженный RTT mu, мс. */
    public double mean() {
        return mu;
    }

    /** Число принятых семплов. */
    public int count() {
        return count;
    }
}
