/*
 * Learns the public address and port that a NAT maps a local UDP socket to, by sending one STUN
 * Binding Request and reading the mapped-address attribute from the matching response.
 * discoverExternalAddress builds a 20-byte request with a fresh random transaction ID, sends it,
 * waits for one reply, and passes it to parseResponse. parseResponse checks the reply's type and
 * ID, then walks its attributes into parseXorMapped or parseMapped. The socket travels inside
 * StunResult, so the mapping it learned stays usable for performHolePunching and later traffic.
 */
package com.telnemex.core.network.world;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;

/**
 * Discovers the public reflexive address via STUN (RFC 5389 subset)
 * and sends hole-punching probes from the same socket.
 */
public final class StunClient {

    /** -Dmyfriends.stunServer=host:port replaces every STUN server the code names; null = unset. */
    private static final String STUN_SERVER = System.getProperty("myfriends.stunServer");

    /**
     * Both values come from splitting the property at its last colon, so "host:3478" gives host
     * "host" and port 3478; without the property, the built-in server and port 19302 are used.
     */
    public static final String DEFAULT_STUN_HOST = stunHost("stun.l.google.com");
    public static final int DEFAULT_STUN_PORT = STUN_SERVER == null ? 19302
            : Integer.parseInt(STUN_SERVER.substring(STUN_SERVER.lastIndexOf(':') + 1));

    /** The host of myfriends.stunServer, or {@code dflt} when the property is unset. */
    static String stunHost(String dflt) {
        return STUN_SERVER == null ? dflt : STUN_SERVER.substring(0, STUN_SERVER.lastIndexOf(':'));
    }

    private static final int STUN_BINDING_REQUEST = 0x0001;
    private static final int STUN_BINDING_RESPONSE = 0x0101;
    /**
     * STUN magic cookie. It fills bytes 4-7 of every request and serves as the XOR key for
     * XOR-MAPPED-ADDRESS.
     */
    private static final int MAGIC_COOKIE = 0x2112A442;

    private static final int ATTR_MAPPED_ADDRESS = 0x0001;
    private static final int ATTR_XOR_MAPPED_ADDRESS = 0x0020;

    private static final SecureRandom RANDOM = new SecureRandom();

    public static final class StunResult {
        public final String ip;
        public final int port;
        public final DatagramSocket socket;

        public StunResult(String ip, int port, DatagramSocket socket) {
            this.ip = ip;
            this.port = port;
            this.socket = socket;
        }
    }

    /** Binds one UDP socket and returns the server-reflexive address
     *  it was assigned. On success the socket is returned OPEN (with
     *  the SO timeout it had) so the caller can keep using it; callers
     *  that don't keep the socket must close it. Null = fail. */
    public StunResult discoverExternalAddress(String stunHost, int stunPort, int timeoutMs) {
        return discoverExternalAddress(null, stunHost, stunPort, timeoutMs);
    }

