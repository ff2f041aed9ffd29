package com.telnemex.core.network.world;

import com.telnemex.protocol.dto.WorldSessionItem;

/**
 * Helper that decides whether two world sessions are compatible enough
 * to attempt an attach.
 */
public final class WorldCompatibilityChecker {

    private WorldCompatibilityChecker() {}

    /**
     * Compatible only when both pack hashes are present and equal and
     * the Minecraft version and loader match. The license values are
     * not compared.
     */
    public static boolean isCompatible(String selfMc, String selfLoader,
                                       int selfLicense, String selfHash,
                                       String otherMc, String otherLoader,
                                       int otherLicense, String otherHash) {
        // Both hashes must be non-null and non-empty. A missing hash on either side means
        // incompatible, even when version and loader match.
        if (!isBlank(selfHash) && !isBlank(otherHash)) {
            // Two null versions or two null loaders count as matching.
            return equalsSafe(selfMc, otherMc)
                && equalsSafe(selfLoader, otherLoader)
                && selfHash.equals(otherHash);
        }
        return false;
    }

    /** Convenience overload taking a {@link WorldSessionItem} as the
     *  "other" party. */
    public static boolean isCompatible(String selfMc, String selfLoader,
                                       int selfLicense, String selfHash,
                                       WorldSessionItem session) {
        // A null session is never compatible.
        if (session == null) return false;
        return isCompatible(selfMc, selfLoader, selfLicense, selfHash,
            session.getMcVersion(), session.getLoaderType(),
            session.getLicenseType(), session.getPackExactHash());
    }

    private static boolean isBlank(String s) {
        // Only null or empty counts as blank. A whitespace-only hash passes and is compared as-is.
        return s == null || s.isEmpty();
    }

    private static boolean equalsSafe(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
