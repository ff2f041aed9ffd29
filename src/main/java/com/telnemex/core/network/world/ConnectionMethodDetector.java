/*
 * Probes how well this host can take direct UDP and records it in a Result: whether a UPnP gateway
 * answers with an external IP, whether a STUN server maps an external address, the NAT type
 * inferred from two STUN probes on one socket, and whether the host holds a global IPv6 address.
 * detectAsync runs the probe on a daemon thread unless a fresh result is cached, and detectNow
 * runs it on the caller's thread. Each fresh Result is stored in the volatile field and written as
 * JSON to a cache file, and both copies count as valid for one hour from detectedAtMs. verdictFor
 * and Result.preferredMethod only interpret a Result and touch no network.
 */
package com.telnemex.core.network.world;

import com.google.gson.Gson;
import com.telnemex.protocol.enums.ConnectionMethod;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;

/**
 * NAT 类型检测: 同时探测 UPnP IGD + STUN, 给出 preferredMethod。
 *
 * 决策:
 *   - UPnP 可用或 STUN 公网映射成功   → ICE_DIRECT
 *   - 两者都失败                      → TURN_RELAY
 *
 * 结果缓存到 worldNetworkDir/.detector-cache, 1h 内不重探测。
 */
public final class ConnectionMethodDetector {

    /**
     * One hour, checked both when the file is loaded and on every read of the in-memory copy.
     */
    private static final long CACHE_TTL_MS = 3600_000L;
    private static final Gson GSON = new Gson();

    /* NAT 类型判定词。 */
    public static final String NAT_UNKNOWN   = "UNKNOWN";
    public static final String NAT_OPEN      = "OPEN";
    public static final String NAT_CONE      = "CONE";
    public static final String NAT_SYMMETRIC = "SYMMETRIC";

    /** 由 Result 得出的高层裁决。 */
    public static final int VERDICT_UNKNOWN          = 0; // 检测中/未知
    public static final int VERDICT_DIRECT_LIKELY    = 1; // 直连可能成功
    public static final int VERDICT_DIRECT_UNLIKELY  = 2; // 直连不可能
    public static final int VERDICT_UDP_BLOCKED      = 3; // 外网访问受阻

    /**
     * Plain public fields, so Gson writes and reads it directly as the cache file contents.
     */
    public static final class Result {
        public boolean upnpAvailable;
        public boolean stunReachable;
        public String  externalIp;
        public int     externalPort;
        /** "OPEN" / "CONE" / "SYMMETRIC" / "UNKNOWN" */
        public String  natType = NAT_UNKNOWN;
        /** 本机是否拥有公网全局 IPv6 地址 (GUA)。 */
        public boolean hasGlobalIpv6;
        public long    detectedAtMs;

        /**
         * Either UPnP or any STUN mapping picks ICE_DIRECT, whatever natType says; relay is chosen
         * only when both fail.
         */
        public ConnectionMethod preferredMethod() {
            if (upnpAvailable) return ConnectionMethod.ICE_DIRECT;
            if (stunReachable) return ConnectionMethod.ICE_DIRECT;
            return ConnectionMethod.TURN_RELAY;
        }
    }

    public interface DetectCallback { void onResult(Result r); }

    private final Path cacheFile;
    /**
     * Volatile because the probe thread writes it while other threads read it through
     * getCachedResult.
     */
    private volatile Result cached;

    public ConnectionMethodDetector(Path worldNetworkDir) {
        this.cacheFile = worldNetworkDir.resolve(".detector-cache");
        // A missing, unreadable or expired file yields null, so the first detectAsync call probes.
        this.cached = loadCache();
    }

    /** 异步探测; 有未过期缓存时直接回调缓存结果。 */
    public void detectAsync(final DetectCallback callback) {
        // With a fresh result the callback runs at once on the caller's thread; otherwise it runs
        // later on the probe thread.
        Result c = getCachedResult();
        if (c != null) {
            callback.onResult(c);
            return;
        }
        Thread t = new Thread(new Runnable() {
            public void run() {
                Result r = detectBlocking();
                saveCache(r);
                cached = r;
                if (callback != null) callback.onResult(r);
            }
        });
        t.setDaemon(true);
        t.setName("MyFriends-NatDetect");
        t.start();
    }

    public Result getCachedResult() {
        Result c = this.cached;
        // Staleness is checked on each read, so an expired result reads as absent even though the
        // field still holds it.
        if (c != null && (System.currentTimeMillis() - c.detectedAtMs) < CACHE_TTL_MS) {
            return c;
        }
        return null;
    }

    public ConnectionMethod getPreferredMethod() {
        Result c = getCachedResult();
        if (c != null) return c.preferredMethod();
        // With no fresh result, direct connection is assumed rather than relay.
        return ConnectionMethod.ICE_DIRECT;
    }

    /** 同步阻塞探测，返回结果(会更新 cache)。 */
    public Result detectNow() {
        Result r = detectBlocking();
        saveCache(r);
        cached = r;
        return r;
    }

    /** 把 Result 映射成高层裁决 verdict（pure）。 */
    public static int verdictFor(Result r) {
        // Checks run in order: a STUN failure outranks everything, then a global IPv6 address,
        // then NAT type. For example, STUN reachable with global IPv6 and natType SYMMETRIC gives
        // DIRECT_LIKELY, while STUN reachable with no IPv6 and natType UNKNOWN gives
        // VERDICT_UNKNOWN.
        if (r == null) return VERDICT_UNKNOWN;
        if (!r.stunReachable) return VERDICT_UDP_BLOCKED;
        // 有公网 v6 → 视为直连可能成功，不看 NAT 类型。
        if (r.hasGlobalIpv6) return VERDICT_DIRECT_LIKELY;
        if (NAT_SYMMETRIC.equals(r.natType)) return VERDICT_DIRECT_UNLIKELY;
        if (NAT_OPEN.equals(r.natType) || NAT_CONE.equals(r.natType)) {
            return VERDICT_DIRECT_LIKELY;
        }
        return VERDICT_UNKNOWN;
    }

