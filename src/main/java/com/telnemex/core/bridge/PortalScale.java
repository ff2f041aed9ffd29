package com.telnemex.core.bridge;

public final class PortalScale {
    // Reference logical design width.
    private static final int TARGET_LOGICAL_WIDTH = 960;
    private static final int MIN_FACTOR = 2;
    private static final int MAX_FACTOR = 4;

    private PortalScale() {}

    /**
     * Examples: 1920 gives 2; 2400 gives 3 because Math.round rounds 2.5 up; 3840 gives 4; 1280
     * rounds to 1 and is raised to 2.
     */
    public static int compute(int displayWidth, int displayHeight) {
        // Height is used only in this check. Non-positive sizes fall back to the minimum factor.
        if (displayWidth <= 0 || displayHeight <= 0) return MIN_FACTOR;
        // Integer factor = display width divided by the design width, rounded
        // to the nearest whole number and clamped to [2, 4].
        int f = Math.round(displayWidth / (float) TARGET_LOGICAL_WIDTH);
        if (f < MIN_FACTOR) f = MIN_FACTOR;
        if (f > MAX_FACTOR) f = MAX_FACTOR;
        return f;
    }
}
