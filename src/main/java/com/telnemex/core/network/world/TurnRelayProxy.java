package com.telnemex.core.network.world;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Wires a {@link TurnClient}'s datagram transport to a local TCP socket
 * Minecraft can connect to. Minecraft's TCP connection is terminated on
 * a loopback ServerSocket and the raw bytes are shipped as UDP payloads
 * over the TURN relay; bytes received from the relay are written back
 * to the MC socket.
 *
 * <p>Each proxy accepts one connection and spawns 2 threads — one pump
 * MC socket → relay send, one pump relay receive → MC socket.
 */
@Deprecated
public final class TurnRelayProxy {

    private final TurnClient turn;
    private final String hostRelayedIp;
    private final int hostRelayedPort;
    private ServerSocket serverSocket;
    private volatile boolean running = false;
    private Thread acceptThread;
    private volatile Socket clientSocket;

    public TurnRelayProxy(TurnClient turn, String hostRelayedIp, int hostRelayedPort) {
        this.turn = turn;
        this.hostRelayedIp = hostRelayedIp;
        this.hostRelayedPort = hostRelayedPort;
    }

    /**
     * Open the loopback TCP listener MC will connect to.
     * @return the local TCP port, or -1 on failure.
     */
    public int start() {
        try {
            // Port 0 picks an ephemeral port. Backlog 1 and loopback-only, so only local processes
            // can dial in.
            serverSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            running = true;
            final int localPort = serverSocket.getLocalPort();
            acceptThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Exactly one accept. A later connection to this port is never served.
                        Socket mc = clientSocket = serverSocket.accept();
                        mc.setTcpNoDelay(true);
                        bridge(mc);
                    } catch (Exception ignored) {
                    }
                }
            });
            acceptThread.setDaemon(true);
            acceptThread.setName("MyFriends-TurnProxy-accept");
            acceptThread.start();
            return localPort;
        } catch (Exception e) {
            running = false;
            return -1;
        }
    }

    private void bridge(Socket mc) throws Exception {
        final InputStream mcIn = mc.getInputStream();
        final OutputStream mcOut = mc.getOutputStream();

        Thread up = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[4096];
                try {
                    int n;
                    // Each read of up to 4096 bytes goes out as one relay payload; TCP stream
                    // boundaries are not kept.
                    while (running && (n = mcIn.read(buf)) != -1) {
                        byte[] chunk = new byte[n];
                        System.arraycopy(buf, 0, chunk, 0, n);
                        turn.send(hostRelayedIp, hostRelayedPort, chunk);
                    }
                } catch (Exception ignored) {
                } finally {
                    // Either pump ending stops the whole proxy. The other pump sees running=false
                    // within about 1 s.
                    stop();
                }
            }
        });
        up.setDaemon(true);
        up.setName("MyFriends-TurnProxy-up");

        Thread down = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (running) {
                        // The 1000 ms bound lets the loop recheck running. Null or empty means
                        // nothing arrived.
                        byte[] data = turn.receive(1000);
                        if (data != null && data.length > 0) {
                            mcOut.write(data);
                            mcOut.flush();
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    stop();
                }
            }
        });
        down.setDaemon(true);
        down.setName("MyFriends-TurnProxy-down");

        up.start();
        down.start();
    }

    /** Close listener, client socket + TURN allocation. */
    public void stop() {
        // Both pumps call this on exit, so it can run twice; deallocate is then called twice as
        // well.
        running = false;
        try {
            if (serverSocket != null && !serverSocket.isClosed()) {
                serverSocket.close();
            }
        } catch (Exception ignored) {}
        try {
            Socket mc = clientSocket;
            if (mc != null && !mc.isClosed()) {
                mc.close();
            }
        } catch (Exception ignored) {}
        if (turn != null) {
            turn.deallocate();
        }
    }

    public boolean isRunning() {
        return running;
    }
}
