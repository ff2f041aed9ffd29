/*
 * Runs a reliable, in-order byte channel to a single UDP peer over a socket the caller supplies.
 * Callers build the channel, optionally tune it, call start, then send. send splits data into DATA
 * frames; each frame waits for window room, is recorded in a seq-sorted retransmit map and goes
 * out through sendRaw. A receive thread filters datagrams by peer and magic, delivers DATA in
 * order to the listener, answers with cumulative ACKs plus SACK ranges, and applies the peer's
 * acks, which trim the retransmit map and grow or cut the congestion window. A tick thread resends
 * timed-out frames with backoff, sends PINGs and closes the channel on silence. Sender and
 * congestion state is shared between threads under sendLock, while the receive-side sequence state
 * belongs to the receive thread.
 */
package com.telnemex.core.network.world;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.LockSupport;

/**
 * Minimal reliable, ordered protocol over UDP, used as the transport for
 * world sessions.
 *
 * <p>Frames carry a sequence number and a cumulative ACK; out-of-order
 * frames are buffered on the receiver and advertised back to the sender
 * with SACK ranges so only the actual holes get retransmitted. The send
 * window is governed by a congestion window (CUBIC by default, NewReno
 * AIMD when CUBIC is disabled), with optional pacing. Encryption is
 * delegated to an optional {@link SessionEncryption} applied to DATA
 * payloads, so this class stays a plain reliability layer.
 *
 * <p>Liveness: a tick thread sends a PING every {@link #pingIntervalMs}
 * and tears the channel down after {@link #DEAD_AFTER_MS} of silence or
 * too many retransmits of one frame, reporting a reason to the listener.
 */
public final class ReliableUdp {

    /**
     * Both callbacks run on the channel's own threads. onData runs only on the receive thread, in
     * sequence order. onClosed runs on whichever of the receive or tick threads detects the end. A
     * slow onData therefore delays ACKs and all further receiving.
     */
    public interface Listener {
        /** Bytes arrived in order. {@code data[off..off+len)} is valid for
         * immediate use; the implementation must not retain the array. */
        void onData(byte[] data, int off, int len);

        /** Channel is unusable. {@code reason} is a human-readable string.
         * After this, the socket is closed and {@link #send} throws. */
        void onClosed(String reason);
    }

    // ── wire format ─────────────────────────────────────────────────────
    private static final byte MAGIC_0 = 'M', MAGIC_1 = 'R';
    /**
     * The frame type is the byte at offset 2, and the receive loop skips unknown values. ACK,
     * PING, PONG and FIN frames carry seq 0, and only their ack field is used.
     */
    private static final byte TYPE_DATA = 1, TYPE_ACK = 2, TYPE_PING = 3,
            TYPE_PONG = 4, TYPE_FIN = 5, TYPE_SACK = 6;
    /**
     * Ints are big-endian (see writeInt). A DATA frame is this header plus the payload, or plus
     * the sealed payload when encryption is set. Anything shorter than the header is dropped on
     * receipt.
     */
    private static final int HEADER = 11; // magic(2) type(1) seq(4) ack(4)

    /** Max payload bytes we put in one DATA frame. */
    public static final int MAX_PAYLOAD = 1200;
    /** Tighter payload cap for world links routed via a relay. */
    public static final int RELAY_SAFE_PAYLOAD = 1024;
    /** Ping interval (ms) for links routed via a relay. */
    public static final int RELAY_PING_INTERVAL_MS = 4000;
    // ── congestion control ──────────────────────────────────────────
    // Sliding window sized by cwnd. NewReno: additive increase via an
    // integer credit accumulator, multiplicative decrease on loss.
    private static final int MIN_WINDOW = 8;
    /**
     * This is a hard ceiling applied after every growth step, so cwnd never exceeds 512 frames in
     * flight. Cuts and setSsthresh clamp to the same range.
     */
    private static final int MAX_WINDOW = 512;
    /**
     * The starting cwnd, and the value resetCongestionState returns to. With the initial ssthresh
     * of 128, the channel begins in slow start.
     */
    private static final int INIT_WINDOW = 32;
    /**
     * The initial slow-start exit point. Below it, growth is +1 per acked frame; at or above it,
     * growth follows the AIMD or CUBIC rule.
     */
    private static final int INIT_SSTHRESH = 128;
    /** Max out-of-order frames we will buffer while waiting for a gap to
     * refill. Bounded so a peer cannot grow this without limit; when full,
     * further out-of-order frames are dropped. */
    private static final int MAX_OOO_BUFFER = 512;
    /** Max SACK ranges per frame. Each range is 8 bytes (start:int,
     * end:int), so 16 ranges = 128 B added to a SACK frame. */
    private static final int MAX_SACK_RANGES = 16;
    /** CUBIC: scaling constant C (RFC 9438 uses 0.4). */
    private static final double CUBIC_C = 0.4;
    /** CUBIC: default multiplicative-decrease factor β (RFC 9438 uses 0.7). */
    private static final double CUBIC_BETA_DEFAULT = 0.7;
    private static final boolean CUBIC_FAST_CONVERGENCE = true;
    /** Upper bound on a single pacing gap. 4 ms keeps us well inside the
     * minimum RTO. */
    private static final long PACE_MAX_GAP_NANOS = 4 * 1_000_000L;
    /** Cap on how long a single {@link LockSupport#parkNanos} call will
     * block within {@link #send}. */
    private static final long PACE_MAX_PARK_NANOS = 4 * 1_000_000L;

    private static final int PING_INTERVAL_MS   = 15000;   // default ping cadence (overridable via setPingIntervalMs)
    private static final int DEAD_AFTER_MS      = 45000;   // silence after which the path is declared dead
    private static final int MIN_RTO_MS         = 60;      // lower bound for srtt*2
    private static final int MAX_RTO_MS         = 1500;    // upper bound for srtt*2
    /** Maximum send count of a single unacked frame before we give up
     * and declare the path dead, so a wedged link shows up as a closed
     * channel instead of endless retransmits. */
    private static final int MAX_RETRANSMITS    = 20;
    /**
     * The socket read timeout for the receive loop, so the loop rechecks running at least every
     * 250 ms. This keeps its exit well inside detachSocket's 500 ms join.
     */
    private static final int RECV_TIMEOUT_MS    = 250;
    /** Tick-loop wakeup period (RTO scan, dead-peer check, PING). */
    private static final int TICK_MS            = 20;

    // ── state ───────────────────────────────────────────────────────────
    private final DatagramSocket socket;
    /**
     * Only datagrams whose source address and port both equal this are processed, and all outgoing
     * frames go here.
     */
    private final InetSocketAddress peer;
    private final Listener listener;
    /**
     * Null means DATA payloads travel in plaintext. Control frames are never sealed either way.
     */
    private final SessionEncryption encryption;
    /** Max payload bytes we put in one DATA frame. Mutable via
     * {@link #setMtu}; read on the hot path → volatile. */
    private volatile int maxSendPayload;

    // Sender pacing. Off by default. When on, each DATA frame is spaced
    // from the previous one by srtt/cwnd (or the manual override) using
    // parkNanos before the send, lowering the peak rate.
    private volatile boolean paced = false;
    /**
     * The pacing baseline, on the System.nanoTime scale. 0 means no frame has been paced yet; the
     * first paced send seeds it with the current time.
     */
    private long nextSendAtNanos = 0L;
    private volatile long lastPaceGapNanos = 0L;  // last applied gap (observability)

    // CUBIC congestion control. On by default; when off, growth and
    // cuts follow the NewReno AIMD path.
    private volatile boolean cubicEnabled = true;
    /**
     * Read both by cuts and by CUBIC growth. A change applies to the next cut and the next alpha
     * computation without resetting the epoch.
     */
    private volatile double cubicBeta = CUBIC_BETA_DEFAULT;
    /** Manual override for the pacing gap, in nanoseconds.
     * < 0 (default) → use the auto-computed gap from cwnd/srtt.
     * ≥ 0 → force that exact gap on every send (capped at
     * {@link #PACE_MAX_GAP_NANOS} by {@link #setPacingGapMs}). */
    private volatile long pacingGapOverrideNanos = -1L;

