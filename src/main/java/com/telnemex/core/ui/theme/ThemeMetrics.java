/*
 * Collects fixed layout sizes, font sizes and stacking values as compile-time int constants, so
 * classes that read them get the values inlined and need recompiling after a change. The icon
 * sizes line up with the grids in IconBitmaps: tab icons are 12 cells square and inline icons 8.
 */
package com.telnemex.core.ui.theme;

/**
 * Layout metrics.
 */
public final class ThemeMetrics {

    // Tab bar
    public static final int TAB_BAR_HEIGHT = 24;
    public static final int ANNOUNCEMENT_BANNER_HEIGHT = 40;

    // Cards
    public static final int CARD_HEIGHT = 28;
    public static final int CARD_PADDING = 4;
    public static final int CARD_SPACING = 3;

    // Content areas
    public static final int LIST_PADDING = 8;
    public static final int CONTENT_PADDING = 8;

    // Buttons
    public static final int BUTTON_HEIGHT = 20;
    public static final int BUTTON_PADDING_H = 10;

    // Input fields
    public static final int INPUT_HEIGHT = 20;
    public static final int INPUT_PADDING_H = 6;

    // Toggle
    public static final int TOGGLE_SIZE = 16;

    // Notification badge
    public static final int BADGE_SIZE = 12;
    public static final int BADGE_TEXT_MIN_SIZE = 8;

    // Font sizes
    public static final int FONT_SIZE = 9;
    public static final int FONT_SIZE_SMALL = 7;
    public static final int FONT_SIZE_LARGE = 11;

    // Border radius
    public static final int ROUNDED_RADIUS = 3;

    // Frame border
    public static final int FRAME_BORDER = 1;

    // Profile window
    public static final int PROFILE_WINDOW_WIDTH = 200;
    public static final int PROFILE_WINDOW_HEIGHT = 240;

    // Mod list window
    public static final int MOD_LIST_WINDOW_HEIGHT = 180;

    // Push notification
    public static final int PUSH_NOTIFICATION_HEIGHT = 24;
    public static final int PUSH_NOTIFICATION_WIDTH = 180;
    public static final int PUSH_NOTIFICATION_MARGIN = 4;

    // Scroll bar
    public static final int SCROLL_BAR_WIDTH = 4;

    // Icon sizes
    public static final int ICON_SIZE_TAB = 12;
    public static final int ICON_SIZE_INLINE = 8;
    public static final int NEWS_IMAGE_SIZE = 32;
    public static final int NEWS_CARD_MIN_HEIGHT = 60;
    public static final int COMPAT_DOT_SIZE = 6;
    /**
     * CLOSE_BUTTON_SIZE equals the 12-wide tab icon size, while the registered close icon grid is
     * 8 wide.
     */
    public static final int CLOSE_BUTTON_SIZE = 12;

    // Tab indicator
    public static final int TAB_INDICATOR_HEIGHT = 2;

    // Z-order
    public static final int Z_OVERLAY = 400;
    /**
     * Stacking values ascend modal 300, overlay 400, tooltip 500, even though they are declared in
     * a different order.
     */
    public static final int Z_MODAL = 300;
    public static final int Z_TOOLTIP = 500;

    /**
     * Private constructor keeps this a constants-only holder.
     */
    private ThemeMetrics() {}
}
