package com.telnemex.core.network.preflight.load;

/**
 * Traffic-profile learning extension point.
 *
 * <p>Currently learns nothing: {@link #observe} ignores samples and
 * {@link #current()} always returns the GENERIC {@link TrafficProfile}.
 */
public final class TrafficProfileLearner {

    /** Hook to record an observed payload size sample; currently a no-op. */
    public void observe(int sizeBytes, boolean outbound, long tsNanos) {
    }

    /** The learned profile; currently always GENERIC. */
    public TrafficProfile current() {
        // Every call returns a new instance, so callers get no shared identity between calls.
        return TrafficProfile.generic();
    }
}