    // sender
    private final Object sendLock = new Object();
    /** Sorted by seq so handleAck can drop a contiguous prefix from the
     * head, and handleSack can find per-seq entries to release. */
    private final TreeMap<Integer, Unacked> unacked = new TreeMap<Integer, Unacked>();
    /**
     * The next DATA sequence number, assigned under sendLock. Int overflow wraps it, and both
     * sides compare seqs by signed difference rather than by direct magnitude.
     */
    private int nextSeq = 0;
    /**
     * The smoothed RTT before any sample. With it the first RTO is 400 ms, and the auto pacing gap
     * at cwnd 32 is 6.25 ms, clipped to 4 ms.
     */
    private int srttMs = 200;
    // cwnd = outstanding-window size in packets. Slow-start +1 per ACK
    // while cwnd<ssthresh, congestion avoidance +1 per cwnd ACKs once
    // cwnd≥ssthresh (via cwndCredits accumulator).
    private int cwnd = INIT_WINDOW;
    /**
     * Changed by loss cuts, setSsthresh and resetCongestionState. Both growth paths read it to
     * choose between slow start and congestion avoidance.
     */
    private int ssthresh = INIT_SSTHRESH;
    /** Accumulator for congestion-avoidance growth in integer form:
     * after cwnd ACKs, increment cwnd by one. */
    private int cwndCredits = 0;
    /** Recovery flag: set after a window cut and cleared once the ack
     * pointer passes {@link #recoverSeq}, so one loss event cuts the
     * window only once. */
    private boolean inRecovery = false;
    /**
     * The highest seq already sent when the window was cut. Recovery ends once the peer's
     * cumulative ack covers it.
     */
    private int recoverSeq = 0;

    // ── CUBIC state (RFC 9438) ────────────────────────────────────────
    // Per-epoch values set up on the first congestion-avoidance ack after
    // a cut; cutWindowCubicLocked resets the epoch.
    private double cubicWMax = 0.0;       // W_max at last cwnd cut
    private double cubicWLastMax = 0.0;   // prior W_max (fast convergence)
    private double cubicOrigin = 0.0;     // curve origin (W_max or cwnd at epoch start)
    private double cubicK = 0.0;          // cube-root translation; 0 when cwnd ≥ W_max
    private long cubicEpochStartMs = 0;   // 0 = fresh epoch (set on next ack)
    private double cubicTcpW = 0.0;       // TCP-friendly equivalent cwnd
    private double cubicCredits = 0.0;    // fractional-packet accumulator for sub-1-per-ack growth

    // receiver
    private int expectedSeq = 0;
    /** Bounded buffer for seqs that arrived ahead of {@link #expectedSeq}.
     * Delivered as soon as the gap fills, and advertised to the sender via
     * SACK so it knows which seqs are missing. */
    private final TreeMap<Integer, byte[]> outOfOrder = new TreeMap<Integer, byte[]>();

    // ── observability counters (sender side: per ReliableUdp instance) ──
    private long startedAtMs;
    /**
     * Counts each DATA frame once, at first send. Retransmits go to retransmitFrames instead, so
     * lossPpm compares the two.
     */
    private long dataFramesSent = 0;          // user data only, excludes control
    private long retransmitFrames = 0;
    /**
     * Plaintext payload bytes, counted once per frame. Headers, encryption overhead and
     * retransmits are excluded.
     */
    private long bytesSentPayload = 0;
    /**
     * Bytes handed to the listener. Only the receive thread writes it, and it is volatile so
     * snapshot can read it without the sender lock.
     */
    private volatile long bytesRecvPayload = 0;
    private long backpressureMs = 0;          // cumulative ms send() blocked on full window
    /** EWMA of RTT mean deviation in ms (Jacobson/Karels). Only updated
     * from ACKs of frames sent once (Karn's algorithm). Reported in
     * {@link Metrics}. */
    private int rttVarMs = 0;

    // ── burst-cycle measurement instrumentation ───────────────────────
    // Caller brackets a measurement burst with setBurstPhase(true) ...
    // setBurstPhase(false). Frames sent in that window are tagged, and the
    // counters follow the tag on each Unacked entry.
    private volatile boolean inBurstPhase = false;
    /**
     * Incremented in sendDataFrame when a frame is created while inBurstPhase is true. Like the
     * other burst counters, it is guarded by sendLock.
     */
    private long burstSendCount = 0;
    /** Retransmits (SACK-triggered or RTO) of burst-phase frames. */
    private long burstRetransmitCount = 0;
    /** ACKs for burst-phase frames that were acknowledged on their first
     * send (sendCount==1). */
    private long burstAckCount = 0;

    // ── MTU-probe phase instrumentation ─────────────────────────────
    // Caller brackets a probe loop with setMtuProbePhase(true) ...
    // setMtuProbePhase(false). Each DATA frame sent meanwhile is tagged
    // mtuProbe=true on its Unacked entry; ACK / retransmit handlers count
    // by that tag, not by the current flag, so ACKs arriving after the
    // phase ended still count.
    private volatile boolean inMtuProbePhase = false;
    private long mtuProbeSendCount = 0;
    private long mtuProbeAckCount = 0;
    /** Retransmits (SACK-triggered or RTO) of MTU-probe frames. */
    private long mtuProbeRetransmitCount = 0;

    /**
     * An immutable point-in-time copy built by snapshot under sendLock, so the sender fields agree
     * with each other. bytesRecv may be slightly off relative to them, because the receive thread
     * updates it outside that lock.
     */
    public static final class Metrics {
        public final int srttMs;
        public final int rttVarMs;       // jitter EWMA — instability indicator
        public final long dataFramesSent;
        public final long retransmitFrames;
        public final long bytesSent;
        public final long bytesRecv;
        public final long backpressureMs;
        /**
         * Milliseconds since start(), never negative.
         */
        public final long sessionMs;
        /** Current congestion window (packets). */
        public final int cwnd;
        /** Number of DATA frames awaiting ACK right now. */
        public final int unackedFrames;
        /** Milliseconds since the last ACK that advanced the outstanding
         * window. 0 when nothing is outstanding. */
        public final long msSinceAckAdvance;

        /** Last applied inter-DATA-frame pacing gap (microseconds).
         * 0 = pacing disabled. */
        public final long paceGapUs;

        /** Slow-start exit threshold (packets) at the moment of snapshot. */
        public final int ssthresh;

        /** CUBIC W_max — cwnd remembered at the last loss event, 0 before
         * any cut or when CUBIC is disabled. */
        public final int wMax;

        /** Whether CUBIC was enabled at snapshot time. */
        public final boolean cubic;

        // ── burst-cycle instrumentation ─────────────────────────────────
        public final long burstSendCount;
        public final long burstRetransmitCount;
        /** ACKs received for burst-phase frames acknowledged on their
         * first send. Comparing with {@link #burstSendCount} gives the
         * first-attempt delivery rate. */
        public final long burstAckCount;

        // ── MTU-probe phase instrumentation ─────────────────────────────
        public final long mtuProbeSendCount;
        public final long mtuProbeAckCount;
        public final long mtuProbeRetransmitCount;

        /**
         * The parameters run burst send, ack, retransmit, while the fields are declared send,
         * retransmit, ack. snapshot passes the values in parameter order.
         */
        Metrics(int srttMs, int rttVarMs, long dataFramesSent, long retransmitFrames,
                long bytesSent, long bytesRecv, long backpressureMs, long sessionMs,
                int cwnd, int unackedFrames, long msSinceAckAdvance, long paceGapUs,
                int ssthresh, int wMax, boolean cubic,
                long burstSendCount, long burstAckCount, long burstRetransmitCount,
                long mtuProbeSendCount, long mtuProbeAckCount, long mtuProbeRetransmitCount) {
            this.ssthresh = ssthresh;
            this.wMax = wMax;
            this.cubic = cubic;
            this.burstSendCount = burstSendCount;
            this.burstAckCount = burstAckCount;
            this.burstRetransmitCount = burstRetransmitCount;
            this.mtuProbeSendCount = mtuProbeSendCount;
            this.mtuProbeAckCount = mtuProbeAckCount;
            this.mtuProbeRetransmitCount = mtuProbeRetransmitCount;
            this.srttMs = srttMs;
            this.rttVarMs = rttVarMs;
            this.dataFramesSent = dataFramesSent;
            this.retransmitFrames = retransmitFrames;
            this.bytesSent = bytesSent;
            this.bytesRecv = bytesRecv;
            this.backpressureMs = backpressureMs;
            this.sessionMs = sessionMs;
            this.cwnd = cwnd;
            this.unackedFrames = unackedFrames;
            this.msSinceAckAdvance = msSinceAckAdvance;
            this.paceGapUs = paceGapUs;
        }

        /** Retransmit frames as parts-per-million of total data frames. 0 = no loss. */
        public int lossPpm() {
            // Example: 1,000 frames sent with 25 retransmits gives 25,000 ppm. On a bad path
            // retransmits can outnumber first sends, hence the cap at 1,000,000. The long multiply
            // avoids int overflow.
            return dataFramesSent > 0 ? (int) Math.min(1_000_000, (retransmitFrames * 1_000_000) / dataFramesSent) : 0;
        }

