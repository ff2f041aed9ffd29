/*
 * Runs a TURN relay client over UDP, plain TCP or TLS. allocate opens a Transport and sends an
 * Allocate with no credentials; on a 401 it retries with USERNAME, REALM, NONCE and an HMAC-SHA1
 * MESSAGE-INTEGRITY keyed by the MD5 of username, realm and password. After that, send,
 * createPermissionBlind and the keepalive thread write requests without waiting for replies.
 * receiveFrom is the only reader that both returns peer data and acts on ChannelBind successes,
 * 438 nonce changes and ChannelBind errors. StunBuilder encodes outgoing messages and parse
 * decodes incoming ones, while the Transport classes turn sockets into whole-message reads.
 */
package com.telnemex.core.network.world;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * 轻量级 TURN 客户端（RFC 5766）：Allocate/Refresh/CreatePermission/ChannelBind 与 Send/Data indication，
 * 支持 UDP、TCP 与 TLS 三种传输。仅长期凭据、单活分配。
 */
public final class TurnClient {
    /**
     * Selector passed to allocate and openTransport; any other value makes openTransport return
     * null, so allocate returns false.
     */
    public static final int TRANSPORT_UDP = 0;
    public static final int TRANSPORT_TCP = 1;
    public static final int TRANSPORT_TLS = 2;

    // TURN 方法与消息类别。Class 位编码在类型号内部。
    private static final int METHOD_ALLOCATE = 0x003;
    /**
     * Method numbers are OR'd with a CLASS_* value in StunBuilder.header and split back apart by
     * the masks in parse, so the two bit sets must not overlap.
     */
    private static final int METHOD_CREATE_PERMISSION = 0x008;
    private static final int METHOD_SEND = 0x006;       // indication
    private static final int METHOD_DATA = 0x007;       // indication（回向）
    private static final int METHOD_REFRESH = 0x004;
    private static final int METHOD_CHANNEL_BIND = 0x009;

    /**
     * Class bits sit where none of the method values above have bits; for example, an Allocate
     * success is 0x003 | 0x100 = 0x0103, and a Data indication is 0x007 | 0x010 = 0x0017.
     */
    private static final int CLASS_REQUEST = 0x000;
    private static final int CLASS_INDICATION = 0x010;
    private static final int CLASS_SUCCESS = 0x100;
    private static final int CLASS_ERROR = 0x110;

    /**
     * Written as header bytes 4..7. It is also the XOR key for addresses: its top 16 bits (0x2112)
     * mask the port, and its four bytes 0x21, 0x12, 0xA4, 0x42 mask the IPv4 octets.
     */
    private static final int MAGIC_COOKIE = 0x2112A442;

    // 属性类型。
    private static final int ATTR_MAPPED_ADDRESS = 0x0001;
    /**
     * parse only reads ERROR-CODE, REALM, NONCE, XOR-RELAYED-ADDRESS, XOR-PEER-ADDRESS and DATA;
     * any other attribute type is stepped over by its padded length.
     */
    private static final int ATTR_USERNAME = 0x0006;
    private static final int ATTR_MESSAGE_INTEGRITY = 0x0008;
    private static final int ATTR_ERROR_CODE = 0x0009;
    private static final int ATTR_CHANNEL_NUMBER = 0x000C;

    private static final int ATTR_REALM = 0x0014;
    private static final int ATTR_NONCE = 0x0015;
    private static final int ATTR_XOR_RELAYED_ADDRESS = 0x0016;
    private static final int ATTR_XOR_PEER_ADDRESS = 0x0012;
    private static final int ATTR_DATA = 0x0013;
    private static final int ATTR_REQUESTED_TRANSPORT = 0x0019;
    private static final int ATTR_LIFETIME = 0x000D;

    /** ChannelBind 可用的 channel 号范围。 */
    private static final int CHANNEL_MIN = 0x4000;
    /**
     * Every number in 0x4000..0x7FFF has 0b01 as the top two bits of its first byte, which is what
     * isChannelData and StreamTransport.recv test to tell ChannelData from STUN.
     */
    private static final int CHANNEL_MAX = 0x7FFF;

    /** 事务 ID 的随机源。 */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Set in allocate before openTransport, because UdpTransport sends to this address and accepts
     * datagrams only from it.
     */
    private InetSocketAddress turnServer;
    private String username;
    private String password;
    /**
     * realm and nonce stay null until a 401 reply supplies them; nonce is replaced on a 438. Every
     * authenticated request reads them through addAuthAttrs, which throws while they are null, and
     * each caller catches that.
     */
    private String realm;
    private String nonce;

    /** keepalive 间隔：每 3 分钟重发 Refresh、CreatePermission 与 ChannelBind。 */
    private static final int KEEPALIVE_MS = 180_000;
    /**
     * Holds "ip:port" keys that the keepalive re-permits every cycle. Access is guarded by locking
     * on the list itself. Duplicates are not added, and nothing in this class removes an entry.
     */
    private final List<String> permissionPeers = new ArrayList<>();
    /**
     * Set once by startKeepalive, so later calls return without starting a second thread.
     */
    private volatile Thread keepaliveThread;

    /**
     * 每 peer 的 ChannelBind 记账。已 bind 的 peer 记在 {@code boundChannels} 中，{@link #send} 走 ChannelData
     * 快路径；{@code channelPeers} 用于把入站 ChannelData 帧映射回 peer。待确认的 bind 按 peer 与事务 ID 记录，
     * ChannelBind 成功响应到达时升级为已 bind。
     */
    private final Map<String, Integer> boundChannels = new ConcurrentHashMap<>();
    /**
     * Inverse of boundChannels (channel number to "ip:port"); receiveFrom uses it to name the
     * sender of a ChannelData frame.
     */
    private final Map<Integer, String> channelPeers = new ConcurrentHashMap<>();
    /**
     * While a peer is in this map, maybeBindChannel will not issue another bind for it. This keeps
     * one unconfirmed channel number per peer.
     */
    private final Map<String, Integer> pendingChannelByPeer = new ConcurrentHashMap<>();
    /**
     * Keyed by the lowercase hex of the 12-byte transaction ID (24 characters), the same form
     * parse puts in Parsed.txnHex, so replies can be matched to the peer.
     */
    private final Map<String, String> pendingBindTxn = new ConcurrentHashMap<>();
    /**
     * Next channel number to hand out. It moves forward before the request is sent, so a failed
     * send still uses up a number; after 0x7FFF it wraps to 0x4000.
     */
    private int nextChannel = CHANNEL_MIN;

