/*
 * Twelve category constants with a parser that returns null, rather than a default, for text it
 * can't match.
 */
package com.telnemex.protocol.enums;

/** Log container categories. */
public enum LogContainer {
    ACCOUNT, FRIENDS, MESSAGES, BLOCKS, NEWS, SETTINGS, SUPPORT, WORLD, RELAY, NETWORK, SYSTEM, CLIENT;

    /**
     * Matching ignores case, so "world" gives WORLD. Callers must handle null.
     */
    public static LogContainer fromString(String value) {
        if (value == null) return null;
        for (LogContainer c : values()) {
            if (c.name().equalsIgnoreCase(value)) return c;
        }
        return null;
    }
}