        /** Backpressure time as parts-per-million of session duration. */
        public int backpressurePpm() {
            // Example: 3,000 ms blocked over a 60,000 ms session gives 50,000 ppm, meaning 5 % of
            // wall time was spent waiting for window room.
            return sessionMs > 0 ? (int) Math.min(1_000_000, (backpressureMs * 1_000_000) / sessionMs) : 0;
        }
    }

    /**
     * Reads the clock before taking the lock, then copies all sender state in one locked section.
     * It may be called from any thread.
     */
    public Metrics snapshot() {
        long now = System.currentTimeMillis();
        synchronized (sendLock) {
            // msSinceAckAdvance is only meaningful when we actually have
            // data outstanding; idle connections (empty unacked) report 0
            // so callers don't misread a quiet channel as a stalled one.
            long sinceAck = unacked.isEmpty() ? 0 : Math.max(0, now - lastAckAdvanceAtMs);
            // wMax is reported only when CUBIC is on, rounded to whole packets. The pace gap is
            // reported only when pacing is on, converted from nanoseconds to microseconds.
            return new Metrics(srttMs, rttVarMs, dataFramesSent, retransmitFrames, bytesSentPayload, bytesRecvPayload,
                    backpressureMs, Math.max(0, now - startedAtMs), cwnd, unacked.size(), sinceAck,
                    paced ? (lastPaceGapNanos / 1000L) : 0L,
                    ssthresh, cubicEnabled ? (int) Math.round(cubicWMax) : 0, cubicEnabled,
                    burstSendCount, burstAckCount, burstRetransmitCount,
                    mtuProbeSendCount, mtuProbeAckCount, mtuProbeRetransmitCount);
        }
    }
    /**
     * One entry per in-flight DATA frame, keyed by seq in unacked. frame holds the exact wire
     * bytes, already sealed when encryption is on, so every retransmit resends identical bytes
     * without re-encrypting. sendCount starts at 1 and rises on each SACK or RTO resend; it gates
     * RTT sampling, backoff and the retransmit limit. The burst and mtuProbe tags are fixed at
     * creation.
     */
    private static final class Unacked {
        final byte[] frame;
        final boolean burst;
        final boolean mtuProbe;
        /**
         * Refreshed on every resend. It drives RTO backoff and the SACK resend threshold, and for
         * first sends only, the RTT sample.
         */
        long lastSentAt;
        int sendCount;
        Unacked(byte[] frame, long now, boolean burst, boolean mtuProbe) {
            this.frame = frame;
            this.burst = burst;
            this.mtuProbe = mtuProbe;
            this.lastSentAt = now;
            this.sendCount = 1;
        }
    }

    // Set to now in start(), leaving a full DEAD_AFTER_MS grace for the
    // peer to produce anything at all.
    private volatile long lastHeardAt;
    /** Current ping cadence (ms). Default {@link #PING_INTERVAL_MS};
     * overridable via {@link #setPingIntervalMs}. */
    private volatile int pingIntervalMs = PING_INTERVAL_MS;
    private volatile long lastAckAdvanceAtMs;  // set on start, bumped whenever handleAck removes ≥1 frame
    private volatile long lastPongAtMs;        // set on PONG receipt
    /**
     * False before start and after shutdown or detachSocket. Every loop and the sender's wait
     * condition test it, and only start sets it to true.
     */
    private volatile boolean running = false;
    /**
     * Ensures onClosed fires at most once.
     */
    private volatile boolean closedReported = false;

    /**
     * Kept so detachSocket can join the loops. Null until start.
     */
    private Thread recvThread;
    private Thread tickThread;

    /**
     * A plaintext channel with the full 1200-byte payload cap. Construction starts no threads.
     * Call start before send; until then send throws, because running is still false.
     */
    public ReliableUdp(DatagramSocket socket, InetSocketAddress peer, Listener listener) {
        this(socket, peer, listener, null);
    }

    public ReliableUdp(DatagramSocket socket, InetSocketAddress peer, Listener listener,
                       SessionEncryption encryption) {
        this(socket, peer, listener, encryption, MAX_PAYLOAD);
    }

    public ReliableUdp(DatagramSocket socket, InetSocketAddress peer, Listener listener,
                       SessionEncryption encryption, int initialMaxPayload) {
        this.socket = socket;
        this.peer = peer;
        this.listener = listener;
        this.encryption = encryption;
        // Clamp the DATA payload size to [256, MAX_PAYLOAD].
        if (initialMaxPayload > MAX_PAYLOAD) initialMaxPayload = MAX_PAYLOAD;
        // Example: 100 becomes 256 and 1500 becomes 1200. The cap applies per DATA chunk, before
        // any encryption overhead.
        if (initialMaxPayload < 256) initialMaxPayload = 256;
        this.maxSendPayload = initialMaxPayload;
    }

    /** Lower this so silent-death detection fires sooner.
     * Clamped to [1 s, 60 s]. */
    public void setPingIntervalMs(int ms) {
        // Example: 500 becomes 1000 and 90,000 becomes 60,000. The tick loop picks up the new
        // value at its next check, measured from the last ping it sent.
        if (ms < 1000) ms = 1000;
        if (ms > 60_000) ms = 60_000;
        this.pingIntervalMs = ms;
    }

    /**
     * Enable rate-based pacing: between successive datagram sends, sleep
     * {@code srttMs / cwnd} (or the manual override) so the throughput
     * ceiling is about one cwnd-worth per RTT.
     *
     * <p>The gap is capped at {@link #PACE_MAX_GAP_NANOS} so a single
     * long RTT sample can't starve the sender.
     */
    public void setPaced(boolean on) { this.paced = on; }

    /** Toggle CUBIC congestion control. On (default) uses RFC 9438 CUBIC
     * growth and cuts; off uses NewReno AIMD. Safe to flip mid-session —
     * the per-epoch state resets at the first ack after the toggle. */
    public void setCubicEnabled(boolean v) {
        // The flag and the epoch reset are both done under sendLock, so a concurrent handleAck
        // sees them together. Setting the current value again changes nothing.
        synchronized (sendLock) {
            if (cubicEnabled != v) {
                cubicEnabled = v;
                // Force a fresh epoch on the next ack — switching
                // mid-stream without resetting the epoch would compute
                // a nonsense t within the cubic curve.
                cubicEpochStartMs = 0;
                // cwnd, ssthresh and W_max are kept, so the newly selected algorithm continues
                // from the current window.
                cubicCredits = 0;
            }
        }
    }

    /** Tune the CUBIC multiplicative-decrease factor β (default
     * {@link #CUBIC_BETA_DEFAULT}). Higher = gentler cwnd cuts. β also
     * parametrises the TCP-friendly line. Clamped to [0.1, 0.95]. */
    public void setCubicBeta(double beta) {
        // Example with 0.7: a cut takes cwnd 100 to 70, and alpha is about 0.53. With 0.95, cuts
        // keep 95 % of cwnd and alpha drops to about 0.08.
        if (beta < 0.1) beta = 0.1;
        if (beta > 0.95) beta = 0.95;
        this.cubicBeta = beta;
    }

    /** Override the slow-start exit threshold (packets).
     * Clamped to {@code [MIN_WINDOW, MAX_WINDOW]}. */
    public void setSsthresh(int packets) {
        // Clamps before taking the lock. The new threshold only decides which growth rule applies
        // on the next ack; it does not touch cwnd.
        if (packets < MIN_WINDOW) packets = MIN_WINDOW;
        if (packets > MAX_WINDOW) packets = MAX_WINDOW;
        synchronized (sendLock) {
            this.ssthresh = packets;
        }
    }

    /** Force-reset the congestion-control state: ssthresh is set (clamped
     * like {@link #setSsthresh}), cwnd snaps back to {@link #INIT_WINDOW},
     * and the AIMD / CUBIC accumulators and W_max are dropped.
     *
     * @param ssthreshFloor new slow-start exit threshold
     * @param pacingGapMs if ≥ 0, also applied via {@link #setPacingGapMs};
     *        negative keeps the current pacing override
     */
    public void resetCongestionState(int ssthreshFloor, int pacingGapMs) {
        // ssthresh is set in its own locked step before the window reset below, so the two are
        // applied separately.
        setSsthresh(ssthreshFloor);
        synchronized (sendLock) {
            // Clearing inRecovery lets the next loss cut again immediately. A zero W_max and epoch
            // make CUBIC start a fresh curve at the current cwnd on the first congestion-avoidance
            // ack.
            cwnd = INIT_WINDOW;
            cwndCredits = 0;
            cubicCredits = 0;
            cubicEpochStartMs = 0;
            cubicWMax = 0;
            cubicWLastMax = 0;
            cubicTcpW = 0;
            inRecovery = false;
        }
        // A negative pacingGapMs leaves the current override in place. A non-negative value does
        // not switch pacing on; that still needs setPaced.
        if (pacingGapMs >= 0) {
            setPacingGapMs(pacingGapMs);
        }
    }

