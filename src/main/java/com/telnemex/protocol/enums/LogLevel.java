/*
 * Two severities with a case-insensitive parser that returns null on no match.
 */
package com.telnemex.protocol.enums;

/** Log severity levels. */
public enum LogLevel {
    INFO, ERROR;

    /**
     * "error" yields ERROR. Null or any other text, "warn" for example, yields null.
     */
    public static LogLevel fromString(String value) {
        if (value == null) return null;
        for (LogLevel l : values()) {
            if (l.name().equalsIgnoreCase(value)) return l;
        }
        return null;
    }
}
