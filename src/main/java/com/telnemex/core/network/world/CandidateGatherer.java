/*
 * Builds the list of endpoints a peer can try for direct UDP: each global IPv6 address and
 * site-local IPv4 address on interfaces that are up, not loopback and not virtual, each paired
 * with the socket's local port, plus an optional server-reflexive endpoint passed in by the
 * caller. The list is sorted by descending priority (IPv6 host, then IPv4 host, then srflx) and
 * capped at eight entries. serialize and parseList turn such a list into one semicolon-joined line
 * and back, and parseList applies the same cap.
 */
package com.telnemex.core.network.world;

import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

public final class CandidateGatherer {
    /**
     * Higher values sort first; only the relative order of these three constants matters to the
     * sort in gather.
     */
    private static final long PRIO_HOST_V6 = 120L;
    private static final long PRIO_HOST_V4 = 110L;
    private static final long PRIO_SRFLX   = 100L;

    /**
     * Cap on the entries returned by gather and on those accepted by parseList.
     */
    private static final int MAX_CANDIDATES = 8;

    public static List<IceCandidate> gather(DatagramSocket warmSock,
                                             String srflxIp, int srflxPort) {
        List<IceCandidate> out = new ArrayList<IceCandidate>();
        // Every host candidate advertises this one port, so a probe sent to any host address lands
        // on the same socket.
        int localPort = warmSock.getLocalPort();

        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces != null && ifaces.hasMoreElements()) {
                NetworkInterface nif = ifaces.nextElement();
                // Interface status queries can throw; such an interface is skipped instead of
                // ending the whole scan.
                try {
                    if (!nif.isUp() || nif.isLoopback() || nif.isVirtual()) continue;
                } catch (Exception e) { continue; }
                Enumeration<InetAddress> addrs = nif.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    if (a.isLoopbackAddress() || a.isAnyLocalAddress()) continue;
                    // 跳过 multicast
                    if (a.isMulticastAddress()) continue;
                    if (a instanceof Inet6Address) {
                        if (isGlobalV6(a)) {
                            // The text form may carry a '%zone' suffix that means nothing to the
                            // remote peer, so it is cut off before the address goes on the wire.
                            out.add(new IceCandidate(stripScope(a.getHostAddress()),
                                    localPort, PRIO_HOST_V6, IceCandidate.TYPE_HOST));
                        }
                    } else if (a instanceof Inet4Address) {
                        // v4 host 只收 site-local (10/172.16/192.168)；0.0.0.0/127 已被前面过滤
                        if (a.isSiteLocalAddress()) {
                            out.add(new IceCandidate(a.getHostAddress(),
                                    localPort, PRIO_HOST_V4, IceCandidate.TYPE_HOST));
                        }
                    }
                }
            }
        } catch (Exception ignored) { /* no interfaces, keep going */ }

        // The srflx candidate carries the externally mapped port, not localPort, and is added only
        // when both a non-empty IP and a positive port are given.
        if (srflxIp != null && !srflxIp.isEmpty() && srflxPort > 0) {
            out.add(new IceCandidate(srflxIp, srflxPort, PRIO_SRFLX, IceCandidate.TYPE_SRFLX));
        }

        // Descending priority; Collections.sort is stable, so host addresses of equal priority
        // keep their interface enumeration order.
        Collections.sort(out, new Comparator<IceCandidate>() {
            public int compare(IceCandidate a, IceCandidate b) {
                return a.priority < b.priority ? 1 : a.priority > b.priority ? -1 : 0;
            }
        });
        if (out.size() > MAX_CANDIDATES) {
            // Copies the first eight entries so the result does not stay a view of the larger
            // list.
            return new ArrayList<IceCandidate>(out.subList(0, MAX_CANDIDATES));
        }
        return out;
    }

    /**
     * Rejects link-local, site-local and unique local (fc00::/7) addresses. Masking the first byte
     * with 0xfe folds 0xfc and 0xfd together: fd12:: gives 0xfd & 0xfe = 0xfc and is rejected,
     * while 2001:: gives 0x20 and counts as global. Loopback, any-local and multicast are already
     * filtered by gather.
     */
    private static boolean isGlobalV6(InetAddress a) {
        // fe80::/10 link-local、site-local 以及 fc00::/7 ULA 都不作为 v6 host 候选
        if (a.isLinkLocalAddress()) return false;
        if (a.isSiteLocalAddress()) return false;
        byte[] b = a.getAddress();
        if (b.length != 16) return false;
        int first = b[0] & 0xff;
        // ULA: fc00::/7
        return (first & 0xfe) != 0xfc;
    }

    private static String stripScope(String hostAddress) {
        int idx = hostAddress.indexOf('%');
        return idx >= 0 ? hostAddress.substring(0, idx) : hostAddress;
    }

    // ---- Serialization helpers ----

    /** 多 candidate 拼成一行：`c1;c2;c3` （单个 c 用 IceCandidate.toString 形式）。 */
    public static String serialize(List<IceCandidate> candidates) {
        StringBuilder sb = new StringBuilder();
        for (IceCandidate c : candidates) {
            // The separator goes only between entries, so an empty list yields an empty string and
            // a single candidate has no ';'.
            if (sb.length() > 0) sb.append(';');
            sb.append(c.toString());
        }
        return sb.toString();
    }

    public static List<IceCandidate> parseList(String joined) {
        List<IceCandidate> out = new ArrayList<IceCandidate>();
        if (joined == null || joined.isEmpty()) return out;
        String[] parts = joined.split(";");
        for (String p : parts) {
            IceCandidate c = IceCandidate.parse(p);
            // Pieces that fail to parse are dropped without error, and once eight are kept, later
            // valid pieces are ignored.
            if (c != null && out.size() < MAX_CANDIDATES) out.add(c);
        }
        return out;
    }

    private CandidateGatherer() {}
}
