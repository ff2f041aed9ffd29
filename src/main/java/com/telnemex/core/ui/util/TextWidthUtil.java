package com.telnemex.core.ui.util;

import com.telnemex.core.bridge.UiCanvas;

/**
 * Text width measurement that never reports less than a per-character estimate,
 * so callers can use it for positioning and truncation without under-reserving space.
 */
public final class TextWidthUtil {

    private TextWidthUtil() {}

    /**
     * Measure the width of a string using the provided canvas, returning a value
     * that errs on the conservative (wider) side so callers never under-reserve space.
     */
    public static int safeMeasure(UiCanvas g, String text) {
        if (text == null || text.isEmpty()) return 0;
        // With no canvas, the result is the estimate alone.
        int canvasWidth = g != null ? g.measureTextWidth(text) : 0;
        int heuristicWidth = estimateWidth(text);
        // Never below the estimate. For "Hi", the estimate is 6 + 3 = 9, so a canvas reading of 8
        // still returns 9.
        return Math.max(canvasWidth, heuristicWidth);
    }

    /**
     * Conservative character-width estimate used when canvas measurement is unavailable
     * or under-reports. Errs on the wide side so text is never squeezed into neighbors.
     */
    public static int estimateWidth(String text) {
        if (text == null || text.isEmpty()) return 0;
        int width = 0;
        // Counts UTF-16 chars, so a surrogate pair adds two default widths, 12.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            width += estimateCharWidth(c);
        }
        return width;
    }

    /**
     * Space is 4, narrow glyphs 3, f, t, r and k are 5, and everything else, including non-ASCII,
     * is 6.
     */
    private static int estimateCharWidth(char c) {
        switch (c) {
            case ' ': return 4;
            case 'i': case 'l': case '|':
            case '!': case ':': case ';':
            case '.': case ',': case '\'':
            case '(': case ')': case '[': case ']':
            case 'I': case '`': return 3;
            case 'f': case 't': case 'r': case 'k': return 5;
            default: return 6;
        }
    }
}
