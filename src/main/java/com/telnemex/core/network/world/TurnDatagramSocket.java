package com.telnemex.core.network.world;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * A {@link DatagramSocket} that tunnels UDP through a TURN relay via a
 * {@link TurnClient}, so it can be used wherever a plain
 * {@code DatagramSocket} transport is expected.
 *
 * <p>{@link #send} forwards the payload to the peer's relayed address;
 * {@link #receive} unwraps a data indication and fills the
 * {@link DatagramPacket} with a fixed virtual peer endpoint (the address
 * and port given at construction), so the caller always sees the same
 * source.
 */
public final class TurnDatagramSocket extends DatagramSocket {

    private final TurnClient turn;
    /** Virtual peer endpoint the caller sees. */
    private final InetAddress virtualAddr;
    private final int virtualPort;

    /** Peer relayed endpoint we send to. Mutable so {@link #receive}
     *  can follow the source of incoming indications. */
    private volatile String peerIp;
    private volatile int peerPort;

    /**
     * The timeout lives here, not on the OS socket. 0 means block until data or close, as with a
     * real DatagramSocket.
     */
    private volatile int soTimeout = 0;
    private volatile boolean closed = false;

    /** Optional callback for mid-session remap diagnostics; null = no-op. */
    private volatile PeerRemapListener remapListener;

    public void setPeerRemapListener(PeerRemapListener l) { this.remapListener = l; }

    /**
     * @param turn allocated relay leg
     * @param hostRelayedIp the PEER's relayed ip (what we send to)
     * @param hostRelayedPort the PEER's relayed port
     */
    public TurnDatagramSocket(TurnClient turn, String hostRelayedIp, int hostRelayedPort)
            throws SocketException {
        // The super.close() in close() still releases this unused OS socket.
        super((SocketAddress) null); // unbound; we never use the real OS socket
        this.turn = turn;
        this.peerIp = hostRelayedIp;
        this.peerPort = hostRelayedPort;
        // Virtual peer: the initial relayed ip + port.
        InetAddress a;
        try {
            // A hostname here triggers a DNS lookup. Failure surfaces as SocketException, matching
            // the declared throws.
            a = InetAddress.getByName(hostRelayedIp);
        } catch (Exception e) {
            throw new SocketException("bad host ip: " + hostRelayedIp);
        }
        this.virtualAddr = a;
        // Fixed for the socket's lifetime, even after receive follows a peer remap. Callers keyed
        // on the source address keep seeing one peer.
        this.virtualPort = hostRelayedPort;
    }

    /** The virtual peer endpoint this socket reports as the source of
     *  every received packet. */
    public InetSocketAddress virtualPeer() {
        return new InetSocketAddress(virtualAddr, virtualPort);
    }

    @Override
    public void send(DatagramPacket p) throws IOException {
        if (closed || !turn.isAllocated()) {
            throw new SocketException("turn socket closed");
        }
        // Only the packet's offset/length window is sent; the backing array may be larger.
        byte[] payload = new byte[p.getLength()];
        System.arraycopy(p.getData(), p.getOffset(), payload, 0, p.getLength());
        turn.send(peerIp, peerPort, payload);
    }

    @Override
    public synchronized void receive(DatagramPacket p) throws IOException {
        // Wait in slices of the socket timeout (1s when none is set).
        while (!closed && turn.isAllocated()) {
            // Example: soTimeout 0 polls in 1000 ms slices; soTimeout 300 waits one 300 ms slice,
            // then throws.
            int wait = soTimeout > 0 ? soTimeout : 1000;
            TurnClient.DataIndication di = turn.receiveFrom(wait);
            if (di == null) {
                // Checked again after an empty wait, so close during a wait reports "closed"
                // rather than a timeout.
                if (closed || !turn.isAllocated()) {
                    throw new SocketException("turn socket closed");
                }
                if (soTimeout > 0) {
                    // emulate SocketTimeoutException so the caller's
                    // timeout handling stays intact
                    throw new SocketTimeoutException("turn receive timeout");
                }
                continue; // infinite-timeout mode: keep waiting
            }
            // Follow the source of the indication so subsequent send()s
            // go to the peer's current relayed address; notify the
            // optional listener when it changed.
            if (di.peerIp != null && di.peerPort > 0) {
                String prevIp = this.peerIp;
                int prevPort = this.peerPort;
                boolean changed = !di.peerIp.equals(prevIp) || di.peerPort != prevPort;
                this.peerIp = di.peerIp;
                this.peerPort = di.peerPort;
                if (changed && prevIp != null) {
                    PeerRemapListener l = remapListener;
                    if (l != null) {
                        try {
                            l.onPeerRemap(prevIp, prevPort, di.peerIp, di.peerPort);
                        } catch (Exception ignored) {}
                    }
                }
            }
            byte[] dst = p.getData();
            // Like a real UDP socket, excess data is dropped. Example: a 1500-byte payload into a
            // 1200-byte buffer at offset 0 keeps 1200.
            int copy = Math.min(di.data.length, dst.length - p.getOffset());
            System.arraycopy(di.data, 0, dst, p.getOffset(), copy);
            p.setLength(copy);
            p.setAddress(virtualAddr);
            p.setPort(virtualPort);
            return;
        }
        throw new SocketException("turn socket closed");
    }

    @Override
    public synchronized void setSoTimeout(int timeout) {
        // receive holds this monitor, so a call here waits until any in-progress receive returns.
        // In infinite-timeout mode that is the next packet or close.
        this.soTimeout = timeout;
    }

    @Override
    public synchronized int getSoTimeout() {
        return soTimeout;
    }

    @Override
    public void close() {
        // Set first so a blocked receive sees it after its current slice (soTimeout, or 1 s) and
        // throws.
        closed = true;
        try {
            // Closing this socket also releases the TurnClient's allocation.
            turn.deallocate();
        } catch (Exception ignored) {}
        super.close();
    }

    @Override
    public boolean isClosed() {
        return closed || super.isClosed();
    }

    /** Observable-remap hook: see setPeerRemapListener. Exceptions
     *  thrown by implementations are swallowed by the socket. */
    public interface PeerRemapListener {
        void onPeerRemap(String prevIp, int prevPort, String newIp, int newPort);
    }
}
