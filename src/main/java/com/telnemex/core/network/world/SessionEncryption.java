/*
 * Seals with encrypt and opens with decrypt, the output of one being exactly the input of the
 * other: the nonce is prepended on sealing and read back from the first 12 bytes on opening. Only
 * the key is stored, so one instance serves any number of calls.
 */
package com.telnemex.core.network.world;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM sealing of tunnel payloads under the 32-byte key that {@link WorldTunnelCrypto}
 * derives, and of the machine's identity record. A sealed frame is
 * {@code nonce(12) || ciphertext || tag(16)}; the caller's associated data (the frame header) is
 * authenticated but not carried.
 *
 * <p>Both peers hold the same key and seal in both directions, so every frame takes a fresh
 * random nonce. Thread-safe: each call uses its own {@link Cipher}.
 */
public final class SessionEncryption {

    private static final int NONCE_LEN = 12;
    private static final int TAG_BITS = 128;
    /**
     * One generator shared by all instances and threads, used only for nonces.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecretKeySpec key;

    public SessionEncryption(byte[] key) {
        // The spec does not check the length; a key size AES rejects fails at cipher init, which
        // encrypt reports as IllegalStateException.
        this.key = new SecretKeySpec(key, "AES");
    }

    /**
     * Seal {@code plain} with {@code aad} bound. Crypto provider errors are rethrown unchecked;
     * they do not depend on the input.
     */
    public byte[] encrypt(byte[] plain, byte[] aad) {
        try {
            byte[] nonce = new byte[NONCE_LEN];
            RANDOM.nextBytes(nonce);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce));
            if (aad != null) c.updateAAD(aad);
            // getOutputSize adds the 16-byte tag: a 100-byte payload gives 12 + 116 = 128 bytes.
            byte[] out = new byte[NONCE_LEN + c.getOutputSize(plain.length)];
            System.arraycopy(nonce, 0, out, 0, NONCE_LEN);
            c.doFinal(plain, 0, plain.length, out, NONCE_LEN);
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("SessionEncryption.encrypt failed", e);
        }
    }

    public byte[] decrypt(byte[] sealed, byte[] aad) throws GeneralSecurityException {
        return decrypt(sealed, 0, sealed.length, aad);
    }

    /**
     * Open a sealed frame held in {@code buf[off..off+len)}.
     *
     * @throws GeneralSecurityException when the frame is too short or fails authentication
     *     (tampered, wrong key or wrong associated data); the caller drops the frame.
     */
    public byte[] decrypt(byte[] buf, int off, int len, byte[] aad) throws GeneralSecurityException {
        // The minimum is 12 + 16 = 28 bytes, a nonce and a tag around an empty payload.
        if (len < NONCE_LEN + TAG_BITS / 8) throw new GeneralSecurityException("sealed frame too short");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, buf, off, NONCE_LEN));
        if (aad != null) c.updateAAD(aad);
        // doFinal checks the tag before returning anything; a mismatch throws AEADBadTagException,
        // a GeneralSecurityException.
        return c.doFinal(buf, off + NONCE_LEN, len - NONCE_LEN);
    }
}
