/*
 * Stateless static helpers; callers measure elapsed time themselves and pass it in.
 */
package com.telnemex.core.ui.animation;

/**
 * Fade helpers shared by the dialogs and overlays: a progress curve from 0 to 1 and an alpha
 * multiplier for ARGB colours.
 */
public final class Easing {

    private Easing() {}

    /**
     * Progress of a fade after elapsedMs of durationMs, eased out (fast start, soft end) and
     * clamped to [0, 1]. A zero or negative duration counts as finished.
     */
    public static float fadeProgress(long elapsedMs, long durationMs) {
        if (durationMs <= 0 || elapsedMs >= durationMs) return 1f;
        if (elapsedMs <= 0) return 0f;
        float t = 1f - (float) elapsedMs / durationMs;
        // Cubic ease-out: 500 ms of 1000 gives t 0.5 and progress 1 - 0.125 = 0.875.
        return 1f - t * t * t;
    }

    /** Scales the alpha channel of an ARGB colour by factor (clamped to [0, 1]); RGB stays. */
    public static int fadeAlpha(int argb, float factor) {
        float f = Math.max(0f, Math.min(1f, factor));
        // The unsigned shift keeps alpha values of 0x80 and above positive; a factor of 0.5 on
        // alpha 0x80 gives 0x40.
        int a = Math.round(((argb >>> 24) & 0xFF) * f);
        return (a << 24) | (argb & 0x00FFFFFF);
    }
}