    /**
     * Override the auto-pacing gap with an explicit value (ms). Negative
     * values clear the override and fall back to the srtt/cwnd formula.
     * Capped internally at {@link #PACE_MAX_GAP_NANOS}.
     */
    public void setPacingGapMs(int ms) {
        // Example: 2 ms becomes 2,000,000 ns, and 10 ms is capped at 4,000,000 ns. Zero is a real
        // override meaning no spacing between frames.
        if (ms < 0) { this.pacingGapOverrideNanos = -1L; return; }
        long nanos = (long) ms * 1_000_000L;
        if (nanos > PACE_MAX_GAP_NANOS) nanos = PACE_MAX_GAP_NANOS;
        this.pacingGapOverrideNanos = nanos;
    }

    /** Override the per-DATA-frame payload ceiling. Clamped to
     * [256, MAX_PAYLOAD] to avoid degenerate framing. */
    public void setMtu(int payload) {
        // send reads this field once per chunk, so a change affects the next chunk of a send
        // already underway. Frames already queued keep their size.
        if (payload > MAX_PAYLOAD) payload = MAX_PAYLOAD;
        if (payload < 256) payload = 256;
        this.maxSendPayload = payload;
    }

    /** Toggle the burst-phase measurement window. While true, every
     * DATA frame's {@link Unacked} entry is tagged so the ACK /
     * retransmit handlers can update {@link #burstSendCount},
     * {@link #burstAckCount}, and {@link #burstRetransmitCount}.
     *
     * <p>The tag sticks to each frame: an ACK that arrives after the
     * caller toggles back to false for frames tagged true still
     * increments the counters.
     */
    public void setBurstPhase(boolean on) { this.inBurstPhase = on; }

    public boolean isInBurstPhase() { return inBurstPhase; }

    /** Zero out the three burst counters — call at the start of a
     * fresh burst-phase window so the final {@link #snapshot} read
     * reflects only that window. */
    public void resetBurstCounters() {
        // The counters live under sendLock, like the ACK and retransmit paths that increment them.
        // Frames still in flight from an earlier window keep their tag and can count toward the
        // new one.
        synchronized (sendLock) {
            burstSendCount = 0;
            burstAckCount = 0;
            burstRetransmitCount = 0;
        }
    }

    /** Toggle the MTU-probe measurement window. While true, every
     * DATA frame's {@link Unacked} entry is tagged so the ACK /
     * retransmit handlers update {@link #mtuProbeSendCount},
     * {@link #mtuProbeAckCount}, and {@link #mtuProbeRetransmitCount}.
     * Same per-frame sticky tag as the burst phase. */
    public void setMtuProbePhase(boolean on) { this.inMtuProbePhase = on; }

    /** Zero out MTU-probe counters before a fresh probe sweep. */
    public void resetMtuProbeCounters() {
        // The same per-frame tagging applies, so a late ACK for a probe frame sent before the
        // reset still increments the fresh counters.
        synchronized (sendLock) {
            mtuProbeSendCount = 0;
            mtuProbeAckCount = 0;
            mtuProbeRetransmitCount = 0;
        }
    }

