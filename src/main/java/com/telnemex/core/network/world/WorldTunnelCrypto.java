/*
 * Runs an ephemeral elliptic-curve Diffie-Hellman exchange on the P-256 curve and turns the shared
 * secret into a 32-byte session key with HMAC-SHA256 HKDF. Each side calls generateEphemeral,
 * sends encodePublic bytes, rebuilds the peer key with parsePublic, then calls deriveKey with the
 * same session id. selfTest runs both sides in-process and checks that a SessionEncryption round
 * trip works.
 */
package com.telnemex.core.network.world;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class WorldTunnelCrypto {

    /**
     * Both peers must generate keys on this same named curve, or the key agreement in deriveKey
     * fails.
     */
    private static final String CURVE = "secp256r1";
    /**
     * The salt is fixed, and both peers must use identical bytes, or their derived keys will
     * differ.
     */
    private static final byte[] HKDF_SALT = "MyFriends/world/tunnel/v1"
            .getBytes(StandardCharsets.UTF_8);

    private WorldTunnelCrypto() {}

    /**
     * Each call makes a fresh key pair; any provider failure is rethrown unchecked.
     */
    public static KeyPair generateEphemeral() {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
            kpg.initialize(new ECGenParameterSpec(CURVE));
            return kpg.generateKeyPair();
        } catch (Exception e) {
            throw new RuntimeException("WorldTunnelCrypto.generateEphemeral failed", e);
        }
    }

    /**
     * Returns the X.509 SubjectPublicKeyInfo encoding, which is the format parsePublic reads back.
     */
    public static byte[] encodePublic(PublicKey pub) {
        return pub.getEncoded();
    }

    /**
     * Returns null for null, empty or unparsable input, so callers must check the result before
     * passing it to deriveKey.
     */
    public static PublicKey parsePublic(byte[] x509) {
        if (x509 == null || x509.length == 0) return null;
        try {
            return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(x509));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * ECDH gives the raw shared secret, and HKDF then binds it to the session id through the info
     * string, so the same key pairs under a different id yield an unrelated key. A null id is
     * treated the same as an empty one.
     */
    public static byte[] deriveKey(PrivateKey myEphPriv, PublicKey peerEphPub, String sessionId) {
        try {
            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(myEphPriv);
            ka.doPhase(peerEphPub, true);
            byte[] shared = ka.generateSecret();
            byte[] info = ("myfriends/world/tunnel/" + (sessionId == null ? "" : sessionId))
                    .getBytes(StandardCharsets.UTF_8);
            return hkdfSha256(shared, HKDF_SALT, info, 32);
        } catch (Exception e) {
            throw new RuntimeException("WorldTunnelCrypto.deriveKey failed", e);
        }
    }

    /**
     * HKDF extracts PRK = HMAC(salt, ikm) and then expands a single block T(1) = HMAC(PRK, info ||
     * 0x01), which is 32 bytes.
     */
    static byte[] hkdfSha256(byte[] ikm, byte[] salt, byte[] info, int length) throws Exception {
        // extract
        Mac mac = Mac.getInstance("HmacSHA256");
        byte[] effSalt = (salt == null || salt.length == 0) ? new byte[32] : salt;
        mac.init(new SecretKeySpec(effSalt, "HmacSHA256"));
        byte[] prk = mac.doFinal(ikm);
        // expand: a single output block
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        if (info != null && info.length > 0) mac.update(info);
        mac.update((byte) 0x01);
        byte[] t = mac.doFinal();
        // deriveKey asks for 32 bytes, so it takes this branch and gets the block unchanged; a
        // shorter length receives a prefix of the block.
        if (length == t.length) return t;
        byte[] out = new byte[length];
        System.arraycopy(t, 0, out, 0, Math.min(length, t.length));
        return out;
    }

    /**
     * Returns false rather than throwing, so it can be used as a startup capability check.
     */
    public static boolean selfTest() {
        try {
            KeyPair a = generateEphemeral();
            KeyPair b = generateEphemeral();
            byte[] ka = deriveKey(a.getPrivate(), parsePublic(encodePublic(b.getPublic())), "sid-test");
            byte[] kb = deriveKey(b.getPrivate(), parsePublic(encodePublic(a.getPublic())), "sid-test");
            // Both sides must reach the same 32 bytes, which shows that ECDH and HKDF agree across
            // the encode/parse path.
            if (ka.length != 32 || kb.length != 32) return false;
            for (int i = 0; i < 32; i++) {
                if (ka[i] != kb[i]) return false;
            }

            SessionEncryption encA = new SessionEncryption(ka);
            SessionEncryption decB = new SessionEncryption(kb);
            byte[] aad = new byte[]{1, 2, 3};
            byte[] msg = "minecraft-login-handshake".getBytes(StandardCharsets.UTF_8);
            // The same aad must be supplied to decrypt as to encrypt.
            byte[] sealed = encA.encrypt(msg, aad);
            byte[] opened = decB.decrypt(sealed, aad);
            if (opened.length != msg.length) return false;
            for (int i = 0; i < msg.length; i++) {
                if (opened[i] != msg[i]) return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
