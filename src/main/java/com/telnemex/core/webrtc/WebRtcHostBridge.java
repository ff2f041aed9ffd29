/*
 * Connects one guest's DataChannel to the local world server over TCP in both directions. Guest
 * messages come in through onData and are written to the LAN socket, which onData opens on the
 * first message. LAN bytes go the other way on a daemon reader thread through sendPaced. Every
 * path clears the shared running flag through stop, and nothing sets it back.
 */
package com.telnemex.core.webrtc;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * Host side of a WebRTC guest: the tunnel DataChannel of one {@link WebRtcSignaling} wired to a
 * TCP connection to the LAN world port, like {@code HostUdpBridge} does for the UDP tunnel.
 *
 * <p>The LAN connection is opened on the guest's first bytes; LAN bytes go back in chunks of
 * {@link #CHUNK}. A closed or failed channel, a LAN connect or write failure, or LAN EOF tears
 * the bridge down and fires the {@link DeathListener} once.
 */
public final class WebRtcHostBridge implements WebRtcSignaling.Listener {

    public interface DeathListener { void onBridgeDead(); }

    /** Largest DataChannel message sent. */
    static final int CHUNK = 16 * 1024;
    /** Sending pauses while the channel buffers more than this. */
    static final long MAX_BUFFERED = 1024 * 1024;

    private final int lanPort;
    private final DeathListener deathListener;
    /**
     * Serialises the first-message connect so that concurrent onData calls open only one LAN
     * socket.
     */
    private final Object connectLock = new Object();
    private volatile WebRtcSignaling sig;
    private volatile Socket mc;
    private volatile OutputStream mcOut;
    private volatile boolean running = true;

    public WebRtcHostBridge(int lanPort, DeathListener deathListener) {
        this.lanPort = lanPort;
        this.deathListener = deathListener;
    }

    /** The signaling peer whose DataChannel carries this guest. */
    public void bind(WebRtcSignaling sig) { this.sig = sig; }

    @Override public void onData(byte[] data, boolean binary) {
        try {
            // A cheap unlocked check comes first. The second check inside the lock catches a
            // connect another call has just finished, and running blocks a connect after stop.
            if (mcOut == null) {
                synchronized (connectLock) {
                    if (mcOut == null && running) connectToLan();
                }
            }
            // When running was already false, no socket exists and the message is dropped.
            OutputStream out = mcOut;
            if (out != null) {
                out.write(data);
                out.flush();
            }
        } catch (Exception e) {
            // Covers a failed or timed-out connect and a failed write; either one tears the bridge
            // down and fires the listener.
            stop();
        }
    }

    @Override public void onClosed() { stop(); }

    @Override public void onFailed(String reason) { stop(); }

    private void connectToLan() throws Exception {
        Socket s = new Socket();
        // Waits at most 3000 ms for the LAN server to accept; a timeout throws into the catch in
        // onData.
        s.connect(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), lanPort), 3000);
        s.setTcpNoDelay(true);
        mc = s;
        mcOut = s.getOutputStream();
        final InputStream mcIn = s.getInputStream();
        Thread reader = new Thread(new Runnable() {
            @Override public void run() {
                byte[] buf = new byte[CHUNK];
                try {
                    int n;
                    // Ends on LAN EOF, on a read error once stop has closed the socket, or when
                    // sendPaced reports the channel gone; in each case the finally calls stop.
                    while (running && (n = mcIn.read(buf)) != -1) {
                        if (!sendPaced(sig, Arrays.copyOf(buf, n))) break;
                    }
                } catch (Exception ignored) {
                } finally {
                    stop();
                }
            }
        });
        reader.setDaemon(true);
        reader.setName("MyFriends-WebRtcHostBridge-read");
        reader.start();
    }

    /**
     * Send one message, first waiting while the channel's buffer is over {@link #MAX_BUFFERED}.
     *
     * @return false when the channel is gone.
     */
    static boolean sendPaced(WebRtcSignaling sig, byte[] data) throws InterruptedException {
        if (sig == null) return false;
        // Polls every 2 ms. CHUNK is 16384 bytes and the limit is 1048576 bytes, so about 64 full
        // chunks can queue before waiting starts.
        while (sig.bufferedAmount() > MAX_BUFFERED) {
            // Checked only while waiting, so a channel that closes with a full buffer ends the
            // wait instead of looping forever.
            if (!sig.isOpen()) return false;
            Thread.sleep(2);
        }
        return sig.send(data, true);
    }

    /** Close the LAN socket; the listener fires on the first call only. */
    public void stop() {
        // Read before clearing, so only the call that finds running true fires the listener; later
        // calls only close the socket again.
        boolean wasRunning = running;
        running = false;
        try {
            Socket s = mc;
            if (s != null) s.close();
        } catch (Exception ignored) {}
        if (wasRunning && deathListener != null) {
            // Listener exceptions are swallowed, so stop always returns normally to onData or to
            // the reader thread.
            try { deathListener.onBridgeDead(); } catch (Exception ignored) {}
        }
    }
}
