/*
 * Lists compatibility result codes and parses them from text, with RED as the catch-all.
 */
package com.telnemex.protocol.enums;

public enum CompatCode {
    RED, YELLOW, GREEN, CYAN_MODS_DIFFER, TEAL_VERSIONS_DIFFER, LOADER_VERSION_DIFFERS;

    /**
     * Matching ignores case, so "green" yields GREEN. Null or unknown text yields RED.
     */
    public static CompatCode fromString(String value) {
        if (value == null) return RED;
        for (CompatCode cc : values()) {
            if (cc.name().equalsIgnoreCase(value)) return cc;
        }
        return RED;
    }
}
