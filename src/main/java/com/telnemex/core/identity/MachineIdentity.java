/*
 * Loads, completes and persists the machine identity record in a fixed order: get the record key,
 * read the sealed blob from the file or the mirror, open it, fill in missing fields, then save to
 * both places. The record and key live in instance fields guarded by the object's monitor, and
 * loadOrCreate must run before getRecord returns anything or save does anything. A blob that
 * cannot be opened is logged and replaced by a fresh record; save failures, and an unreadable file
 * with no mirror copy, surface as IdentityException.
 */
package com.telnemex.core.identity;

import com.google.gson.Gson;
import com.telnemex.core.identity.keystore.DeviceKeyStoreFactory;
import com.telnemex.core.network.world.SessionEncryption;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

/**
 * The machine's {@link IdentityRecord}: install id, device key, tokens.
 *
 * <p>The record is machine-wide, so it lives in {@link OsPaths#identityDir()} (shared by every game
 * folder of the OS user), not in the game folder. It is stored as JSON sealed by
 * {@link SessionEncryption} ({@code identity.dat}: 12-byte IV, then ciphertext and tag) under a
 * 32-byte key kept in the {@link SecretStoreFactory#best() secret store}; the same sealed blob goes
 * to the {@link IdentityMirrorFactory#best() OS mirror}, which restores a lost file.
 *
 * <p>On every load the hardware is read ({@link HardwareInfo}, with the
 * {@link MachineSeedManager machine seed}): the install id is derived from it
 * ({@link HardwareInstallId}) when the record has none yet, and stays null when the hardware gives
 * no primary signal; the {@link MachineFingerprintV2 v2 fingerprint} is rebuilt. A record without a
 * device key gets a new software ECDSA P-256 key (PKCS#8 / X.509, base64), as
 * {@link DeviceProof} signs with. A record that cannot be read is replaced by a new one.
 */
public final class MachineIdentity {

    /** Secret-store account of the record key. */
    private static final String KEY_ACCOUNT = "identity";

    private final Gson gson = new Gson();
    private final Path file;
    private final SecretStore store;
    private final IdentityMirror mirror;
    /**
     * Set only by loadOrCreate; save seals whatever this holds.
     */
    private IdentityRecord record;
    /**
     * Cached record key; once set, recordKey returns it without asking the store again.
     */
    private byte[] key;

    /** The game folder does not hold the record; see the class comment. */
    public MachineIdentity(Path gameDir) {
        this.file = OsPaths.identityDir().resolve("identity.dat");
        this.store = SecretStoreFactory.best();
        this.mirror = IdentityMirrorFactory.best();
    }

    public Path filePath() { return file; }

    /** Name of the secret store backend holding the record key. */
    public String backend() { return store.backendName(); }

    /** Null until {@link #loadOrCreate}. */
    public synchronized IdentityRecord getRecord() { return record; }

    /** Reads the record (file, else mirror) or creates it, completes it and saves it. */
    public synchronized void loadOrCreate() {
        // The key comes first because it opens the blob; if recordKey had to make a new key, an
        // existing sealed file fails to open below and a new record is created.
        byte[] key = recordKey();
        IdentityRecord rec = null;
        byte[] blob = null;
        boolean onFile = Files.exists(file);
        try {
            // The mirror is read only when the file is absent; with neither, blob stays null and a
            // new record is made.
            blob = onFile ? Files.readAllBytes(file) : mirror.load();
        } catch (IOException e) {
            System.err.println("[MyFriends/identity] record file unreadable: " + e);
            // A file that exists but cannot be read falls back to the mirror; with no mirror copy
            // either, loading stops rather than overwrite the file with a new record.
            if (onFile) {
                blob = mirror.load();
                if (blob == null) throw new IdentityException("identity file unreadable", e);
            }
        }
        if (blob != null) {
            try {
                // A wrong key, a tampered blob or malformed JSON all land in the catch; empty JSON
                // text makes Gson return null, which also leads to a new record.
                rec = gson.fromJson(new String(new SessionEncryption(key).decrypt(blob, null), StandardCharsets.UTF_8),
                        IdentityRecord.class);
            } catch (GeneralSecurityException | RuntimeException e) {
                System.err.println("[MyFriends/identity] record unreadable, creating a new one: " + e);
            }
        }
        if (rec == null) {
            rec = new IdentityRecord();
            rec.createdAtMs = System.currentTimeMillis();
        }

        HardwareSignals hw = HardwareInfo.collect();
        // The collected signals are copied, with the machine seed that MachineSeedManager computes
        // from them added as the last field.
        hw = new HardwareSignals(hw.platform, hw.smbiosUuid, hw.machineGuid, hw.boardSerial, hw.biosSerial,
                hw.diskSerial, hw.cpuBrand, MachineSeedManager.loadOrCreate(hw));
        // Derivation runs only while installId is null, so a machine whose hardware gave no id
        // retries on every load, and a set id is never recomputed.
        if (rec.installId == null) {
            HardwareInstallId.Result id = HardwareInstallId.derive(hw);
            rec.installId = id.installId != null ? id.installId.toString() : null;
            rec.installIdV2Source = id.source.name();
        }
        // Unlike the install id, the fingerprint is overwritten on every load with the current
        // hardware.
        rec.fingerprintV2 = MachineFingerprintV2.build(hw);
        if (rec.devicePrivateKeyB64 == null) {
            try {
                KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
                gen.initialize(new ECGenParameterSpec("secp256r1"));
                KeyPair kp = gen.generateKeyPair();
                rec.devicePrivateKeyB64 = Base64.getEncoder().encodeToString(kp.getPrivate().getEncoded());
                rec.devicePublicKeyB64 = Base64.getEncoder().encodeToString(kp.getPublic().getEncoded());
                rec.keyStoreBackend = DeviceKeyStoreFactory.softwareBackendName();
            } catch (GeneralSecurityException e) {
                throw new IdentityException("device key generation failed", e);
            }
        }
        record = rec;
        // Saving on every load persists the refreshed fingerprint and any newly filled fields, and
        // rewrites the mirror.
        save();
    }

    /** Seals the record and writes it to the file and the mirror. */
    public synchronized void save() {
        if (record == null) return;
        try {
            // Each seal takes a fresh random nonce, so the blob differs on every save even when
            // the record does not.
            byte[] blob = new SessionEncryption(recordKey())
                    .encrypt(gson.toJson(record).getBytes(StandardCharsets.UTF_8), null);
            Files.createDirectories(file.getParent());
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            // Writing a sibling temp file first and then moving it over identity.dat means a
            // failed write never truncates the existing file.
            Files.write(tmp, blob);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            // The mirror is updated only after the file move succeeds.
            mirror.save(blob);
        } catch (IOException e) {
            throw new IdentityException("identity save failed", e);
        }
    }

    /** The record key from the secret store, read once; a missing or unreadable one is replaced. */
    private byte[] recordKey() {
        if (key != null) return key;
        try {
            key = store.get(KEY_ACCOUNT);
        } catch (IdentityException e) {
            System.err.println("[MyFriends/identity] record key unreadable: " + e.getMessage());
        }
        // A missing key, or one of any length other than 32 bytes, is replaced by new random bytes
        // that are stored for later runs.
        if (key == null || key.length != 32) {
            key = new byte[32];
            new SecureRandom().nextBytes(key);
            store.put(KEY_ACCOUNT, key);
        }
        return key;
    }
}
