package com.telnemex.core.network.world;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Wires a {@link ReliableUdp} channel to a local TCP socket Minecraft
 * can connect to. Minecraft speaks TCP; the channel is a single UDP
 * peer. So we terminate MC's TCP on a loopback ServerSocket and ship
 * the raw bytes as UDP payloads over the channel.
 *
 * <p>Bytes from MC go OUT via {@link ReliableUdp#send} and bytes from
 * the peer come IN via its {@link ReliableUdp.Listener} and get written
 * to MC's local socket.
 */
public final class UdpTunnelProxy {

    /** Invoked when the tunnel channel is closed, with the close reason. */
    public interface DeathListener {
        void onTunnelDead(String reason);
    }

    private final ReliableUdp channel;
    private ServerSocket serverSocket;
    private volatile Socket mc;
    private volatile OutputStream mcOut;
    private volatile boolean running = false;
    private Thread acceptThread;
    /** Accumulates bytes that arrive from the peer before MC has dialed
     *  our loopback listener. Flushed into mc's OutputStream the moment
     *  it connects, so no early peer bytes are dropped. */
    private final ByteArrayOutputStream preBuffer = new ByteArrayOutputStream();
    private final Object preBufferLock = new Object();
    private volatile boolean firstPeerLogged = false;
    private volatile DeathListener deathListener;

    /** Optional callback fired when the local MC socket reaches EOF
     *  while the tunnel is still running (clean player quit). */
    private volatile Runnable localCloseListener;

    /** @param udp the bound UDP socket the channel uses.
     *  @param peer authorized peer endpoint. */
    public UdpTunnelProxy(DatagramSocket udp, InetSocketAddress peer) {
        // No encryption, with the default 1200-byte max payload.
        this(udp, peer, (SessionEncryption) null);
    }

    public UdpTunnelProxy(DatagramSocket udp, InetSocketAddress peer, SessionEncryption encryption) {
        this(udp, peer, encryption, 1200);
    }

    public UdpTunnelProxy(DatagramSocket udp, InetSocketAddress peer,
                          SessionEncryption encryption, int maxSendPayload) {
        this.channel = new ReliableUdp(udp, peer, new ReliableUdp.Listener() {
            public void onData(byte[] data, int off, int len) {
                handlePeerData(data, off, len);
            }
            public void onClosed(String reason) {
                // Capture the listener, tear down, then notify the owner.
                DeathListener dl = deathListener;
                // The listener was captured before stop(), so it is still notified even if stop()
                // runs concurrently.
                stop();
                if (dl != null) dl.onTunnelDead(reason);
            }
        }, encryption, maxSendPayload);
        // Initial CUBIC state comes from the global setting; setCubicEnabled can override it
        // later.
        channel.setCubicEnabled(WorldSessionManager.isCubicEnabled());
    }

    /** Register a listener that fires when the tunnel dies for any reason. */
    public void setDeathListener(DeathListener l) { this.deathListener = l; }

    /** Override ReliableUdp's PING cadence before {@link #start}. */
    public void setPingIntervalMs(int ms) { channel.setPingIntervalMs(ms); }

    /** Toggle the channel's pacing. */
    public void setPaced(boolean on) { channel.setPaced(on); }

    /** Toggle the channel's CUBIC congestion controller — see
     *  {@link ReliableUdp#setCubicEnabled}. */
    public void setCubicEnabled(boolean on) { channel.setCubicEnabled(on); }

    /** Block up to {@code timeoutMs} for the peer to respond; see
     *  {@link ReliableUdp#awaitPeerResponse}. */
    public boolean awaitPeerResponse(long timeoutMs) {
        return channel.awaitPeerResponse(timeoutMs);
    }

    /** Fired when MC's TCP socket reaches EOF while the tunnel is running. */
    public void setLocalCloseListener(Runnable l) {
        this.localCloseListener = l;
    }

    /**
     * Open a loopback listener MC-on-this-peer will connect to. Returns
     * the local TCP port (127.0.0.1 only), or -1 on failure.
     */
    public int start() {
        try {
            serverSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            running = true;
            // The channel starts before MC connects. Peer bytes arriving meanwhile go to
            // preBuffer, which has no size cap until MC dials in.
            channel.start();
            final int localPort = serverSocket.getLocalPort();
            System.err.println("[MyFriends/tunnel] listening on 127.0.0.1:" + localPort);
            acceptThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        Socket s = serverSocket.accept();
                        s.setTcpNoDelay(true);
                        // Published before the stream setup so stop() can close this socket even
                        // if setup fails.
                        mc = s;
                        System.err.println("[MyFriends/tunnel] MC connected from " + s.getRemoteSocketAddress());
                        // Flush any peer-data that arrived before MC
                        // connected, THEN publish mcOut for live delivery.
                        // Synchronise so a concurrent handlePeerData can't
                        // observe mcOut=non-null with the buffer not-yet-drained.
                        OutputStream out = s.getOutputStream();
                        // Draining and publishing under one lock keeps peer bytes in order: each
                        // write lands either in the buffer before the drain, or on the stream
                        // after it.
                        synchronized (preBufferLock) {
                            byte[] pending = preBuffer.toByteArray();
                            preBuffer.reset();
                            if (pending.length > 0) {
                                out.write(pending);
                                out.flush();
                            }
                            mcOut = out;
                        }
                        // pumpMcToPeer runs on its own thread, so the accept thread ends here.
                        pumpMcToPeer(s.getInputStream());
                    } catch (Exception e) {
                        System.err.println("[MyFriends/tunnel] accept ended: " + e);
                    }
                }
            });
            acceptThread.setDaemon(true);
            acceptThread.setName("MyFriends-UdpTunnel-accept");
            acceptThread.start();
            return localPort;
        } catch (Exception e) {
            running = false;
            // The channel was already started, so a failure after channel.start() must close it
            // too.
            channel.close();
            return -1;
        }
    }

    /** Pump bytes from MC's TCP socket → channel. */
    private void pumpMcToPeer(final InputStream mcIn) {
        Thread up = new Thread(new Runnable() {
            public void run() {
                // 1200 bytes matches the default maxSendPayload.
                byte[] buf = new byte[1200];
                boolean mcClosed = false;
                boolean firstUp = true;
                try {
                    int n;
                    while (running && (n = mcIn.read(buf)) != -1) {
                        if (firstUp) {
                            System.err.println("[MyFriends/tunnel] first MC->peer bytes: " + n);
                            firstUp = false;
                        }
                        channel.send(buf, 0, n);
                    }
                    // True only on EOF while still running. An exception, or a stop() from
                    // elsewhere, does not count as a player quit.
                    mcClosed = running; // EOF while running = clean player-quit
                    if (firstUp) System.err.println("[MyFriends/tunnel] MC->peer stream closed with 0 bytes (EOF)");
                } catch (Exception e) {
                    System.err.println("[MyFriends/tunnel] MC->peer pump error: " + e);
                } finally {
                    // stop() runs before the listener, so the listener always sees the tunnel
                    // already stopped.
                    stop();
                    if (mcClosed) {
                        Runnable l = localCloseListener;
                        if (l != null) l.run();
                    }
                }
            }
        });
        up.setDaemon(true);
        up.setName("MyFriends-UdpTunnel-up");
        up.start();
    }

    /** Forward peer bytes from the {@link ReliableUdp} onto our local MC
     *  socket. If MC has not connected yet, the bytes are kept in
     *  {@link #preBuffer} until the accept thread drains it. */
    private void handlePeerData(byte[] data, int off, int len) {
        try {
            if (!firstPeerLogged) {
                firstPeerLogged = true;
                System.err.println("[MyFriends/tunnel] first peer->MC bytes: " + len
                    + (mcOut == null ? " (buffered: MC not connected yet)" : ""));
            }
            synchronized (preBufferLock) {
                OutputStream out = mcOut;
                if (out != null) {
                    // Written under the lock, so a slow or blocked MC socket stalls delivery of
                    // further peer data.
                    out.write(data, off, len);
                    out.flush();
                } else {
                    preBuffer.write(data, off, len);
                }
            }
        } catch (Exception e) {
            // A failed write to MC tears down the whole tunnel.
            stop();
        }
    }

    /**
     * Called from the pump, the peer callback, onClosed and owners, possibly more than once. Each
     * step is guarded or swallows its own error.
     */
    public void stop() {
        running = false;
        channel.close();
        try {
            if (serverSocket != null && !serverSocket.isClosed()) serverSocket.close();
        } catch (Exception ignored) {}
        try {
            Socket s = mc;
            if (s != null && !s.isClosed()) s.close();
        } catch (Exception ignored) {}
    }

    public boolean isRunning() {
        // The flag alone is not enough; the channel may have died without a stop() here.
        return running && channel.isAlive();
    }

    /** Live sample of the underlying reliable-UDP channel. */
    public ReliableUdp.Metrics metrics() {
        return channel.snapshot();
    }
}
