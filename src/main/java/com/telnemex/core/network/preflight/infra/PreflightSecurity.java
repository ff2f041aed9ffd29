package com.telnemex.core.network.preflight.infra;

import com.telnemex.core.network.preflight.spi.PunchController;

import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Preflight security guards: endpoint verification and abuse prevention.
 *
 * <ul>
 *   <li><b>Endpoint verification</b>: a burst may ONLY target the endpoint
 *       verified by the {@link PunchController}.</li>
 *   <li><b>Per-peer rate limit</b>: Preflight requests are rate-limited per peer
 *       within a sliding window.</li>
 *   <li><b>Concurrency</b>: a single active cycle at a time.</li>
 * </ul>
 */
public final class PreflightSecurity {

    /** Sliding window for per-peer request counting (ms). */
    private static final long PEER_MIN_SPACING_MS = 60_000L;

    /** Per-peer timestamps of recorded requests. */
    private final Map<String, Deque<Long>> requests = new HashMap<String, Deque<Long>>();
    private final AtomicBoolean active = new AtomicBoolean(false);

    /**
     * True if {@code target} is the verified endpoint and may be used for
     * Preflight bursts / synthetic traffic.
     */
    public boolean isBurstTargetAllowed(PunchController punch, InetSocketAddress target) {
        // A null controller or no verified endpoint denies every target, including null.
        // InetSocketAddress.equals requires both address and port to match.
        InetSocketAddress verified = punch == null ? null : punch.verifiedEndpoint();
        return verified != null && verified.equals(target);
    }

    /**
     * Per-peer rate-limit check. Records nothing; call
     * {@link #recordRequest} after accepting a request.
     *
     * @return true if a Preflight request from {@code peerId} must be refused now
     */
    public synchronized boolean isRateLimited(String peerId) {
        if (peerId == null) return false;
        Deque<Long> q = requests.get(peerId);
        if (q == null) return false;
        // Old entries are dropped before counting. A deque that becomes empty is removed, so idle
        // peers don't accumulate in the map.
        prune(q, now());
        if (q.isEmpty()) { requests.remove(peerId); return false; }
        // limited once 3 requests fall inside the window
        return q.size() >= 3;
    }

    /** Record an accepted Preflight request from {@code peerId}. */
    public synchronized void recordRequest(String peerId) {
        if (peerId == null) return;
        long t = now();
        Deque<Long> q = requests.get(peerId);
        if (q == null) {
            q = new ArrayDeque<Long>();
            requests.put(peerId, q);
        }
        // Pruning on write as well keeps each deque to the current window plus this request.
        prune(q, t);
        q.addLast(t);
    }

    /** Concurrency guard: true if the active cycle slot was acquired. */
    public boolean tryBeginActive() {
        // Compare-and-set lets exactly one caller win. The winner must call endActive, or the slot
        // stays taken.
        return active.compareAndSet(false, true);
    }

    public void endActive() { active.set(false); }

    private static void prune(Deque<Long> q, long nowMs) {
        // Timestamps are appended in order, so the scan stops at the first one inside the window.
        // A request exactly at the cutoff still counts.
        long cutoff = nowMs - PEER_MIN_SPACING_MS;
        Iterator<Long> it = q.iterator();
        while (it.hasNext() && it.next().longValue() < cutoff) it.remove();
    }

    /**
     * Uses wall-clock time, so a clock step changes how long entries stay in the window.
     */
    private static long now() { return System.currentTimeMillis(); }
}
