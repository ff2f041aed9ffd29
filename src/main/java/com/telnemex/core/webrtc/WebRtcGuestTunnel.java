/*
 * Bridges one WebRTC DataChannel and the local game client through a loopback TCP port. Channel
 * callbacks arrive through the Listener methods, awaitOpen runs on the caller's thread, and
 * acceptMc runs on its own daemon thread; openLatch, the volatile flags and preBufferLock are the
 * state they share. sig must be bound before the game sends anything, since sendPaced returns
 * false on a null sig and the read loop then ends. Every failure path ends in stop, and an
 * instance serves only one tunnel.
 */
package com.telnemex.core.webrtc;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Guest side of the WebRTC path: a loopback TCP port Minecraft connects to, wired to the tunnel
 * DataChannel of a {@link WebRtcSignaling}, like {@code UdpTunnelProxy} does for the UDP tunnel.
 *
 * <p>{@link #awaitOpen} waits for the channel and then opens the port. Host bytes that arrive
 * before Minecraft connects are buffered. Once the tunnel is up, a closed or failed channel fires
 * the {@link DeathListener}; Minecraft closing its socket fires the local-close callback.
 */
public final class WebRtcGuestTunnel implements WebRtcSignaling.Listener {

    /** Invoked when the channel dies after the tunnel came up, with the reason. */
    public interface DeathListener { void onTunnelDead(String reason); }

    private final DeathListener deathListener;
    private final Runnable localCloseListener;
    /** Opens on channel open, or on failure before it (then {@link #stopped} is set). */
    private final CountDownLatch openLatch = new CountDownLatch(1);
    /**
     * Holds host bytes that arrive before the game connects; it has no size cap and grows with
     * each such message until acceptMc drains it.
     */
    private final ByteArrayOutputStream preBuffer = new ByteArrayOutputStream();
    /**
     * Guards both preBuffer and the hand-over of mcOut, so each host message is either buffered or
     * written straight to the socket, never both.
     */
    private final Object preBufferLock = new Object();
    private volatile WebRtcSignaling sig;
    /**
     * running is true only between a successful awaitOpen and stop; stopped is never cleared once
     * set.
     */
    private volatile boolean running = false;
    private volatile boolean stopped = false;
    private volatile ServerSocket serverSocket;
    private volatile Socket mc;
    private volatile OutputStream mcOut;

    /**
     * @param deathListener      fired when the channel dies while the tunnel is up.
     * @param localCloseListener fired when Minecraft closes its socket while the tunnel is up.
     */
    public WebRtcGuestTunnel(DeathListener deathListener, Runnable localCloseListener) {
        this.deathListener = deathListener;
        this.localCloseListener = localCloseListener;
    }

    /** The signaling peer whose DataChannel carries the tunnel. */
    public void bind(WebRtcSignaling sig) { this.sig = sig; }

    /**
     * Wait up to {@code timeoutMs} for the DataChannel to open, then listen on 127.0.0.1.
     *
     * @return the loopback port, or -1 when the channel did not open in time or failed.
     */
    public int awaitOpen(long timeoutMs) {
        try {
            // Also returns -1 when stop released the latch early, because stop sets stopped before
            // counting down.
            if (!openLatch.await(timeoutMs, TimeUnit.MILLISECONDS) || stopped) return -1;
            // Port 0 lets the system pick a free port, and the backlog of 1 matches the single
            // connection acceptMc takes.
            serverSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        } catch (Exception e) {
            return -1;
        }
        // Set before the accept thread starts; otherwise its read loop would see false and exit at
        // once.
        running = true;
        Thread accept = new Thread(new Runnable() {
            @Override public void run() { acceptMc(); }
        });
        // Daemon, so a blocked accept or read does not keep the JVM alive.
        accept.setDaemon(true);
        accept.setName("MyFriends-WebRtcTunnel-accept");
        accept.start();
        return serverSocket.getLocalPort();
    }

    private void acceptMc() {
        boolean mcClosed = false;
        try {
            // Only one connection is ever accepted; when stop closes serverSocket this throws,
            // which leads to the catch and the finally.
            Socket s = serverSocket.accept();
            s.setTcpNoDelay(true);
            mc = s;
            OutputStream out = s.getOutputStream();
            // Draining and publishing under one lock keeps host bytes in order.
            synchronized (preBufferLock) {
                if (preBuffer.size() > 0) {
                    preBuffer.writeTo(out);
                    out.flush();
                    preBuffer.reset();
                }
                mcOut = out;
            }
            InputStream in = s.getInputStream();
            byte[] buf = new byte[WebRtcHostBridge.CHUNK];
            int n;
            while (running && (n = in.read(buf)) != -1) {
                // Arrays.copyOf gives each message its own array of exactly n bytes while buf is
                // reused; false from sendPaced means the channel is gone.
                if (!WebRtcHostBridge.sendPaced(sig, Arrays.copyOf(buf, n))) break;
            }
            // EOF while running = the player left.
            mcClosed = running;
        } catch (Exception e) {
            System.err.println("[MyFriends/webrtc-tunnel] local socket ended: " + e);
        } finally {
            // stop runs before the callback; after a failed accept or read, mcClosed stays false
            // and the callback never fires.
            stop();
            if (mcClosed && localCloseListener != null) localCloseListener.run();
        }
    }

    /**
     * Releases awaitOpen; a later countDown from stop does no harm.
     */
    @Override public void onOpen() { openLatch.countDown(); }

    @Override public void onData(byte[] data, boolean binary) {
        try {
            synchronized (preBufferLock) {
                // A null mcOut means acceptMc has not drained yet, so appending here still lands
                // ahead of any later message.
                OutputStream out = mcOut;
                if (out != null) {
                    out.write(data);
                    out.flush();
                } else {
                    preBuffer.write(data);
                }
            }
        } catch (Exception e) {
            // A write failure calls stop rather than die, so the death listener does not fire from
            // here; the accept thread's read then ends as well.
            stop();
        }
    }

    @Override public void onClosed() { die("channel closed"); }

    @Override public void onFailed(String reason) { die(reason); }

    /** Before the tunnel is up a failure only ends {@link #awaitOpen}; after, it kills the tunnel. */
    private void die(String reason) {
        // Read before stop clears it. Example: a failure while awaitOpen is still waiting finds
        // running false, so awaitOpen returns -1 and no listener fires.
        boolean up = running;
        stop();
        if (up && deathListener != null) deathListener.onTunnelDead(reason);
    }

    /** Close the loopback port and Minecraft's socket; safe to call more than once. */
    public void stop() {
        // Set before countDown so that a released awaitOpen sees it.
        stopped = true;
        running = false;
        openLatch.countDown();
        try {
            // Closing the server socket unblocks a pending accept.
            if (serverSocket != null) serverSocket.close();
        } catch (Exception ignored) {}
        try {
            Socket s = mc;
            // Closing the game's socket unblocks the read in acceptMc.
            if (s != null) s.close();
        } catch (Exception ignored) {}
    }
}
