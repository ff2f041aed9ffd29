package com.telnemex.core.identity;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Obfuscated file-backed {@link SecretStore}.
 *
 * <p>The cipherkey is encrypted with AES-128-GCM. The envelope key is
 * derived from account + OS user + home directory + machine fingerprint.
 * This is NOT a cryptographic guarantee — anyone who reads the file and
 * knows the derivation recipe can recover the key. But it makes the file
 * unsuitable for casual copy-paste sharing.
 *
 * <h3>Layout on disk</h3>
 * <pre>
 * &lt;identity dir&gt;/
 *   key.fallback.&lt;account&gt;.enc    binary, opaque
 *   key.fallback.&lt;account&gt;.marker removed on wipe
 * </pre>
 */
final class FallbackSecretStore implements SecretStore {
    /**
     * Changing MAGIC or VERSION makes every existing file fail to read in get.
     */
    private static final byte[] MAGIC = { 'M', 'F', 'K', 'S' };
    private static final byte VERSION = 1;
    private static final int IV_LEN = 12;                          // GCM IV per NIST SP 800-38D
    /**
     * In bits: GCM appends a 16-byte tag to the ciphertext.
     */
    private static final int GCM_TAG_LEN = 128;

    @Override public void put(String account, byte[] keyBytes) {
        try {
            byte[] envelopeKey = envelopeKey(account);
            // The envelope key is the same on every put for an account, so a fresh random IV per
            // write keeps GCM from reusing a key and IV pair.
            byte[] iv = randomIv();
            byte[] ciphertext = aesgcmEncrypt(envelopeKey, iv, keyBytes);
            // Header is 4 magic + 1 version + 3 reserved + 12 IV bytes. A 32-byte key plus the
            // 16-byte tag gives a 68-byte file.
            ByteBuffer buf = ByteBuffer.allocate(MAGIC.length + 1 + 3 + IV_LEN + ciphertext.length);
            buf.put(MAGIC);
            buf.put(VERSION);
            buf.put(new byte[3]);                                   // reserved / flags
            buf.put(iv);
            buf.put(ciphertext);
            Path dir = OsPaths.identityDir();
            Files.createDirectories(dir);
            // Replaces any earlier file for the account in full.
            Files.write(encPath(dir, account), buf.array(),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE);
        } catch (IOException e) {
            throw new IdentityException("fallback: enc write failed", e);
        }
    }

    @Override public byte[] get(String account) {
        Path enc = encPath(OsPaths.identityDir(), account);
        // A missing file is the only case that returns null; a present but unreadable file throws.
        if (!Files.exists(enc)) return null;
        try {
            byte[] raw = Files.readAllBytes(enc);
            ByteBuffer buf = ByteBuffer.wrap(raw);
            byte[] magic = new byte[4];
            buf.get(magic);
            if (magic[0] != 'M' || magic[1] != 'F' || magic[2] != 'K' || magic[3] != 'S') {
                throw new IdentityException("fallback: bad magic in enc file", null);
            }
            byte version = buf.get();
            if (version != VERSION) {
                throw new IdentityException("fallback: unsupported enc version " + version, null);
            }
            // Reserved bytes are written as zeros and skipped unchecked on read.
            buf.position(buf.position() + 3);                       // reserved
            byte[] iv = new byte[IV_LEN];
            buf.get(iv);
            // Everything after the IV is ciphertext followed by the tag.
            byte[] ciphertext = new byte[buf.remaining()];
            buf.get(ciphertext);
            byte[] envelopeKey = envelopeKey(account);
            // Fails with IdentityException if the user, home directory, machine fingerprint or
            // account differ from when the file was written.
            return aesgcmDecrypt(envelopeKey, iv, ciphertext);
        } catch (IOException e) {
            throw new IdentityException("fallback: enc read failed", e);
        }
    }

    @Override public void wipe(String account) {
        Path dir = OsPaths.identityDir();
        try {
            // IOExceptions from either delete are swallowed, and a file that is already absent is
            // not an error.
            Files.deleteIfExists(encPath(dir, account));
            Files.deleteIfExists(dir.resolve("key.fallback." + safe(account) + ".marker"));
        } catch (IOException ignored) { /* leave noise; not worth throwing */ }
    }

    @Override public String backendName() { return "fallback"; }

    private static Path encPath(Path dir, String account) {
        return dir.resolve("key.fallback." + safe(account) + ".enc");
    }

    /**
     * Derive the AES-128-GCM envelope key from stable, machine-tied facts.
     * All of these must match to recover the key — change the OS user, the
     * home directory, the machine or the account → derivation is wrong →
     * GCM tag fails → ciphertext is unrecoverable. That is the device binding.
     */
    private static byte[] envelopeKey(String account) {
        // AES-128 takes the first 16 of the 32 digest bytes.
        byte[] full = derive(account);
        byte[] key = new byte[16];
        System.arraycopy(full, 0, key, 0, 16);
        return key;
    }

    /**
     * SHA-256 of (SHA-256 of {@code "myfriends-fallback-v1|" account '|' user '|' home '|' machineFp})
     * followed by {@code "myfriends-fallback-v1-step2"}.
     * Returns the full 32-byte digest; the caller truncates to AES-128.
     */
    private static byte[] derive(String account) {
        try {
            String fp = MachineFingerprint.compute();
            // A missing property becomes an empty string rather than failing.
            String user = System.getProperty("user.name", "");
            String home = System.getProperty("user.home", "");
            // Editing either prefix string changes every derived key and leaves existing files
            // undecryptable.
            String input =
                    "myfriends-fallback-v1|" + account + "|" + user + "|" + home + "|" + fp;
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] first = md.digest(input.getBytes(StandardCharsets.UTF_8));
            // The second pass hashes the first digest together with a fixed suffix.
            md.reset();
            md.update(first);
            md.update(("myfriends-fallback-v1-step2").getBytes(StandardCharsets.UTF_8));
            return md.digest();
        } catch (Exception e) {
            throw new IdentityException("fallback: derive failed", e);
        }
    }

    private static byte[] randomIv() {
        byte[] iv = new byte[IV_LEN];
        new SecureRandom().nextBytes(iv);
        return iv;
    }

    private static byte[] aesgcmEncrypt(byte[] key, byte[] iv, byte[] plaintext) {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(GCM_TAG_LEN, iv));
            return c.doFinal(plaintext);
        } catch (Exception e) {
            throw new IdentityException("fallback: encrypt failed", e);
        }
    }

    private static byte[] aesgcmDecrypt(byte[] key, byte[] iv, byte[] ciphertext) {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(GCM_TAG_LEN, iv));
            return c.doFinal(ciphertext);
        } catch (Exception e) {
            throw new IdentityException("fallback: decrypt failed — envelope key mismatch or file corrupted", e);
        }
    }

    /**
     * Maps every character that is not a letter or digit to '_', e.g. "me@host" becomes "me_host".
     * An empty name becomes "default". Non-ASCII letters pass through, per
     * Character.isLetterOrDigit.
     */
    private static String safe(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            sb.append(Character.isLetterOrDigit(c) ? c : '_');
        }
        return sb.length() == 0 ? "default" : sb.toString();
    }
}
