package com.telnemex.protocol.enums;

public enum LoaderType {
    FORGE, NEOFORGE, FABRIC;

    /**
     * Null or unknown input falls back to FORGE. Matching ignores case.
     */
    public static LoaderType fromString(String value) {
        if (value == null) return FORGE;
        for (LoaderType lt : values()) {
            if (lt.name().equalsIgnoreCase(value)) return lt;
        }
        return FORGE;
    }
}
