package com.telnemex.core.webrtc;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionFactory;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelInit;
import dev.onvoid.webrtc.RTCDataChannelObserver;
import dev.onvoid.webrtc.RTCDataChannelState;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.RTCIceTransportPolicy;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCPeerConnectionState;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.RTCStatsCollectorCallback;
import dev.onvoid.webrtc.RTCStatsReport;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A wrapper around one {@code dev.onvoid.webrtc} peer connection plus a
 * single ordered data channel.
 *
 * <p>Consumers see only the {@link WebRtcPeerListener} / {@link WebRtcConfig} /
 * {@link WebRtcSdp} / {@link WebRtcIceCandidate} value types.
 *
 * <p><b>Threading.</b> The native {@code pc}/{@code channel} handles are only
 * read/written while holding {@link #nativeLock}. Control callbacks (local
 * description, local ICE candidates, connection state, errors, stats) are
 * re-posted onto an internal single-thread {@link ExecutorService} named
 * {@code MyFriends-WebRtcPeer}, and so are the native channel callbacks
 * (adoption, open/close), so no native thread waits for {@link #nativeLock}.
 * Inbound messages are delivered directly on the native worker thread; the
 * close that {@link #close} causes, on its caller.
 *
 * <p><b>Candidate queueing.</b> On the non-initiator side the data channel is
 * adopted via the {@code onDataChannel} observer (it never creates one).
 * Remote candidates that arrive before the remote description is set are
 * queued and only added after {@code setRemoteDescription} succeeds.
 */
public final class WebRtcPeer {

    /**
     * The initiator creates its channel under this label; onDataChannel adopts whatever channel
     * arrives without checking it.
     */
    private static final String CHANNEL_LABEL = "mf-tunnel";

    /** This peer's side of the tunnel. */
    private final boolean initiator;
    private final WebRtcPeerListener listener;
    /**
     * Single thread, so control callbacks reach the listener one at a time in the order they were
     * queued.
     */
    private final ExecutorService dispatch;

    /** Guards all reads/writes of {@link #pc} and {@link #channel}. */
    private final Object nativeLock = new Object();
    /** The underlying JNI peer connection; null after {@link #close}. */
    private RTCPeerConnection pc;
    /** The single ordered data channel; null after {@link #close} or before arrival. */
    private RTCDataChannel channel;
    /** The data-channel observer currently registered on {@link #channel}. */
    private RTCDataChannelObserver channelObserver;

    /** True once the remote description has been applied + pending candidates drained. Guarded by nativeLock. */
    private boolean remoteDescriptionSet = false;
    /** Remote ICE candidates received before the remote description was set. Drained into the PC when it is. Guarded by nativeLock. */
    private final List<RTCIceCandidate> pendingRemote = new ArrayList<>();

    /** Set by {@link #close}; all entry points no-op once true. */
    private volatile boolean closed = false;
    /** Fire channelOpen exactly once. */
    private final AtomicBoolean channelOpenFired = new AtomicBoolean(false);
    /** Fire channelClose exactly once. */
    private final AtomicBoolean channelClosedFired = new AtomicBoolean(false);
    /** Fire CLOSED connection-state exactly once. */
    private final AtomicBoolean closedStateFired = new AtomicBoolean(false);

    /** The single peer-connection observer; it dispatches on the dispatch thread via the listener. */
    private final PeerConnectionObserver pcObserver;

    WebRtcPeer(PeerConnectionFactory factory, WebRtcConfig config, boolean initiator,
               WebRtcPeerListener listener) {
        this.initiator = initiator;
        this.listener = listener;
        this.dispatch = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "MyFriends-WebRtcPeer");
                // Daemon, so a peer that is never closed does not keep the JVM alive.
                t.setDaemon(true);
                return t;
            }
        });

        // Built before the peer connection because createPeerConnection needs it. It reads final
        // fields that are already assigned above.
        this.pcObserver = newPeerConnectionObserver();

        // Holding the lock while pc and channel are assigned makes native callbacks that take
        // nativeLock wait until both fields are in place.
        synchronized (nativeLock) {
            RTCConfiguration rtcConfig = buildConfiguration(config);
            RTCPeerConnection created = factory.createPeerConnection(rtcConfig, pcObserver);
            if (created == null) {
                throw new IllegalStateException("createPeerConnection returned null");
            }
            this.pc = created;
            if (initiator) {
                // Non-initiator attaches to the remote-created channel via
                // onDataChannel instead of creating one here.
                RTCDataChannelInit init = new RTCDataChannelInit();
                init.ordered = true;
                RTCDataChannel dc = created.createDataChannel(CHANNEL_LABEL, init);
                attachChannelLocked(dc);
            }
        }
    }

    /**
     * For the initiator: kick off offer creation. No-op on the non-initiator
     * (which waits for the remote offer via
     * {@link #setRemoteDescription}). Safe to call from any thread.
     */
    public void start() {
        if (initiator) {
            createOffer();
        }
    }

    /**
     * Create, set-local, and emit the local SDP offer. Initiator-only; on the
     * non-initiator it reports an error instead. Safe to call from any thread.
     */
    public void createOffer() {
        if (closed) return;
        if (!initiator) {
            emitError("createOffer", "peer is not initiator");
            return;
        }
        synchronized (nativeLock) {
            // Closed is checked again under the lock because close() may have run between the
            // unlocked check and this point.
            if (closed || pc == null) return;
            try {
                pc.createOffer(new RTCOfferOptions(), new CreateSessionDescriptionObserver() {
                    @Override
                    public void onSuccess(final RTCSessionDescription description) {
                        dispatchControl(new Runnable() {
                            @Override
                            public void run() {
                                applyLocalDescription(description);
                            }
                        });
                    }

                    @Override
                    public void onFailure(String error) {
                        emitError("createOffer", error);
                    }
                });
            } catch (Throwable t) {
                emitError("createOffer", String.valueOf(t));
            }
        }
    }

    /**
     * Apply the remote description (offer or answer). On a non-initiator
     * applying an offer this also creates and applies the answer automatically.
     * Flushes any remote ICE candidates that arrived before the remote
     * description was set. Safe to call from any thread.
     *
     * @param sdp the remote SDP; null is ignored.
     */
    public void setRemoteDescription(WebRtcSdp sdp) {
        if (closed || sdp == null) return;
        // Captured before the async call so the success callback knows whether to answer, without
        // re-reading the SDP.
        final boolean isOffer = sdp.isOffer();
        final RTCSessionDescription nativeSdp;
        // Conversion happens outside the lock. A bad SDP is reported and never reaches the native
        // connection.
        try {
            nativeSdp = sdp.toNative();
        } catch (Throwable t) {
            emitError("setRemoteDescription", "bad sdp: " + t);
            return;
        }
        synchronized (nativeLock) {
            if (closed || pc == null) return;
            try {
                // The pending-candidate drain and the automatic answer both run from onSuccess.
                // Neither happens if the native side rejects the description.
                pc.setRemoteDescription(nativeSdp, new SetSessionDescriptionObserver() {
                    @Override
                    public void onSuccess() {
                        dispatchControl(new Runnable() {
                            @Override
                            public void run() {
                                onRemoteDescriptionApplied(isOffer);
                            }
                        });
                    }

                    @Override
                    public void onFailure(String error) {
                        emitError("setRemoteDescription", error);
                    }
                });
            } catch (Throwable t) {
                emitError("setRemoteDescription", String.valueOf(t));
            }
        }
    }

    /**
     * Add a remote ICE candidate. Candidates received before the remote
     * description is set are queued and drained once it is. Safe to call from
     * any thread (same threading model as
     * {@link #setRemoteDescription}).
     *
     * @param candidate the remote candidate; null is ignored.
     */
    public void addRemoteIceCandidate(WebRtcIceCandidate candidate) {
        if (closed || candidate == null) return;
        RTCIceCandidate nativeCand;
        try {
            nativeCand = candidate.toNative();
        } catch (Throwable t) {
            emitError("addIceCandidate", "bad candidate: " + t);
            return;
        }
        synchronized (nativeLock) {
            if (closed || pc == null) return;
            // This check shares nativeLock with flushPendingRemoteCandidates. A candidate
            // therefore either joins the queue before the drain or goes straight to pc after it,
            // and queued candidates keep their arrival order.
            if (!remoteDescriptionSet) {
                pendingRemote.add(nativeCand);
                return;
            }
            try {
                pc.addIceCandidate(nativeCand);
            } catch (Throwable t) {
                emitError("addIceCandidate", String.valueOf(t));
            }
        }
    }

    /**
     * Send bytes over the tunnel data channel. Safe to call from any thread.
     *
     * <p>Fails fast ({@code false}) rather than queue when the channel is not
     * yet {@link RTCDataChannelState#OPEN}.
     *
     * @param data the message bytes.
     * @param binary whether it is sent as a binary message.
     * @return {@code true} if handed to the channel; {@code false} when the
     *     channel is closed, not yet open, or the send failed.
     */
    public boolean send(byte[] data, boolean binary) {
        if (data == null) return false;
        synchronized (nativeLock) {
            if (closed) return false;
            final RTCDataChannel ch = channel;
            if (ch == null) return false;
            try {
                // Only OPEN sends. CONNECTING, CLOSING and CLOSED all return false, and nothing is
                // buffered for later.
                if (ch.getState() != RTCDataChannelState.OPEN) return false;
                // ByteBuffer.wrap shares the caller's array rather than copying it.
                ch.send(new RTCDataChannelBuffer(ByteBuffer.wrap(data), binary));
                return true;
            } catch (Throwable t) {
                return false;
            }
        }
    }

    /**
     * Approximate bytes currently buffered on the data channel (producer-side
     * backpressure signal). {@code 0} when closed or no channel yet.
     */
    public long bufferedAmount() {
        synchronized (nativeLock) {
            if (closed) return 0L;
            final RTCDataChannel ch = channel;
            if (ch == null) return 0L;
            try {
                return ch.getBufferedAmount();
            } catch (Throwable t) {
                return 0L;
            }
        }
    }

    /**
     * Request a stats sample. The callback is delivered on the dispatch
     * thread. Safe to call from any thread.
     *
     * @param cb receives the full {@link RTCStatsReport}; null is ignored.
     */
    public void getStats(final StatsCallback cb) {
        if (cb == null) return;
        synchronized (nativeLock) {
            if (closed || pc == null) return;
            try {
                pc.getStats(new RTCStatsCollectorCallback() {
                    @Override
                    public void onStatsDelivered(final RTCStatsReport report) {
                        // The native stats callback is re-posted so consumers always see stats on
                        // the dispatch thread. After close() the post is dropped by
                        // dispatchControl.
                        dispatchControl(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    cb.onStats(report);
                                } catch (Throwable ignored) {
                                    // never let a consumer callback poison the dispatch thread
                                }
                            }
                        });
                    }
                });
            } catch (Throwable t) {
                emitError("getStats", String.valueOf(t));
            }
        }
    }

    /**
     * Request a stats sample and deliver a {@link WebRtcStats} parsed from the
     * native report. A sugar over {@link #getStats(StatsCallback)}. Delivered
     * on the dispatch thread; a parse failure drops the sample rather than
     * surfacing an error.
     *
     * @param cb receives the parsed {@link WebRtcStats}; null is ignored.
     */
    public void getParsedStats(final ParsedStatsCallback cb) {
        if (cb == null) return;
        getStats(new StatsCallback() {
            @Override
            public void onStats(RTCStatsReport report) {
                final WebRtcStats parsed;
                try {
                    // A report that fails to parse ends here silently. The consumer callback is
                    // not invoked for that sample.
                    parsed = WebRtcStats.from(report);
                } catch (Throwable t) {
                    return;
                }
                try {
                    cb.onStats(parsed);
                } catch (Throwable ignored) {
                    // never let a consumer callback poison the dispatch thread
                }
            }
        });
    }

    /**
     * Tear down the peer connection and channel and stop the dispatch thread.
     * Idempotent; safe to call from any thread.
     */
    public void close() {
        synchronized (nativeLock) {
            if (closed) return;
            // The flag is set first, under the lock, so every entry point and observer that checks
            // it from now on returns early while teardown proceeds.
            closed = true;
            final RTCDataChannel ch = channel;
            if (ch != null) {
                try {
                    // Unregistered before close() so the closing channel does not call back into
                    // this observer. The channel-close notification then comes only from the
                    // compareAndSet below.
                    ch.unregisterObserver();
                } catch (Throwable ignored) {
                }
                try {
                    ch.close();
                } catch (Throwable ignored) {
                }
                try {
                    ch.dispose();
                } catch (Throwable ignored) {
                }
                channel = null;
                channelObserver = null;
            }
            // Channel is disposed before the peer connection it belongs to is closed.
            final RTCPeerConnection p = pc;
            if (p != null) {
                try {
                    p.close();
                } catch (Throwable ignored) {
                }
                pc = null;
            }
        }
        // Best-effort terminal notifications, exactly once each, ordered
        // channel-close-then-connection-closed.
        if (channelClosedFired.compareAndSet(false, true)) {
            deliverChannelClose();
        }
        if (closedStateFired.compareAndSet(false, true)) {
            // Queued before shutdown(). Already-submitted tasks still run after shutdown, so
            // CLOSED is still delivered even though the executor then accepts nothing new.
            dispatchControl(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.onConnectionState(WebRtcConnectionState.CLOSED);
                    } catch (Throwable ignored) {
                    }
                }
            });
        }
        try {
            dispatch.shutdown();
        } catch (Throwable ignored) {
        }
    }

    /** @return whether this is the initiator side. */
    public boolean isInitiator() {
        return initiator;
    }

    /** @return whether {@link #close} has been called. */
    public boolean isClosed() {
        return closed;
    }

    /**
     * @return {@code true} if the data channel is currently open. Best-effort
     *     snapshot.
     */
    public boolean isChannelOpen() {
        synchronized (nativeLock) {
            if (closed) return false;
            final RTCDataChannel ch = channel;
            if (ch == null) return false;
            try {
                return ch.getState() == RTCDataChannelState.OPEN;
            } catch (Throwable t) {
                return false;
            }
        }
    }

    // --- observers ---

    private PeerConnectionObserver newPeerConnectionObserver() {
        return new PeerConnectionObserver() {
            @Override
            public void onIceCandidate(RTCIceCandidate candidate) {
                if (candidate == null) return;
                final WebRtcIceCandidate wc = WebRtcIceCandidate.fromNative(candidate);
                dispatchControl(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onLocalIceCandidate(wc);
                        } catch (Throwable ignored) {
                        }
                    }
                });
            }

            @Override
            public void onConnectionChange(RTCPeerConnectionState state) {
                final WebRtcConnectionState mapped = WebRtcConnectionState.from(state);
                // CLOSED is shared with close() through closedStateFired, so the listener gets it
                // once whichever side reports first. Other states are forwarded every time.
                if (mapped == WebRtcConnectionState.CLOSED
                        && !closedStateFired.compareAndSet(false, true)) {
                    // Already reported CLOSED (e.g. by close()) — don't double-fire.
                    return;
                }
                dispatchControl(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onConnectionState(mapped);
                        } catch (Throwable ignored) {
                        }
                    }
                });
            }

            @Override
            public void onDataChannel(RTCDataChannel dataChannel) {
                // Only the non-initiator attaches to a remotely-created
                // channel; an initiator that somehow sees one ignores it.
                if (initiator) return;
                if (dataChannel == null) return;
                // Re-posted for the same reason as the channel's onStateChange.
                dispatchControl(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (nativeLock) {
                            // A channel that arrives after close() has no owner. It is closed and disposed
                            // here so it does not linger.
                            if (closed) {
                                try {
                                    dataChannel.close();
                                } catch (Throwable ignored) {
                                }
                                try {
                                    dataChannel.dispose();
                                } catch (Throwable ignored) {
                                }
                                return;
                            }
                            attachChannelLocked(dataChannel);
                        }
                    }
                });
            }
        };
    }

    /**
     * Register the channel observer on {@code dc} and adopt it as the active
     * channel. Must be called while holding {@link #nativeLock}.
     */
    private void attachChannelLocked(final RTCDataChannel dc) {
        // Assigned before registering, so onStateChange, which reads the channel field rather than
        // dc, finds it set.
        channel = dc;
        final RTCDataChannelObserver obs = new RTCDataChannelObserver() {
            @Override
            public void onStateChange() {
                // Re-posted, so this native thread never waits for nativeLock while a caller holds
                // it in a native call that waits for this thread.
                dispatchControl(new Runnable() {
                    @Override
                    public void run() {
                        // Unlocked fast path. The volatile flag is checked again under the lock.
                        if (closed) return;
                        final RTCDataChannelState st;
                        synchronized (nativeLock) {
                            if (closed || channel == null) return;
                            try {
                                st = channel.getState();
                            } catch (Throwable t) {
                                return;
                            }
                        }
                        // The state is read under the lock, but the listener is called after releasing it.
                        if (st == RTCDataChannelState.OPEN) {
                            // compareAndSet shares the flag with the post-registration check below, so
                            // OPEN fires once even if both observe it.
                            if (channelOpenFired.compareAndSet(false, true)) {
                                deliverChannelOpen();
                            }
                        } else if (st == RTCDataChannelState.CLOSED) {
                            if (channelClosedFired.compareAndSet(false, true)) {
                                deliverChannelClose();
                            }
                        }
                    }
                });
            }

            @Override
            public void onMessage(final RTCDataChannelBuffer buffer) {
                if (closed || buffer == null) return;
                // Copy out of the native buffer synchronously, before
                // onMessage returns.
                final byte[] copy;
                final boolean binary;
                try {
                    ByteBuffer b = buffer.data;
                    binary = buffer.binary;
                    // Copies from the buffer's position to its limit. For example, position 0 and
                    // limit 5 give a 5-byte array the listener owns.
                    copy = new byte[b.remaining()];
                    b.get(copy);
                } catch (Throwable t) {
                    return;
                }
                deliverMessage(copy, binary);
            }

            @Override
            public void onBufferedAmountChange(long previousAmount) {
                // Surfaced via bufferedAmount(); no callback needed.
            }
        };
        this.channelObserver = obs;
        try {
            dc.registerObserver(obs);
        } catch (Throwable t) {
            emitError("registerObserver", String.valueOf(t));
            return;
        }
        // The channel may have already gone OPEN before we registered; deliver
        // the open event in that case so the consumer still gets it.
        RTCDataChannelState st;
        try {
            st = dc.getState();
        } catch (Throwable t) {
            st = null;
        }
        if (st == RTCDataChannelState.OPEN) {
            // The observer may already have seen OPEN and fired. This guard keeps it to a single
            // onChannelOpen.
            if (channelOpenFired.compareAndSet(false, true)) {
                deliverChannelOpen();
            }
        }
    }

    // --- offer/answer bookkeeping ---

    /** Remote description applied: drain candidates, and on a non-initiator answer an offer. */
    private void onRemoteDescriptionApplied(boolean isOffer) {
        // Runs before createAnswer so that queued candidates are added right after the remote
        // description, ahead of answer creation.
        flushPendingRemoteCandidates();
        if (isOffer) {
            if (initiator) {
                // Only the non-initiator answers. An offer reaching the initiator is still applied
                // and its candidates drained, but it produces an error instead of an answer.
                emitError("setRemoteDescription", "initiator received an offer");
                return;
            }
            createAnswer();
        }
    }

    /** Non-initiator: create + apply + emit the local answer. */
    private void createAnswer() {
        synchronized (nativeLock) {
            if (closed || pc == null) return;
            try {
                pc.createAnswer(new RTCAnswerOptions(), new CreateSessionDescriptionObserver() {
                    @Override
                    public void onSuccess(final RTCSessionDescription description) {
                        dispatchControl(new Runnable() {
                            @Override
                            public void run() {
                                applyLocalDescription(description);
                            }
                        });
                    }

                    @Override
                    public void onFailure(String error) {
                        emitError("createAnswer", error);
                    }
                });
            } catch (Throwable t) {
                emitError("createAnswer", String.valueOf(t));
            }
        }
    }

    /** Apply {@code description} as the local SDP and emit it on success. */
    private void applyLocalDescription(final RTCSessionDescription description) {
        synchronized (nativeLock) {
            // Re-posted from native create callbacks. If close() ran in the meantime, the description
            // is dropped.
            if (closed || pc == null) return;
            try {
                pc.setLocalDescription(description, new SetSessionDescriptionObserver() {
                    @Override
                    public void onSuccess() {
                        // Converted on the native callback thread. Only the listener call moves to
                        // the dispatch thread.
                        final WebRtcSdp sdp = WebRtcSdp.fromNative(description);
                        dispatchControl(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    listener.onLocalDescription(sdp);
                                } catch (Throwable ignored) {
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(String error) {
                        emitError("setLocalDescription", error);
                    }
                });
            } catch (Throwable t) {
                emitError("setLocalDescription", String.valueOf(t));
            }
        }
    }

    /** Mark the remote description set and drain queued remote candidates. */
    private void flushPendingRemoteCandidates() {
        synchronized (nativeLock) {
            // Set even when closed or pc is null, so later candidates are never queued after this
            // point.
            remoteDescriptionSet = true;
            // When closed, queued candidates are discarded rather than added.
            if (pendingRemote.isEmpty() || closed || pc == null) {
                pendingRemote.clear();
                return;
            }
            for (int i = 0; i < pendingRemote.size(); i++) {
                try {
                    pc.addIceCandidate(pendingRemote.get(i));
                } catch (Throwable t) {
                    // A failing candidate is reported and the loop continues with the rest. The
                    // queue is cleared either way.
                    emitError("addIceCandidate(flush)", String.valueOf(t));
                }
            }
            pendingRemote.clear();
        }
    }

    // --- dispatch helpers ---

    private void dispatchControl(Runnable r) {
        try {
            // execute throws RejectedExecutionException after shutdown(). The event is lost rather
            // than propagated to the native caller.
            dispatch.execute(r);
        } catch (Throwable ignored) {
            // Executor already shut down (close() raced) — drop.
        }
    }

    private void emitError(final String stage, final String message) {
        // Logged synchronously, so the message appears even when the dispatch post is dropped
        // after close.
        System.err.println("[MyFriends/webrtc] peer error @" + stage + ": " + message);
        dispatchControl(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onError(stage, message);
                } catch (Throwable ignored) {
                }
            }
        });
    }

    private void deliverChannelOpen() {
        try {
            listener.onChannelOpen();
        } catch (Throwable t) {
            System.err.println("[MyFriends/webrtc] listener.onChannelOpen threw: " + t);
        }
    }

    private void deliverChannelClose() {
        try {
            listener.onChannelClose();
        } catch (Throwable t) {
            System.err.println("[MyFriends/webrtc] listener.onChannelClose threw: " + t);
        }
    }

    private void deliverMessage(byte[] data, boolean binary) {
        try {
            listener.onMessage(data, binary);
        } catch (Throwable t) {
            System.err.println("[MyFriends/webrtc] listener.onMessage threw: " + t);
        }
    }

    // --- config mapping ---

    /** Build the native {@link RTCConfiguration} from the portable {@link WebRtcConfig}. */
    static RTCConfiguration buildConfiguration(WebRtcConfig config) {
        RTCConfiguration c = new RTCConfiguration();
        // A null config yields an RTCConfiguration with no ICE servers and the default transport
        // policy.
        if (config != null) {
            for (WebRtcConfig.IceServer s : config.iceServers()) {
                RTCIceServer rs = new RTCIceServer();
                if (s.urls != null) {
                    // Null URL lists are skipped, as are null credentials, which leaves the
                    // RTCIceServer defaults in place.
                    rs.urls.addAll(s.urls);
                }
                if (s.username != null) rs.username = s.username;
                if (s.password != null) rs.password = s.password;
                c.iceServers.add(rs);
            }
            // RELAY is applied only when relayOnly is true. Otherwise the library default policy
            // stands.
            if (config.relayOnly()) {
                c.iceTransportPolicy = RTCIceTransportPolicy.RELAY;
            }
        }
        return c;
    }

    // ---------------------------------------------------------------------
    // Self-test main. Never constructs a PeerConnectionFactory; it only
    // checks the value-type conversions and the configuration mapping.
    // ---------------------------------------------------------------------

    /** Invoked with each native stats report. */
    public interface StatsCallback {
        void onStats(RTCStatsReport report);
    }

    /**
     * Invoked with a parsed {@link WebRtcStats} snapshot. Obtained via
     * {@link #getParsedStats}; the native report is already reduced to the
     * portable summary.
     */
    public interface ParsedStatsCallback {
        void onStats(WebRtcStats stats);
    }

    public static void main(String[] args) {
        int fail = 0;

        // 1. WebRtcSdp round-trip.
        WebRtcSdp offer = WebRtcSdp.offer("v=0...");
        WebRtcSdp answer = WebRtcSdp.answer("v=0...");
        boolean sdpOk = offer.isOffer() && !offer.isAnswer()
                && answer.isAnswer() && !answer.isOffer()
                && WebRtcSdp.fromNative(offer.toNative()).isOffer()
                && WebRtcSdp.fromNative(answer.toNative()).isAnswer();
        System.out.println((sdpOk ? "PASS" : "FAIL") + " sdp offer/answer round-trip");
        if (!sdpOk) fail++;

        // 2. WebRtcIceCandidate round-trip.
        WebRtcIceCandidate ice = new WebRtcIceCandidate("0", 0,
                "candidate:1 1 udp 2 1.2.3.4 5 typ host");
        WebRtcIceCandidate back = WebRtcIceCandidate.fromNative(ice.toNative());
        boolean iceOk = back != null && "0".equals(back.sdpMid)
                && back.sdpMLineIndex == 0
                && ice.candidate.equals(back.candidate);
        System.out.println((iceOk ? "PASS" : "FAIL") + " ice candidate round-trip");
        if (!iceOk) fail++;

        // 3. WebRtcConfig -> RTCConfiguration.
        WebRtcConfig cfg = new WebRtcConfig()
                .addStun("stun:stun.example:3478")
                .addTurn("turn:turn.example:3478", "u", "p")
                .setRelayOnly(true);
        RTCConfiguration rc = buildConfiguration(cfg);
        // Index 1 being the TURN entry relies on servers keeping the order they were added in.
        boolean cfgOk = rc.iceServers.size() == 2
                && rc.iceTransportPolicy == RTCIceTransportPolicy.RELAY
                && "u".equals(rc.iceServers.get(1).username)
                && rc.iceServers.get(0).urls.contains("stun:stun.example:3478");
        System.out.println((cfgOk ? "PASS" : "FAIL") + " buildConfiguration stun+turn+relayOnly");
        if (!cfgOk) fail++;

        // 4. Connection-state mapping.
        boolean stOk = WebRtcConnectionState.from(RTCPeerConnectionState.CONNECTED) == WebRtcConnectionState.CONNECTED
                && WebRtcConnectionState.from(RTCPeerConnectionState.FAILED) == WebRtcConnectionState.FAILED
                && WebRtcConnectionState.from(null) == WebRtcConnectionState.NEW;
        System.out.println((stOk ? "PASS" : "FAIL") + " connection state mapping");
        if (!stOk) fail++;

        System.out.println(fail == 0 ? "ALL PASSED" : (fail + " FAILED"));
        if (fail != 0) System.exit(1);
    }
}