    /** As above, but sent from {@code reuse} when it is non-null, so two servers report the
     *  mapping of the same local port. */
    public StunResult discoverExternalAddress(DatagramSocket reuse, String stunHost, int stunPort, int timeoutMs) {
        // Every failure path closes the socket, even one passed in as reuse, so a caller must not
        // keep using its socket after a null result.
        DatagramSocket socket = reuse;
        try {
            if (socket == null) socket = new DatagramSocket();
            // A receive that outlasts this timeout throws, which lands in the catch block and
            // yields null.
            socket.setSoTimeout(timeoutMs);

            // The random 12-byte ID lets parseResponse reject replies to other requests, such as a
            // late answer to an earlier call on a reused socket.
            byte[] txnId = new byte[12];
            RANDOM.nextBytes(txnId);

            byte[] request = buildBindingRequest(txnId);
            InetAddress addr = InetAddress.getByName(stunHost);
            DatagramPacket out = new DatagramPacket(request, request.length, addr, stunPort);
            socket.send(out);

            byte[] buf = new byte[512];
            DatagramPacket in = new DatagramPacket(buf, buf.length);
            // Takes the first datagram from any sender; a non-matching packet fails the call
            // instead of waiting for another.
            socket.receive(in);

            StunResult parsed = parseResponse(buf, in.getLength(), txnId, socket);
            if (parsed == null) {
                socket.close(); // failed exchange: don't leak the socket
            }
            return parsed;
        } catch (Exception e) {
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }
            return null;
        }
    }

    /** Fire a few ~120ms spaced probe packets from {@code socket} so
     *  the sender-side NAT opens a mapping toward the remote peer. */
    public void performHolePunching(DatagramSocket socket, String remoteIp, int remotePort) {
        if (socket == null || socket.isClosed()) return;
        try {
            InetAddress remote = InetAddress.getByName(remoteIp);
            byte[] probe = "MF-PUNCH".getBytes("UTF-8");
            // Five sends with 120 ms sleeps block the caller for about 600 ms; any exception
            // silently ends the burst early.
            for (int i = 0; i < 5; i++) {
                DatagramPacket p = new DatagramPacket(probe, probe.length,
                        new InetSocketAddress(remote, remotePort));
                socket.send(p);
                Thread.sleep(120);
            }
        } catch (Exception e) {
            // non-fatal
        }
    }

    /**
     * Header layout: type 0x0001, a length of 0 because no attributes follow, the cookie, then the
     * transaction ID.
     */
    private byte[] buildBindingRequest(byte[] txnId) {
        byte[] msg = new byte[20];
        msg[0] = 0x00;
        msg[1] = 0x01;
        // msg length = 0 (bytes 2-3)
        msg[4] = (byte) 0x21;
        msg[5] = (byte) 0x12;
        msg[6] = (byte) 0xA4;
        msg[7] = (byte) 0x42;
        System.arraycopy(txnId, 0, msg, 8, 12);
        return msg;
    }

    private StunResult parseResponse(byte[] buf, int len, byte[] txnId, DatagramSocket socket) {
        if (len < 20) return null;

        int type = ((buf[0] & 0xFF) << 8) | (buf[1] & 0xFF);
        if (type != STUN_BINDING_RESPONSE) return null;

        // A wrong cookie does not reject the message; it only stops XOR-MAPPED-ADDRESS from being
        // decoded, while MAPPED-ADDRESS is still accepted.
        int cookie = ((buf[4] & 0xFF) << 24) | ((buf[5] & 0xFF) << 16)
                   | ((buf[6] & 0xFF) << 8)  |  (buf[7] & 0xFF);

        for (int i = 0; i < 12; i++) {
            if (buf[8 + i] != txnId[i]) return null;
        }

        int msgLen = ((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF);
        int pos = 20;
        // Bounding by both the declared and the received length keeps a truncated message from
        // driving reads past the data actually received.
        int end = Math.min(20 + msgLen, len);
        while (pos + 4 <= end) {
            int attrType = ((buf[pos] & 0xFF) << 8) | (buf[pos + 1] & 0xFF);
            int attrLen = ((buf[pos + 2] & 0xFF) << 8) | (buf[pos + 3] & 0xFF);
            pos += 4;
            if (pos + attrLen > len) break;

            // The first attribute that decodes successfully wins, in message order; one that
            // returns null is skipped and the walk continues.
            if (attrType == ATTR_XOR_MAPPED_ADDRESS && cookie == MAGIC_COOKIE) {
                StunResult r = parseXorMapped(buf, pos, attrLen, socket);
                if (r != null) return r;
            } else if (attrType == ATTR_MAPPED_ADDRESS) {
                StunResult r = parseMapped(buf, pos, attrLen, socket);
                if (r != null) return r;
            }
            // Values are padded to a 4-byte boundary, so an attrLen of 5 advances 8 and an attrLen
            // of 8 advances 8.
            pos += (attrLen + 3) & ~3;
        }
        return null;
    }

    private StunResult parseMapped(byte[] buf, int pos, int attrLen, DatagramSocket socket) {
        if (attrLen < 8) return null;
        int family = buf[pos + 1] & 0xFF;
        // Only family 0x01 (IPv4) is decoded here; anything else returns null.
        if (family != 0x01) return null;
        int port = ((buf[pos + 2] & 0xFF) << 8) | (buf[pos + 3] & 0xFF);
        String ip = ((buf[pos + 4] & 0xFF)) + "." +
                    ((buf[pos + 5] & 0xFF)) + "." +
                    ((buf[pos + 6] & 0xFF)) + "." +
                    ((buf[pos + 7] & 0xFF));
        return new StunResult(ip, port, socket);
    }

    private StunResult parseXorMapped(byte[] buf, int pos, int attrLen, DatagramSocket socket) {
        if (attrLen < 8) return null;
        int family = buf[pos + 1] & 0xFF;
        int xPort = ((buf[pos + 2] & 0xFF) << 8) | (buf[pos + 3] & 0xFF);
        // The port is XORed with the cookie's high 16 bits, for example 0x3B7F ^ 0x2112 = 0x1A6D,
        // which is 6765.
        int port = (int) ((long) xPort ^ 0x2112L);

        if (family == 0x01) {
            // Each IPv4 byte is XORed with the matching cookie byte.
            int b0 = (buf[pos + 4] & 0xFF) ^ 0x21;
            int b1 = (buf[pos + 5] & 0xFF) ^ 0x12;
            int b2 = (buf[pos + 6] & 0xFF) ^ 0xA4;
            int b3 = (buf[pos + 7] & 0xFF) ^ 0x42;
            String ip = b0 + "." + b1 + "." + b2 + "." + b3;
            return new StunResult(ip, port, socket);
        }

        // family == 0x02 (IPv6)
        if (family == 0x02 && attrLen >= 20) {
            byte[] xorKey = new byte[16];
            xorKey[0] = 0x21; xorKey[1] = 0x12; xorKey[2] = (byte) 0xA4; xorKey[3] = 0x42;
            // The IPv6 key is the cookie followed by the response's transaction ID from bytes
            // 8-19, which parseResponse has already checked equals ours.
            System.arraycopy(buf, 8, xorKey, 4, 12);
            byte[] addr = new byte[16];
            for (int i = 0; i < 16; i++) {
                addr[i] = (byte) (buf[pos + 4 + i] ^ xorKey[i]);
            }
            try {
                String ip = InetAddress.getByAddress(addr).getHostAddress();
                return new StunResult(ip, port, socket);
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }
}
