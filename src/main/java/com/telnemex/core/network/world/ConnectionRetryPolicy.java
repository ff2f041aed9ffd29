/*
 * Gives a fixed retry schedule: no wait before the first attempt, then 1000 ms doubling up to 4000
 * ms, fallback once three attempts are reached, and a single step from ICE_DIRECT to TURN_RELAY.
 */
package com.telnemex.core.network.world;

import com.telnemex.protocol.enums.ConnectionMethod;

public final class ConnectionRetryPolicy {

    public static final int MAX_ATTEMPTS = 3;
    private static final int BASE_DELAY_MS = 1000;
    private static final int MAX_DELAY_MS = 4000;

    /** Delay to wait before the given attempt number (1-based). Attempt 1 → no delay. */
    public int getNextDelayMs(int attemptNumber) {
        if (attemptNumber <= 1) return 0;
        // Attempt 2 gives 1000, 3 gives 2000, 4 gives 4000, and 5 gives 8000, which is clamped to
        // 4000.
        int delay = BASE_DELAY_MS << (attemptNumber - 2);
        return Math.min(delay, MAX_DELAY_MS);
    }

    public boolean shouldFallback(int attemptNumber) {
        return attemptNumber >= MAX_ATTEMPTS;
    }

    public ConnectionMethod getNextMethod(ConnectionMethod current) {
        if (current == ConnectionMethod.ICE_DIRECT) return ConnectionMethod.TURN_RELAY;
        // There is no further method after TURN_RELAY or any other method, so callers get null.
        return null;
    }
}
