package com.telnemex.protocol.enums;

/** Log entry source identifying which component produced the entry. */
public enum LogSource {
    CLIENT, BACKEND, RELAY;

    /**
     * Null or unknown names give null. Matching ignores case.
     */
    public static LogSource fromString(String value) {
        if (value == null) return null;
        for (LogSource s : values()) {
            if (s.name().equalsIgnoreCase(value)) return s;
        }
        return null;
    }
}
