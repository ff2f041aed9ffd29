package com.telnemex.core.network.preflight.scoring;

import com.telnemex.core.network.preflight.PathMethod;
import com.telnemex.core.network.preflight.PreflightConfig;
import com.telnemex.core.network.preflight.spi.MetricsSource;

/**
 * Pure-function score engine over a {@link MetricsSource} sample. Source-Method
 * penalty is applied last.
 *
 * <p>Steps:
 * <ol>
 *   <li>Hard-fail short-circuits: {@code lossPpm > 800_000 → FAIL},
 *       {@code !hadReverseTraffic || reverseBytes < 1024 → FAIL}.
 *   <li>Sample-gate each factor independently; skip factors that didn't get
 *       enough samples.
 *   <li>Active-only weight re-normalisation: weights re-normalise so the
 *       sum equals 1.0 over only the active factors that passed the sample gate.
 *   <li>Subtract source-Method penalty, clamp at 0, classify.
 * </ol>
 */
public final class ScoreEngine {

    public Score computeScore(MetricsSource m, PathMethod method) {
        final double[] pf = new double[6];
        for (int i = 0; i < pf.length; i++) pf[i] = Double.NaN;

        // Step 1: hard fails
        final double lossRate = m.lossPpm() / 1_000_000.0;
        // Example: 850_000 ppm is 0.85 and fails. Exactly 800_000 ppm does not.
        if (lossRate > 0.8) {
            return new Score(0.0, Score.ScoreClass.FAIL, pf, 0.0, "LOSS_TOO_HIGH");
        }
        // Both the flag and at least 1024 reverse bytes are required.
        if (!m.hadReverseTraffic() || m.reverseBytes() < 1024L) {
            return new Score(0.0, Score.ScoreClass.FAIL, pf, 0.0, "NO_REVERSE_TRAFFIC");
        }

        // Step 2 + 3: per-factor compute + sample gate; collect active set
        final double[] rawScores   = new double[6];
        final boolean[] gateFired  = new boolean[6];

        // F1 loss — always fires once the run got past the hard fails.
        rawScores[0] = ScoringFactors.fLoss(lossRate);
        gateFired[0] = true;

        // F2 burst — gate by burstSendCount
        final long burstSend = m.burstSendCount();
        rawScores[1] = ScoringFactors.fBurst(m.burstAckCount(), burstSend);
        // The raw burst value is always computed, but it enters pf and the weighting only with at
        // least 50 burst sends.
        gateFired[1] = burstSend >= 50L;

        // F3 reverse — already passed the hard-fail above
        rawScores[2] = ScoringFactors.fReverse(m.hadReverseTraffic(), m.reverseBytes());
        gateFired[2] = true;

        // F4 stability — gate by stabilitySampleCount (>= 7)
        final int stabSamples = m.stabilitySampleCount();
        rawScores[3] = ScoringFactors.fStability(m.srttEwmaVarianceMs2());
        gateFired[3] = stabSamples >= 7;

        // F5 RTT — gate by srttMs > 0
        final int srtt = m.srttMs();
        rawScores[4] = ScoringFactors.fRtt(srtt);
        // An SRTT of 0 is treated as no RTT measurement.
        gateFired[4] = srtt > 0;

        // F6 jitter — always fires
        rawScores[5] = ScoringFactors.fJitter(m.jitterMs());
        gateFired[5] = true;

        // Write back into pf (only for fired factors) and accumulate active set
        double sumW    = 0.0;
        double weighted = 0.0;
        for (int i = 0; i < PreflightConfig.FACTORS.length; i++) {
            if (!gateFired[i]) continue;
            pf[i] = rawScores[i];
            final PreflightConfig.Factor f = PreflightConfig.FACTORS[i];
            // A factor that fired but is inactive still appears in pf and is left out of both
            // weighted and sumW.
            if (f.active) {
                weighted += f.weight * rawScores[i];
                sumW     += f.weight;
            }
        }

        // Re-normalisation example: two counted factors with weights 0.3 and 0.2 scoring 80 and 60
        // give (24 + 12) / 0.5 = 72.
        if (sumW <= 0.0) {
            // No factor fired AND active — refuse to score.
            return new Score(0.0, Score.ScoreClass.FAIL, pf, 0.0, "NO_ACTIVE_FACTORS");
        }

        // Re-normalise weights to the active set
        double score = weighted / sumW;

        // Source-method penalty
        score -= method.penalty();
        // The penalty comes after re-normalisation. Example: 72 with a penalty of 15 gives 57
        // (GOOD to MIN); anything below zero clamps to 0.
        if (score < 0) score = 0;

        final Score.ScoreClass cls = classify(score);
        // On this path the reason is the class name, so a low score yields reason "FAIL" rather
        // than a hard-fail code.
        return new Score(score, cls, pf, sumW, cls.name());
    }

    private static Score.ScoreClass classify(double score) {
        // Lower bounds are inclusive: 85.0 is GREAT, 84.99 is GOOD.
        if (score >= 85.0) return Score.ScoreClass.GREAT;
        if (score >= 60.0) return Score.ScoreClass.GOOD;
        if (score >= 35.0) return Score.ScoreClass.MIN;
        return Score.ScoreClass.FAIL;
    }
}
