package com.telnemex.core.webrtc;

import com.offbynull.portmapper.PortMapperFactory;
import com.offbynull.portmapper.gateway.Bus;
import com.offbynull.portmapper.gateway.Gateway;
import com.offbynull.portmapper.gateways.network.NetworkGateway;
import com.offbynull.portmapper.gateways.network.internalmessages.KillNetworkRequest;
import com.offbynull.portmapper.gateways.process.ProcessGateway;
import com.offbynull.portmapper.gateways.process.internalmessages.KillProcessRequest;
import com.offbynull.portmapper.mapper.MappedPort;
import com.offbynull.portmapper.mapper.PortMapper;
import com.offbynull.portmapper.mapper.PortType;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * UPnP / NAT-PMP (via the portmapper library) server-reflexive accelerator. It
 * runs alongside the STUN server-reflexive path and never gates connection
 * establishment — on any failure / rejection it is a silent no-op.
 *
 * <p><b>What it does.</b> Once a local IPv4 UDP HOST candidate is observed, it
 * (on a dedicated background thread) discovers port mappers and maps that local
 * UDP port. It then cross-checks the mapped external address against the
 * STUN-derived srflx address; only on agreement does it synthesise and emit ONE
 * extra {@link WebRtcIceCandidate} typed {@code srflx} pointing at the mapped
 * endpoint.
 *
 * <p><b>Trust gate.</b> A mapping is only emitted when the mapper-reported
 * external address EQUALS the STUN-derived srflx address. A mismatch means the
 * gateway is not the real WAN edge (double-NAT, CGNAT, ...), so the mapping is
 * unmapped, the rejection is logged, and the STUN path proceeds untouched.
 *
 * <p><b>Resource ownership.</b> The discovery {@code ProcessGateway} is killed
 * right after discovery and only the {@code NetworkGateway} is kept. Every
 * committed mapping is refreshed at roughly half its lease, and on {@link #close}
 * it is unmapped, the owned gateway is killed and the scheduler is shut down.
 * Every portmapper call is wrapped in {@code catch (Throwable)} so a failure can
 * never escape into the caller.
 */
public final class PortMapperCandidateSource {

    /** Requested mapping lease in seconds. The gateway may grant a different
     *  lifetime; refreshes are scheduled at half of whatever it returns. */
    private static final long LEASE_SECONDS = 120L;

    /** Sink for the synthesised mapped {@link WebRtcIceCandidate}. */
    public interface Emitter {
        void emitMappedCandidate(WebRtcIceCandidate candidate);
    }

    private final Emitter emitter;
    private final ScheduledExecutorService exec;

    /** Guards the session state below; the slow mapping work runs on
     *  {@link #exec} and results are committed in a short critical section, so
     *  {@link #observeLocalCandidate} never blocks on network I/O. */
    private final Object lock = new Object();

    /** First usable local IPv4 UDP HOST candidate seen (the mapping target). */
    private WebRtcIceCandidate hostUdp;
    /** Last observed STUN srflx address, the anchor of the trust gate. */
    private InetAddress srflxAddr;
    /** Whether the one-shot discovery/map has been kicked for this source. */
    private boolean mappingKicked = false;

    /** True once {@link #close} ran; everything after this is a no-op. Volatile so
     *  the unlocked early-exit reads see the latest value. */
    private volatile boolean closed = false;

    // ---- resources we own for cleanup (null if unmapped / never created) ----
    private Gateway network;
    private Gateway process;
    private PortMapper mapper;
    private MappedPort mappedPort;

    /** Whether the mapped candidate has been emitted (at most once). */
    private final AtomicBoolean emitted = new AtomicBoolean(false);

    /**
     * The executor thread is a daemon, so a source that is never closed does not keep the JVM
     * alive.
     */
    public PortMapperCandidateSource(Emitter emitter) {
        if (emitter == null) {
            throw new IllegalArgumentException("emitter == null");
        }
        this.emitter = emitter;
        this.exec = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "MyFriends-PortMap");
                t.setDaemon(true);
                return t;
            }
        });
    }

    /**
     * Observe a freshly-produced LOCAL candidate. Cheap and non-blocking: it
     * records the first usable local IPv4 UDP HOST candidate (the mapping target)
     * and any UDP srflx address, and kicks ONE background discovery once a host
     * candidate is known. Non-UDP / unparseable candidates and everything after
     * {@link #close} are ignored.
     */
    public void observeLocalCandidate(WebRtcIceCandidate c) {
        // Unlocked early exit on the volatile flag; it is checked again under the lock, because
        // close() may run in between.
        if (closed || c == null || c.candidate == null) {
            return;
        }
        final IceCand parsed;
        try {
            // Parse failures of any kind are swallowed, so a bad candidate line never reaches the
            // caller.
            parsed = IceCand.parse(c.candidate);
        } catch (Throwable t) {
            return;
        }
        if (parsed == null || !"udp".equalsIgnoreCase(parsed.transport)) {
            return;
        }

        boolean kick = false;
        synchronized (lock) {
            if (closed) {
                return;
            }
            if ("host".equalsIgnoreCase(parsed.type) && isIpv4(parsed.address)) {
                // Only the first IPv4 host is kept; later host candidates never change the mapping
                // target.
                if (hostUdp == null) {
                    // Keep the whole candidate so the synthesised srflx can carry
                    // the same component/transport identity as the host.
                    hostUdp = c;
                }
            } else if ("srflx".equalsIgnoreCase(parsed.type)) {
                // A STUN srflx has been observed; remember its address so the
                // trust gate has an anchor.
                InetAddress a = resolveLiteral(parsed.address);
                if (a != null) {
                    // A later srflx overwrites an earlier one. The gate reads this value only once
                    // the mapping completes, so a srflx arriving after that point is not used.
                    srflxAddr = a;
                }
            }
            // One-shot: mappingKicked is never reset, so a rejected or failed attempt is not
            // retried for this source.
            if (!mappingKicked && hostUdp != null) {
                mappingKicked = true;
                kick = true;
            }
        }
        if (kick) {
            // Run the slow discovery + port-map off the caller thread.
            submit(new Runnable() {
                @Override
                public void run() {
                    runDiscoverAndMap();
                }
            });
        }
    }

    /** Background body: discover a mapper, map, trust-gate, emit, then keep warm. */
    private void runDiscoverAndMap() {
        if (closed) {
            return;
        }
        final WebRtcIceCandidate host;
        synchronized (lock) {
            // hostUdp is never cleared once set, and this task is only submitted after it was set,
            // so host is non-null here.
            host = hostUdp;
        }
        final IceCand hostCand;
        try {
            hostCand = IceCand.parse(host.candidate);
        } catch (Throwable t) {
            return;
        }
        // Without a usable local port there is nothing to map.
        if (hostCand == null || hostCand.port <= 0) {
            return;
        }
        hostCand.sdpMid = host.sdpMid;
        hostCand.sdpMLineIndex = host.sdpMLineIndex;

        Gateway net = null;
        Gateway proc = null;
        PortMapper pm = null;
        MappedPort mp = null;
        try {
            net = NetworkGateway.create();
            proc = ProcessGateway.create();
            // discover() blocks for the gateway responses, which is why this runs
            // off the caller thread.
            Bus netBus = net.getBus();
            Bus procBus = proc.getBus();
            List<PortMapper> mappers = PortMapperFactory.discover(netBus, procBus);
            // The ProcessGateway is only needed for discovery; kill it so only
            // the NetworkGateway is kept.
            try {
                procBus.send(new KillProcessRequest());
            } catch (Throwable ignore) {
            }
            // Cleared so the cleanup calls below do not send a second kill to the process gateway.
            proc = null;

            if (mappers == null || mappers.isEmpty()) {
                cleanupGateways(net, null);
                return;
            }
            // Prefer the mapper whose source address matches the local host
            // candidate's LAN IP; fall back to the first if none match.
            pm = pickMapper(mappers, hostCand.address);
            if (pm == null) {
                pm = mappers.get(0);
            }

            // The same port is requested internally and externally; the gateway may still grant a
            // different external port.
            mp = pm.mapPort(PortType.UDP, hostCand.port, hostCand.port, LEASE_SECONDS);
        } catch (Throwable t) {
            // Port mapping unavailable / refused — STUN-only, untouched.
            cleanupGateways(net, proc);
            return;
        }

        // A null result is treated like a refused mapping.
        if (mp == null) {
            cleanupGateways(net, proc);
            return;
        }

        // ---- trust gate: mapped-external address must EQUAL the STUN srflx address ----
        InetAddress extIp = null;
        try {
            extIp = mp.getExternalAddress();
        } catch (Throwable t) {
            // tolerated; treated as non-agreement below
        }
        final InetAddress srflx;
        synchronized (lock) {
            srflx = srflxAddr;
        }
        // InetAddress equality compares address bytes, so an IPv4 and an IPv6 address never match.
        // If no srflx was observed before this point, srflx is null and the gate rejects.
        boolean pass = extIp != null && srflx != null && extIp.equals(srflx);
        if (!pass) {
            // Gate rejected: not a genuine WAN edge. Unmap, free resources, log.
            safeUnmap(pm, mp);
            cleanupGateways(net, proc);
            System.err.println("[MyFriends/portmap] candidate rejected "
                    + "(extIp=" + extIp + " srflx=" + srflx + ")");
            return;
        }

        // ---- trust gate passed: commit resources, emit the candidate once ----
        int extPort;
        try {
            extPort = mp.getExternalPort();
        } catch (Throwable t) {
            // If the mapper cannot report the external port, the internal port, which was the one
            // requested, is used.
            extPort = hostCand.port;
        }

        synchronized (lock) {
            // Re-checked under the same lock close() takes. Either close() sees these resources
            // and releases them, or this branch does; never both, never neither.
            if (closed) {
                // close() raced while we were mapping: release what we just made
                // and do not emit, since close() never saw these resources.
                safeUnmap(pm, mp);
                cleanupGateways(net, proc);
                return;
            }
            this.network = net;
            this.process = null; // discovery process already killed
            this.mapper = pm;
            this.mappedPort = mp;
        }

        // extIp is non-null here because the gate required it.
        WebRtcIceCandidate synthetic = synthesize(hostCand, extIp.getHostAddress(), extPort);
        // compareAndSet makes the emit happen at most once, even if this path were run again.
        if (synthetic != null && emitted.compareAndSet(false, true)) {
            try {
                emitter.emitMappedCandidate(synthetic);
                System.err.println("[MyFriends/portmap] injected mapped candidate "
                        + extIp.getHostAddress() + ":" + extPort
                        + " (internal " + hostCand.port + ")");
            } catch (Throwable t) {
                // tolerated
            }
        }

        // Keep the mapping fresh at ~half the granted lifetime so it never lapses.
        long refresh = 60L;
        try {
            long lt = mp.getLifetime();
            // A lifetime of 0 or 1 keeps the 60 s default. Example: a granted 120 s lease
            // refreshes after 60 s.
            if (lt > 1L) {
                refresh = lt / 2L;
            }
        } catch (Throwable t) {
            // fall back to the default refresh interval
        }
        // Floor of 15 s: a 20 s lease would give 10 s, but refreshes after 15 s.
        scheduleRefresh(Math.max(15L, refresh));
    }

    private void scheduleRefresh(long delaySeconds) {
        // After close() the executor is shut down and schedule() would throw; this check avoids
        // that in the common case, and the catch covers a race.
        if (closed) {
            return;
        }
        try {
            exec.schedule(new Runnable() {
                @Override
                public void run() {
                    doRefresh();
                }
            }, delaySeconds, TimeUnit.SECONDS);
        } catch (Throwable t) {
            // executor rejected (shutting down); nothing to keep warm
        }
    }

    private void doRefresh() {
        if (closed) {
            return;
        }
        PortMapper pm;
        MappedPort mp;
        synchronized (lock) {
            pm = mapper;
            mp = mappedPort;
        }
        if (pm == null || mp == null) {
            return;
        }
        MappedPort refreshed = null;
        try {
            // Each refresh asks for the fixed lease again, not the lifetime granted last time.
            refreshed = pm.refreshPort(mp, LEASE_SECONDS);
        } catch (Throwable t) {
            // refresh failed; the mapping may lapse, but STUN still works
            System.err.println("[MyFriends/portmap] refresh failed: " + t);
        }
        // A failed refresh retries after this 60 s default; the old mapping reference is kept.
        long next = 60L;
        if (refreshed != null) {
            synchronized (lock) {
                // Same race rule as the initial commit: close() only captured the previous
                // mappedPort, so this one must be released here.
                if (closed) {
                    // close() raced while we were refreshing: it only saw the OLD
                    // mapping. Release this new one and stop — no reschedule.
                    safeUnmap(pm, refreshed);
                    return;
                }
                this.mappedPort = refreshed;
            }
            try {
                long lt = refreshed.getLifetime();
                if (lt > 1L) {
                    next = lt / 2L;
                }
            } catch (Throwable t) {
                // keep default
            }
        }
        scheduleRefresh(Math.max(15L, next));
    }

    /**
     * Tear down: marks this source closed and detaches its own mapping and
     * gateways under the lock. The unmap and gateway kill, which may block on
     * the network, are handed to the daemon executor (or run inline if the
     * executor refuses), and the executor is then shut down.
     */
    public void close() {
        final PortMapper pm;
        final MappedPort mp;
        final Gateway net;
        final Gateway proc;
        synchronized (lock) {
            // Idempotent: a second call returns without touching the executor.
            if (closed) {
                return;
            }
            closed = true;
            // Detach OUR mapping from our state — nothing else is touched.
            pm = mapper;
            mp = mappedPort;
            net = network;
            proc = process;
            mapper = null;
            mappedPort = null;
            network = null;
            process = null;
        }

        // The teardown task owns ONLY the references captured above, so it
        // releases exactly our mapping and gateways.
        final PortMapper fpm = pm;
        final MappedPort fmp = mp;
        final Gateway fnet = net;
        final Gateway fproc = proc;
        Runnable teardown = new Runnable() {
            @Override
            public void run() {
                safeUnmap(fpm, fmp);
                cleanupGateways(fnet, fproc);
            }
        };
        boolean ran = false;
        try {
            // The single thread runs the teardown after any task already queued. Those tasks see
            // closed and return early.
            exec.execute(teardown);
            ran = true;
        } catch (Throwable t) {
            // executor unavailable — do the teardown inline so the mapping
            // and gateways still get released
        }
        if (!ran) {
            // The inline fallback runs the possibly blocking unmap on the caller's thread.
            teardown.run();
        }
        try {
            // shutdown() does not wait; the queued teardown still runs after this returns.
            exec.shutdown();
        } catch (Throwable ignore) {
        }
    }

    private void submit(Runnable r) {
        try {
            exec.execute(r);
        } catch (Throwable t) {
            // executor unavailable; mapping will simply not proceed (STUN intact)
        }
    }

    // =========================================================================
    //  helpers
    // =========================================================================

    /** Pick a mapper whose source address equals the host candidate's address,
     *  or {@code null} (caller takes the first) if none matches. */
    private static PortMapper pickMapper(List<PortMapper> mappers, String hostAddr) {
        // An unparseable or .local host address means no preference, and the caller falls back to
        // the first mapper.
        InetAddress host = resolveLiteral(hostAddr);
        if (host == null) {
            return null;
        }
        for (int i = 0; i < mappers.size(); i++) {
            PortMapper m = mappers.get(i);
            try {
                // A mapper whose source lookup throws is skipped, not fatal.
                InetAddress src = m.getSourceAddress();
                if (src != null && src.equals(host)) {
                    return m;
                }
            } catch (Throwable ignore) {
                // try next
            }
        }
        return null;
    }

    private static void safeUnmap(PortMapper pm, MappedPort mp) {
        if (pm == null || mp == null) {
            return;
        }
        try {
            pm.unmapPort(mp);
        } catch (Throwable t) {
            // best-effort; nothing more to do
        }
    }

    private static void cleanupGateways(Gateway net, Gateway proc) {
        if (proc != null) {
            try {
                proc.getBus().send(new KillProcessRequest());
            } catch (Throwable ignore) {
            }
        }
        if (net != null) {
            try {
                net.getBus().send(new KillNetworkRequest());
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Build the synthetic mapped candidate by mirroring the host candidate's
     * identity (component, transport, sdpMid/sdpMLineIndex) and substituting the
     * mapped external {@code ip:port}, typed {@code srflx} with a {@code raddr}/
     * {@code rport} pointing back to the local host candidate. Priority is derived
     * per RFC 8445 with the srflx type preference. Returns {@code null} if the
     * host, external IP or port is missing/invalid.
     */
    static WebRtcIceCandidate synthesize(IceCand host, String extIp, int extPort) {
        if (host == null || extIp == null || extPort <= 0) {
            return null;
        }
        // RFC 8445 §5.1.2.1: priority = 2^24*type_pref + 2^8*local_pref +
        // 2^0*(256 - component). srflx type preference = 100.
        final long typePref = 100L;
        final long localPref = 65535L;
        final long component = host.component > 0 ? host.component : 1L;
        // Example: component 1 gives 1677721600 + 16776960 + 255 = 1694498815.
        final long priority = (typePref << 24) + (localPref << 8) + (256L - component);

        // A stable foundation derived from the mapped endpoint.
        final String foundation = "pm" + Integer.toHexString((extIp + ":" + extPort).hashCode() & 0x7fffffff);

        StringBuilder sb = new StringBuilder();
        sb.append("candidate:").append(foundation).append(' ')
                .append(host.component).append(' ')
                .append(host.transport).append(' ')
                .append(priority).append(' ')
                .append(extIp).append(' ')
                .append(extPort).append(" typ srflx")
                .append(" raddr ").append(host.address).append(" rport ").append(host.port)
                .append(" generation 0");
        return new WebRtcIceCandidate(host.sdpMid, host.sdpMLineIndex, sb.toString());
    }

    private static boolean isIpv4(String addr) {
        InetAddress a = resolveLiteral(addr);
        // Only a 4-byte address counts as IPv4; IPv6 literals give 16 bytes.
        return a != null && a.getAddress() != null && a.getAddress().length == 4;
    }

    /** Resolve an address string, rejecting {@code .local} mDNS names without a
     *  lookup (that lookup could block in multicast DNS). Returns null for
     *  null/empty, {@code .local} or unresolvable input. */
    private static InetAddress resolveLiteral(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        // The suffix test is case-sensitive.
        if (s.endsWith(".local")) {
            return null;
        }
        try {
            // An IP literal is parsed without a lookup; any other name goes to the system resolver
            // and can block.
            return InetAddress.getByName(s);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Minimal ICE-candidate line parse. */
    static final class IceCand {
        final String foundation;
        final int component;
        final String transport;
        final long priority;
        final String address;
        final int port;
        final String type;
        String sdpMid;
        int sdpMLineIndex;

        private IceCand(String foundation, int component, String transport,
                        long priority, String address, int port, String type) {
            this.foundation = foundation;
            this.component = component;
            this.transport = transport;
            this.priority = priority;
            this.address = address;
            this.port = port;
            this.type = type;
        }

        /** Parse a {@code candidate:…} SDP line; null if the shape is unusable. */
        static IceCand parse(String s) {
            if (s == null) {
                return null;
            }
            // Trimming first stops split() from producing an empty leading token.
            String v = s.trim();
            // The prefix is optional; the srflx self-test line has none.
            if (v.startsWith("candidate:")) {
                v = v.substring("candidate:".length());
            }
            String[] p = v.split("\\s+");
            // foundation component transport priority address port typ <type> ...
            if (p.length < 8 || !"typ".equals(p[6])) {
                return null;
            }
            try {
                int component = Integer.parseInt(p[1]);
                long priority = Long.parseLong(p[3]);
                int port = Integer.parseInt(p[5]);
                // sdpMid and sdpMLineIndex are not part of the line and are left at their
                // defaults.
                return new IceCand(p[0], component, p[2], priority, p[4], port, p[7]);
            } catch (Throwable t) {
                return null;
            }
        }
    }

    // =========================================================================
    //  main-method self-test
    // =========================================================================

    public static void main(String[] args) throws Exception {
        int fail = 0;

        // 1. IceCand.parse of a sample host candidate line.
        IceCand host = IceCand.parse(
                "candidate:842163049 1 udp 1677729535 192.168.1.50 50000 typ host generation 0");
        boolean parseOk = host != null
                && host.component == 1
                && "udp".equals(host.transport)
                && "192.168.1.50".equals(host.address)
                && host.port == 50000
                && "host".equals(host.type);
        System.out.println((parseOk ? "PASS" : "FAIL") + " parse host candidate");
        if (!parseOk) fail++;

        IceCand srflx = IceCand.parse(
                "1 1 udp 1677729279 203.0.113.7 40000 typ srflx raddr 192.168.1.50 rport 50000");
        boolean srflxOk = srflx != null && "srflx".equals(srflx.type)
                && "203.0.113.7".equals(srflx.address);
        System.out.println((srflxOk ? "PASS" : "FAIL") + " parse srflx candidate");
        if (!srflxOk) fail++;

        // 2. junk input returns null rather than throwing.
        boolean junkOk = IceCand.parse(null) == null
                && IceCand.parse("candidate:1 1 udp") == null
                && IceCand.parse("garbage without typ token here now") == null;
        System.out.println((junkOk ? "PASS" : "FAIL") + " parse junk -> null");
        if (!junkOk) fail++;

        // 3. cross-check gate: equality pass / mismatch reject, using the same
        //    InetAddress equality the trust gate uses.
        InetAddress ext = InetAddress.getByName("203.0.113.7");
        InetAddress srflxA = InetAddress.getByName("203.0.113.7");
        InetAddress cgnat = InetAddress.getByName("100.64.0.1");
        boolean gateOk = ext.equals(srflxA) && !ext.equals(cgnat);
        System.out.println((gateOk ? "PASS" : "FAIL") + " extIP==srflx gate");
        if (!gateOk) fail++;

        // 4. synthesize builds a valid srflx candidate mirroring the host's identity.
        host.sdpMid = "0";
        host.sdpMLineIndex = 0;
        WebRtcIceCandidate synth = synthesize(host, "203.0.113.7", 40000);
        IceCand back = synth == null ? null : IceCand.parse(synth.candidate);
        boolean synthOk = synth != null
                && "0".equals(synth.sdpMid) && synth.sdpMLineIndex == 0
                && back != null && "srflx".equals(back.type)
                && "203.0.113.7".equals(back.address) && back.port == 40000
                && synth.candidate.contains("raddr 192.168.1.50")
                && synth.candidate.contains("rport 50000");
        System.out.println((synthOk ? "PASS" : "FAIL") + " synthesize mapped candidate");
        if (!synthOk) fail++;

        // 5. mDNS .local hostnames are rejected without a DNS lookup.
        boolean mdnsOk = !isIpv4("f47ac10b-58cc.local") && isIpv4("192.168.1.50");
        System.out.println((mdnsOk ? "PASS" : "FAIL") + " mDNS .local skipped");
        if (!mdnsOk) fail++;

        System.out.println(fail == 0 ? "ALL PASSED" : (fail + " FAILED"));
        if (fail != 0) {
            // A non-zero exit code lets a script detect any failed check.
            System.exit(1);
        }
    }
}