    /** 清 cache, 下次 detectAsync 会重探测。 */
    public void invalidateCache() {
        this.cached = null;
        // A failed delete is ignored; the in-memory copy is already cleared, but a file left
        // behind would be loaded again by a new detector instance.
        try { Files.deleteIfExists(cacheFile); } catch (Exception ignored) {}
    }

    // ---- internals ----

    private Result detectBlocking() {
        // The probes run one after another on the calling thread, with the 4000 and 2000 ms
        // timeout arguments below.
        Result r = new Result();

        // 全局 IPv6 检测
        r.hasGlobalIpv6 = detectGlobalIpv6();

        // 1) UPnP discover (超时 4s)
        UpnpClient upnp = new UpnpClient();
        // UPnP counts as available only if discovery succeeds and an external IP is also returned.
        r.upnpAvailable = upnp.discoverIgd(4000) && upnp.getExternalIp() != null;

        // 2) STUN Binding: 先向第一个服务器取外网映射，再向第二个服务器取一次；
        //    两次映射端口相同 → CONE (有 UPnP 则 OPEN)，不同 → SYMMETRIC；
        //    第二次失败时按 CONE/OPEN 处理。
        StunClient stun = new StunClient();
        StunClient.StunResult sr1 = stun.discoverExternalAddress(StunClient.DEFAULT_STUN_HOST, StunClient.DEFAULT_STUN_PORT, 2000);
        if (sr1 != null) {
            r.stunReachable = true;
            r.externalIp = sr1.ip;
            r.externalPort = sr1.port;

            // The second probe goes out from the first probe's socket: a mapping belongs to one
            // local port, so only then do differing ports show a symmetric NAT.
            StunClient.StunResult sr2 = stun.discoverExternalAddress(sr1.socket, StunClient.stunHost("stun1.l.google.com"),
                    StunClient.DEFAULT_STUN_PORT, 2000);
            if (sr2 != null) {
                // Equal mapped ports from two servers mean the NAT reused one mapping: 49152 and
                // 49152 gives CONE (OPEN with UPnP), while 49152 and 49160 gives SYMMETRIC.
                if (sr1.port == sr2.port) {
                    r.natType = r.upnpAvailable ? NAT_OPEN : NAT_CONE;
                } else {
                    r.natType = NAT_SYMMETRIC;
                }
            } else {
                // A failed second probe cannot show symmetry, so it is handled like a matching
                // port.
                r.natType = r.upnpAvailable ? NAT_OPEN : NAT_CONE;
            }
            // sr2 carries this same socket, so this one close serves both probes.
            sr1.socket.close();
        } else {
            r.natType = NAT_UNKNOWN;   // STUN 不可达 (verdict 会另行判 UDP_BLOCKED)
        }

        // The timestamp is set last, so the TTL counts from the end of probing.
        r.detectedAtMs = System.currentTimeMillis();
        return r;
    }

    /** 当前主机是否拥有可用的全局 IPv6 (GUA, 非 site-local / non-link-local)。 */
    private static boolean detectGlobalIpv6() {
        // Returns on the first global IPv6 address; an exception during enumeration yields false
        // even if a later interface would have qualified.
        try {
            Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
            while (nifs != null && nifs.hasMoreElements()) {
                NetworkInterface nif = nifs.nextElement();
                if (!nif.isUp() || nif.isLoopback() || nif.isVirtual()) continue;
                Enumeration<InetAddress> addrs = nif.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    if (a instanceof Inet6Address && isGlobalV6(a)) return true;
                }
            }
        } catch (Exception ignored) { /* no interfaces */ }
        return false;
    }

    /**
     * Same prefix rule as CandidateGatherer.isGlobalV6, plus its own loopback, any-local and
     * multicast checks, since detectGlobalIpv6 does not filter those first.
     */
    private static boolean isGlobalV6(InetAddress a) {
        if (a.isLinkLocalAddress()) return false;     // fe80::/10
        if (a.isSiteLocalAddress()) return false;     // 旧版 fec0::/10
        if (a.isLoopbackAddress() || a.isAnyLocalAddress() || a.isMulticastAddress()) return false;
        byte[] b = a.getAddress();
        if (b.length != 16) return false;
        // ULA fc00::/7 (含 fd00) 不算公网全球 GUA
        int first = b[0] & 0xff;
        return (first & 0xfe) != 0xfc;
    }

    private Result loadCache() {
        try {
            if (!Files.exists(cacheFile)) return null;
            byte[] bytes = Files.readAllBytes(cacheFile);
            // An empty file parses to null with Gson and counts as no cache.
            Result r = GSON.fromJson(new String(bytes, StandardCharsets.UTF_8), Result.class);
            if (r == null) return null;
            // An expired file is ignored but not deleted; the next probe overwrites it.
            if ((System.currentTimeMillis() - r.detectedAtMs) >= CACHE_TTL_MS) return null;
            return r;
        } catch (Exception e) {
            return null;
        }
    }

    private void saveCache(Result r) {
        try {
            // The parent directory is created on demand; if writing fails, only the in-memory copy
            // survives.
            Files.createDirectories(cacheFile.getParent());
            Files.write(cacheFile, GSON.toJson(r).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }
}
