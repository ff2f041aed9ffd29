/*
 * Collects a game version, loader type, loader major version and mods through chained setters,
 * then build() sorts a copy of the mods and hashes two pipe-delimited strings with SHA-256. The
 * exact hash covers every field plus each mod's id@version. The modset hash leaves out the loader
 * major version and all mod versions, so packs differing only in those share it. Both hashes and
 * the mod count are returned in the immutable nested PackFingerprint.
 */
package com.telnemex.core.fingerprint;

import com.telnemex.core.bridge.InstalledMod;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Builds pack fingerprints.
 * İki hash üretir: exact ve modset.
 */
public class PackFingerprintBuilder {
    
    private String mcVersion;
    private String loaderType;
    private int loaderVersionMajor;
    /**
     * Keeps insertion order and any duplicates; build() never clears it, so a reused builder
     * hashes earlier mods too.
     */
    private final List<InstalledMod> mods = new ArrayList<>();
    
    public PackFingerprintBuilder setMcVersion(String mcVersion) {
        this.mcVersion = mcVersion;
        return this;
    }
    
    public PackFingerprintBuilder setLoaderType(String loaderType) {
        this.loaderType = loaderType;
        return this;
    }
    
    public PackFingerprintBuilder setLoaderVersionMajor(int major) {
        this.loaderVersionMajor = major;
        return this;
    }
    
    public PackFingerprintBuilder addMod(InstalledMod mod) {
        this.mods.add(mod);
        return this;
    }
    
    public PackFingerprintBuilder addMods(List<InstalledMod> mods) {
        this.mods.addAll(mods);
        return this;
    }
    
    public PackFingerprint build() {
        List<InstalledMod> sorted = new ArrayList<>(mods);
        // Sorting by id, then version, makes both hashes independent of the order mods were added;
        // a null id or version throws NullPointerException here.
        Collections.sort(sorted, new Comparator<InstalledMod>() {
            @Override
            public int compare(InstalledMod a, InstalledMod b) {
                int cmp = a.getId().compareTo(b.getId());
                if (cmp != 0) return cmp;
                return a.getVersion().compareTo(b.getVersion());
            }
        });
        
        // Exact pack hash
        StringBuilder exactInput = new StringBuilder();
        // A null field becomes an empty string, so null and "" hash identically.
        exactInput.append(mcVersion != null ? mcVersion : "");
        exactInput.append("|");
        exactInput.append(loaderType != null ? loaderType : "");
        exactInput.append("|");
        exactInput.append(loaderVersionMajor);
        exactInput.append("|");
        
        for (InstalledMod mod : sorted) {
            exactInput.append(mod.getId()).append("@").append(mod.getVersion()).append(",");
        }
        
        // Modset hash (ID'ler sorted, versiyon yok)
        StringBuilder modsetInput = new StringBuilder();
        modsetInput.append(mcVersion != null ? mcVersion : "");
        modsetInput.append("|");
        modsetInput.append(loaderType != null ? loaderType : "");
        modsetInput.append("|");
        
        for (InstalledMod mod : sorted) {
            // Same mods give "1.20|fabric|a,b,", whatever their versions.
            modsetInput.append(mod.getId()).append(",");
        }
        
        String exactHash = sha256Hex(exactInput.toString());
        String modsetHash = sha256Hex(modsetInput.toString());
        
        // The count is taken before hashing and includes duplicates, which also appear twice in
        // both inputs.
        return new PackFingerprint(exactHash, modsetHash, mods.size());
    }
    
    private static String sha256Hex(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Each signed byte prints as exactly two lowercase hex digits, giving a
                // 64-character digest.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is rethrown unchecked.
            throw new RuntimeException("SHA-256 not available", e);
        }
    }
    
    public static class PackFingerprint {
        private final String packExactHash;
        private final String packModsetHash;
        private final int modCount;
        
        public PackFingerprint(String packExactHash, String packModsetHash, int modCount) {
            this.packExactHash = packExactHash;
            this.packModsetHash = packModsetHash;
            this.modCount = modCount;
        }
        
        public String getPackExactHash() {
            return packExactHash;
        }
        
        public String getPackModsetHash() {
            return packModsetHash;
        }
        
        public int getModCount() {
            return modCount;
        }
    }
}
