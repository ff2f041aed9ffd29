/*
 * Finds a port-mapping router through the portmapper library, maps a TCP port on it, and reads the
 * router's external address. discoverIgd runs the library's discovery on a daemon thread and keeps
 * the first mapper found, together with its network gateway. addPortMapping and getExternalIp then
 * use that mapper. The fields are shared between the discovery thread and the caller, and the
 * instance lock decides whether a late discovery result is kept or dropped. release tears the
 * round down, after which every call returns false or null.
 */
package com.telnemex.core.network.world;

import com.offbynull.portmapper.PortMapperFactory;
import com.offbynull.portmapper.gateway.Gateway;
import com.offbynull.portmapper.gateways.network.NetworkGateway;
import com.offbynull.portmapper.gateways.network.internalmessages.KillNetworkRequest;
import com.offbynull.portmapper.gateways.process.ProcessGateway;
import com.offbynull.portmapper.gateways.process.internalmessages.KillProcessRequest;
import com.offbynull.portmapper.mapper.MappedPort;
import com.offbynull.portmapper.mapper.PortMapper;
import com.offbynull.portmapper.mapper.PortType;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;

/**
 * Router port mapping (UPnP-IGD, NAT-PMP or PCP, whichever the portmapper library finds) for
 * the host's LAN world port, and the router's external address.
 *
 * <p>One discovery round per instance: {@link #discoverIgd}, optionally {@link #addPortMapping},
 * then {@link #getExternalIp}. The library's network gateway lives from discovery until the round
 * ends (a failed step or {@link #getExternalIp}); mappings stay on the router for their lease.
 * Every library call is wrapped so a failure only yields {@code false} / {@code null}.
 */
public final class UpnpClient {

    /** Lease requested for the world port mapping, in seconds. */
    private static final long LEASE_SECONDS = 3600L;
    /** Lease of the throw-away mapping that only reveals the external address. */
    private static final long PROBE_LEASE_SECONDS = 60L;

    /**
     * Written by the discovery thread and read by the caller, hence volatile; it stays alive only
     * while a round is open and is killed by release.
     */
    private volatile Gateway network;
    private volatile PortMapper mapper;
    /**
     * Set by a granted world mapping or by the probe mapping and never reset by release, so it
     * outlives the round.
     */
    private volatile InetAddress externalIp;
    /**
     * Guarded by the instance lock. Once true, the instance never keeps a mapper, because a
     * discovery finishing later sees the flag and drops its result.
     */
    private boolean abandoned;

    /**
     * Look for a port-mapping router, waiting at most {@code timeoutMs}.
     *
     * @return true when at least one mapper answered in time.
     */
    public boolean discoverIgd(int timeoutMs) {
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                Gateway net = null;
                Gateway proc = null;
                try {
                    net = NetworkGateway.create();
                    proc = ProcessGateway.create();
                    // Blocks for the whole discovery; a null or empty list means no router
                    // answered.
                    List<PortMapper> found = PortMapperFactory.discover(net.getBus(), proc.getBus());
                    synchronized (UpnpClient.this) {
                        // A discovery that finishes after the caller gave up is dropped.
                        if (!abandoned && found != null && !found.isEmpty()) {
                            network = net;
                            mapper = found.get(0);
                            // Clearing net hands the kept gateway over to the fields, so the
                            // finally below kills only the process gateway; without a hit, both
                            // gateways are killed.
                            net = null;
                        }
                    }
                } catch (Throwable ignored) {
                    // no router / interrupted: nothing found
                } finally {
                    kill(net, proc);
                }
            }
        });
        t.setDaemon(true);
        t.setName("MyFriends-Upnp-discover");
        t.start();
        try {
            // A timeout of 0 waits without limit. An interrupt of the caller ends the wait early
            // and restores its interrupt flag.
            t.join(timeoutMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            // Decided under the lock so it cannot interleave with the thread's check: either the
            // mapper is already stored and kept, or the thread will see abandoned and drop its
            // result.
            abandoned = mapper == null;
        }
        if (abandoned) {
            // Asks a discovery that is still running to stop; its finally kills its gateways
            // whenever it ends.
            t.interrupt();
            return false;
        }
        return true;
    }

    /**
     * Map TCP {@code externalPort} on the router to {@code internalPort} of this machine. The
     * library sets its own mapping description, so {@code description} is not sent.
     *
     * @return true when the router granted exactly {@code externalPort}.
     */
    public boolean addPortMapping(int internalPort, int externalPort, String description) {
        // Read once, so a concurrent release between the check and the call cannot turn it null.
        PortMapper pm = mapper;
        if (pm == null) return false;
        try {
            MappedPort mp = pm.mapPort(PortType.TCP, internalPort, externalPort, LEASE_SECONDS);
            // A different external port counts as refused: asking for 25565 and being granted
            // 25570 returns false.
            if (mp != null && mp.getExternalPort() == externalPort) {
                externalIp = mp.getExternalAddress();
                return true;
            }
            // A mapping granted on another port is removed, so it does not hold that port for the
            // lease.
            if (mp != null) pm.unmapPort(mp);
        } catch (Throwable ignored) {
            // refused by the router
        }
        // Any failure ends the round, so a following getExternalIp finds no mapper and returns
        // null.
        release();
        return false;
    }

    /**
     * The router's external address, learnt from the world port mapping or, without one, from a
     * short throw-away mapping. Ends the discovery round.
     *
     * @return the address, or null when unknown.
     */
    public String getExternalIp() {
        try {
            PortMapper pm = mapper;
            // A granted world mapping already supplied the address, so the probe runs only without
            // one.
            if (externalIp == null && pm != null) {
                // Opening an unbound socket lets the system pick a free local UDP port. That port
                // is freed at once and then used as both the internal and the external port of the
                // probe.
                DatagramSocket probe = new DatagramSocket();
                int port = probe.getLocalPort();
                probe.close();
                MappedPort mp = pm.mapPort(PortType.UDP, port, port, PROBE_LEASE_SECONDS);
                if (mp != null) {
                    externalIp = mp.getExternalAddress();
                    // Removed at once because only the address was wanted; the short lease bounds
                    // how long the mapping stays if removal fails.
                    pm.unmapPort(mp);
                }
            }
        } catch (Throwable ignored) {
            // no address
        } finally {
            // Runs on success and failure alike, so this call always ends the round.
            release();
        }
        InetAddress ip = externalIp;
        return ip == null ? null : ip.getHostAddress();
    }

    private void release() {
        // The fields are cleared before the kill, so other calls stop using the mapper even while
        // the gateway shuts down.
        Gateway net = network;
        network = null;
        mapper = null;
        kill(net, null);
    }

    private static void kill(Gateway net, Gateway proc) {
        if (proc != null) {
            // Each kill is sent in its own try, so a failure with the process gateway still lets
            // the network gateway be killed.
            try { proc.getBus().send(new KillProcessRequest()); } catch (Throwable ignored) { /* gone */ }
        }
        if (net != null) {
            try { net.getBus().send(new KillNetworkRequest()); } catch (Throwable ignored) { /* gone */ }
        }
    }
}
