package com.telnemex.core.identity;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Manages the 32-byte machine seed. Generated once, persisted in
 * HMAC-sealed form, and read on every subsequent launch.
 *
 * File location (try in order):
 *   Windows: %ProgramData%\MyFriends\seed.bin → %PUBLIC%\Documents\MyFriends\seed.bin → identity dir
 *   macOS:   /Library/Application Support/MyFriends/seed.bin → identity dir
 *   Linux:   /var/lib/myfriends/seed.bin → identity dir
 *
 * Binary layout:
 *   magic   = "MFSEED1\0"  (8 bytes)
 *   version = uint32 LE    (4 bytes)
 *   created = uint64 LE    (8 bytes, epoch millis)
 *   seed    = 32 random bytes
 *   hmac    = HMAC-SHA256 over (magic|version|created|seed) using a hardware-derived key
 *
 * The hardware-derived HMAC key is HMAC_SHA256(salt, smbios|mguid|board|bios).
 * A file whose HMAC does not match the current hardware is ignored.
 *
 * Best-effort: if no writable path exists, loadOrCreate returns null.
 */
public final class MachineSeedManager {

    private static final byte[] MAGIC = "MFSEED1\0".getBytes(StandardCharsets.UTF_8);
    private static final int VERSION = 1;
    private static final int SEED_LEN = 32;
    private static final int HMAC_LEN = 32;
    /**
     * 8 + 4 + 8 + 32 + 32 = 84 bytes. A file of any other size is rejected.
     */
    private static final int FILE_LEN = MAGIC.length + 4 + 8 + SEED_LEN + HMAC_LEN;

    private static final byte[] HW_KEY_SALT = "myfriends-seed-key-v1".getBytes(StandardCharsets.UTF_8);

    private MachineSeedManager() {}

    /** Return the 32-byte seed for this machine, reading from any of the candidate
     *  paths in order and writing to the first writable path if no valid file exists.
     *  Returns null on total failure. */
    public static byte[] loadOrCreate(HardwareSignals hwForKey) {
        // The key depends on hardware signals. If one of them changes, existing files fail the
        // HMAC and a new seed is generated.
        byte[] hwKey = deriveHwKey(hwForKey);
        // Try each candidate for read first.
        for (Path p : candidatePaths(true)) {
            // The first file that verifies wins, and later candidates are not read.
            byte[] seed = tryRead(p, hwKey);
            if (seed != null) return seed;
        }
        // Nothing found — generate a new seed.
        byte[] freshSeed = new byte[SEED_LEN];
        new SecureRandom().nextBytes(freshSeed);
        long now = System.currentTimeMillis();
        byte[] body = packBody(now, freshSeed);
        byte[] hmac = hmac(hwKey, body);
        byte[] full = concat(body, hmac);
        // Try each candidate for write.
        for (Path p : candidatePaths(false)) {
            try {
                Files.createDirectories(p.getParent());
                // The file is written to a sibling ".tmp" and then moved, so the final path never
                // holds a partly written file.
                Path tmp = p.resolveSibling(p.getFileName() + ".tmp");
                Files.write(tmp, full);
                // Atomic move; fall back to a plain move if that fails.
                try {
                    Files.move(tmp, p, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ex) {
                    // If the atomic move throws, a plain replacing move is tried.
                    Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING);
                }
                // Only the first writable path gets the file. A file that failed verification
                // there is replaced.
                return freshSeed;
            } catch (IOException | SecurityException e) {
                // try next candidate
            }
        }
        // No path was writable. The seed is discarded, so the next call generates a different one.
        return null;
    }

    // ---- Helpers --------------------------------------------------------

