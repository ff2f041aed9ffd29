/*
 * Tests SessionEncryption with keys from WorldTunnelCrypto. It covers the sealed frame length, a
 * fresh nonce per frame, decrypting at an offset, and refusal of any changed byte, header, length
 * or key. A second test runs two ReliableUdp ends through a pair of loopback relay sockets that
 * corrupt the first DATA frame once. That test passes only if the corrupted datagram is dropped
 * rather than delivered, and the retransmission then completes the stream byte for byte.
 */
package com.telnemex.core.network.world;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** AES-GCM sealing of tunnel frames, and that a tampered frame never reaches the tunnel. */
class SessionEncryptionTest {

    /**
     * Passes the peer's public key through encodePublic and parsePublic before deriving, so the
     * wire form is covered as well. derivedKey(a, b) and derivedKey(b, a) must give the same key
     * for the two sides to open each other's frames.
     */
    private static byte[] derivedKey(KeyPair mine, KeyPair peer) {
        return WorldTunnelCrypto.deriveKey(mine.getPrivate(),
                WorldTunnelCrypto.parsePublic(WorldTunnelCrypto.encodePublic(peer.getPublic())), "sid-1");
    }

    @Test
    void sealsUnderTheDerivedKeyAndRefusesAnyChange() throws Exception {
        // Fails at once if the crypto self test does not pass.
        assertTrue(WorldTunnelCrypto.selfTest());
        KeyPair a = WorldTunnelCrypto.generateEphemeral();
        KeyPair b = WorldTunnelCrypto.generateEphemeral();
        SessionEncryption encA = new SessionEncryption(derivedKey(a, b));
        SessionEncryption encB = new SessionEncryption(derivedKey(b, a));
        // Bound into the tag but not encrypted, so decrypt must be given exactly the same bytes.
        byte[] aad = {'M', 'R', 1, 0, 0, 0, 7, 0, 0, 0, 3};
        byte[] msg = "login packet".getBytes(StandardCharsets.UTF_8);

        byte[] sealed = encA.encrypt(msg, aad);
        // The sealed frame is nonce, ciphertext and tag. "login packet" is 12 bytes, so the frame
        // is 12 + 12 + 16 = 40 bytes.
        assertEquals(12 + msg.length + 16, sealed.length);
        assertArrayEquals(msg, encB.decrypt(sealed, aad));
        // Each frame takes a fresh nonce.
        assertTrue(!Arrays.equals(sealed, encA.encrypt(msg, aad)));
        // The offset form opens a frame in place behind its header.
        byte[] framed = new byte[aad.length + sealed.length];
        System.arraycopy(aad, 0, framed, 0, aad.length);
        System.arraycopy(sealed, 0, framed, aad.length, sealed.length);
        // The sealed part starts at offset 11, right after the 11-byte header, and runs for 40
        // bytes.
        assertArrayEquals(msg, encB.decrypt(framed, aad.length, sealed.length, aad));

        // Flips one bit at every fifth byte (0, 5, ..., 35 of 40), which reaches the nonce, the
        // ciphertext and the tag. Every one of these must fail authentication.
        for (int i = 0; i < sealed.length; i += 5) {
            byte[] bad = sealed.clone();
            bad[i] ^= 0x01;
            assertThrows(GeneralSecurityException.class, () -> encB.decrypt(bad, aad), "byte " + i);
        }
        byte[] otherAad = aad.clone();
        // Changing a single header byte must fail as well.
        otherAad[6] = 8;
        assertThrows(GeneralSecurityException.class, () -> encB.decrypt(sealed, otherAad));
        // Cut to 20 bytes, the frame is shorter than a 12-byte nonce plus a 16-byte tag, so it
        // must be refused.
        assertThrows(GeneralSecurityException.class, () -> encB.decrypt(Arrays.copyOf(sealed, 20), aad));
        // A key derived with an unrelated peer cannot open a frame sealed under the key that a and
        // b share.
        SessionEncryption stranger = new SessionEncryption(derivedKey(a, WorldTunnelCrypto.generateEphemeral()));
        assertThrows(GeneralSecurityException.class, () -> stranger.decrypt(sealed, aad));
    }

