/*
 * Holds one endpoint candidate as immutable ip, port, priority and type, and converts it to and
 * from the one-line form 'candidate <type> <ip> <port> <priority>'.
 */
package com.telnemex.core.network.world;

/**
 * ICE candidate (RFC 8445 简化). 用于 UDP 直连 hole-punch 时多端点竞速。
 *
 * Wire 形态 (一行字符串)::
 *
 *   candidate host 192.168.1.5 25565 120
 *   candidate host 2001:db8::1  25565 120
 *   candidate srflx 203.0.113.7  49152 100
 *
 * 解析宽松——缺字段返回 null; 上层会跳过。
 */
public final class IceCandidate {

    public static final String TYPE_HOST  = "host";
    public static final String TYPE_SRFLX = "srflx";
    public static final String TYPE_RELAY = "relay";   // 预留给 TURN relay

    public final String ip;
    public final int port;
    public final long priority;
    public final String type;

    public IceCandidate(String ip, int port, long priority, String type) {
        this.ip = ip; this.port = port; this.priority = priority; this.type = type;
    }

    public static IceCandidate parse(String line) {
        if (line == null) return null;
        String s = line.trim();
        if (s.startsWith("candidate ")) s = s.substring("candidate ".length()).trim();
        String[] parts = s.split("\\s+");
        // Fewer than four fields returns null; any fields past the fourth are ignored.
        if (parts.length < 4) return null;
        try {
            String type = parts[0];
            String ip = parts[1];
            int port = Integer.parseInt(parts[2]);
            long priority = Long.parseLong(parts[3]);
            // The type is not checked against the TYPE_ constants, so any word is accepted.
            if (port <= 0 || port > 65535) return null;
            return new IceCandidate(ip, port, priority, type);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override public String toString() {
        // Produces exactly what parse reads back; CandidateGatherer joins these lines with ';'.
        return "candidate " + type + " " + ip + " " + port + " " + priority;
    }
}