    private static byte[] tryRead(Path p, byte[] hwKey) {
        try {
            if (!Files.isRegularFile(p)) return null;
            byte[] bytes = Files.readAllBytes(p);
            if (bytes.length != FILE_LEN) return null;
            // Verify magic
            for (int i = 0; i < MAGIC.length; i++) {
                if (bytes[i] != MAGIC[i]) return null;
            }
            ByteBuffer bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            // The version is at offset 8, right after the magic. The created timestamp is never
            // checked.
            int version = bb.getInt(MAGIC.length);
            if (version != VERSION) return null;
            // The body is bytes 0 to 51 and the HMAC is bytes 52 to 83.
            byte[] body = Arrays.copyOfRange(bytes, 0, FILE_LEN - HMAC_LEN);
            byte[] storedHmac = Arrays.copyOfRange(bytes, FILE_LEN - HMAC_LEN, FILE_LEN);
            byte[] expected = hmac(hwKey, body);
            if (!constantTimeEquals(storedHmac, expected)) return null;
            // The seed is bytes 20 to 51 of the body.
            byte[] seed = Arrays.copyOfRange(body, MAGIC.length + 4 + 8, body.length);
            return seed;
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    private static byte[] packBody(long created, byte[] seed) {
        ByteBuffer bb = ByteBuffer.allocate(MAGIC.length + 4 + 8 + SEED_LEN).order(ByteOrder.LITTLE_ENDIAN);
        bb.put(MAGIC);
        bb.putInt(VERSION);
        bb.putLong(created);
        bb.put(seed);
        return bb.array();
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            // Thrown rather than returned as null, so callers never get an unsealed file.
            throw new RuntimeException("HMAC-SHA256 not available", e);
        }
    }

    /**
     * Derive the HMAC key from a few stable-ish hardware signals. This is
     * not a secret per se, just enough to make the file hardware-anchored.
     */
    private static byte[] deriveHwKey(HardwareSignals hw) {
        StringBuilder sb = new StringBuilder();
        if (hw != null) {
            // A null field is left out, while "" still writes its label, so null and "" produce
            // different keys.
            if (hw.smbiosUuid != null) sb.append("smbios=").append(hw.smbiosUuid).append('|');
            if (hw.machineGuid != null) sb.append("mguid=").append(hw.machineGuid).append('|');
            if (hw.boardSerial != null) sb.append("board=").append(hw.boardSerial).append('|');
            if (hw.biosSerial != null) sb.append("bios=").append(hw.biosSerial).append('|');
        }
        // Every machine with no signals at all derives this same key.
        if (sb.length() == 0) sb.append("no-hardware-info");
        try {
            Mac extractor = Mac.getInstance("HmacSHA256");
            extractor.init(new SecretKeySpec(HW_KEY_SALT, "HmacSHA256"));
            return extractor.doFinal(sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("HMAC-SHA256 not available", e);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static boolean constantTimeEquals(byte[] a, byte[] b) {
        if (a == null || b == null || a.length != b.length) return false;
        int diff = 0;
        // Differences are accumulated with no early exit, so timing does not depend on where the
        // first mismatch is.
        for (int i = 0; i < a.length; i++) diff |= (a[i] ^ b[i]);
        return diff == 0;
    }

    /**
     * Return the candidate paths in priority order. The same list is
     * returned for reading and for writing.
     */
    private static List<Path> candidatePaths(boolean readMode) {
        List<Path> out = new ArrayList<Path>();
        if (OsPaths.isWindows()) {
            // 1) %ProgramData%\MyFriends\seed.bin
            String pd = System.getenv("ProgramData");
            // Used when the variable is unset or empty.
            if (pd == null || pd.isEmpty()) pd = "C:\\ProgramData";
            out.add(Paths.get(pd, "MyFriends", "seed.bin"));
            // 2) %PUBLIC%\Documents\MyFriends\seed.bin
            String pub = System.getenv("PUBLIC");
            if (pub == null || pub.isEmpty()) pub = "C:\\Users\\Public";
            out.add(Paths.get(pub, "Documents", "MyFriends", "seed.bin"));
            // 3) Identity directory
            out.add(OsPaths.identityDir().resolve("seed.bin"));
        } else if (OsPaths.isMac()) {
            // 1) /Library/Application Support — machine-wide.
            out.add(Paths.get("/Library", "Application Support", "MyFriends", "seed.bin"));
            // 2) Identity directory
            out.add(OsPaths.identityDir().resolve("seed.bin"));
        } else {
            // 1) /var/lib — machine-wide.
            out.add(Paths.get("/var", "lib", "myfriends", "seed.bin"));
            // 2) Identity directory
            out.add(OsPaths.identityDir().resolve("seed.bin"));
        }
        return out;
    }
}