    /**
     * 置 true 后不再发起 ChannelBind，{@link #send} 只走 Send indication。
     */
    private volatile boolean channelBindDisabled = false;

    /**
     * Stops new binds only. Peers already in boundChannels still get ChannelData from send and are
     * re-bound by the keepalive.
     */
    public void disableChannelBind() { this.channelBindDisabled = true; }

    /**
     * 在 {@code host}/{@code port} 的 TURN 服务端上分配 relay 地址。返回 {@code true} 时，
     * {@link #relayedIp} 与 {@link #relayedPort} 已填。
     *
     * 三种传输模式：
     *   - {@link #TRANSPORT_UDP} (0) — UDP TURN。独立 DatagramSocket；接收时丢弃非服务端来源的数据包。
     *   - {@link #TRANSPORT_TCP} (1) — 裸 TCP TURN。
     *   - {@link #TRANSPORT_TLS} (2) — TURN over TLS，校验服务器证书与主机名。
     *
     * 失败时关闭传输并返回 {@code false}。
     */
    public boolean allocate(String host, int port, int transport,
                            String username, String password, int timeoutMs) {
        // Inside this method the bare name transport is the int parameter; the field is reached
        // only as this.transport, which is why the catch block logs the requested mode.
        try {
            this.username = username;
            this.password = password;
            // Resolves the host once; UdpTransport compares each datagram's source against this
            // resolved address and port.
            this.turnServer = new InetSocketAddress(InetAddress.getByName(host), port);

            // Must follow the turnServer assignment, because the UDP branch of openTransport
            // passes turnServer to UdpTransport.
            this.transport = openTransport(host, port, transport, timeoutMs);
            if (this.transport == null) return false;

            // First attempt carries no credentials; servers that require long-term credentials
            // answer with error 401 plus REALM and NONCE, which drives the branch below.
            byte[] txn1 = newTxnId();
            byte[] req1 = buildAllocateRequest(txn1, false);
            byte[] resp1 = sendAndReceive(req1, timeoutMs);
            if (resp1 == null) { closeQuietly(); return false; }
            Parsed p1 = parse(resp1);
            if (p1 == null) { closeQuietly(); return false; }
            // errorCode comes from parse as class digit × 100 + number, so 401 arrives as class 4,
            // number 1.
            if (p1.msgClass == CLASS_ERROR && p1.errorCode == 401) {
                // 长期凭据流程：拾取 realm+nonce，用 message-integrity 重试。
                this.realm = p1.realm;
                this.nonce = p1.nonce;
                byte[] txn2 = newTxnId();
                // If the 401 carried no REALM or NONCE, addAuthAttrs throws here; the catch below
                // closes the transport and returns false.
                byte[] req2 = buildAllocateRequest(txn2, true);
                byte[] resp2 = sendAndReceive(req2, timeoutMs);
                if (resp2 == null) { closeQuietly(); return false; }
                Parsed p2 = parse(resp2);
                // Only a success carrying an IPv4 XOR-RELAYED-ADDRESS counts. An error reply is
                // logged with its code and falls through to close.
                if (p2 != null && p2.msgClass == CLASS_SUCCESS && p2.relayedIp != null) {
                    this.relayedIp = p2.relayedIp;
                    this.relayedPort = p2.relayedPort;
                    System.err.println("[MyFriends/turn] allocated relay " + relayedIp + ":" + relayedPort
                            + " via " + transportName(transport));
                    return true;
                }
                if (p2 != null) {
                    System.err.println("[MyFriends/turn] allocate rejected: err=" + p2.errorCode);
                }
            } else if (p1.msgClass == CLASS_SUCCESS && p1.relayedIp != null) {
                // Unauthenticated success: realm and nonce stay null, so later authenticated
                // requests throw inside their own try blocks, and releaseBlind sends nothing.
                this.relayedIp = p1.relayedIp;
                this.relayedPort = p1.relayedPort;
                return true;
            }
            // Reached for any non-401 error, a success without a relayed address, or an
            // unparseable second reply. The transport is closed so isAllocated reports false.
            closeQuietly();
            return false;
        } catch (Exception e) {
            System.err.println("[MyFriends/turn] allocate failed ("
                    + transportName(transport) + "): " + e);
            closeQuietly();
            return false;
        }
    }

    /**
     * Used only for log text; any value that is not TLS or TCP prints as UDP.
     */
    private static String transportName(int t) {
        return t == TRANSPORT_TLS ? "TLS" : t == TRANSPORT_TCP ? "TCP" : "UDP";
    }

    /**
     * 打开与 TURN 服务端的传输通道。UDP 用新建的 {@link DatagramSocket}；TCP 与 TLS 用阻塞
     * {@link Socket}，TLS 经 {@link SSLSocketFactory#getDefault()} 建立并校验主机名。失败返回 {@code null}。
     */
    private Transport openTransport(String host, int port, int transport, int timeoutMs) {
        try {
            // The UDP socket is left unconnected. Its timeout is reset on every UdpTransport.recv
            // from that call's remaining time.
            if (transport == TRANSPORT_UDP) {
                DatagramSocket ds = new DatagramSocket();
                ds.setSoTimeout(timeoutMs);
                return new UdpTransport(ds, turnServer);
            } else if (transport == TRANSPORT_TCP) {
                Socket s = new Socket();
                // timeoutMs here bounds only the connect. Read timeouts are set per read inside
                // StreamTransport.readN.
                s.connect(new InetSocketAddress(host, port), timeoutMs);
                s.setTcpNoDelay(true);
                return new StreamTransport(s);
            } else if (transport == TRANSPORT_TLS) {
                SSLSocketFactory f = (SSLSocketFactory) SSLSocketFactory.getDefault();
                SSLSocket s = (SSLSocket) f.createSocket();
                s.connect(new InetSocketAddress(host, port), timeoutMs);
                s.setTcpNoDelay(true);
                javax.net.ssl.SSLParameters p = s.getSSLParameters();
                // 启用 HTTPS 端点标识，证书 SAN/CN 与主机不匹配时握手失败。
                p.setEndpointIdentificationAlgorithm("HTTPS");
                s.setSSLParameters(p);
                // Forces the handshake now, so certificate or hostname failures land in this catch
                // and yield null instead of surfacing on the first write.
                s.startHandshake();
                return new StreamTransport(s);
            }
            return null;
        } catch (Exception e) {
            System.err.println("[MyFriends/turn] connect failed ("
                    + transportName(transport) + " " + host + ":" + port + "): " + e);
            return null;
        }
    }

