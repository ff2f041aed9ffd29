package com.telnemex.core.network.preflight.load;

import com.telnemex.core.network.preflight.infra.PreflightSecurity;
import com.telnemex.core.network.preflight.spi.PunchController;
import com.telnemex.core.network.preflight.spi.TransportControl;
import com.telnemex.core.network.world.netlog.NetLog;

import java.net.InetSocketAddress;

/**
 * Host-side reverse load generator.
 *
 * <p>The host pushes a synthetic burst followed by a steady stream toward the
 * viewer. This reuses {@link SyntheticLoadGenerator} with the given
 * {@link TrafficProfile}.
 *
 * <p>It may ONLY target the endpoint verified by the punch/handshake
 * ({@link PunchController#verifiedEndpoint}).
 */
public final class HostReverseGenerator {

    private final SyntheticLoadGenerator load;
    private final PunchController punch;
    private final PreflightSecurity security;
    private final NetLog.Session nl;

    private volatile boolean running = false;
    private Thread worker;

    public HostReverseGenerator(TransportControl transport, TrafficProfile reverseProfile,
                                PunchController punch, PreflightSecurity security,
                                NetLog.Session nl) {
        this.load = new SyntheticLoadGenerator(transport, reverseProfile);
        this.punch = punch;
        // A missing guard is replaced with a fresh one, so the endpoint check in start always
        // runs.
        this.security = security != null ? security : new PreflightSecurity();
        this.nl = nl;
    }

    /**
     * Start the reverse burst. Refuses unless {@code payloadTarget}
     * is the verified endpoint.
     *
     * @return true if started or already running
     */
    public synchronized boolean start(final InetSocketAddress payloadTarget) {
        // While running, this returns true without checking the new target, so a second call never
        // redirects the stream. A worker that ended by itself is started again.
        if (running && worker.isAlive()) return true;
        // On refusal both addresses are logged and no thread is started.
        if (!security.isBurstTargetAllowed(punch, payloadTarget)) {
            if (nl != null) nl.evt("PREFLIGHT", "NET_PF_ABUSE", "vector", "endpoint_mismatch",
                    "target", String.valueOf(payloadTarget),
                    "verified", String.valueOf(punch != null ? punch.verifiedEndpoint() : null));
            return false;
        }
        // The flag is set inside the synchronized block, before the thread starts, so a concurrent
        // stop() sees it.
        running = true;
        worker = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // The burst finishes before the steady stream begins. Both phases share one
                    // generator, so stop() ends whichever phase is active.
                    load.runBurst();
                    load.runSteady();
                } catch (RuntimeException ignored) { /* best-effort load source */ }
            }
        }, "MyFriends-Preflight-Reverse");
        // Daemon, so a generator that is still sending doesn't keep the process alive at exit.
        worker.setDaemon(true);
        worker.start();
        if (nl != null) nl.evt("PREFLIGHT", "NET_PF_REVERSE_GEN",
                "state", "START", "target", String.valueOf(payloadTarget));
        return true;
    }

    /** Stop the reverse burst now. */
    public synchronized void stop() {
        if (!running) return;
        // The flag and load.stop() end the send loops. The interrupt also cuts short the steady
        // phase's sleep.
        running = false;
        load.stop();
        if (worker != null) { worker.interrupt(); worker = null; }
        if (nl != null) nl.evt("PREFLIGHT", "NET_PF_REVERSE_GEN", "state", "STOP");
    }

    public boolean isRunning() { return running; }
}
