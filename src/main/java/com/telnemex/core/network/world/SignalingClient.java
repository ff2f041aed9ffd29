/*
 * Keeps one relay session at a time: connect builds the URL, starts a daemon loop thread and waits
 * for its first attempt; the loop then owns reconnects, and disconnect stops it by clearing loop
 * and closing the current Conn. The send helpers build JSON frames, sign the canonical strings
 * they name with the device key, and write to whichever Conn is current. Incoming frames reach
 * listeners unverified; listeners check host signatures through verifyHostSignature, which depends
 * on the role and host key set beforehand.
 */
package com.telnemex.core.network.world;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnemex.core.network.HttpClient;
import com.telnemex.protocol.ProtocolConstants;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The per-session signaling WebSocket between a world host and its guests.
 *
 * <p>Connects to {@code <relayBase>/v1/world/signal?sessionId=..&role=host|guest} with the JWT as
 * {@code Authorization: Bearer}. The relay forwards every JSON text frame verbatim: from the host
 * to each guest of the session, from a guest to the host. A dropped socket is reopened with
 * back-off until {@link #disconnect}; the token is read from the {@link TokenProvider} on every
 * (re)connect.
 *
 * <p>Host messages carry an ECDSA P-256 signature of the device key (SHA-256, raw {@code r||s},
 * base64 — the form the device proof uses) over a canonical string; a guest checks it with the
 * host's public key from the session ({@link #verifyHostSignature}).
 */
public final class SignalingClient {

    /** Supplies the current access token; called on every (re)connect. */
    public interface TokenProvider {
        /**
         * May return null, in which case that attempt connects without an Authorization header.
         */
        String getToken();
    }

    /** Receives the frames of the session and the socket's state changes. */
    public interface PayloadListener {
        /**
         * Gets every text frame that parses as a JSON object, with no signature or type check; a
         * listener that throws is logged and the rest still run.
         */
        void onPayload(JsonObject payload);
        /** Called on every (re)connect. */
        void onConnected();
        void onDisconnected(String reason);
    }

    /**
     * Back-off starts at 1 s and doubles after each cycle: 1, 2, 4, 8, then 15 s from then on.
     */
    private static final long MAX_BACKOFF_MS = 15_000L;

    private final String relayBase;
    /**
     * Fixed at construction; when null, every signature and esig field is omitted.
     */
    private final PrivateKey deviceKey;
    private final List<PayloadListener> listeners = new CopyOnWriteArrayList<PayloadListener>();
    private volatile PublicKey hostPubKey;
    /**
     * Set by connect and consulted by verifyHostSignature when no host key is known.
     */
    private volatile String role;
    private volatile Conn socket;
    /** The reconnect loop; null once disconnected. */
    private volatile Thread loop;

    /**
     * @param relayBase        {@code ws(s)://host:port} of the relay.
     * @param devicePrivKeyB64 base64 PKCS#8 DER of the device key; null or unreadable = messages
     *                         go out unsigned.
     */
    public SignalingClient(String relayBase, String devicePrivKeyB64) {
        this.relayBase = relayBase;
        PrivateKey k = null;
        try {
            if (devicePrivKeyB64 != null) {
                // Only an EC key in PKCS#8 form is accepted; bad base64 or another key type lands
                // in the catch and leaves the key null.
                k = KeyFactory.getInstance("EC").generatePrivate(
                        new PKCS8EncodedKeySpec(Base64.getDecoder().decode(devicePrivKeyB64)));
            }
        } catch (Exception e) {
            System.err.println("[MyFriends/signal] device key unreadable: " + e);
        }
        this.deviceKey = k;
    }

    public void addListener(PayloadListener l) {
        if (l != null) listeners.add(l);
    }

    /** The host's device public key (PEM or bare base64 of X.509 DER); unreadable = null. */
    public void setHostPubKeyPem(String pem) {
        PublicKey k = null;
        try {
            // The regex removes armor lines such as -----BEGIN PUBLIC KEY-----, and the MIME
            // decoder skips the line breaks left behind; a null pem throws and is caught like a
            // bad key.
            byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[^-]*-----", ""));
            k = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der));
        } catch (Exception e) {
            System.err.println("[MyFriends/signal] host public key unreadable: " + e);
        }
        // A failed parse also clears any earlier key, so a guest then refuses all host signatures.
        hostPubKey = k;
    }

    /**
     * Open the socket for {@code sessionId} in {@code role} ("host" or "guest") and keep it open
     * until {@link #disconnect}. Returns after the first attempt (at most about 10 s).
     */
    public void connect(String sessionId, final TokenProvider tokens, String role) {
        disconnect();
        this.role = role;
        final String url;
        try {
            // Both values are URL-encoded, so "a b&c" becomes "a+b%26c"; a null session id or role
            // makes encode throw, rethrown as IllegalArgumentException.
            url = relayBase + "/v1/world/signal?sessionId=" + URLEncoder.encode(sessionId, "UTF-8")
                    + "&role=" + URLEncoder.encode(role, "UTF-8");
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        // Counted down by the loop after its first connect attempt, or when the loop ends, so
        // connect can return early.
        final CountDownLatch firstAttempt = new CountDownLatch(1);
        Thread t = new Thread(new Runnable() {
            @Override public void run() { runLoop(url, tokens, firstAttempt); }
        });
        t.setDaemon(true);
        t.setName("MyFriends-Signaling-" + role);
        // Assigned before start, since runLoop exits at once unless loop names its own thread.
        loop = t;
        t.start();
        try {
            // Returns after CONNECT_TIMEOUT_MS plus 1 s even if the attempt is still pending; an
            // interrupt is passed on by restoring the flag.
            firstAttempt.await(HttpClient.CONNECT_TIMEOUT_MS + 1000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void runLoop(String url, TokenProvider tokens, CountDownLatch firstAttempt) {
        Thread self = Thread.currentThread();
        long backoff = 1000L;
        Conn c = null;
        try {
            while (loop == self) {
                Map<String, String> headers = new HashMap<String, String>();
                String token = tokens != null ? tokens.getToken() : null;
                if (token != null) headers.put("Authorization", "Bearer " + token);
                c = new Conn(new URI(url), headers);
                c.setDaemon(true);
                // A loop replaced by connect() meanwhile must not take the socket of the new one.
                synchronized (this) {
                    if (loop != self) break;
                    socket = c;
                }
                // Returns false on failure, or when the timeout runs out before the handshake
                // completes.
                boolean open = c.connectBlocking(HttpClient.CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                firstAttempt.countDown();
                if (open) {
                    backoff = 1000L;
                    // Waits without limit until onClose counts the latch down; disconnect's
                    // interrupt also ends the wait.
                    c.closed.await();
                } else {
                    // A timed-out attempt may still be in progress, so it is closed before the
                    // retry.
                    c.close();
                }
                Thread.sleep(backoff);
                backoff = Math.min(backoff * 2, MAX_BACKOFF_MS);
            }
        } catch (InterruptedException e) {
            // disconnect()
        } catch (Exception e) {
            System.err.println("[MyFriends/signal] signaling loop ended: " + e);
        } finally {
            // Also released when the loop ends early, after the break or an exception, so connect
            // never waits the full timeout for nothing.
            firstAttempt.countDown();
            // A socket opened while disconnect() ran is closed here.
            if (c != null && loop != self) c.close();
        }
    }

    /** Close the socket and stop reconnecting. */
    public synchronized void disconnect() {
        Thread t = loop;
        loop = null;
        if (t != null) t.interrupt();
        Conn c = socket;
        socket = null;
        if (c != null) c.close();
    }

    public boolean isConnected() {
        Conn c = socket;
        return c != null && c.isOpen();
    }

    /** Send a frame as-is; dropped when the socket is not open. */
    public void send(JsonObject payload) {
        Conn c = socket;
        if (c == null || payload == null) return;
        try {
            c.send(payload.toString());
        } catch (Exception e) {
            // not open: the frame is lost, like one the relay drops
        }
    }

    /** Add {@code signature} over {@code canonical} (UTF-8) and send. */
    public void sendSigned(JsonObject payload, String canonical) {
        // Without a device key sign returns null and put leaves signature out, so the frame goes
        // out unsigned.
        put(payload, "signature", sign(canonical));
        send(payload);
    }

    /**
     * WORLD_CANDIDATES with the optional tunnel key: signed over
     * {@code WORLD_CANDIDATES:sid:exch:cands}, the key ({@code esig}) over
     * {@code WORLD_ENC:sid:exch:epk}.
     */
    public void sendCandidatesEnc(String sessionId, String exch, String candidates, String epkB64) {
        JsonObject o = frame("WORLD_CANDIDATES", sessionId);
        put(o, "exch", exch);
        put(o, "candidates", candidates);
        // Flags travel as the strings "1" and "0", not as JSON booleans, here and in the other
        // frames.
        o.addProperty("enc", epkB64 != null ? "1" : "0");
        if (epkB64 != null) {
            o.addProperty("epk", epkB64);
            // The tunnel key has its own signature, so a receiver can check the key separately
            // from the candidate list.
            put(o, "esig", sign("WORLD_ENC:" + sessionId + ":" + exch + ":" + epkB64));
        }
        o.addProperty("ver", ProtocolConstants.CLIENT_VERSION_NAME);
        // For sessionId "s1", exch "e1" and candidates "c" the canonical string is
        // "WORLD_CANDIDATES:s1:e1:c"; a null part appears as the text null.
        sendSigned(o, "WORLD_CANDIDATES:" + sessionId + ":" + exch + ":" + candidates);
    }

    /** Host: the source ip the guest must permit; signed over {@code WORLD_RELAYED_ACK:sid:ip}. */
    public void sendRelayedAck(String sessionId, String ip, boolean asym) {
        JsonObject o = frame("WORLD_RELAYED_ACK", sessionId);
        put(o, "ip", ip);
        o.addProperty("asym", asym ? "1" : "0");
        sendSigned(o, "WORLD_RELAYED_ACK:" + sessionId + ":" + ip);
    }

    /** Host: its own relayed address; signed over {@code WORLD_HOST_RELAYED_ADDR:sid:ip:port}. */
    public void sendHostRelayedAddr(String sessionId, String ip, int port, String exch) {
        JsonObject o = frame("WORLD_HOST_RELAYED_ADDR", sessionId);
        put(o, "ip", ip);
        o.addProperty("port", port);
        put(o, "exch", exch);
        sendSigned(o, "WORLD_HOST_RELAYED_ADDR:" + sessionId + ":" + ip + ":" + port);
    }

    /** Guest: its public address for the direct path. */
    public void sendGuestPublicAddr(String sessionId, String ip, int port, String exch, boolean enc) {
        JsonObject o = frame("WORLD_GUEST_PUBLIC_ADDR", sessionId);
        put(o, "ip", ip);
        o.addProperty("port", port);
        put(o, "exch", exch);
        o.addProperty("enc", enc ? "1" : "0");
        // Guest frames go out unsigned through send; only host messages carry signatures.
        send(o);
    }

    /** Guest: its TURN relayed address. */
    public void sendRelayedAddr(String sessionId, String ip, int port, String exch, boolean enc,
                                boolean forceR2R) {
        JsonObject o = frame("WORLD_RELAYED_ADDR", sessionId);
        put(o, "ip", ip);
        o.addProperty("port", port);
        put(o, "exch", exch);
        o.addProperty("enc", enc ? "1" : "0");
        o.addProperty("forceR2R", forceR2R ? "1" : "0");
        send(o);
    }

    /**
     * Check a host signature (base64 {@code r||s}) over {@code data}. Without a host key a guest
     * refuses everything; the host's own client, which has no key of its guests, accepts (the
     * relay admits only invited guests to the session).
     */
    public boolean verifyHostSignature(byte[] data, String signatureB64) {
        PublicKey k = hostPubKey;
        // Without a host key the result is true only for role "host", and false for a guest or
        // before any connect.
        if (k == null) return "host".equals(role);
        if (data == null || signatureB64 == null) return false;
        try {
            byte[] rs = Base64.getDecoder().decode(signatureB64);
            // The signature must be exactly 32 bytes of r plus 32 of s; anything else is rejected
            // before verifying.
            if (rs.length != 64) return false;
            Signature v = Signature.getInstance("SHA256withECDSA");
            v.initVerify(k);
            v.update(data);
            // The JCA verifier expects DER, so the raw pair is re-encoded first.
            return v.verify(concatToDer(rs));
        } catch (Exception e) {
            // Bad base64, a malformed signature or a provider error all count as a failed check.
            return false;
        }
    }

    // ---- internals ----

    private static JsonObject frame(String type, String sessionId) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        put(o, "sessionId", sessionId);
        return o;
    }

    /** Null values are left off, so receivers never meet a JSON null. */
    private static void put(JsonObject o, String key, String value) {
        if (value != null) o.addProperty(key, value);
    }

    /** @return base64 {@code r||s} over SHA-256 of the UTF-8 text, or null without a device key. */
    private String sign(String canonical) {
        // Returning null makes put omit the field rather than send an empty signature.
        if (deviceKey == null || canonical == null) return null;
        try {
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initSign(deviceKey);
            s.update(canonical.getBytes(StandardCharsets.UTF_8));
            // The JCA signer emits DER, converted here to the fixed 64-byte form that
            // verifyHostSignature takes.
            return Base64.getEncoder().encodeToString(derToConcat(s.sign()));
        } catch (Exception e) {
            System.err.println("[MyFriends/signal] sign failed: " + e);
            return null;
        }
    }

    /** DER {@code SEQUENCE { INTEGER r, INTEGER s }} to 64-byte {@code r||s}. */
    private static byte[] derToConcat(byte[] der) {
        // Skips the SEQUENCE header: with a short-form length (bit 7 clear, as for every P-256
        // signature of at most 72 bytes) the first INTEGER starts at index 2; a long form adds the
        // count held in the low bits.
        int i = (der[1] & 0x80) != 0 ? 2 + (der[1] & 0x7f) : 2;
        byte[] out = new byte[64];
        for (int n = 0; n < 2; n++) {
            int len = der[i + 1] & 0xff;
            // BigInteger drops leading zeros but may add a 0x00 sign byte: a 33-byte r that starts
            // with 0x00 yields 33 bytes, of which only the last 32 are kept.
            byte[] v = new BigInteger(1, Arrays.copyOfRange(der, i + 2, i + 2 + len)).toByteArray();
            int take = Math.min(32, v.length);
            // Values are right-aligned in their 32-byte half: a 31-byte r lands at offset 1, which
            // keeps a leading zero.
            System.arraycopy(v, v.length - take, out, n * 32 + 32 - take, take);
            i += 2 + len;
        }
        return out;
    }

    /** 64-byte {@code r||s} to DER (short-form lengths suffice for P-256). */
    private static byte[] concatToDer(byte[] rs) {
        // toByteArray drops leading zeros and adds 0x00 when the top bit is set, so each integer
        // takes 1 to 33 bytes, the minimal DER form.
        byte[] r = new BigInteger(1, Arrays.copyOfRange(rs, 0, 32)).toByteArray();
        byte[] s = new BigInteger(1, Arrays.copyOfRange(rs, 32, 64)).toByteArray();
        byte[] der = new byte[6 + r.length + s.length];
        der[0] = 0x30;
        // At most 4 + 33 + 33 = 70, below 128, so a one-byte length always fits.
        der[1] = (byte) (4 + r.length + s.length);
        der[2] = 0x02;
        der[3] = (byte) r.length;
        System.arraycopy(r, 0, der, 4, r.length);
        der[4 + r.length] = 0x02;
        der[5 + r.length] = (byte) s.length;
        System.arraycopy(s, 0, der, 6 + r.length, s.length);
        return der;
    }

    /** One socket of the loop; {@link #closed} opens when it ends. */
    private final class Conn extends WebSocketClient {
        final CountDownLatch closed = new CountDownLatch(1);
        private volatile boolean opened;

        Conn(URI uri, Map<String, String> headers) {
            super(uri, headers);
        }

        @Override public void onOpen(ServerHandshake handshake) {
            opened = true;
            for (PayloadListener l : listeners) {
                try { l.onConnected(); } catch (RuntimeException e) { System.err.println("[MyFriends/signal] listener: " + e); }
            }
        }

        @Override public void onMessage(String text) {
            JsonObject p;
            try {
                JsonElement e = JsonParser.parseString(text);
                // Arrays, primitives and text that does not parse are all dropped without a log
                // line.
                if (!e.isJsonObject()) return;
                p = e.getAsJsonObject();
            } catch (RuntimeException e) {
                return;
            }
            for (PayloadListener l : listeners) {
                try { l.onPayload(p); } catch (RuntimeException e) { System.err.println("[MyFriends/signal] listener: " + e); }
            }
        }

        @Override public void onClose(int code, String reason, boolean remote) {
            closed.countDown();
            // A failed handshake also lands here; only a socket that was open reports a drop.
            if (!opened) return;
            // Code 1006 with an empty reason gives "1006"; with reason "bye" it gives "1006 bye".
            String why = code + (reason == null || reason.isEmpty() ? "" : " " + reason);
            for (PayloadListener l : listeners) {
                try { l.onDisconnected(why); } catch (RuntimeException e) { System.err.println("[MyFriends/signal] listener: " + e); }
            }
        }

        @Override public void onError(Exception ex) {
            // onClose follows
        }
    }
}