    /** 向 peer 发数据：已 bind channel 时走 ChannelData，否则尝试发起 bind 并用 Send indication 发出。 */
    public boolean send(String peerIp, int peerPort, byte[] data) {
        try {
            // Key format "ip:port" must match the keys in every channel and permission map.
            String key = peerIp + ":" + peerPort;
            Integer boundCh = boundChannels.get(key);
            // A confirmed channel sends a 4-byte-header ChannelData frame instead of a full STUN
            // indication.
            if (boundCh != null) {
                return sendChannelData(boundCh, data);
            }
            // The bind request goes out before the data, but this payload still travels as a Send
            // indication. Only after receiveFrom sees the ChannelBind success does send switch to
            // ChannelData.
            maybeBindChannel(peerIp, peerPort, key);
            // Indications get a fresh random transaction ID and no MESSAGE-INTEGRITY, since they
            // are sent through finishNoAuth.
            StunBuilder b = new StunBuilder(METHOD_SEND, CLASS_INDICATION, newTxnId());
            b.addXorPeerAddress(peerIp, peerPort);
            b.addAttribute(ATTR_DATA, data);
            transport.send(b.finishNoAuth());
            return true;
        } catch (Exception e) {
            // Any failure returns false, including a null transport when allocate was never
            // called.
            return false;
        }
    }

    /**
     * 读一条入站消息，返回 ChannelData 帧或 DATA indication 的负载；超时、出错或其它消息返回 null。
     */
    public byte[] receive(int timeoutMs) {
        try {
            // Unlike receiveFrom, every STUN message other than a Data indication, including
            // ChannelBind replies and 438 errors, is dropped here and null is returned. Binds are
            // therefore only confirmed through receiveFrom.
            byte[] msg = transport.recv(timeoutMs);
            if (msg == null) return null;
            // ChannelData 帧——头有 2 位类型字段 0b01，即首字节在 0x40..0x7F（channel 号 0x4000..0x7FFF）。
            // STUN 消息类型首两位为 0b00，故可干净区分。
            if (isChannelData(msg)) {
                // The length counts only the payload, not the 4-byte header. For example, a
                // 16-byte frame with length 10 returns bytes 4..13, and one claiming 20 returns
                // null.
                int len = ((msg[2] & 0xFF) << 8) | (msg[3] & 0xFF);
                if (len <= msg.length - 4) {
                    return java.util.Arrays.copyOfRange(msg, 4, 4 + len);
                }
                return null;
            }
            Parsed p = parse(msg);
            if (p == null) return null;
            // Only the method is checked; the class bits are not compared.
            if (p.method != METHOD_DATA || p.data == null) return null;
            return p.data;
        } catch (Exception e) {
            return null;
        }
    }

    /** 向服务端释放分配（{@code Refresh}，lifetime=0）且关底层传输。 */
    public void deallocate() {
        // Release runs first because it needs the transport still open. It is fire-and-forget, so
        // closing right after does not wait for the server's reply.
        releaseBlind();
        closeQuietly();
    }

    /**
     * 发 {@code Refresh}（method=0x004, class=Request, lifetime=0）试释放分配，同样用已认证包。TURN 服务端
     * 收到 lifetime-zero Refresh 后拆解分配，释放 relay 端口。
     */
    private void releaseBlind() {
        Transport t = transport;
        // Sends nothing unless allocation went through the 401 path, because building the
        // authenticated request needs realm, nonce and password.
        if (t == null || relayedIp == null || realm == null || nonce == null || password == null) return;
        try {
            StunBuilder b = new StunBuilder(METHOD_REFRESH, CLASS_REQUEST, newTxnId());
            // A LIFETIME of zero tells the server to remove the allocation; no reply is read.
            b.addAttribute(ATTR_LIFETIME, new byte[]{ 0, 0, 0, 0 });
            addAuthAttrs(b);
            byte[] req = b.finish(password, realm);
            t.send(req);
        } catch (Exception ignored) {
        }
    }

    /**
     * 与 TURN 服务端的传输（UDP、TCP 或 TLS），由 {@link #allocate} 填。
     */
    private Transport transport;

    /**
     * relay 侧分配地址（IP + 端口），由 {@link #allocate} 填。
     */
    public String relayedIp;
    /**
     * Public and assigned only after a successful allocate; closing does not clear it, so
     * isAllocated also checks that the transport is open.
     */
    public int relayedPort;

    /** 分配成功且传输仍打开时返回 true。 */
    public boolean isAllocated() { return relayedIp != null && transport != null && transport.isOpen(); }

    // ---- 公共数据面 ----

    /**
     * 一条入站数据连带发送方 peer 地址。DATA indication 的 peer 取自 {@code XOR-PEER-ADDRESS}，
     * ChannelData 帧的 peer 取自 channel 映射。
     */
    public static final class DataIndication {
        /**
         * For a ChannelData frame on an unmapped channel, peerIp stays null and peerPort stays 0.
         */
        public byte[] data;
        public String peerIp;
        public int peerPort;
    }

