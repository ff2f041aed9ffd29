/*
 * Builds a fixed set of named 1-bit icons once, in the static initializer, by turning square grids
 * of characters into byte masks and storing them in a shared map. Each grid passes through
 * register, which checks its shape, encodes '1' as 1 and every other character as 0, and wraps the
 * result in an Icon. Callers then look icons up by name with get or has and query pixels through
 * isFilled. The map is filled during class initialization and only read afterwards, so a malformed
 * grid surfaces as a failure to initialize the class rather than at lookup time.
 */
package com.telnemex.core.ui.theme;

import java.util.HashMap;
import java.util.Map;

/**
 * Tiny 1-bit pixel-art icons, stored as ASCII art.
 *
 * <p>Each icon is a square grid where '1' = filled pixel and any other character = transparent.
 * The grid is stored row-major; every row must be exactly as long as the icon size.
 *
 * <p>Icons are registered by name.
 */
public final class IconBitmaps {

    /** A single 1-bit icon mask. */
    public static final class Icon {
        /** Width and height in pixels (icons are square). */
        public final int size;
        /** 1 = filled, 0 = transparent. Row-major: index = y * size + x. */
        public final byte[] mask;

        /**
         * Takes the mask as given; isFilled expects at least size * size entries laid out row by
         * row, which register always supplies.
         */
        public Icon(int size, byte[] mask) {
            this.size = size;
            this.mask = mask;
        }

        /**
         * Reports whether pixel (x, y) is set; for a size-12 icon, isFilled(3, 2) reads mask[2 *
         * 12 + 3], index 27.
         */
        public boolean isFilled(int x, int y) {
            // Coordinates outside 0..size-1 count as transparent instead of indexing past the row
            // or the array, so callers can probe near the edges without their own checks.
            if (x < 0 || x >= size || y < 0 || y >= size) return false;
            return mask[y * size + x] != 0;
        }
    }

    /**
     * Name-to-icon table shared by every lookup. It is written only through register from the
     * static initializer, and the JVM finishes class initialization before any thread can call get
     * or has, so later reads see the complete map.
     */
    private static final Map<String, Icon> REGISTRY = new HashMap<>();

