package com.telnemex.core.network.preflight;

import com.telnemex.core.network.preflight.scoring.ScoreEngine;

/**
 * Оркестратор preflight. Сейчас — no-op скелет: {@link #run(PreflightRequest)}
 * не запускает проб и всегда возвращает FALLBACK.
 */
public final class PreflightAudition {
    private final ScoreEngine scoreEngine = new ScoreEngine();

    public AuditResult run(PreflightRequest request) {
        // The disabled case uses its own reason, so callers can tell it apart from SKELETON_NOOP.
        if (request == null || !request.preflightEnabled) {
            return AuditResult.fallback("PREFLIGHT_DISABLED");
        }
        return AuditResult.fallback("SKELETON_NOOP");
    }

    public void cancel() {
        // No active preflight session exists in this no-op skeleton.
    }

    public ScoreEngine scoreEngine() {
        return scoreEngine;
    }
}