    /**
     * 与 {@link #receive} 同，但返回 peer 身份。其它 STUN 响应在内部处理后继续等待，超时返回 null。
     *
     * ChannelData 帧到达时 peer 身份从 {@code channelPeers} 映射填；映射缺失时 peerIp 为 null。
     */
    public DataIndication receiveFrom(int timeoutMs) {
        byte[] msg;
        // One deadline covers the whole loop, so every internal message handled and skipped
        // shortens the time left for real data.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) return null;
            try {
                // 委托传输层阻塞读取。
                msg = transport.recv((int) Math.min(left, Integer.MAX_VALUE));
            } catch (java.io.IOException ioe) {
                System.err.println("[MyFriends/turn] transport read error: " + ioe);
                closeQuietly();   // 关闭传输，isAllocated() 随之返回 false
                return null;
            }
            // Null from the transport means its timeout passed with no complete message.
            if (msg == null) return null;
            if (isChannelData(msg)) {
                // Channel number from the first two bytes; for example, bytes 0x40 0x01 give
                // 0x4001.
                int ch = ((msg[0] & 0xFF) << 8) | (msg[1] & 0xFF);
                int len = ((msg[2] & 0xFF) << 8) | (msg[3] & 0xFF);
                // A frame shorter than its length field claims is skipped, and the loop keeps
                // waiting.
                if (len > msg.length - 4) continue;
                DataIndication di = new DataIndication();
                di.data = java.util.Arrays.copyOfRange(msg, 4, 4 + len);
                String peer = channelPeers.get(ch);
                if (peer != null) {
                    int c = peer.lastIndexOf(':');
                    di.peerIp = peer.substring(0, c);
                    di.peerPort = Integer.parseInt(peer.substring(c + 1));
                }
                return di;
            }
            Parsed p = parse(msg);
            if (p == null) continue;
            // The sender comes from XOR-PEER-ADDRESS; if that attribute is absent or not IPv4,
            // peerIp is null and peerPort is 0.
            if (p.method == METHOD_DATA && p.data != null) {
                DataIndication di = new DataIndication();
                di.data = p.data;
                di.peerIp = p.peerIp;
                di.peerPort = p.peerPort;
                return di;
            }
            // 服务端对我们前次 ChannelBind 的确认——切 channel 路由。
            if (p.method == METHOD_CHANNEL_BIND && p.msgClass == CLASS_SUCCESS) {
                // Matched by transaction ID; replies to keepalive re-binds carry IDs that were
                // never recorded, so confirmChannelBind ignores them.
                confirmChannelBind(p.txnHex);
                continue;
            }
            // 438 Stale Nonce——服务端换了 nonce。记下新 nonce 并立即重发 keepalive。
            if (p.msgClass == CLASS_ERROR && p.errorCode == 438 && p.nonce != null) {
                this.nonce = p.nonce;
                // Drops the stale bind's transaction mapping. resendKeepaliveNow then reissues
                // Refresh, permissions and bound channels, all signed with the new nonce.
                if (p.method == METHOD_CHANNEL_BIND) pendingBindTxn.remove(p.txnHex);
                resendKeepaliveNow();
                continue;
            }
            // 其它错误响应：ChannelBind 被拒时撤销待定 bind，该 peer 继续走 indication；其余只记录。
            if (p.msgClass == CLASS_ERROR && p.errorCode > 0) {
                if (p.method == METHOD_CHANNEL_BIND) {
                    cancelPendingBind(p.txnHex);
                    System.err.println("[MyFriends/turn] channel bind rejected err=" + p.errorCode
                            + " — staying on indications");
                    continue;
                }
                // Other errors are only logged, and success replies to Refresh or CreatePermission
                // fall through silently. In both cases the loop keeps waiting for data.
                System.err.println("[MyFriends/turn] server error " + p.errorCode);
            }
        }
    }

    /**
     * 盲发 CreatePermission，不等待响应；peer 记入列表，由 keepalive 定期重发。返回 true 表示请求已发出。
     */
    public boolean createPermissionBlind(String peerIp, int peerPort) {
        try {
            // Needs the credentials from a 401-style allocate; if building or sending throws, the
            // peer is not recorded for the keepalive.
            StunBuilder b = new StunBuilder(METHOD_CREATE_PERMISSION, CLASS_REQUEST, newTxnId());
            b.addXorPeerAddress(peerIp, peerPort);
            addAuthAttrs(b);
            byte[] req = b.finish(password, realm);
            transport.send(req);
            String key = peerIp + ":" + peerPort;
            synchronized (permissionPeers) {
                // List lookup under the lock keeps each "ip:port" at most once, however often the
                // same peer is permitted.
                if (!permissionPeers.contains(key)) permissionPeers.add(key);
            }
            return true;
        } catch (Exception e) {
            System.err.println("[MyFriends/turn] createPermissionBlind failed: " + e);
            return false;
        }
    }

    /**
     * 对 peer 请求 ChannelBind。服务端确认后 {@link #send} 走 ChannelData 快路径。
     * 若 channel 已绑定、bind 待定、或 bind 已禁用则无操作。
     */
    public void requestChannelBind(String peerIp, int peerPort) {
        // Builds the same "ip:port" key that send uses, so both paths share one pending or bound
        // entry per peer.
        maybeBindChannel(peerIp, peerPort, peerIp + ":" + peerPort);
    }

    /**
     * 未禁用、未 bind 且无待定 bind 时发起 ChannelBind，并按 peer 与事务 ID 记录待确认状态。
     */
    private void maybeBindChannel(String peerIp, int peerPort, String key) {
        // A peer that is already bound or pending is skipped, so repeated sends before
        // confirmation issue only one bind.
        if (channelBindDisabled) return;
        if (boundChannels.containsKey(key) || pendingChannelByPeer.containsKey(key)) return;
        try {
            int ch = nextChannel;
            // Wraps around; for example, after handing out 0x7FFF the next number is 0x4000.
            nextChannel = (nextChannel >= CHANNEL_MAX) ? CHANNEL_MIN : nextChannel + 1;
            byte[] txn = newTxnId();
            StunBuilder b = new StunBuilder(METHOD_CHANNEL_BIND, CLASS_REQUEST, txn);
            b.addChannelNumber(ch);
            b.addXorPeerAddress(peerIp, peerPort);
            addAuthAttrs(b);
            byte[] req = b.finish(password, realm);
            // Pending state is recorded only after a successful send, so a failed send leaves
            // nothing pending and the next send tries again.
            transport.send(req);
            pendingChannelByPeer.put(key, ch);
            // hex(txn) gives the same 24-character string that parse derives from header bytes
            // 8..19 of the reply.
            pendingBindTxn.put(hex(txn), key);
            System.err.println("[MyFriends/turn] channel bind requested ch=0x"
                    + Integer.toHexString(ch) + " peer=" + key);
        } catch (Exception e) {
            System.err.println("[MyFriends/turn] channel bind request failed: " + e);
        }
    }

    /** ChannelBind 成功响应已到达——将 peer 移入 boundChannels，之后的 send 走 ChannelData。 */
    private void confirmChannelBind(String txnHex) {
        // Unknown or already handled transaction IDs return quietly, so a duplicate success
        // changes nothing.
        String key = pendingBindTxn.remove(txnHex);
        if (key == null) return;
        Integer ch = pendingChannelByPeer.remove(key);
        if (ch == null) return;
        // Both maps are updated together so they stay inverses: send looks up by peer, and
        // receiveFrom looks up by channel.
        boundChannels.put(key, ch);
        channelPeers.put(ch, key);
        System.err.println("[MyFriends/turn] channel 0x" + Integer.toHexString(ch)
                + " bound to " + key + " (ChannelData active)");
    }

    /** ChannelBind 错误回复——清除该事务对应的待定 bind。 */
    private void cancelPendingBind(String txnHex) {
        String key = pendingBindTxn.remove(txnHex);
        if (key != null) pendingChannelByPeer.remove(key);
    }

    /** 经已绑定的 channel 发出 ChannelData 帧——4 字节头 + 数据。 */
    private boolean sendChannelData(int channel, byte[] payload) {
        try {
            // Frame layout example: channel 0x4001 with a 5-byte payload becomes 40 01 00 05
            // followed by the 5 bytes; StreamTransport adds the zero padding on TCP and TLS.
            byte[] msg = new byte[4 + payload.length];
            msg[0] = (byte) ((channel >> 8) & 0xFF);
            msg[1] = (byte) (channel & 0xFF);
            msg[2] = (byte) ((payload.length >> 8) & 0xFF);
            msg[3] = (byte) (payload.length & 0xFF);
            System.arraycopy(payload, 0, msg, 4, payload.length);
            transport.send(msg);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** 首字节高两位为 0b01 即 ChannelData 帧。 */
    private static boolean isChannelData(byte[] msg) {
        // STUN messages start with 0x00 or 0x01, so their top two bits are 0b00. A ChannelData
        // first byte in 0x40..0x7F gives 0b01, and the 4-byte minimum makes the length bytes
        // readable.
        return msg.length >= 4 && (msg[0] & 0xC0) == 0x40;
    }

    /**
     * 盲发 Refresh（TURN method = {@code 0x004}），lifetime 600 秒，不追踪响应。
     */
    private void refreshBlind() {
        try {
            StunBuilder b = new StunBuilder(METHOD_REFRESH, CLASS_REQUEST, newTxnId());
            // Bytes 0x00 0x00 0x02 0x58 encode 0x258 = 600 seconds.
            b.addAttribute(ATTR_LIFETIME, new byte[]{ 0, 0, 2, 0x58 });
            addAuthAttrs(b);
            byte[] req = b.finish(password, realm);
            transport.send(req);
        } catch (Exception e) {
            System.err.println("[MyFriends/turn] refreshBlind failed: " + e);
        }
    }

    /** 重发 Refresh、所有已记录 peer 的 CreatePermission 和已 bind channel 的 ChannelBind。由 keepalive 线程
     *  定期调用；{@code receiveFrom} 收到 438 Stale Nonce 后也立即调用。 */
    private void resendKeepaliveNow() {
        // Refresh goes first, then permissions, then channel re-binds, each signed with whatever
        // nonce is current.
        refreshBlind();
        List<String> peers;
        // The list is copied under the lock so the sends below run without holding it, and other
        // threads can add peers meanwhile.
        synchronized (permissionPeers) { peers = new ArrayList<>(permissionPeers); }
        for (String key : peers) {
            // Splits at the last colon, matching how the keys were built as ip + ":" + port.
            int c = key.lastIndexOf(':');
            try {
                StunBuilder b = new StunBuilder(METHOD_CREATE_PERMISSION, CLASS_REQUEST, newTxnId());
                b.addXorPeerAddress(key.substring(0, c), Integer.parseInt(key.substring(c + 1)));
                addAuthAttrs(b);
                byte[] req = b.finish(password, realm);
                transport.send(req);
            } catch (Exception ignored) {
            }
        }
        // Works over a snapshot and reuses each peer's existing channel number. These transaction
        // IDs are not recorded, so their replies change no channel state.
        for (Map.Entry<String, Integer> e : new ArrayList<>(boundChannels.entrySet())) {
            String key = e.getKey();
            int c = key.lastIndexOf(':');
            try {
                StunBuilder b = new StunBuilder(METHOD_CHANNEL_BIND, CLASS_REQUEST, newTxnId());
                b.addChannelNumber(e.getValue());
                b.addXorPeerAddress(key.substring(0, c), Integer.parseInt(key.substring(c + 1)));
                addAuthAttrs(b);
                byte[] req = b.finish(password, realm);
                transport.send(req);
            } catch (Exception ignored) {
            }
        }
    }

    /** 启动守护线程，分配有效期间每 3 分钟调用一次 {@link #resendKeepaliveNow}。已启动时无操作。 */
    public void startKeepalive() {
        // Also returns once a thread exists, even if that thread has already ended.
        if (keepaliveThread != null) return;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isAllocated()) {
                    // 以 500ms 为粒度等满 3 分钟，分配失效时尽快退出
                    int i = 0;
                    // 360 sleeps of 500 ms make 180 000 ms, three minutes, and allocation is
                    // checked every half second so the loop exits soon after the transport closes.
                    while (i < 360 && isAllocated()) {
                        try {
                            Thread.sleep(500L);
                            i++;
                        } catch (InterruptedException ie) {
                            // An interrupt ends the thread for good; nothing restarts it, because
                            // keepaliveThread stays set.
                            return;
                        }
                    }
                    // Avoids sending on a transport that closed during the wait.
                    if (!isAllocated()) return;
                    resendKeepaliveNow();
                }
            }
        });
        // Daemon status keeps this thread from holding the JVM open on shutdown.
        t.setDaemon(true);
        t.setName("MyFriends-Turn-keepalive");
        keepaliveThread = t;
        t.start();
    }

    // ---- 私有 ----

    private byte[] buildAllocateRequest(byte[] txn, boolean withAuth) throws Exception {
        StunBuilder b = new StunBuilder(METHOD_ALLOCATE, CLASS_REQUEST, txn);
        // The first byte 0x11 is protocol 17 (UDP); the other three bytes are zero.
        b.addAttribute(ATTR_REQUESTED_TRANSPORT, new byte[]{ 0x11, 0, 0, 0 });  // UDP (17)
        b.addAttribute(ATTR_LIFETIME, new byte[]{ 0, 0, 2, 0x58 });             // 600s
        if (withAuth) {
            addAuthAttrs(b);
            // The auth attributes must already be in the body, because finish reads USERNAME back
            // out of it to derive the key.
            return b.finish(password, realm);
        }
        return b.finishNoAuth();
    }

    private void addAuthAttrs(StunBuilder b) throws Exception {
        // Adds USERNAME, REALM and NONCE in that order; a null realm or nonce throws here before
        // anything is sent.
        b.addAttribute(ATTR_USERNAME, username.getBytes("UTF-8"));
        b.addAttribute(ATTR_REALM, realm.getBytes("UTF-8"));
        b.addAttribute(ATTR_NONCE, nonce.getBytes("UTF-8"));
    }

    private byte[] sendAndReceive(byte[] msg, int timeoutMs) throws Exception {
        // Takes whatever complete message arrives next as the reply; its transaction ID is not
        // compared with the request's.
        transport.send(msg);
        return transport.recv(timeoutMs);
    }

    private byte[] newTxnId() {
        // The 12 random bytes fill header bytes 8..19, and their hex form is what matches
        // ChannelBind replies to requests.
        byte[] t = new byte[12];
        RANDOM.nextBytes(t);
        return t;
    }

    private void closeQuietly() {
        // Closes without clearing the field, so isAllocated turns false through isOpen rather than
        // a null check.
        if (transport != null) transport.close();
    }

    /**
     * 精简 TURN 传输抽象，让同一 Allocate/Send/Data 状态机跑在 UDP、裸 TCP 与 TLS 上。
     *   - UDP: 单 DatagramSocket，同一 server endpoint，recv 时过滤源地址。
     *   - TCP/TLS: 单 StreamTransport——处理 TCP 流的部分读取，按头部长度取出完整 STUN/ChannelData 帧。
     */
    private interface Transport {
        /**
         * Each send writes one whole message, and each recv returns one whole message or null on
         * timeout; callers depend on message boundaries being kept.
         */
        void send(byte[] msg) throws java.io.IOException;
        /** 读一条完整 STUN/ChannelData 帧。超时返回 null；读错抛 {@link java.io.IOException}。 */
        byte[] recv(int timeoutMs) throws java.io.IOException;
        void close();
        boolean isOpen();
    }

    private static final class UdpTransport implements Transport {
        private final DatagramSocket sock;
        private final InetSocketAddress server;
        /**
         * One 4096-byte buffer is reused for every datagram; recv returns a copy, so the next
         * receive cannot overwrite data the caller still holds.
         */
        private final byte[] buf = new byte[4096];
        UdpTransport(DatagramSocket s, InetSocketAddress server) {
            this.sock = s; this.server = server;
        }
        public void send(byte[] msg) throws java.io.IOException {
            sock.send(new DatagramPacket(msg, msg.length, server));
        }
        public byte[] recv(int timeoutMs) throws java.io.IOException {
            // The deadline spans discarded datagrams, so traffic from other sources cannot extend
            // the wait beyond timeoutMs.
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (true) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) return null;
                sock.setSoTimeout((int) left);
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    sock.receive(p);
                } catch (java.net.SocketTimeoutException ste) {
                    return null;
                }
                // Both the address and the port must match the server; anything else is dropped
                // and the loop waits for the remaining time.
                if (p.getAddress() != null && server != null
                        && p.getAddress().equals(server.getAddress())
                        && p.getPort() == server.getPort()) {
                    // Copies only the received length out of the shared buffer.
                    return java.util.Arrays.copyOf(buf, p.getLength());
                }
                // 非服务端来源的数据包——静默丢弃。
            }
        }
        public void close() { if (!sock.isClosed()) sock.close(); }
        public boolean isOpen() { return !sock.isClosed(); }
    }

    private static final class StreamTransport implements Transport {
        private final Socket sock;
        private final java.io.InputStream in;
        private final java.io.OutputStream out;
        StreamTransport(Socket s) throws java.io.IOException {
            this.sock = s; this.in = s.getInputStream(); this.out = s.getOutputStream();
        }
        /**
         * Synchronized because the keepalive thread and callers may send at the same time, and
         * their bytes must not interleave on the stream.
         */
        public synchronized void send(byte[] msg) throws java.io.IOException {
            out.write(msg);
            // 补零到 4 字节边界（流式传输上的 ChannelData 需要填充）。
            int pad = (4 - (msg.length & 3)) & 3;
            if (pad > 0) out.write(new byte[pad], 0, pad);
            out.flush();
        }
        public byte[] recv(int timeoutMs) throws java.io.IOException {
            // Only this first read honours the caller's timeout and may return null; the rest of a
            // message is read under the mid-message limit.
            byte[] hdr = readN(4, timeoutMs, true);
            if (hdr == null) return null;
            int b0 = hdr[0] & 0xFF;
            int len = ((hdr[2] & 0xFF) << 8) | (hdr[3] & 0xFF);
            // Same 0b01 top-bit test as isChannelData, applied to the header alone.
            if ((b0 & 0xC0) == 0x40) {
                // ChannelData：4 字节头 + 用户数据 + zero pad 到 4 字节边界。
                int padded = (len + 3) & ~3;
                // Reads the padded length but keeps only len bytes; for example, len 5 reads 8
                // bytes and copies 5, so the caller never sees padding.
                byte[] rest = readN(padded, MID_MESSAGE_MS, false);
                if (rest == null) throw new java.io.IOException("turn stream: truncated ChannelData");
                byte[] msg = new byte[4 + len];
                System.arraycopy(hdr, 0, msg, 0, 4);
                System.arraycopy(rest, 0, msg, 4, len);
                return msg;
            }
            // STUN：剩余 16 字节头 + header 长度字段给出的 body。
            int remaining = 16 + len;
            // A STUN header is 20 bytes and its length field counts only the body. For example,
            // length 36 reads 16 + 36 = 52 more bytes and returns 56.
            byte[] rest = readN(remaining, MID_MESSAGE_MS, false);
            if (rest == null) throw new java.io.IOException("turn stream: truncated STUN message");
            byte[] msg = new byte[20 + len];
            System.arraycopy(hdr, 0, msg, 0, 4);
            System.arraycopy(rest, 0, msg, 4, remaining);
            return msg;
        }

        /**
         * Maximum silence allowed once a message has started; passing it raises an IOException,
         * and receiveFrom then closes the transport.
         */
        private static final int MID_MESSAGE_MS = 8_000;

        private byte[] readN(int n, int timeoutMs, boolean firstByteTimeout) throws java.io.IOException {
            // Returns null only when firstByteTimeout is set and no byte arrived in time. Once any
            // byte is read, a stall or EOF throws instead, because the stream can no longer be
            // framed.
            byte[] b = new byte[n];
            int off = 0;
            // 消息中途超过 MID_MESSAGE_MS 没有新数据即视为连接损坏。
            long midDeadline = System.currentTimeMillis() + MID_MESSAGE_MS;
            // The caller's timeout applies only while off is 0.
            long firstDeadline = System.currentTimeMillis() + timeoutMs;
            while (off < n) {
                long left;
                if (off == 0 && firstByteTimeout) {
                    left = firstDeadline - System.currentTimeMillis();
                    if (left <= 0) return null;
                } else {
                    left = midDeadline - System.currentTimeMillis();
                    if (left <= 0) throw new java.io.IOException("turn stream: read timeout mid-message");
                }
                // The socket timeout is recomputed before every read from whichever deadline is
                // active.
                sock.setSoTimeout((int) Math.min(left, Integer.MAX_VALUE));
                int r;
                try {
                    r = in.read(b, off, n - off);
                } catch (java.net.SocketTimeoutException ste) {
                    // A timeout before the first byte is a plain no-data result; later timeouts
                    // loop until the mid-message deadline throws.
                    if (off == 0 && firstByteTimeout) return null;
                    // 消息中途的单次读超时：继续读，直到 midDeadline。
                    continue;
                }
                // EOF surfaces as an IOException, which receiveFrom handles by closing the
                // transport.
                if (r < 0) throw new java.io.IOException("turn stream EOF");
                off += r;
                // 每读到数据即重置 mid 窗口。
                if (off > 0) midDeadline = System.currentTimeMillis() + MID_MESSAGE_MS;
            }
            return b;
        }
        public void close() { try { sock.close(); } catch (java.io.IOException ignored) {} }
        /**
         * Open means connected and not closed; a socket closed by closeQuietly reports false here
         * and stops the keepalive loop.
         */
        public boolean isOpen() { return !sock.isClosed() && sock.isConnected(); }
    }

    /** 构建 STUN/TURN 消息：头部、属性与可选的 MESSAGE-INTEGRITY。 */
    private static final class StunBuilder {
        private final int method;
        private final int msgClass;
        private final byte[] txn;
        /**
         * Attributes build up here in call order; the header is made only at finish time, when the
         * body length is known.
         */
        private final ByteArrayOutputStream attrs = new ByteArrayOutputStream();

        StunBuilder(int method, int msgClass, byte[] txn) {
            this.method = method;
            this.msgClass = msgClass;
            this.txn = txn;
        }

        void addAttribute(int type, byte[] value) {
            // Type-length-value encoding. The length field holds the unpadded value length, and
            // the padding follows.
            attrs.write((type >> 8) & 0xFF);
            attrs.write(type & 0xFF);
            attrs.write((value.length >> 8) & 0xFF);
            attrs.write(value.length & 0xFF);
            attrs.write(value, 0, value.length);
            // Pads the value to 4 bytes; for example, a 5-byte value gets 3 zero bytes and an
            // 8-byte value none.
            int pad = (4 - value.length % 4) % 4;
            for (int i = 0; i < pad; i++) attrs.write(0);
        }

        /** CHANNEL-NUMBER: 2 字节 channel 号 + 2 字节 reserved 0x0000。 */
        void addChannelNumber(int channel) {
            byte[] v = new byte[4];
            v[0] = (byte) ((channel >> 8) & 0xFF);
            v[1] = (byte) (channel & 0xFF);
            v[2] = 0; v[3] = 0;
            addAttribute(ATTR_CHANNEL_NUMBER, v);
        }

        void addXorPeerAddress(String ip, int port) {
            // IPv4 only: byte 0 is reserved, byte 1 is family 0x01, then the XORed port and the
            // four XORed octets. The ip string must be dotted decimal.
            byte[] v = new byte[8];
            v[0] = 0;
            v[1] = 0x01;
            // Example: port 3478 = 0x0D96, and 0x0D96 ^ 0x2112 = 0x2C84.
            int xPort = port ^ (MAGIC_COOKIE >>> 16);
            v[2] = (byte) ((xPort >> 8) & 0xFF);
            v[3] = (byte) (xPort & 0xFF);
            // Splits on literal dots. A host name or IPv6 text fails parsing here, and the
            // caller's catch handles it.
            String[] oct = ip.split("\\.");
            v[4] = (byte) ((Integer.parseInt(oct[0]) ^ 0x21) & 0xFF);
            v[5] = (byte) ((Integer.parseInt(oct[1]) ^ 0x12) & 0xFF);
            v[6] = (byte) ((Integer.parseInt(oct[2]) ^ 0xA4) & 0xFF);
            v[7] = (byte) ((Integer.parseInt(oct[3]) ^ 0x42) & 0xFF);
            addAttribute(ATTR_XOR_PEER_ADDRESS, v);
        }

        /** 无 auth 装封：header + attributes，无 MESSAGE-INTEGRITY。Send/Data indication 适用。 */
        byte[] finishNoAuth() {
            // header never returns null, so the result is always the 20-byte header followed by
            // the attributes.
            byte[] body = attrs.toByteArray();
            byte[] hdr = header(body.length);
            return hdr != null ? concat(hdr, body) : body;
        }

        /** 长期凭据包：加 MESSAGE-INTEGRITY (HMAC-SHA1)。 */
        byte[] finish(String password, String realm) throws Exception {
            byte[] body = attrs.toByteArray();
            // The header length must already include the MESSAGE-INTEGRITY attribute when the HMAC
            // is computed. For example, a 40-byte body gives a header length of 64.
            int lenWithMI = body.length + 24;  // 4 字节属性头 + 20 字节 HMAC
            byte[] hdr = header(lenWithMI);
            byte[] partial = concat(hdr, body);
            // The key is the MD5 of "username:realm:password", where username is read back from
            // the USERNAME attribute already in the body.
            byte[] key = md5Key(extractUsername(body), realm, password);
            // The HMAC covers the header and the attributes so far, and not the MESSAGE-INTEGRITY
            // attribute itself.
            byte[] mac = hmacSha1(key, partial);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(partial, 0, partial.length);
            // The attribute header is type 0x0008 and length 20, followed by the 20-byte
            // HMAC-SHA1.
            out.write(0); out.write(ATTR_MESSAGE_INTEGRITY);
            out.write(0); out.write(20);
            out.write(mac, 0, 20);
            return out.toByteArray();
        }

        private String extractUsername(byte[] body) {
            // Walks the type-length-value attributes, stepping over each value's padding, until
            // USERNAME is found.
            int pos = 0;
            while (pos + 4 <= body.length) {
                int type = ((body[pos] & 0xFF) << 8) | (body[pos + 1] & 0xFF);
                int len = ((body[pos + 2] & 0xFF) << 8) | (body[pos + 3] & 0xFF);
                if (type == ATTR_USERNAME) {
                    return new String(body, pos + 4, len, StandardCharsetsUtf8());
                }
                // Padded step; for example, a 5-byte value advances by 4 + 8 = 12.
                pos += 4 + ((len + 3) & ~3);
            }
            return "";
        }

        private byte[] header(int msgLen) {
            // Method and class bits are combined into one type; bytes 2..3 carry the body length,
            // which excludes the 20-byte header.
            int t = method | msgClass;
            byte[] h = new byte[20];
            h[0] = (byte) ((t >> 8) & 0xFF);
            h[1] = (byte) (t & 0xFF);
            h[2] = (byte) ((msgLen >> 8) & 0xFF);
            h[3] = (byte) (msgLen & 0xFF);
            // Header bytes 4..7 carry the magic cookie, and 8..19 the transaction ID.
            h[4] = 0x21; h[5] = 0x12; h[6] = (byte) 0xA4; h[7] = 0x42;
            System.arraycopy(txn, 0, h, 8, 12);
            return h;
        }

        private static byte[] concat(byte[] a, byte[] b) {
            byte[] out = new byte[a.length + b.length];
            System.arraycopy(a, 0, out, 0, a.length);
            System.arraycopy(b, 0, out, a.length, b.length);
            return out;
        }

        private static byte[] md5Key(String username, String realm, String password) throws Exception {
            // MD5 of the UTF-8 bytes of the joined credential string yields the 16-byte HMAC key.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return md5.digest((username + ":" + realm + ":" + password).getBytes("UTF-8"));
        }

        private static byte[] hmacSha1(byte[] key, byte[] data) throws Exception {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return mac.doFinal(data);
        }
    }

    private static final class Parsed {
        /**
         * Fields whose attribute was missing stay at 0 or null; callers test for those defaults.
         */
        int msgClass;
        int method;
        int errorCode;
        String realm;
        String nonce;
        String relayedIp;
        int relayedPort;
        String peerIp;
        int peerPort;
        byte[] data;
        String txnHex;   // 用于把响应匹配到待定请求
    }

    private static String hex(byte[] b) {
        // Lowercase hex, two characters per byte; a 12-byte transaction ID becomes 24 characters.
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            int v = b[i] & 0xFF;
            sb.append(Character.forDigit(v >> 4, 16));
            sb.append(Character.forDigit(v & 0xF, 16));
        }
        return sb.toString();
    }

    private Parsed parse(byte[] buf) {
        // Anything shorter than a STUN header returns null, and callers skip it.
        if (buf.length < 20) return null;
        int type = ((buf[0] & 0xFF) << 8) | (buf[1] & 0xFF);
        Parsed p = new Parsed();
        // Masks undo header(): for example, type 0x0113 gives class 0x0110 and method 0x0003, and
        // 0x0017 gives class 0x0010 and method 0x0007.
        p.msgClass = type & 0x0110;
        p.method = type & 0x3EEF;
        p.txnHex = hex(java.util.Arrays.copyOfRange(buf, 8, 20));
        int msgLen = ((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF);
        int pos = 20;
        // Parsing stops at whichever comes first: the declared body length or the actual buffer
        // end.
        int end = Math.min(20 + msgLen, buf.length);
        while (pos + 4 <= end) {
            int aType = ((buf[pos] & 0xFF) << 8) | (buf[pos + 1] & 0xFF);
            int aLen = ((buf[pos + 2] & 0xFF) << 8) | (buf[pos + 3] & 0xFF);
            int vp = pos + 4;
            // An attribute running past the buffer ends parsing, and the fields decoded so far are
            // still returned.
            if (vp + aLen > buf.length) break;
            switch (aType) {
                case ATTR_ERROR_CODE:
                    if (aLen >= 4) {
                        // The class digit is the low 3 bits of byte 2 and the number is byte 3;
                        // for example, 4 and 38 give 438.
                        int cls = buf[vp + 2] & 0x7;
                        int num = buf[vp + 3] & 0xFF;
                        p.errorCode = cls * 100 + num;
                    }
                    break;
                case ATTR_REALM:
                    // REALM and NONCE are kept as UTF-8 strings and sent back verbatim by
                    // addAuthAttrs.
                    p.realm = new String(buf, vp, aLen, StandardCharsetsUtf8());
                    break;
                case ATTR_NONCE:
                    p.nonce = new String(buf, vp, aLen, StandardCharsetsUtf8());
                    break;
                case ATTR_XOR_RELAYED_ADDRESS: {
                    int[] addr = parseXorAddress(buf, vp, aLen, buf);
                    if (addr != null) { p.relayedIp = addr[0] + "." + addr[1] + "." + addr[2] + "." + addr[3]; p.relayedPort = addr[4]; }
                    break;
                }
                case ATTR_XOR_PEER_ADDRESS: {
                    int[] addr = parseXorAddress(buf, vp, aLen, buf);
                    if (addr != null) { p.peerIp = addr[0] + "." + addr[1] + "." + addr[2] + "." + addr[3]; p.peerPort = addr[4]; }
                    break;
                }
                case ATTR_DATA:
                    p.data = new byte[aLen];
                    System.arraycopy(buf, vp, p.data, 0, aLen);
                    break;
                default:
            }
            // Advances by the padded value length, matching how addAttribute pads.
            pos = vp + ((aLen + 3) & ~3);
        }
        return p;
    }

    private int[] parseXorAddress(byte[] buf, int pos, int attrLen, byte[] full) {
        // Values under 8 bytes, or any family other than 0x01 (IPv4), yield null, and the address
        // fields stay unset.
        if (attrLen < 8) return null;
        int fam = buf[pos + 1] & 0xFF;
        if (fam != 0x01) return null;
        int xPort = ((buf[pos + 2] & 0xFF) << 8) | (buf[pos + 3] & 0xFF);
        // Inverse of addXorPeerAddress: 0x2C84 ^ 0x2112 gives back 0x0D96 = 3478.
        int port = xPort ^ (MAGIC_COOKIE >>> 16);
        int b0 = (buf[pos + 4] & 0xFF) ^ 0x21;
        int b1 = (buf[pos + 5] & 0xFF) ^ 0x12;
        int b2 = (buf[pos + 6] & 0xFF) ^ 0xA4;
        int b3 = (buf[pos + 7] & 0xFF) ^ 0x42;
        return new int[]{b0, b1, b2, b3, port};
    }

    private static java.nio.charset.Charset StandardCharsetsUtf8() {
        // UTF-8 charset used to decode USERNAME, REALM and NONCE values.
        return java.nio.charset.Charset.forName("UTF-8");
    }
}
