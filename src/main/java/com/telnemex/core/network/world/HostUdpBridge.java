package com.telnemex.core.network.world;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class HostUdpBridge {

    public interface DeathListener { void onBridgeDead(); }

    private final ReliableUdp channel;
    private final int lanPort;
    private volatile Socket mc;
    private volatile OutputStream mcOut;
    private volatile boolean running = false;
    /**
     * Guards the lazy connect so that concurrent onData calls open only one TCP socket; volatile
     * mcOut makes the double check work.
     */
    private final Object connectLock = new Object();
    private volatile DeathListener deathListener;
    public void setDeathListener(DeathListener l) { this.deathListener = l; }

    public HostUdpBridge(DatagramSocket udpSocket, InetSocketAddress guestAddr, int lanPort) {
        this(udpSocket, guestAddr, lanPort, null);
    }

    public HostUdpBridge(DatagramSocket udpSocket, InetSocketAddress guestAddr,
                         int lanPort, SessionEncryption encryption) {
        // Default cap of 1200 payload bytes per datagram.
        this(udpSocket, guestAddr, lanPort, encryption, 1200);
    }

    /** @param maxSendPayload 单个 UDP datagram 用户负载上限。 */
    public HostUdpBridge(DatagramSocket udpSocket, InetSocketAddress guestAddr,
                         int lanPort, SessionEncryption encryption, int maxSendPayload) {
        this.lanPort = lanPort;
        // A channel close from the far side stops the whole bridge.
        this.channel = new ReliableUdp(udpSocket, guestAddr, new ReliableUdp.Listener() {
            public void onData(byte[] data, int off, int len) {
                handleGuestData(data, off, len);
            }
            public void onClosed(String reason) {
                stop();
            }
        }, encryption, maxSendPayload);
        // 从 WorldSessionManager 取当前的 CUBIC 开关
        this.channel.setCubicEnabled(WorldSessionManager.isCubicEnabled());
    }

    /** adaptive ping/pong 间隔。 */
    public void setPingIntervalMs(int ms) { channel.setPingIntervalMs(ms); }

    /** paced window. */
    public void setPaced(boolean on) { channel.setPaced(on); }

    public void setCubicEnabled(boolean on) { channel.setCubicEnabled(on); }

    public void start() {
        // Set before the channel starts, because the reader loop exits as soon as it sees false.
        running = true;
        channel.start();
    }

    /** guest → ReliableUdp.onData 回调, 写入 lanPort。 */
    private void handleGuestData(byte[] data, int off, int len) {
        try {
            // The outer test avoids taking the lock on every chunk once connected.
            if (mcOut == null) {
                synchronized (connectLock) {
                    if (mcOut == null) connectToLan();
                }
            }
            OutputStream out = mcOut;
            if (out != null) {
                // Flushed per chunk, together with TCP_NODELAY, so each chunk reaches the server
                // without waiting for more data.
                out.write(data, off, len);
                out.flush();
            }
        } catch (Exception e) {
            // A failed connect or write tears down the whole bridge instead of dropping that
            // chunk.
            stop();
        }
    }

    private void connectToLan() throws Exception {
        Socket s = new Socket();
        // Waits at most 3000 ms; on failure the exception reaches handleGuestData, which stops the
        // bridge.
        s.connect(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), lanPort), 3000);
        s.setTcpNoDelay(true);
        mc = s;
        mcOut = s.getOutputStream();
        final InputStream mcIn = s.getInputStream();

        Thread reader = new Thread(new Runnable() {
            public void run() {
                byte[] buf = new byte[1200];
                try {
                    int n;
                    // The loop ends on stop, end of stream or an exception, and each case reaches
                    // stop through finally.
                    while (running && (n = mcIn.read(buf)) != -1) {
                        channel.send(buf, 0, n);
                    }
                } catch (Exception ignored) {
                } finally {
                    stop();
                }
            }
        });
        reader.setDaemon(true);
        reader.setName("MyFriends-HostBridge-read");
        reader.start();
    }

    public void stop() {
        // Only the call that flips running from true notifies the listener, so repeated stops from
        // the channel, the reader and the writer report once, while the closes are attempted every
        // time.
        boolean wasRunning = running;
        running = false;
        channel.close();
        try {
            Socket s = mc;
            if (s != null && !s.isClosed()) s.close();
        } catch (Exception ignored) {}
        if (wasRunning) {
            DeathListener dl = deathListener;
            if (dl != null) {
                try { dl.onBridgeDead(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * True only after start and while the channel reports itself alive.
     */
    public boolean isRunning() { return running && channel.isAlive(); }

    public ReliableUdp.Metrics metrics() { return channel.snapshot(); }
}
