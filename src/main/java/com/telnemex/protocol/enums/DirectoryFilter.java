/*
 * Lists the filter choices for a directory listing and parses them from text.
 */
package com.telnemex.protocol.enums;

public enum DirectoryFilter {
    ALL, GREEN_ONLY, TEAL_ONLY, CYAN_ONLY, YELLOW_ONLY, RED_ONLY;

    /**
     * Matching ignores case. Null or unrecognised text gives ALL, so this never returns null.
     */
    public static DirectoryFilter fromString(String value) {
        if (value == null) return ALL;
        for (DirectoryFilter df : values()) {
            if (df.name().equalsIgnoreCase(value)) return df;
        }
        return ALL;
    }
}