    /**
     * Two encrypted ReliableUdp ends behind a relay that flips one byte in the first DATA frame:
     * that frame is dropped and its retransmission delivers the bytes intact.
     */
    @Test
    void tamperedFrameIsDroppedAndTheStreamStaysIntact() throws Exception {
        // Both ends use one derived key; which pair produced it does not matter here.
        byte[] key = derivedKey(WorldTunnelCrypto.generateEphemeral(), WorldTunnelCrypto.generateEphemeral());
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        DatagramSocket sa = new DatagramSocket(0, lo);
        DatagramSocket sb = new DatagramSocket(0, lo);
        final DatagramSocket ma = new DatagramSocket(0, lo);  // what A talks to
        final DatagramSocket mb = new DatagramSocket(0, lo);  // what B talks to
        final AtomicInteger tampered = new AtomicInteger();
        final InetSocketAddress toA = new InetSocketAddress(lo, sa.getLocalPort());
        final InetSocketAddress toB = new InetSocketAddress(lo, sb.getLocalPort());
        // ab carries A's datagrams to B and is the only direction that tampers; ba carries B's
        // datagrams back to A. Each end's peer is its own relay socket, so replies arrive from the
        // address that end sends to.
        Thread ab = forward(ma, mb, toB, tampered);
        Thread ba = forward(mb, ma, toA, null);

        final ByteArrayOutputStream got = new ByteArrayOutputStream();
        // 50,000 seeded random bytes, far more than one 2048-byte datagram holds, so the stream
        // spans many DATA frames.
        final byte[] data = new byte[50_000];
        new Random(3).nextBytes(data);
        final CountDownLatch done = new CountDownLatch(1);
        // A only sends, so its sink discards what it receives. B's sink collects the bytes and
        // opens the latch once it holds 50,000.
        ReliableUdp a = new ReliableUdp(sa, new InetSocketAddress(lo, ma.getLocalPort()), sink(null, null, 0),
                new SessionEncryption(key));
        ReliableUdp b = new ReliableUdp(sb, new InetSocketAddress(lo, mb.getLocalPort()), sink(got, done, data.length),
                new SessionEncryption(key));
        try {
            a.start();
            b.start();
            a.send(data, 0, data.length);
            assertTrue(done.await(20, TimeUnit.SECONDS), "all bytes arrive");
            // Exactly one datagram was corrupted, so the stream arriving intact means it was
            // dropped and sent again.
            assertEquals(1, tampered.get());
            assertArrayEquals(data, got.toByteArray());
        } finally {
            a.close();
            b.close();
            // Closing the relay sockets makes their blocked receive throw, which ends the forward
            // threads joined below.
            ma.close();
            mb.close();
            ab.join(2000);
            ba.join(2000);
        }
    }

    /** Relay datagrams from {@code in} out of {@code out} to {@code to}; tamper the first DATA frame. */
    private static Thread forward(final DatagramSocket in, final DatagramSocket out,
                                  final InetSocketAddress to, final AtomicInteger tampered) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[2048];
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    in.receive(p);
                    // Header: 'M' 'R' type(1 = DATA) seq ack; flip a byte of the sealed payload.
                    if (tampered != null && p.getLength() > 40 && buf[2] == 1 && tampered.compareAndSet(0, 1)) {
                        buf[30] ^= 0x55;
                    }
                    // The buffer is shared across loops, but this send finishes before the next
                    // receive overwrites it.
                    out.send(new DatagramPacket(buf, p.getLength(), to));
                }
            } catch (Exception closed) {
                // socket closed at the end of the test
            }
        });
        // A daemon thread, so one stuck on a socket cannot keep the JVM running.
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static ReliableUdp.Listener sink(final ByteArrayOutputStream got, final CountDownLatch done,
                                             final int expect) {
        return new ReliableUdp.Listener() {
            @Override public void onData(byte[] d, int off, int len) {
                // A null stream marks an end that only sends, and whatever it receives is ignored.
                if (got == null) return;
                // The write and the size check run under one lock, so the total that is checked
                // always includes this chunk.
                synchronized (got) {
                    got.write(d, off, len);
                    if (got.size() >= expect) done.countDown();
                }
            }
            @Override public void onClosed(String reason) {}
        };
    }
}
