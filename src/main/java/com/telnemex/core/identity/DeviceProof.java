package com.telnemex.core.identity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * Client side of the device-bound ECDSA proof.
 *
 * <p>The proof is an ECDSA signature over {@code installId ":" unixSec ":"
 * nonce}, where {@code unixSec} is encoded as 8 big-endian bytes and
 * {@code nonce} is a one-shot value.
 *
 * <p>This module re-derives the signature on every request:
 *
 * <pre>
 * 1. nonce      = 16 bytes random, base64url-encoded (no padding)
 * 2. message    = installId (UTF-8) + ":" + unixSec (8 bytes, big-endian) + ":" + nonce (UTF-8)
 * 3. digest     = SHA-256(message)
 * 4. signature  = ECDSA(digest, privateKey)        (DER)
 * 5. proof_b64  = base64(r||s)                     (the wire form)
 * </pre>
 *
 * <p>The ECDSA private key is decoded from PKCS#8 DER (PEM with the
 * BEGIN/END armors stripped). The output of {@link Signature} is DER; it
 * is re-packed as r||s (64 bytes).
 */
public final class DeviceProof {
    private DeviceProof() { /* utility */ }

    /**
     * Generate a fresh random nonce (16 bytes, base64url without padding).
     */
    public static String randomNonce() {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        // 16 bytes encode to 22 base64url characters once padding is dropped.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /**
     * Compute the device proof.
     *
     * @param pkcs8B64  base64 of the PKCS#8 DER private key (no PEM armor)
     * @param installId install id
     * @param unixSec   wall-clock unix seconds
     * @param nonce     one-shot nonce
     * @return base64-encoded 64-byte raw r||s ECDSA sig
     */
    public static String sign(String pkcs8B64, String installId, long unixSec,
                              String nonce) {
        try {
            // Uses the standard base64 alphabet, not the URL-safe one. Malformed input, a non-EC
            // key or any later failure surfaces as IdentityException.
            byte[] keyDer = Base64.getDecoder().decode(pkcs8B64);
            PrivateKey priv = KeyFactory.getInstance("EC")
                    .generatePrivate(new PKCS8EncodedKeySpec(keyDer));
            byte[] msg = challenge(installId, unixSec, nonce);
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(msg);
            // We pre-hash with SHA-256 ourselves and then sign the digest
            // with NONEwithECDSA.
            Signature sig = Signature.getInstance("NONEwithECDSA");
            // Signing the SHA-256 digest with NONEwithECDSA gives the signature SHA256withECDSA
            // would give over the challenge itself.
            sig.initSign(priv);
            sig.update(hash);
            byte[] der = sig.sign();
            // 32 bytes per component matches a P-256 key. The 64-byte result encodes to 88 base64
            // characters.
            byte[] raw = derToConcat(der, 32);
            return Base64.getEncoder().encodeToString(raw);
        } catch (Exception e) {
            throw new IdentityException("ecdsa: sign failed", e);
        }
    }

    /** Build the canonical challenge bytes that get signed. */
    public static byte[] challenge(String installId, long unixSec, String nonce) {
        try {
            // 64 is only the starting capacity; longer ids or nonces grow the buffer.
            ByteArrayOutputStream out = new ByteArrayOutputStream(64);
            out.write(installId.getBytes(StandardCharsets.UTF_8));
            out.write(':');
            // The timestamp is 8 raw bytes, not decimal text: unixSec 1 becomes seven 0x00 bytes
            // then 0x01. Total length is installId bytes + 1 + 8 + 1 + nonce bytes.
            ByteBuffer buf = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);
            buf.putLong(unixSec);
            out.write(buf.array());
            out.write(':');
            out.write(nonce.getBytes(StandardCharsets.UTF_8));
            return out.toByteArray();
        } catch (IOException e) {
            // OutputStream.write(byte[]) declares IOException, so this catch is needed to compile.
            throw new IdentityException("ecdsa: challenge build failed", e);
        }
    }

    /**
     * Convert an ASN.1 DER ECDSA signature ({@code SEQUENCE { INTEGER r,
     * INTEGER s }}) into the raw {@code r || s} form (each left-padded to
     * {@code keySize}).
     */
    private static byte[] derToConcat(byte[] der, int keySize) {
        if (der[0] != 0x30) throw new IdentityException("ecdsa: not a DER SEQUENCE", null);
        int idx = 2;
        // A length byte with its high bit set is long form: the low 7 bits count the length bytes
        // to skip, e.g. 0x81 skips one.
        if ((der[1] & 0x80) != 0) {
            int lenBytes = der[1] & 0x7f;
            idx = 2 + lenBytes;
        }
        if (der[idx] != 0x02) throw new IdentityException("ecdsa: r INTEGER missing", null);
        // Each INTEGER length is read from a single byte.
        int rLen = der[idx + 1] & 0xff;
        byte[] rRaw = new byte[rLen];
        System.arraycopy(der, idx + 2, rRaw, 0, rLen);
        idx = idx + 2 + rLen;
        if (der[idx] != 0x02) throw new IdentityException("ecdsa: s INTEGER missing", null);
        int sLen = der[idx + 1] & 0xff;
        byte[] sRaw = new byte[sLen];
        System.arraycopy(der, idx + 2, sRaw, 0, sLen);
        // BigInteger reads the bytes as signed two's complement. DER keeps r and s positive with a
        // leading 0x00 when the top bit is set.
        byte[] r = trim(new java.math.BigInteger(rRaw), keySize);
        byte[] s = trim(new java.math.BigInteger(sRaw), keySize);
        byte[] out = new byte[keySize * 2];
        System.arraycopy(r, 0, out, 0, keySize);
        System.arraycopy(s, 0, out, keySize, keySize);
        return out;
    }

    /**
     * Fits a non-negative value into exactly size bytes. For size 32, a 33-byte array with a
     * leading zero drops that zero, and a 31-byte array gets one zero byte in front.
     */
    private static byte[] trim(java.math.BigInteger bi, int size) {
        byte[] raw = bi.toByteArray();
        byte[] out = new byte[size];
        // Returns the BigInteger's own array rather than a copy.
        if (raw.length == size) return raw;
        if (raw.length == size + 1 && raw[0] == 0) {
            System.arraycopy(raw, 1, out, 0, size);
            return out;
        }
        if (raw.length < size) {
            System.arraycopy(raw, 0, out, size - raw.length, raw.length);
            return out;
        }
        // too long for the curve — should not happen with P-256
        System.arraycopy(raw, raw.length - size, out, 0, size);
        return out;
    }
}
