/*
 * Holds the last known pointer position in shared volatile fields; -1 marks an unknown position,
 * for which isInside returns false.
 */
package com.telnemex.core.bridge;

public final class MouseState {
    private MouseState() {}

    public static volatile int x = -1;
    public static volatile int y = -1;

    public static void update(int mouseX, int mouseY) {
        x = mouseX;
        y = mouseY;
    }

    public static boolean isInside(int rx, int ry, int rw, int rh) {
        int mx = x;
        int my = y;
        if (mx < 0 || my < 0) return false;
        // The bounds are half-open: with rx=10 and rw=5, x values 10 to 14 match.
        return mx >= rx && mx < rx + rw && my >= ry && my < ry + rh;
    }
}
