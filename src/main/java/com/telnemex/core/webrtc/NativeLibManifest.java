package com.telnemex.core.webrtc;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Map;

/**
 * Gson-parsed view of the native-lib manifest: an ABI version plus one entry
 * per platform key.
 *
 * <p>This DTO is plain data.
 */
public final class NativeLibManifest {

    /** ABI version this manifest was generated for. */
    public int abiVersion;

    /** Platform key ({@link NativeAbi#platformKey()} output) → library metadata. */
    public Map<String, Entry> platforms;

    /** Per-platform entry: where to fetch the lib + how to verify it. */
    public static final class Entry {
        /** Download location of the library. */
        public String url;
        /** SHA-256 hex digest of the library bytes. */
        public String sha256;
        /** Expected file size in bytes. */
        public long size;
    }

    /** Resolve the entry for the given platform key, or null if absent. */
    public Entry entryFor(String platformKey) {
        // Gson leaves platforms null when the JSON has no "platforms" field, so a parsed manifest
        // can reach here without a map.
        if (platforms == null || platformKey == null) return null;
        return platforms.get(platformKey);
    }

    /**
     * Parse a manifest from JSON text. Returns null for null/empty or
     * malformed input.
     */
    public static NativeLibManifest fromJson(String json) {
        if (json == null || json.isEmpty()) return null;
        try {
            Gson gson = new Gson();
            // Fields absent from the JSON keep Java defaults (abiVersion 0, platforms null, size
            // 0), so callers must check them.
            return gson.fromJson(json, NativeLibManifest.class);
        } catch (JsonSyntaxException ex) {
            // Only syntax errors are mapped to null here.
            return null;
        }
    }
}