    /**
     * Stop the channel's threads and hand back the socket without closing
     * it. Does not send FIN. After this returns, the caller owns the
     * socket lifetime.
     */
    public DatagramSocket detachSocket() {
        // Unlike shutdown, this neither closes the socket nor calls onClosed, and it leaves
        // unacked and outOfOrder as they are. Clearing running under sendLock with notifyAll
        // releases any send blocked on the window, which then throws.
        Thread rt, tt;
        synchronized (sendLock) {
            running = false;
            sendLock.notifyAll();
            rt = recvThread; tt = tickThread;
        }
        // Wait (bounded) for the loops to exit before handing the socket off.
        if (rt != null && rt != Thread.currentThread()) {
            // The receive loop notices within its 250 ms read timeout and the tick loop within 20
            // ms, both under the 500 ms join. The current thread is skipped so a loop never joins
            // itself.
            try { rt.join(500); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
        }
        if (tt != null && tt != Thread.currentThread()) {
            try { tt.join(500); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
        }
        // The returned socket still has the receive loop's 250 ms read timeout set.
        return socket;
    }

    /** Absorb in-flight datagrams without parsing them, until the
     * wall-clock time {@code deadlineMs} or until the socket stays quiet
     * for one short (5 ms) receive timeout, whichever comes first. */
    public void drainRecvBuffer(long deadlineMs) {
        // One buffer is reused for every read, since the contents are thrown away. Longer
        // datagrams are truncated by DatagramPacket.
        byte[] junk = new byte[MAX_PAYLOAD + HEADER + 64]; // headroom above a full frame
        // -1 marks a failed read of the current timeout. In that case the 5 ms timeout is left in
        // place on exit.
        int savedTimeout = -1;
        try { savedTimeout = socket.getSoTimeout(); } catch (Exception ignored) {}
        // If the short timeout cannot be set, nothing is drained, since a blocking receive could
        // run past the deadline.
        try { socket.setSoTimeout(5); } catch (Exception e) { return; }
        // Ends at whichever comes first: the deadline, a 5 ms quiet gap, or any socket error.
        // Datagrams from any source are consumed, not only the peer's.
        while (System.currentTimeMillis() < deadlineMs) {
            DatagramPacket p = new DatagramPacket(junk, junk.length);
            try {
                socket.receive(p);
                // discard
            } catch (SocketTimeoutException ste) {
                break; // peer is quiet — channel is clean
            } catch (Exception e) {
                break;
            }
        }
        if (savedTimeout >= 0) {
            try { socket.setSoTimeout(savedTimeout); } catch (Exception ignored) {}
        }
    }

    /** Wait synchronously up to {@code timeoutMs} for the peer to show
     * signs of life. Returns true as soon as {@link #lastAckAdvanceAtMs}
     * or {@link #lastPongAtMs} advances past the start time, false on
     * timeout or if the channel is not running.
     *
     * <p>During the wait a fresh PING is sent every 250 ms.
     */
    public boolean awaitPeerResponse(long timeoutMs) {
        // Polls instead of waiting on a lock. The receive thread sets lastPongAtMs on PONG and
        // handleAck sets lastAckAdvanceAtMs; this loop checks both every 20 ms.
        if (!running) return false;
        long t0 = System.currentTimeMillis();
        long deadline = t0 + timeoutMs;
        // Zero makes the first iteration ping at once. After that it sends one PING per 250 ms,
        // each carrying the current cumulative ack.
        long lastPingAt = 0;
        while (running && System.currentTimeMillis() < deadline) {
            long now = System.currentTimeMillis();
            if (now >= lastPingAt) {
                sendRaw(buildFrame(TYPE_PING, 0, expectedSeqSafe(), null, 0, 0));
                lastPingAt = now + 250;
            }
            // Either signal counts: a PONG proves the peer answered, and an ack advance proves it
            // received DATA.
            if (lastPongAtMs > t0 || lastAckAdvanceAtMs > t0) return true;
            try { Thread.sleep(20); } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // The final check catches a response that landed during the last sleep. If the channel
        // closes mid-wait, the result is false unless a response came first.
        return lastPongAtMs > t0 || lastAckAdvanceAtMs > t0;
    }

    /**
     * Call once, after construction and tuning and before send.
     */
    public void start() {
        running = true;
        long now = System.currentTimeMillis();
        // Seeding lastHeardAt before the tick thread starts stops the watchdog from comparing
        // against 0 and declaring the path dead on its first tick.
        lastHeardAt = now;
        lastAckAdvanceAtMs = now;
        // The base for sessionMs in Metrics.
        startedAtMs = now;

        // Daemon threads, so an unclosed channel does not keep the JVM alive.
        recvThread = new Thread(new Runnable() { public void run() { recvLoop(); } });
        recvThread.setDaemon(true);
        recvThread.setName("MyFriends-RUdp-recv");
        recvThread.start();

        tickThread = new Thread(new Runnable() { public void run() { tickLoop(); } });
        tickThread.setDaemon(true);
        tickThread.setName("MyFriends-RUdp-tick");
        tickThread.start();

    }

    /** Reliable, ordered send. Large payloads are chunked internally, each
     * chunk individually encrypted (if encryption is set). Blocks while
     * cwnd frames are already in flight. Throws IllegalStateException
     * once the channel is closed. */
    public void send(byte[] data, int off, int len) {
        // Example: 3,000 bytes with a 1200-byte cap go out as 1200, 1200 and 600 in three
        // consecutive seqs. len 0 sends nothing. If the channel closes midway, earlier chunks have
        // already been sent and the call throws on the next chunk.
        int end = off + len;
        for (int pos = off; pos < end; ) {
            int chunk = Math.min(maxSendPayload, end - pos);
            sendDataFrame(data, pos, chunk);
            pos += chunk;
        }
    }

    /**
     * Seq assignment, frame building, encryption and recording in unacked all happen under
     * sendLock, so seq order matches the order frames enter the retransmit map. Pacing and the
     * socket send happen after the lock is released, so a pacing pause does not stall ack
     * processing.
     */
    private void sendDataFrame(byte[] data, int off, int len) {
        byte[] frame;
        int curCwnd;
        int curSrtt;
        synchronized (sendLock) {
            // Block until the outstanding window has room.
            long blockedAt = 0;
            // Waits in 1 s slices. handleAck, handleSack and shutdown call notifyAll when they
            // free room or close, and the loop rechecks both conditions on each wake.
            while (running && unacked.size() >= cwnd) {
                if (blockedAt == 0) blockedAt = System.currentTimeMillis();
                try { sendLock.wait(1000); } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("interrupted");
                }
            }
            // Only time actually spent blocked is added, once per frame. A frame that never waited
            // adds nothing.
            if (blockedAt != 0) backpressureMs += (System.currentTimeMillis() - blockedAt);
            if (!running) throw new IllegalStateException("channel closed");

            int seq = nextSeq++;
            // Every DATA frame also carries this side's cumulative ack, so while this side is
            // sending, the peer's window advances from the piggybacked acks.
            frame = buildFrame(TYPE_DATA, seq, expectedSeqSafe(), data, off, len);
            // The phase flags are sampled once here and frozen into the Unacked entry, so later
            // toggles do not reclassify the frame.
            boolean burst = inBurstPhase;
            boolean mtuP = inMtuProbePhase;
            unacked.put(Integer.valueOf(seq), new Unacked(frame, System.currentTimeMillis(), burst, mtuP));
            dataFramesSent++;
            bytesSentPayload += len;
            if (burst) burstSendCount++;
            if (mtuP) mtuProbeSendCount++;
            // Capture pacing inputs under the lock so they're consistent
            // with the cwnd we just enqueued against.
            curCwnd = cwnd;
            curSrtt = srttMs;
        }
        // Example with srtt 100 ms and cwnd 64: the gap is 1,562,500 ns, so frames leave at most
        // about every 1.56 ms.
        if (paced) {
            long gap = paceGapNanos(curCwnd, curSrtt);
            lastPaceGapNanos = gap;
            long now = System.nanoTime();
            if (nextSendAtNanos == 0L) nextSendAtNanos = now;
            // Example: a baseline 2 ms ahead gives one park of up to 2 ms. A 10 ms lead still
            // parks only 4 ms, because each call parks at most once.
            long wait = nextSendAtNanos - now;
            // Cap each park at PACE_MAX_PARK_NANOS.
            if (wait > 0) {
                LockSupport.parkNanos(Math.min(wait, PACE_MAX_PARK_NANOS));
                now = System.nanoTime();
            }
            // If we drifted past nextSendAt, catch up to now so a stale
            // baseline doesn't trigger a burst.
            nextSendAtNanos = Math.max(now, nextSendAtNanos) + gap;
        }
        // A send failure here is silent. The frame stays in unacked, and the tick loop's RTO sweep
        // resends it.
        sendRaw(frame);
    }

    /** Pacing gap = srtt_ns / cwnd, clipped to [0, PACE_MAX_GAP_NANOS].
     * A manual override, if set, is returned as is. */
    private long paceGapNanos(int cwnd, int srttMs) {
        // Example without an override: srtt 200 ms and cwnd 100 give 2,000,000 ns. srtt 200 with
        // cwnd 32 gives 6,250,000 ns, which is clipped to 4,000,000. The cwnd guard avoids
        // division by zero.
        long override = pacingGapOverrideNanos;
        if (override >= 0) return override;
        int w = cwnd > 0 ? cwnd : 1;
        long gap = ((long) srttMs * 1_000_000L) / w;
        if (gap < 0) gap = 0;
        if (gap > PACE_MAX_GAP_NANOS) gap = PACE_MAX_GAP_NANOS;
        return gap;
    }

    /** Notify the peer this side is done and tear down locally. Safe to
     * call multiple times. */
    public void close() {
        // The FIN must go out before shutdown, because shutdown closes the socket. The listener is
        // not told about a local close, and calls after shutdown return at once.
        if (!running) return;
        sendRaw(buildFrame(TYPE_FIN, 0, expectedSeqSafe(), null, 0, 0));
        shutdown("closed locally", /*notifyListener*/false);
    }

    /**
     * Goes false on close, detachSocket, a FIN from the peer, the watchdog or the retransmit
     * limit.
     */
    public boolean isAlive() { return running; }

    // ────────────────────────────────────────────────────────────────
    // Recv loop
    // ────────────────────────────────────────────────────────────────

    private void recvLoop() {
        // One buffer is reused for every receive. Data delivered straight from it to onData is
        // only valid during the callback, and out-of-order payloads must be copied.
        byte[] buf = new byte[MAX_PAYLOAD + HEADER + 64]; // headroom above a full frame
        try {
            // A timed receive lets the loop recheck running regularly instead of blocking
            // indefinitely after a detach.
            socket.setSoTimeout(RECV_TIMEOUT_MS);
        } catch (Exception e) {
            shutdown("socket error: " + e.getMessage(), /*notifyListener*/true);
            return;
        }
        while (running) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (SocketTimeoutException ste) {
                continue;
            } catch (Exception e) {
                // Closing the socket from shutdown makes receive throw. When running is already
                // false that is a normal exit, not an error to report.
                if (running) shutdown("socket error", /*notifyListener*/true);
                return;
            }
            // Filtering happens before any parsing, so datagrams from other endpoints neither
            // count as liveness nor touch sequence state.
            if (p.getAddress() == null || !p.getAddress().equals(peer.getAddress())
                    || p.getPort() != peer.getPort()) continue; // stranger — ignore
            int len = p.getLength();
            byte[] d = p.getData();
            if (len < HEADER || d[0] != MAGIC_0 || d[1] != MAGIC_1) continue;

            // Set before the type switch, so any frame from the peer with the right magic and
            // length counts as life for the watchdog, whatever its type and whether or not it
            // later decrypts.
            lastHeardAt = System.currentTimeMillis();
            byte type = d[2];
            int seq = readInt(d, 3);
            int ack = readInt(d, 7);

            switch (type) {
                case TYPE_DATA:
                    // Always honour the peer's ack even on DATA frames, so
                    // a direction dominated by incoming data still sees
                    // its own window advance.
                    if (encryption == null) {
                        // Plaintext DATA arriving in order is delivered straight from the receive
                        // buffer, with no copy.
                        handleAck(ack);
                        handleData(seq, d, HEADER, len - HEADER);
                    } else {
                        // The header copy is passed to decrypt the same way buildFrame passes the
                        // header to encrypt on the sending side.
                        byte[] hdr = new byte[HEADER];
                        System.arraycopy(d, 0, hdr, 0, HEADER);
                        byte[] plain;
                        try {
                            // On any exception the frame is dropped before its ack or payload is
                            // used, so it changes no sender or receiver state, and no ACK is sent
                            // for it.
                            plain = encryption.decrypt(d, HEADER, len - HEADER, hdr);
                        } catch (Exception ae) {
                            // Auth failure → silently drop.
                            break;
                        }
                        // The header (ack included) is bound as AD, so
                        // the ack is honoured once the frame opens.
                        handleAck(ack);
                        handleData(seq, plain, 0, plain.length);
                    }
                    break;
                case TYPE_ACK:
                    handleAck(ack);
                    break;
                case TYPE_SACK:
                    // handleAck drops the cumulative prefix; handleSack
                    // releases the buffered ranges and re-sends older
                    // in-flight seqs that fall in the holes.
                    handleAck(ack);
                    // Runs after handleAck, so the SACK ranges apply to the already-trimmed
                    // window.
                    handleSack(d, HEADER, len - HEADER);
                    break;
                case TYPE_PING:
                    // Receipt itself counts as liveness. Reply so the peer
                    // knows we're still here even if our own app has no data,
                    // and honour the ack the PING carries.
                    handleAck(ack);
                    // The PONG carries this side's cumulative ack, so a peer that only pings still
                    // learns how far its DATA got.
                    sendRaw(buildFrame(TYPE_PONG, 0, expectedSeqSafe(), null, 0, 0));
                    break;
                case TYPE_PONG:
                    // Stamped before handleAck; awaitPeerResponse watches this field.
                    lastPongAtMs = System.currentTimeMillis();
                    handleAck(ack);
                    break;
                case TYPE_FIN:
                    // A peer-initiated close is reported to the listener, unlike close(), and no
                    // further frames are read.
                    shutdown("closed by peer", /*notifyListener*/true);
                    return;
                default:
                    break; // unknown — ignore
            }
        }
    }

    /**
     * Runs only on the receive thread, the only writer of expectedSeq and outOfOrder. diff uses
     * signed subtraction, so ordering survives int wrap of the sequence space.
     */
    private void handleData(int seq, byte[] d, int off, int len) {
        // Example with expectedSeq 10: seq 13 gives diff 3 and is buffered. Seq 10 gives 0 and is
        // delivered, along with any buffered 11 and 12. Seq 7 gives -3, a duplicate.
        int diff = seq - expectedSeq;
        if (diff < 0) {
            // Duplicate of an already-delivered seq — kick an ACK so the
            // sender advances its floor in case its earlier ACK was lost.
            sendAck();
            return;
        }
        if (diff == 0) {
            deliver(d, off, len);
            expectedSeq++;
            // Drain any buffered out-of-order seqs that are now contiguous.
            while (true) {
                byte[] next = outOfOrder.remove(Integer.valueOf(expectedSeq));
                if (next == null) break;
                deliver(next, 0, next.length);
                expectedSeq++;
            }
        } else if (outOfOrder.size() < MAX_OOO_BUFFER
                && !outOfOrder.containsKey(Integer.valueOf(seq))) {
            // Copy off the recv buffer (reused on the next receive) and
            // stash until the gap fills.
            byte[] copy = new byte[len];
            System.arraycopy(d, off, copy, 0, len);
            // A repeat of a buffered seq is not stored twice, and once 512 seqs are buffered new
            // ones are dropped. In both cases the ACK below still goes out, so the sender learns
            // the current state.
            outOfOrder.put(Integer.valueOf(seq), copy);
        }
        // Cumulative ACK, plus a SACK when out-of-order seqs are buffered.
        sendAck();
    }

    /**
     * Counts bytes before calling out, and swallows listener exceptions so a failing callback
     * cannot stop the receive loop or later in-order deliveries.
     */
    private void deliver(byte[] d, int off, int len) {
        bytesRecvPayload += len;
        try { listener.onData(d, off, len); } catch (Exception ignored) {}
    }

    /**
     * Called from the receive thread for every frame type that carries an ack. It removes the
     * acknowledged prefix, samples RTT, grows the window once for the whole batch, leaves recovery
     * when due and wakes blocked senders.
     */
    private void handleAck(int ackNextExpected) {
        // ackNextExpected is the peer's "next seq I'm waiting for". Any
        // outstanding frame seq < that value is confirmed delivered.
        long now = System.currentTimeMillis();
        synchronized (sendLock) {
            // Walk the head of the TreeMap (lowest seq first); every
            // entry with seq - ackNextExpected < 0 is now confirmed.
            int removedCount = 0;
            while (!unacked.isEmpty()) {
                Integer firstSeq = unacked.firstKey();
                // Signed difference: firstSeq 5 with ack 8 gives -3, so it is removed. firstSeq 8
                // gives 0 and is kept, since 8 is still unconfirmed.
                if (firstSeq.intValue() - ackNextExpected >= 0) break;
                Unacked u = unacked.remove(firstSeq);
                if (u != null) {
                    // Only fold sendCount==1 samples into srtt/rttVar —
                    // Karn's algorithm. A retx-then-ack could be for
                    // either the first or the retx'd copy.
                    if (u.sendCount == 1) {
                        int sample = (int) (now - u.lastSentAt);
                        // Negative samples from a clock step back, and samples of 10 s or more,
                        // are discarded.
                        if (sample >= 0 && sample < 10_000) {
                            // Jacobson/Karels EWMA:
                            //   rttVar = rttVar*3/4 + |srtt - sample|/4
                            //   srtt   = srtt*7/8 + sample/8
                            int err = sample - srttMs;
                            if (err < 0) err = -err;
                            // Example: srtt 200, rttVar 0 and sample 120 give err 80, so rttVar
                            // becomes 20 and srtt becomes 190. Integer division rounds both down.
                            rttVarMs = (rttVarMs * 3 + err) / 4;
                            srttMs = (srttMs * 7 + sample) / 8;
                        }
                        // Acks of retransmitted frames never reach this point, so burstAckCount
                        // counts first-attempt deliveries only.
                        if (u.burst) burstAckCount++;
                        if (u.mtuProbe) mtuProbeAckCount++;
                    }
                }
                removedCount++;
            }
            // A duplicate or stale ack removes nothing, so it neither grows the window nor moves
            // lastAckAdvanceAtMs.
            if (removedCount > 0) {
                lastAckAdvanceAtMs = now;
                // Ack-driven window growth.
                if (cubicEnabled) {
                    growWindowCubicLocked(removedCount, now);
                } else {
                    growWindowLocked(removedCount);
                }
                // If the peer acknowledged past the recovery point, we
                // can leave recovery.
                if (inRecovery && (ackNextExpected - 1 - recoverSeq) >= 0) {
                    inRecovery = false;
                }
                sendLock.notifyAll();
            }
        }
    }

    /** NewReno slow-start / congestion-avoidance growth. Called from
     * {@link #handleAck} with sendLock held.
     *
     * <p>Slow-start (cwnd &lt; ssthresh): +1 per ack'd packet.
     * Congestion avoidance (cwnd ≥ ssthresh): +1 per cwnd ack'd packets,
     * via {@link #cwndCredits}. */
    private void growWindowLocked(int ackedCount) {
        // Example in slow start: cwnd 32 with 5 acked gives 37. In avoidance with cwnd 128,
        // credits build up; after 128 acked frames cwnd becomes 129, and any surplus credits
        // remain.
        if (cwnd < ssthresh) {
            cwnd += ackedCount;
        } else {
            cwndCredits += ackedCount;
            while (cwndCredits >= cwnd) { cwndCredits -= cwnd; cwnd++; }
        }
        // The MIN_WINDOW floor catches a cwnd left below 8 by other paths; this function itself
        // only increases cwnd.
        if (cwnd > MAX_WINDOW) cwnd = MAX_WINDOW;
        if (cwnd < MIN_WINDOW) cwnd = MIN_WINDOW;
    }

    /** CUBIC ack-driven cwnd growth (RFC 9438).
     *
     * <p>Slow-start phase (cwnd &lt; ssthresh) ramps exactly like NewReno.
     * Once cwnd ≥ ssthresh, the target is the larger of the cubic curve
     * {@code W_cubic(t + srtt)} and the TCP-friendly line {@code W_tcp}.
     * Fractional progress accumulates in {@link #cubicCredits} so a slow
     * ack stream doesn't lose increments to round-down.
     *
     * <p>Epoch state ({@link #cubicEpochStartMs}, K, origin) is
     * (re)initialised on the first ack after a cut or toggle. */
    private void growWindowCubicLocked(int ackedCount, long now) {
        // After a timeout cut cwnd sits below ssthresh, so it climbs by one per acked frame here
        // before CUBIC takes over. After a normal cut the two are equal, and the curve applies at
        // once.
        if (cwnd < ssthresh) {
            cwnd += ackedCount;
            if (cwnd > MAX_WINDOW) cwnd = MAX_WINDOW;
            if (cwnd < MIN_WINDOW) cwnd = MIN_WINDOW;
            return;
        }
        // On the first avoidance ack of an epoch: if cwnd is below the remembered peak, the curve
        // is centered on that peak, K seconds from now. Otherwise it starts flat at cwnd, with K
        // 0.
        if (cubicEpochStartMs == 0) {
            cubicEpochStartMs = now;
            if (cubicWMax > 0 && cwnd < cubicWMax) {
                // Example: W_max 100 and cwnd 70 give K = cbrt(30 / 0.4) = cbrt(75), about 4.22 s,
                // so the curve returns to 100 at that time.
                cubicK = Math.cbrt((cubicWMax - cwnd) / CUBIC_C);
                cubicOrigin = cubicWMax;
            } else {
                cubicK = 0;
                cubicOrigin = cwnd;
                if (cubicWMax <= 0) cubicWMax = cwnd;
            }
            cubicTcpW = cwnd;
            cubicCredits = 0;
        }
        double rttSec = (srttMs > 0 ? srttMs : 1) / 1000.0;
        // Adding one srtt evaluates the curve one round trip ahead, at the window the sender
        // should reach by then.
        double t = (now - cubicEpochStartMs) / 1000.0 + rttSec;
        double dt = t - cubicK;
        // Example continuing with K 4.22, origin 100 and t 0.2 s: dt is about -4.02, its cube
        // about -65, times 0.4 about -26. So wCubic is about 74, against cwnd 70.
        double wCubic = cubicOrigin + CUBIC_C * dt * dt * dt;
        // TCP-friendly region: α = 3 * (1 - β) / (1 + β), grown by
        // ackedCount / cwnd.
        double alpha = 3.0 * (1.0 - cubicBeta) / (1.0 + cubicBeta);
        int wDen = cwnd > 0 ? cwnd : 1;
        cubicTcpW += alpha * ackedCount / wDen;
        double target = wCubic > cubicTcpW ? wCubic : cubicTcpW;
        double inc;
        // When target ≤ cwnd, keep probing very slowly (1/100 of a
        // packet per cwnd acks).
        if (target > cwnd) inc = (target - cwnd) / wDen * ackedCount;
        else inc = ackedCount / (100.0 * wDen);
        cubicCredits += inc;
        // Whole credits become packets and the fraction carries over. A large inc can add several
        // packets in one call, still capped at MAX_WINDOW.
        while (cubicCredits >= 1.0) { cubicCredits -= 1.0; cwnd++; }
        if (cwnd > MAX_WINDOW) cwnd = MAX_WINDOW;
        if (cwnd < MIN_WINDOW) cwnd = MIN_WINDOW;
    }

    /** Congestion response on loss, once per recovery episode.
     * {@code timeout=true} applies the harsher timeout cut. */
    private void cutWindowLocked(boolean timeout) {
        // Both the SACK path and the RTO sweep call this. While inRecovery is set, further losses
        // from the same window change nothing.
        if (inRecovery) return; // already cut for this loss event
        if (cubicEnabled) cutWindowCubicLocked(timeout);
        else cutWindowAimdLocked(timeout);
        inRecovery = true;
        // Recovery lasts until every seq already sent at the time of the cut has been
        // acknowledged.
        recoverSeq = nextSeq - 1;
    }

    private void cutWindowAimdLocked(boolean timeout) {
        // Example: cwnd 40 gives ssthresh 20 and cwnd 20, or 10 on timeout. cwnd 12 gives half 8,
        // and the floor keeps cwnd at 8 either way.
        int half = Math.max(MIN_WINDOW, cwnd / 2);
        ssthresh = half;
        // Timeout is harsher: cwnd drops to a quarter (floored at MIN_WINDOW).
        cwnd = timeout ? Math.max(MIN_WINDOW, half / 2) : half;
        cwndCredits = 0;
    }

    /** CUBIC multiplicative decrease with fast convergence.
     *
     * <p>If cwnd is below the previous loss peak, W_max is shrunk to
     * {@code cwnd * (1+β)/2}; otherwise W_max = cwnd. ssthresh becomes
     * {@code cwnd * β}; under timeout cwnd drops further to
     * {@code cwnd * β / 2}. */
    private void cutWindowCubicLocked(boolean timeout) {
        // Example with β 0.7 and a first loss at cwnd 100: W_max 100, ssthresh 70, cwnd 70, or 35
        // on timeout. If the next loss hits at 90, below the prior 100, W_max becomes 90 * 1.7 / 2
        // = 76.5, so the next curve plateaus lower.
        double w = cwnd;
        if (w < cubicWLastMax) {
            cubicWLastMax = w;
            cubicWMax = w * (1.0 + cubicBeta) / 2.0;
        } else {
            cubicWLastMax = w;
            cubicWMax = w;
        }
        // Both results truncate toward zero and are floored at MIN_WINDOW, so cwnd 10 with β 0.7
        // gives 7, which is raised to 8.
        int sst = (int) (w * cubicBeta);
        ssthresh = Math.max(MIN_WINDOW, sst);
        cwnd = timeout
                ? Math.max(MIN_WINDOW, (int) (w * cubicBeta / 2.0))
                : Math.max(MIN_WINDOW, sst);
        cubicCredits = 0;
        cubicEpochStartMs = 0; // re-anchor epoch on next ack
    }

    // ────────────────────────────────────────────────────────────────
    // Sender-side SACK consumer
    // ────────────────────────────────────────────────────────────────

    /** Decode a TYPE_SACK body — {@code d[off]} is the range count,
     * followed by {@code (start:int, end:int)} pairs — release the
     * buffered seqs from the unacked window so backpressured sends can
     * proceed, and retransmit older unacked seqs below the highest
     * advertised end. */
    private void handleSack(byte[] d, int off, int len) {
        // The whole SACK is ignored if the body is shorter than one byte, the count is zero or
        // over 16, or there are fewer bytes than the count needs.
        if (len < 1) return;
        int n = d[off] & 0xff;
        if (n <= 0 || n > MAX_SACK_RANGES || len < 1 + n * 8) return;
        long now = System.currentTimeMillis();
        // Collection runs under sendLock; the resends happen outside the
        // lock.
        byte[][] toResend = null;
        int rn = 0;
        synchronized (sendLock) {
            int o = off + 1;
            int maxEndExclusive = 0;
            boolean haveMax = false;
            boolean removedAny = false;
            for (int i = 0; i < n; i++) {
                int s = readInt(d, o); o += 4;
                int e = readInt(d, o); o += 4;
                // Empty, reversed or wider-than-512 ranges are skipped one by one, and the rest of
                // the SACK is still applied.
                if (e - s <= 0 || e - s > MAX_OOO_BUFFER) continue;
                // Remove every seq in [s, e), using wrap-around-aware
                // comparison.
                int seq = s;
                while (seq - e < 0) {
                    // Seqs in a range count as delivered and are dropped from unacked with no RTT
                    // sample, no window growth and no ack counters, which frees window room.
                    if (unacked.remove(Integer.valueOf(seq)) != null) removedAny = true;
                    seq++;
                }
                // Wrap-around-aware max of the range ends.
                if (!haveMax || (e - maxEndExclusive) > 0) {
                    maxEndExclusive = e;
                    haveMax = true;
                }
            }
            // Only resend frames that have been out for at least
            // max(30 ms, srtt/2), so frames still in flight are not
            // mistaken for holes.
            if (haveMax) {
                // Example: srtt 200 ms gives 100 ms, and srtt 40 ms gives the 30 ms floor. A frame
                // sent more recently than that is left alone.
                int fastThresh = Math.max(30, srttMs / 2);
                for (Map.Entry<Integer, Unacked> en : unacked.entrySet()) {
                    int seq = en.getKey().intValue();
                    if ((seq - maxEndExclusive) >= 0) continue; // beyond the advertised ranges
                    Unacked u = en.getValue();
                    if (now - u.lastSentAt < fastThresh) continue;
                    // Hitting the limit abandons the whole scan and sets rn to -1, so no resends
                    // go out and the channel shuts down below.
                    if (u.sendCount > MAX_RETRANSMITS) { rn = -1; break; }
                    // Sized to the whole map, which bounds how many entries can be collected.
                    if (toResend == null) toResend = new byte[unacked.size()][];
                    u.lastSentAt = now;
                    u.sendCount++;
                    retransmitFrames++;
                    if (u.burst) burstRetransmitCount++;
                    if (u.mtuProbe) mtuProbeRetransmitCount++;
                    toResend[rn++] = u.frame;
                }
                // A SACK-driven retransmit is a loss signal; the
                // inRecovery guard keeps it to one cut per loss event.
                if (rn > 0) {
                    // The window is cut only when something was resent. A SACK that merely
                    // releases buffered seqs is not treated as loss.
                    cutWindowLocked(/*timeout=*/false);
                }
            }
            // Wakes senders blocked in sendDataFrame, since the removals may have opened window
            // room.
            if (removedAny) sendLock.notifyAll();
        }
        if (rn < 0) {
            shutdown("path dead (retransmit limit)", /*notifyListener*/true);
            return;
        }
        // Resends happen outside the lock, so the socket call does not hold up sending or ack
        // handling.
        for (int i = 0; i < rn; i++) sendRaw(toResend[i]);
    }

    // ────────────────────────────────────────────────────────────────
    // Receiver ACK / SACK
    // ────────────────────────────────────────────────────────────────

    private void sendAck() {
        // Cumulative ACK first — always sent. Then a SACK snapshot if the
        // buffered out-of-order set is non-empty.
        sendRaw(buildFrame(TYPE_ACK, 0, expectedSeq, null, 0, 0));
        // The SACK is rebuilt from the whole buffer on every ACK, so each one is a full fresh
        // snapshot rather than a delta.
        if (!outOfOrder.isEmpty()) {
            byte[] sack = buildSackFrame();
            if (sack != null) sendRaw(sack);
        }
    }

    /** Serialize the current out-of-order seq map into a SACK frame,
     * grouping consecutive seqs into ranges, at most MAX_SACK_RANGES. */
    private byte[] buildSackFrame() {
        // Walk buffered seqs in order; emit (start,end) ranges. Seqs past
        // MAX_SACK_RANGES ranges are left out of this advertisement.
        int[] starts = new int[MAX_SACK_RANGES];
        int[] ends = new int[MAX_SACK_RANGES];
        int count = 0;
        int rangeStart = 0, prev = 0;
        boolean inRange = false;
        for (Integer keyObj : outOfOrder.keySet()) {
            int k = keyObj.intValue();
            if (!inRange) {
                rangeStart = k; prev = k; inRange = true;
                continue;
            }
            if (k == prev + 1) {
                prev = k;
                continue;
            }
            // Gap — flush current range, start new.
            starts[count] = rangeStart;
            ends[count] = prev + 1;
            // Once 16 ranges are flushed the walk stops and the range in progress is not emitted,
            // so higher buffered seqs go unadvertised until lower ones drain.
            if (++count >= MAX_SACK_RANGES) { inRange = false; break; }
            rangeStart = k; prev = k;
        }
        // Flushes the last open range when the loop ended without hitting the range limit.
        if (inRange && count < MAX_SACK_RANGES) {
            starts[count] = rangeStart;
            ends[count] = prev + 1;
            count++;
        }
        // Null only when the buffer is empty; sendAck skips the SACK then.
        if (count == 0) return null;
        byte[] payload = new byte[1 + count * 8];
        // The count fits in one byte because it is at most 16.
        payload[0] = (byte) count;
        int o = 1;
        for (int i = 0; i < count; i++) {
            writeInt(payload, o, starts[i]); o += 4;
            writeInt(payload, o, ends[i]);   o += 4;
        }
        // The ack field is the cumulative expectedSeq, so the peer runs handleAck before consuming
        // the ranges.
        return buildFrame(TYPE_SACK, 0, expectedSeq, payload, 0, payload.length);
    }

    // ────────────────────────────────────────────────────────────────
    // Tick: retransmit + heartbeat + dead-peer watchdog
    // ────────────────────────────────────────────────────────────────

    private void tickLoop() {
        // The first heartbeat comes one full interval after start. The liveness check, heartbeat
        // and RTO sweep run in that order every 20 ms.
        long lastPingAt = System.currentTimeMillis();
        while (running) {
            // An interrupt ends the loop without shutting the channel down.
            try { Thread.sleep(TICK_MS); } catch (InterruptedException ie) { return; }
            long now = System.currentTimeMillis();

            // Dead-peer watchdog.
            if (now - lastHeardAt > DEAD_AFTER_MS) {
                // The receive thread updates lastHeardAt for any valid frame from the peer, so the
                // peer's own PINGs or ACKs are enough to keep this from firing.
                shutdown("path dead (no traffic " + DEAD_AFTER_MS + "ms)", /*notifyListener*/true);
                return;
            }

            // Heartbeat.
            if (now - lastPingAt >= pingIntervalMs) {
                lastPingAt = now;
                // Sent even while DATA is flowing. The peer's PONG renews lastHeardAt and brings a
                // fresh cumulative ack.
                sendRaw(buildFrame(TYPE_PING, 0, expectedSeqSafe(), null, 0, 0));
            }

            // RTO sweep with exponential backoff: the wait before the next
            // retransmit of a seq doubles with each send (up to 16x).
            int rto = Math.max(MIN_RTO_MS, Math.min(MAX_RTO_MS, srttMs * 2));
            byte[][] toResend = null;
            int n = 0;
            // Walk unacked once, collect resends, cut cwnd at most once.
            synchronized (sendLock) {
                for (Unacked u : unacked.values()) {
                    if (now - u.lastSentAt < (long) rto << Math.min(u.sendCount - 1, 4)) continue;
                    // sendCount reaches 21 after the original send plus 20 resends. The next time
                    // that frame falls due, the path is declared dead.
                    if (u.sendCount > MAX_RETRANSMITS) {
                        toResend = null;
                        n = -1;
                        break;
                    }
                    if (toResend == null) toResend = new byte[unacked.size()][];
                    u.lastSentAt = now;
                    u.sendCount++;
                    retransmitFrames++;
                    if (u.burst) burstRetransmitCount++;
                    if (u.mtuProbe) mtuProbeRetransmitCount++;
                    toResend[n++] = u.frame;
                }
                // Single window cut per tick that saw ≥1 timeout.
                // n<0 (retx limit) → no cut, shut down below.
                if (n > 0) cutWindowLocked(/*timeout=*/true);
            }
            if (n < 0) {
                shutdown("path dead (retransmit limit)", /*notifyListener*/true);
                return;
            }
            // Frames go out in ascending seq order, because values() iterates that way.
            for (int i = 0; i < n; i++) sendRaw(toResend[i]);
        }
    }

    // ────────────────────────────────────────────────────────────────
    // Wire helpers
    // ────────────────────────────────────────────────────────────────

    private int expectedSeqSafe() {
        // Unsynchronized read of a word-sized int; a slightly stale ack
        // field only makes the peer retransmit something we dedupe.
        return expectedSeq;
    }

    /**
     * Only DATA with a non-empty payload is sealed. The header is built first and handed to
     * encrypt along with a copy of the payload, and the frame becomes the header followed by the
     * sealed bytes.
     */
    private byte[] buildFrame(byte type, int seq, int ack, byte[] payload, int off, int len) {
        if (encryption != null && type == TYPE_DATA && payload != null && len > 0) {
            // Build header, seal payload with header as AD, then stitch.
            byte[] hdr = new byte[HEADER];
            hdr[0] = MAGIC_0; hdr[1] = MAGIC_1; hdr[2] = type;
            writeInt(hdr, 3, seq); writeInt(hdr, 7, ack);
            byte[] pt = new byte[len];
            System.arraycopy(payload, off, pt, 0, len);
            byte[] sealed = encryption.encrypt(pt, hdr);
            byte[] f = new byte[HEADER + sealed.length];
            System.arraycopy(hdr, 0, f, 0, HEADER);
            System.arraycopy(sealed, 0, f, HEADER, sealed.length);
            return f;
        }
        // Plain frames: control frames are just the 11-byte header, and unencrypted DATA appends
        // the payload.
        byte[] f = new byte[HEADER + (payload != null ? len : 0)];
        f[0] = MAGIC_0; f[1] = MAGIC_1; f[2] = type;
        writeInt(f, 3, seq); writeInt(f, 7, ack);
        if (payload != null && len > 0) System.arraycopy(payload, off, f, HEADER, len);
        return f;
    }

    /**
     * Send failures, including those on a socket closed by shutdown, are swallowed. Lost DATA is
     * recovered by the RTO sweep, and lost control frames are replaced by later traffic.
     */
    private void sendRaw(byte[] frame) {
        try {
            socket.send(new DatagramPacket(frame, frame.length, peer));
        } catch (Exception ignored) {
            // Send errors are ignored; a failed path shows up as silence.
        }
    }

    /**
     * running is flipped under sendLock, so only the first caller gets past the wasRunning check.
     * notifyAll releases blocked senders, which then throw.
     */
    private void shutdown(String reason, boolean notifyListener) {
        boolean wasRunning;
        synchronized (sendLock) {
            wasRunning = running;
            running = false;
            sendLock.notifyAll();
        }
        if (!wasRunning) return;
        try {
            // Closing the socket is what unblocks the receive thread's pending receive.
            if (!socket.isClosed()) socket.close();
        } catch (Exception ignored) {}
        // A local close passes notifyListener false, so onClosed fires only for a peer FIN, socket
        // errors, silence or the retransmit limit.
        if (notifyListener && !closedReported) {
            closedReported = true;
            try { listener.onClosed(reason); } catch (Exception ignored) {}
        }
    }

    /**
     * Big-endian: 0x01020304 is written as the bytes 01 02 03 04.
     */
    private static void writeInt(byte[] b, int off, int v) {
        b[off]   = (byte) (v >>> 24);
        b[off+1] = (byte) (v >>> 16);
        b[off+2] = (byte) (v >>> 8);
        b[off+3] = (byte) v;
    }

    /**
     * Masking each byte with 0xff stops sign extension; without it a byte 0x80 would become a
     * negative int and corrupt the upper bits.
     */
    private static int readInt(byte[] b, int off) {
        return ((b[off]   & 0xff) << 24) |
                ((b[off+1] & 0xff) << 16) |
                ((b[off+2] & 0xff) << 8) |
                (b[off+3] & 0xff);
    }
}
