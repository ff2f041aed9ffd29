/*
 * Runs one daemon thread per connect call; that thread creates each socket, publishes it in the
 * socket field, sends heartbeats until the socket closes, then sleeps and retries. The loop and
 * socket fields coordinate the threads: disconnect clears both, a loop exits once loop no longer
 * names it, and callbacks of a replaced socket ignore themselves. Heartbeat contents are set by
 * callers and read by the loop, both under the object's monitor.
 */
package com.telnemex.core.network;

import com.google.gson.Gson;
import com.telnemex.protocol.ProtocolConstants;
import com.telnemex.protocol.ws.ClientHeartbeatMessage;
import com.telnemex.protocol.ws.WsEnvelope;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The main API WebSocket ({@code /v1/ws}).
 *
 * <p>Connects with the access token as {@code Authorization: Bearer} on the handshake and hands
 * every server frame {@code {"type":..,"data":{..}}} to the listeners as a {@link WsEnvelope}.
 * While the socket is open it sends the HEARTBEAT right away and then every
 * {@link ProtocolConstants#WS_HEARTBEAT_INTERVAL_MS}. A dropped or failed socket is reopened after
 * {@link ProtocolConstants#WS_RECONNECT_MIN_MS}, doubling up to
 * {@link ProtocolConstants#WS_RECONNECT_MAX_MS}, until {@link #disconnect}.
 */
public class WsClient {

    /** Receives the server frames and the socket's state changes, on the socket's threads. */
    public interface WsMessageListener {
        /**
         * Gets each frame that parsed to a non-null envelope, from the current socket only, with
         * listeners called in registration order.
         */
        void onMessage(WsEnvelope envelope);
        /** Called on every (re)connect. */
        void onConnected();
        /** Called when the socket closes or an attempt to open it fails. */
        void onDisconnected(String reason);
    }

    private final Gson gson = new Gson();
    /**
     * Copy-on-write lets listeners be added while socket threads iterate, with no lock.
     */
    private final List<WsMessageListener> listeners = new CopyOnWriteArrayList<WsMessageListener>();
    /**
     * One mutable message reused for every send; its setters and its serialization both hold this
     * object's monitor.
     */
    private final ClientHeartbeatMessage heartbeat = new ClientHeartbeatMessage();
    /**
     * Read anew on every attempt of the loop, so a change also reaches the next reconnect of a
     * running loop.
     */
    private volatile String wsUrl;
    private volatile Socket socket;
    /** The reconnect loop; null once disconnected. */
    private volatile Thread loop;

    public WsClient(String wsUrl) {
        this.wsUrl = wsUrl;
    }

    public String getWsUrl() { return wsUrl; }

    /** Takes effect on the next {@link #connect}. */
    public void setWsUrl(String wsUrl) { this.wsUrl = wsUrl; }

    public void addListener(WsMessageListener listener) {
        listeners.add(listener);
    }

    /** The fields every HEARTBEAT carries. */
    public synchronized void setHeartbeatParams(String installId, String status, String packExactHash,
                                                String mcVersion, String loaderType) {
        heartbeat.setInstallId(installId);
        heartbeat.setStatus(status);
        heartbeat.setPackExactHash(packExactHash);
        heartbeat.setMcVersion(mcVersion);
        heartbeat.setLoaderType(loaderType);
    }

    /** The world session the player hosts, or null; sent with the next HEARTBEAT. */
    public synchronized void setHeartbeatWorldSession(String sessionId) {
        heartbeat.setWorldSessionId(sessionId);
    }

    /** Opens the socket with this token, replacing any earlier one, and keeps it open. */
    public void connect(final String accessToken) {
        disconnect();
        Thread t = new Thread(new Runnable() {
            @Override public void run() { runLoop(accessToken); }
        }, "MyFriends-WS");
        t.setDaemon(true);
        // Assigned before start, because runLoop's first check is loop == self and would otherwise
        // exit at once.
        loop = t;
        t.start();
    }

    /** Closes the socket and stops reconnecting. */
    public synchronized void disconnect() {
        Thread t = loop;
        // Clearing loop first makes the old loop's loop == self test fail; the interrupt then
        // wakes it from its sleep or await.
        loop = null;
        if (t != null) t.interrupt();
        Socket s = socket;
        socket = null;
        if (s != null) s.close();
    }

    private void runLoop(String accessToken) {
        Thread self = Thread.currentThread();
        long backoff = ProtocolConstants.WS_RECONNECT_MIN_MS;
        Socket s = null;
        try {
            while (loop == self) {
                Map<String, String> headers = new HashMap<String, String>();
                // A null token sends the handshake without an Authorization header.
                if (accessToken != null) headers.put("Authorization", "Bearer " + accessToken);
                s = new Socket(new URI(wsUrl), headers);
                s.setDaemon(true);
                // The library takes seconds, so the millisecond constant is divided and truncated:
                // 45500 would become 45.
                s.setConnectionLostTimeout(ProtocolConstants.WS_HEARTBEAT_TIMEOUT_MS / 1000);
                // A loop replaced by connect() meanwhile must not take the socket of the new one.
                synchronized (this) {
                    if (loop != self) break;
                    socket = s;
                }
                if (s.connectBlocking()) {
                    // Success resets the back-off, so after a long-lived connection drops the
                    // first retry waits only the minimum.
                    backoff = ProtocolConstants.WS_RECONNECT_MIN_MS;
                    do {
                        // The first heartbeat goes out as soon as the socket opens; await returns
                        // true once closed is counted down, which ends the loop, and false after a
                        // full interval, which sends the next heartbeat.
                        sendHeartbeat(s);
                    } while (!s.closed.await(ProtocolConstants.WS_HEARTBEAT_INTERVAL_MS, TimeUnit.MILLISECONDS));
                }
                // Sleeps after every attempt, failed or not, so the delays run minimum, twice,
                // four times and so on, up to the maximum.
                Thread.sleep(backoff);
                backoff = Math.min(backoff * 2, ProtocolConstants.WS_RECONNECT_MAX_MS);
            }
        } catch (InterruptedException e) {
            // disconnect()
        } catch (Exception e) {
            // Any other failure, such as an invalid wsUrl, ends the loop for good; only another
            // connect starts a new one.
            System.err.println("[MyFriends/ws] loop ended: " + e);
        } finally {
            // A socket opened while disconnect() ran is closed here.
            if (s != null && loop != self) s.close();
        }
    }

    private void sendHeartbeat(Socket s) {
        String json;
        synchronized (this) {
            // Serialized under the monitor so a partly applied setHeartbeatParams is never sent;
            // the network send stays outside the lock.
            json = gson.toJson(heartbeat);
        }
        try {
            s.send(json);
        } catch (Exception e) {
            // closed meanwhile; the loop reconnects
        }
    }

    /** One connection attempt; callbacks of a socket that is no longer current are dropped. */
    private final class Socket extends WebSocketClient {
        final CountDownLatch closed = new CountDownLatch(1);

        Socket(URI uri, Map<String, String> headers) {
            super(uri, new Draft_6455(), headers, HttpClient.CONNECT_TIMEOUT_MS);
        }

        @Override public void onOpen(ServerHandshake handshake) {
            if (socket != this) return;
            for (WsMessageListener l : listeners) l.onConnected();
        }

        @Override public void onMessage(String text) {
            if (socket != this) return;
            WsEnvelope envelope;
            try {
                envelope = gson.fromJson(text, WsEnvelope.class);
            } catch (RuntimeException e) {
                System.err.println("[MyFriends/ws] unreadable frame dropped: " + e.getMessage());
                return;
            }
            // Gson yields null for empty text, which is dropped like an unreadable frame.
            if (envelope == null) return;
            for (WsMessageListener l : listeners) l.onMessage(envelope);
        }

        @Override public void onClose(int code, String reason, boolean remote) {
            // Counted down before the current-socket check, so the loop waiting on this socket
            // always wakes.
            closed.countDown();
            if (socket != this) return;
            for (WsMessageListener l : listeners) l.onDisconnected(code + " " + reason);
        }

        @Override public void onError(Exception ex) {
            // onClose follows every error
        }
    }
}
