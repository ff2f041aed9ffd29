/*
 * Punches UDP holes over an already bound socket with a four-byte probe/ack handshake. Each of the
 * three entry points sends probes, listens in 150 ms receive slices, answers a peer probe with an
 * ack, and succeeds on the first ack from the expected IP, returning the same socket and the
 * confirmed peer endpoint. punchRace tries several candidates at once, punch targets one endpoint,
 * and punchPredict sprays a port range at a peer whose NAT picks new ports. Each returns null on
 * timeout, bad input or any exception, and each leaves the socket's SO_TIMEOUT changed.
 */
package com.telnemex.core.network.world;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class HolePuncher {

    /**
     * Only the first four bytes of a datagram are compared, so trailing bytes do not prevent a
     * match.
     */
    private static final byte[] PROBE = "MF-P".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] ACK   = "MF-A".getBytes(StandardCharsets.US_ASCII);

    public static final int PUNCH_TIMEOUT_MS    = 3000;  // 单候选超时
    public static final int RACE_TIMEOUT_MS     = 4000;  // 多候选竞速超时
    public static final int MAX_PROBES          = 10;
    private static final int PROBE_INTERVAL_MS  = 200;
    /**
     * Receive timeout per loop pass, so a silent peer does not stop the next round of sends.
     */
    private static final int RECV_SLICE_MS      = 150;
    // 对称 NAT 端口预测模式探测范围上限
    public static final int MAX_PREDICT_RANGE   = 64;

    public static final class PunchResult {
        public final DatagramSocket socket;
        public final InetSocketAddress peer;

        PunchResult(DatagramSocket socket, InetSocketAddress peer) {
            this.socket = socket;
            this.peer = peer;
        }
    }

    /**
     * 多候选竞速打洞。
     *
     * 同时向所有候选端点发探测，谁先回 ACK 就用谁。收到某端点的 P 后记下它，
     * 之后对它发 ACK；收到任一候选 IP 的 A 即回 ACK 并返回该端点。
     * 总超时 RACE_TIMEOUT_MS。
     */
    public PunchResult punchRace(DatagramSocket socket, List<IceCandidate> candidates) {
        if (socket == null || socket.isClosed() || candidates == null || candidates.isEmpty()) {
            return null;
        }
        try {
            List<InetSocketAddress> targets = new ArrayList<InetSocketAddress>();
            // 只接受来自候选 IP 的回包（端口不限）
            Set<InetAddress> allowedIps = new HashSet<InetAddress>();
            for (IceCandidate c : candidates) {
                try {
                    InetAddress ip = InetAddress.getByName(c.ip);
                    InetSocketAddress t = new InetSocketAddress(ip, c.port);
                    // Each endpoint is probed once per round even if listed twice, and a name that
                    // fails to resolve is skipped.
                    if (!targets.contains(t)) { targets.add(t); allowedIps.add(ip); }
                } catch (Exception ignored) {
                    // 单个 candidate 解析失败不影响其它
                }
            }
            if (targets.isEmpty()) return null;

            socket.setSoTimeout(RECV_SLICE_MS);

            long deadline = System.currentTimeMillis() + RACE_TIMEOUT_MS;
            int rounds = 0;
            // Endpoints that have sent a PROBE; later rounds send them ACK instead of PROBE.
            Set<InetSocketAddress> seenFrom = new HashSet<InetSocketAddress>();
            // Sixteen bytes is enough for the four-byte magic; receive truncates anything longer.
            byte[] buf = new byte[16];

            while (System.currentTimeMillis() < deadline) {
                // Sending stops after MAX_PROBES rounds, but receiving continues until the
                // deadline. A pass takes up to about 200 ms (150 ms slice plus 50 ms sleep), so
                // ten rounds cover about 2 s of the 4 s race.
                if (rounds < MAX_PROBES) {
                    for (InetSocketAddress t : targets) {
                        sendQuietly(socket, seenFrom.contains(t) ? ACK : PROBE, t);
                    }
                    rounds++;
                }
                try {
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    socket.receive(in);
                    InetAddress from = in.getAddress();
                    // Replies are matched by IP only, so a reply from a port that a NAT rewrote is
                    // still accepted, and confirmed records the actual source port.
                    if (from == null || !allowedIps.contains(from)) continue;
                    InetSocketAddress confirmed = new InetSocketAddress(from, in.getPort());
                    if (matches(in, ACK)) {
                        // An extra ACK lets the peer finish too, in case it has not yet seen one
                        // of ours.
                        sendQuietly(socket, ACK, confirmed);
                        return new PunchResult(socket, confirmed);
                    }
                    if (matches(in, PROBE)) {
                        // The entry is recorded with its real source port, so a target switches to
                        // ACK only when that source equals the target endpoint exactly.
                        seenFrom.add(confirmed);
                        sendQuietly(socket, ACK, confirmed);
                    }
                } catch (SocketTimeoutException ignored) {
                    // continue
                }
                // A short pause between passes limits the send rate.
                sleepQuietly(50);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public PunchResult punch(DatagramSocket socket, String peerIp, int peerPort) {
        if (socket == null || socket.isClosed() || peerIp == null || peerPort <= 0 || peerPort > 65535) {
            return null;
        }
        try {
            InetSocketAddress peer = new InetSocketAddress(InetAddress.getByName(peerIp), peerPort);
            socket.setSoTimeout(RECV_SLICE_MS);

            long deadline = System.currentTimeMillis() + PUNCH_TIMEOUT_MS;
            int probes = 0;
            // 收到对端 P 就回 A；收到 A 即成功并再回一个 A 给对端。
            boolean peerSeen = false;       // 已收到过对端 P
            byte[] buf = new byte[16];
            while (System.currentTimeMillis() < deadline) {
                if (probes < MAX_PROBES) {
                    // 一旦见过对端 P 就直接发 A，否则继续发 P
                    sendQuietly(socket, peerSeen ? ACK : PROBE, peer);
                    probes++;
                }
                try {
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    socket.receive(in);
                    // Unlike punchRace, the source port is neither checked nor adopted; the
                    // returned peer is always the endpoint passed in.
                    if (in.getAddress() != null && in.getAddress().equals(peer.getAddress())) {
                        if (matches(in, ACK)) {
                            sendQuietly(socket, ACK, peer);  // 兜底: 对端可能没收到我们之前的 A
                            return new PunchResult(socket, peer);
                        }
                        if (matches(in, PROBE)) {
                            peerSeen = true;
                            sendQuietly(socket, ACK, peer);
                        }
                    }
                } catch (SocketTimeoutException ignored) {
                    // continue
                }
                sleepQuietly(50);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 对称 NAT 端口预测探测。
     *
     * 把 P 同时送到对端的 basePort..basePort+range-1，并接受来自对端 IP 任意端口的回包，
     * 以回包的源端口作为确认的对端端点。
     *
     * 收到任一端口的 ACK 视为成功。range 受 MAX_PREDICT_RANGE 封顶。
     */
    public PunchResult punchPredict(DatagramSocket socket, String peerIp, int basePort, int range) {
        if (socket == null || socket.isClosed() || peerIp == null || basePort <= 0) return null;
        // Clamped to 1..64: a range of 0 gives 1, and a range of 100 gives 64.
        int span = range < 1 ? 1 : (range > MAX_PREDICT_RANGE ? MAX_PREDICT_RANGE : range);
        try {
            InetAddress peerAddr = InetAddress.getByName(peerIp);
            socket.setSoTimeout(RECV_SLICE_MS);

            long deadline = System.currentTimeMillis() + PUNCH_TIMEOUT_MS;
            byte[] buf = new byte[16];
            while (System.currentTimeMillis() < deadline) {
                // Every port in the span gets a probe on every pass with no round cap, so a span
                // of 64 means 64 datagrams per pass until the 3 s deadline.
                for (int i = 0; i < span; i++) {
                    int port = basePort + i;
                    // Ports past 65535 are skipped, so base 65500 with range 64 probes only 36
                    // ports.
                    if (port < 1 || port > 65535) continue;
                    sendQuietly(socket, PROBE, new InetSocketAddress(peerAddr, port));
                }
                try {
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    socket.receive(in);
                    if (in.getAddress() != null && in.getAddress().equals(peerAddr)) {
                        // 接受任意端口 (symmetric NAT 出口端口不固定)
                        InetSocketAddress confirmed = new InetSocketAddress(peerAddr, in.getPort());
                        if (matches(in, ACK)) {
                            sendQuietly(socket, ACK, confirmed);
                            return new PunchResult(socket, confirmed);
                        }
                        // A received PROBE gets an ACK reply, but the sweep above keeps sending
                        // PROBE, unlike the other two methods.
                        if (matches(in, PROBE)) {
                            sendQuietly(socket, ACK, confirmed);
                        }
                    }
                } catch (SocketTimeoutException ignored) {
                    // continue
                }
                // Longer pause than in the other loops, because each pass here may send up to 64
                // datagrams.
                sleepQuietly(PROBE_INTERVAL_MS);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    private static void sendQuietly(DatagramSocket socket, byte[] payload, InetSocketAddress to) {
        try {
            socket.send(new DatagramPacket(payload, payload.length, to));
        } catch (Exception ignored) {
            // best-effort probe
        }
    }

    private static boolean matches(DatagramPacket p, byte[] magic) {
        // getLength is the received length, so a short datagram fails instead of comparing stale
        // bytes left in the reused buffer.
        if (p.getLength() < magic.length) return false;
        byte[] d = p.getData();
        for (int i = 0; i < magic.length; i++) {
            if (d[i] != magic[i]) return false;
        }
        return true;
    }

    private static void sleepQuietly(int ms) {
        if (ms <= 0) return;
        // An interrupt is swallowed, so the callers' loops run on until their deadline.
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
    }
}
