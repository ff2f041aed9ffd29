/*
 * Lists the sort orders for a directory listing and parses them from text.
 */
package com.telnemex.protocol.enums;

public enum DirectorySort {
    ONLINE_FIRST, LAST_SEEN, NAME, COMPAT_FIRST;

    /**
     * Matching ignores case. Null or unknown input falls back to ONLINE_FIRST and never to null.
     */
    public static DirectorySort fromString(String value) {
        if (value == null) return ONLINE_FIRST;
        for (DirectorySort ds : values()) {
            if (ds.name().equalsIgnoreCase(value)) return ds;
        }
        return ONLINE_FIRST;
    }
}