    static {
        // ── Tab icons (12x12) ─────────────────────────────────────────
        register("players", 12, new String[]{
            "............",
            "....1111....",
            "...111111...",
            "...111111...",
            "....1111....",
            "............",
            "...111111...",
            "..11.11.11..",
            ".11..11..11.",
            ".11..11..11.",
            "............",
            "............"
        });

        register("friends", 12, new String[]{
            "............",
            "....11..11..",
            "...1111.11..",
            "...11111111.",
            "....111111..",
            ".....1111...",
            "......11....",
            "............",
            "............",
            "............",
            "............",
            "............"
        });

        register("messages", 12, new String[]{
            "............",
            ".1111111111.",
            ".1........1.",
            ".1........1.",
            ".1........1.",
            ".1........1.",
            ".1111111111.",
            "....11......",
            "...11.......",
            "..11........",
            "............",
            "............"
        });

        register("news", 12, new String[]{
            "............",
            ".1111111111.",
            ".1........1.",
            ".1.11111..1.",
            ".1........1.",
            ".1.11111..1.",
            ".1........1.",
            ".1.1111...1.",
            ".1........1.",
            ".1........1.",
            ".1111111111.",
            "............"
        });

        register("settings", 12, new String[]{
            "............",
            "....1111....",
            "...1....1...",
            "..1.11.1..1.",
            ".1.1111.1.1.",
            "11.111111.11",
            "11.111111.11",
            ".1.1111.1.1.",
            "..1.11.1..1.",
            "...1....1...",
            "....1111....",
            "............"
        });

        // ── Chat status icons (8x8) ────────────────────────────────────
        register("check", 8, new String[]{
            "........",
            ".......1",
            "......11",
            ".....11.",
            "1...11..",
            ".1.11...",
            "..11....",
            "........"
        });

        register("double_check", 8, new String[]{
            "........",
            "....1..1",
            "...1..11",
            "..1..11.",
            "1.1.11..",
            ".111....",
            "..1.....",
            "........"
        });

        // ── Reaction / action icons (8x8) ─────────────────────────────
        register("thumb_up", 8, new String[]{
            "...11...",
            "...1.1..",
            "...1.1..",
            ".111.1..",
            ".1...1..",
            ".111111.",
            ".111111.",
            "........"
        });

        register("thumb_down", 8, new String[]{
            "........",
            ".111111.",
            ".111111.",
            ".1...1..",
            ".111.1..",
            "...1.1..",
            "...1.1..",
            "...11..."
        });

        register("heart", 8, new String[]{
            "........",
            ".11..11.",
            "11111111",
            "11111111",
            ".111111.",
            "..1111..",
            "...11...",
            "........"
        });

        register("close", 8, new String[]{
            "........",
            ".1....1.",
            "..1..1..",
            "...11...",
            "...11...",
            "..1..1..",
            ".1....1.",
            "........"
        });

        register("arrow_back", 8, new String[]{
            "........",
            "...1....",
            "..11....",
            ".1111111",
            ".1111111",
            "..11....",
            "...1....",
            "........"
        });

        register("arrow_send", 8, new String[]{
            "........",
            "....1...",
            "....11..",
            "1111111.",
            "1111111.",
            "....11..",
            "....1...",
            "........"
        });

        register("arrow_left", 8, new String[]{
            "........",
            "...11...",
            "..11....",
            ".11.....",
            ".11.....",
            "..11....",
            "...11...",
            "........"
        });

        register("arrow_right", 8, new String[]{
            "........",
            "...11...",
            "....11..",
            ".....11.",
            ".....11.",
            "....11..",
            "...11...",
            "........"
        });

        register("compat_dot", 8, new String[]{
            "........",
            "..1111..",
            ".111111.",
            ".111111.",
            ".111111.",
            ".111111.",
            "..1111..",
            "........"
        });

        register("message", 8, new String[]{
            "........",
            "11111111",
            "11.11.11",
            "1.1..1.1",
            "1...11.1",
            "1......1",
            "11111111",
            "........"
        });

        register("block", 8, new String[]{
            "........",
            "..1111..",
            ".11..11.",
            ".111.11.",
            ".11.111.",
            ".11..11.",
            "..1111..",
            "........"
        });

        register("report", 8, new String[]{
            ".1......",
            ".11111..",
            ".1...11.",
            ".1...11.",
            ".11111..",
            ".1......",
            ".1......",
            ".1......"
        });

        register("more_vert", 8, new String[]{
            "........",
            "...11...",
            "...11...",
            "........",
            "...11...",
            "...11...",
            "........",
            "...11..."
        });

        register("online_dot", 8, new String[]{
            "........",
            "........",
            "...11...",
            "..1111..",
            "..1111..",
            "...11...",
            "........",
            "........"
        });
    }

    /**
     * Converts one ASCII grid to an Icon and stores it under name; it runs only while the class
     * initializes, so any exception thrown here makes the whole class unusable.
     */
    private static void register(String name, int size, String[] rows) {
        // Row count is checked before allocating, so a grid of the wrong height fails with a
        // message naming the icon instead of an index error.
        if (rows.length != size) {
            throw new IllegalStateException(
                "Icon " + name + ": expected " + size + " rows, got " + rows.length);
        }
        // One byte per pixel, row-major: a size-8 icon gets 64 entries, with row y starting at
        // index y * 8.
        byte[] mask = new byte[size * size];
        for (int y = 0; y < size; y++) {
            String row = rows[y];
            // Each row must be exactly size characters; a longer row would be silently cut off and
            // a shorter one would make charAt throw, so both cases are reported here with the icon
            // name and row.
            if (row.length() != size) {
                throw new IllegalStateException(
                    "Icon " + name + " row " + y + ": expected " + size + " chars, got " + row.length());
            }
            for (int x = 0; x < size; x++) {
                char c = row.charAt(x);
                // Only the character '1' marks a filled pixel; '.', spaces or any other character
                // become 0.
                mask[y * size + x] = (byte) (c == '1' ? 1 : 0);
            }
        }
        // A second registration with the same name replaces the earlier icon, since HashMap.put
        // overwrites.
        REGISTRY.put(name, new Icon(size, mask));
    }

    /** Get an icon by name, or null if not registered. */
    public static Icon get(String name) {
        // A null name returns null without touching the map; otherwise a null result means no icon
        // was registered under that name.
        if (name == null) return null;
        return REGISTRY.get(name);
    }

    /** Check if an icon is registered. */
    public static boolean has(String name) {
        // Same null handling as get: a null name is never reported as registered.
        return name != null && REGISTRY.containsKey(name);
    }

    private IconBitmaps() {}
}
