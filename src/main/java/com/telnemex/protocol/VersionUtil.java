/*
 * Converts between major.minor.patch versions and one packed int. The int form is major*10000 +
 * minor*100 + patch.
 */
package com.telnemex.protocol;

public final class VersionUtil {

    private VersionUtil() {}

    /**
     * Minor and patch must stay between 0 and 99, or the digit groups overlap and different
     * versions share one int. Example: (1,1,1) gives 10101.
     */
    public static int semverToInt(int major, int minor, int patch) {
        return major * 10000 + minor * 100 + patch;
    }

    /**
     * Reverses semverToInt: 10101 gives [1, 1, 1].
     */
    public static int[] intToSemver(int version) {
        int major = version / 10000;
        int remainder = version % 10000;
        int minor = remainder / 100;
        int patch = remainder % 100;
        return new int[]{major, minor, patch};
    }

    public static String intToSemverString(int version) {
        int[] parts = intToSemver(version);
        return parts[0] + "." + parts[1] + "." + parts[2];
    }

    /**
     * Returns 0 for null, empty or any non-numeric part. Missing parts count as 0, so "1.2" gives
     * 10200, and parts after the third are ignored.
     */
    public static int parseSemver(String semver) {
        if (semver == null || semver.isEmpty()) return 0;
        String[] parts = semver.split("\\.");
        int major = 0, minor = 0, patch = 0;
        try {
            if (parts.length >= 1) major = Integer.parseInt(parts[0]);
            if (parts.length >= 2) minor = Integer.parseInt(parts[1]);
            if (parts.length >= 3) patch = Integer.parseInt(parts[2]);
        } catch (NumberFormatException e) {
            return 0;
        }
        return semverToInt(major, minor, patch);
    }
}
