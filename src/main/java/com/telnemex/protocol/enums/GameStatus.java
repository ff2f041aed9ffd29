/*
 * Lists the game status values and parses them from text.
 */
package com.telnemex.protocol.enums;

public enum GameStatus {
    MAIN_MENU, IN_WORLD, ON_SERVER;

    /**
     * Matching ignores case. Null or unknown text gives MAIN_MENU, so callers always get a value.
     */
    public static GameStatus fromString(String value) {
        if (value == null) return MAIN_MENU;
        for (GameStatus gs : values()) {
            if (gs.name().equalsIgnoreCase(value)) return gs;
        }
        return MAIN_MENU;
    }
}
