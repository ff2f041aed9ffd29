package com.telnemex.core.webrtc;

import dev.onvoid.webrtc.PeerConnectionFactory;
import dev.onvoid.webrtc.media.audio.AudioDeviceModule;
import dev.onvoid.webrtc.media.audio.AudioLayer;

/**
 * WebRTC engine. Owns ONE shared {@link PeerConnectionFactory} intended for
 * data channels: it is built on an {@link AudioDeviceModule} with the
 * {@code kDummyAudio} layer, so no real audio device is used.
 *
 * <p>One factory is shared across all {@link WebRtcPeer}s; per-peer state lives in
 * the {@code RTCPeerConnection}s created from it.
 *
 * <p>NON-FATAL contract: {@link #ensureStarted()} returns false if the native
 * library is unavailable or any step throws.
 */
public final class WebRtcEngine {

    private static final WebRtcEngine INSTANCE = new WebRtcEngine();

    public static WebRtcEngine get() { return INSTANCE; }

    private final Object lock = new Object();
    private volatile AudioDeviceModule audioModule;
    private volatile PeerConnectionFactory factory;

    private WebRtcEngine() {}

    /**
     * Ensure the engine is started: the native library is loaded (via
     * {@link WebRtcNativeLoader#ensureReadySync()}) AND the shared factory is
     * built. Idempotent — subsequent calls return true fast. Returns false (and
     * leaves state untouched) if the library is unavailable or construction
     * fails.
     */
    public boolean ensureStarted() {
        // Volatile fast path: once the factory is published, no lock is taken.
        PeerConnectionFactory f = factory;
        if (f != null) {
            return true;
        }
        synchronized (lock) {
            // Re-checked under the lock so two concurrent first callers build only one factory.
            if (factory != null) {
                return true;
            }
            WebRtcNativeLoader loader = WebRtcNativeLoader.get();
            boolean ready = false;
            try {
                ready = loader.ensureReadySync();
            } catch (Throwable t) {
                ready = false;
            }
            // A loader that throws counts as not ready; no state has changed at this point.
            if (!ready) {
                return false;
            }
            // Build the shared factory on the dummy-audio layer; the module only
            // satisfies the factory constructor.
            AudioDeviceModule adm = null;
            PeerConnectionFactory pf = null;
            try {
                adm = new AudioDeviceModule(AudioLayer.kDummyAudio);
                pf = new PeerConnectionFactory(adm);
            } catch (Throwable t) {
                System.err.println("[MyFriends/webrtc] PeerConnectionFactory init failed: " + t);
                // pf is still null if its constructor threw, so only the module is disposed then.
                disposeQuietly(pf);
                disposeQuietly(adm);
                return false;
            }
            // Both fields are assigned only after both objects were built, so a failure never
            // leaves one half published.
            audioModule = adm;
            factory = pf;
            System.err.println("[MyFriends/webrtc] engine started (data-channel factory, dummy-audio)");
            return true;
        }
    }

    /** True once {@link #ensureStarted()} has succeeded. */
    public boolean isAvailable() { return factory != null; }

    /**
     * Create a new peer bound to the shared factory.
     * Returns null if the engine could not be started or peer creation failed.
     *
     * @param config    ICE servers etc.
     * @param initiator true if this side is the initiator
     * @param listener  receives the peer callbacks (must be non-null)
     * @throws IllegalArgumentException if {@code listener} is null
     */
    public WebRtcPeer createPeer(WebRtcConfig config, boolean initiator, WebRtcPeerListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }
        if (!ensureStarted()) {
            return null;
        }
        // Re-read because shutdown() may have cleared the factory after ensureStarted() returned
        // true.
        PeerConnectionFactory f = factory;
        if (f == null) {
            return null;
        }
        try {
            return new WebRtcPeer(f, config, initiator, listener);
        } catch (Throwable t) {
            System.err.println("[MyFriends/webrtc] createPeer failed: " + t);
            return null;
        }
    }

    /** Tear down the shared factory (idempotent). */
    public void shutdown() {
        synchronized (lock) {
            PeerConnectionFactory f = factory;
            AudioDeviceModule adm = audioModule;
            // Fields are cleared before disposal, so a later ensureStarted() builds a fresh
            // factory rather than reusing a disposed one.
            factory = null;
            audioModule = null;
            // The factory is disposed before the audio module it was built on.
            disposeQuietly(f);
            disposeQuietly(adm);
        }
    }

    private static void disposeQuietly(PeerConnectionFactory f) {
        if (f != null) {
            try { f.dispose(); } catch (Throwable ignore) {}
        }
    }

    private static void disposeQuietly(AudioDeviceModule adm) {
        if (adm != null) {
            try { adm.dispose(); } catch (Throwable ignore) {}
        }
    }
}
