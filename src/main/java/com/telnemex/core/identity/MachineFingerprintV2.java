/*
 * Turns a HardwareSignals snapshot into a FingerprintV2 whose signal fields each hold a salted,
 * kind-tagged SHA-256 digest in unpadded Base64, or an empty string when that signal was null or
 * empty. build fills the DTO through hash, then counts the non-empty digests in two groups and
 * writes only those counts, the version and the platform to stderr.
 */
package com.telnemex.core.identity;

import com.telnemex.protocol.dto.FingerprintV2;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Locale;

/**
 * v2 fingerprint built from per-signal salted SHA-256 hashes. Only the
 * hashes are placed in the fingerprint; raw hardware values are not.
 */
public final class MachineFingerprintV2 {

    /**
     * Copied into each fingerprint's algoVersion by build.
     */
    public static final int ALGO_VERSION = 2;

    /**
     * Fed first into every digest made here, so changing it changes every hash this class
     * produces.
     */
    private static final byte[] SALT = "myfriends-fingerprint-v2-salt".getBytes(StandardCharsets.UTF_8);

    private MachineFingerprintV2() {}

    public static FingerprintV2 build(HardwareSignals s) {
        FingerprintV2 fp = new FingerprintV2();
        fp.setAlgoVersion(ALGO_VERSION);
        fp.setPlatform(s.platform);
        fp.setSmbiosUuidHash(hash("smbios", s.smbiosUuid));
        fp.setMachineGuidHash(hash("mguid", s.machineGuid));
        fp.setBoardSerialHash(hash("board", s.boardSerial));
        fp.setBiosSerialHash(hash("bios", s.biosSerial));
        fp.setDiskSerialHash(hash("disk", s.diskSerial));
        fp.setCpuBrandHash(hash("cpu", s.cpuBrand));
        fp.setMachineSeedHash("");
        // Trace summary — number of non-empty signal hashes. The values
        // themselves are not logged.
        int primary = 0;
        // Primary covers the four board and install signals, secondary the disk and CPU ones;
        // signals with only a board serial and a CPU brand log primary=1/4 secondary=1/2.
        if (notEmpty(fp.getSmbiosUuidHash())) primary++;
        if (notEmpty(fp.getMachineGuidHash())) primary++;
        if (notEmpty(fp.getBoardSerialHash())) primary++;
        if (notEmpty(fp.getBiosSerialHash())) primary++;
        int secondary = 0;
        if (notEmpty(fp.getDiskSerialHash())) secondary++;
        if (notEmpty(fp.getCpuBrandHash())) secondary++;
        System.err.println("[MyFriends/fingerprint] built v=" + fp.getAlgoVersion()
                + " platform=" + fp.getPlatform()
                + " primary=" + primary + "/4 secondary=" + secondary + "/2");
        return fp;
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    /**
     * The digest input is SALT, the kind label, a zero byte, then the lowercased value, so one
     * value under two kinds hashes differently and case differences in the raw value do not change
     * the result. The 32-byte digest encodes to 43 characters because padding is dropped.
     */
    private static String hash(String kind, String value) {
        // Null and empty both give "", which notEmpty in build then counts as a missing signal.
        if (value == null || value.isEmpty()) return "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(SALT);
            md.update(kind.getBytes(StandardCharsets.UTF_8));
            md.update((byte) 0); // separator
            md.update(value.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().withoutPadding().encodeToString(md.digest());
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    private static String seedHash(byte[] seed) {
        if (seed == null || seed.length == 0) return "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(SALT);
            md.update("seed".getBytes(StandardCharsets.UTF_8));
            md.update((byte) 0);
            md.update(seed);
            return Base64.getEncoder().withoutPadding().encodeToString(md.digest());
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
