/*
 * Holds the UI palette as int constants in ARGB order, with alpha in the top byte, so 0xFF2B2B2B
 * is fully opaque and 0x80000000 is black at alpha 128, about half coverage. Many names share one
 * value, such as ACCENT, BORDER_FOCUSED, TOGGLE_ON and GOLD_PRIMARY, but each is its own literal,
 * so changing one leaves the others untouched. Because every field is a static final int with a
 * constant initializer, Java inlines the values into the classes that read them, and those classes
 * must be recompiled after a change.
 */
package com.telnemex.core.ui.theme;

/**
 * Color palette.
 * All colors are ARGB integers.
 */
public final class ThemeColors {

    // Backgrounds
    public static final int BACKGROUND = 0xFF2B2B2B;
    /**
     * Literals with alpha 0xFF exceed Integer.MAX_VALUE and so are negative ints; extract channels
     * with an unsigned shift, for example (BACKGROUND_DARK >>> 24) & 0xFF gives 255.
     */
    public static final int BACKGROUND_DARK = 0xFF202020;
    public static final int BACKGROUND_LIGHT = 0xFF353535;

    // Panels / Cards
    public static final int CARD_BG = 0xFF3C3C3C;
    public static final int CARD_INNER = 0xFF464646;

    // Borders
    public static final int BORDER = 0xFF555555;
    /**
     * Same value as ACCENT and INPUT_FOCUS_BORDER, so focused frames share the accent hue.
     */
    public static final int BORDER_FOCUSED = 0xFF26C6DA;

    // Accent
    public static final int ACCENT = 0xFF26C6DA;
    public static final int ACCENT_HOVER = 0xFF4DD0E1;
    public static final int ACCENT_PRESSED = 0xFF00ACC1;

    // Text
    public static final int TEXT_PRIMARY = 0xFFFFFFFF;
    public static final int TEXT_SECONDARY = 0xFFAAAAAA;
    public static final int TEXT_DISABLED = 0xFF666666;

    // Semantic text colors
    public static final int DISCRIMINATOR = 0xFF888888;
    /**
     * Equal to TEXT_DARK, but the two are separate literals.
     */
    public static final int TEXT_ON_ACCENT = 0xFF0A2A2E;
    public static final int TEXT_DARK = 0xFF0A2A2E;

    // Tab bar
    public static final int TAB_BAR_BG = 0xFF202020;
    public static final int TAB_ACTIVE_BG = 0xFF3C3C3C;
    public static final int TAB_ACTIVE_TEXT = 0xFFFFFFFF;
    public static final int TAB_INACTIVE_BG = 0xFF2B2B2B;
    public static final int TAB_INACTIVE_TEXT = 0xFFAAAAAA;
    public static final int TAB_INDICATOR = 0xFF26C6DA;
    /**
     * TAB_ACTIVE and TAB_INACTIVE hold the same values as TAB_ACTIVE_BG and TAB_INACTIVE_BG, so
     * tabs drawn with either name currently look alike.
     */
    public static final int TAB_ACTIVE = 0xFF3C3C3C;
    public static final int TAB_INACTIVE = 0xFF2B2B2B;

    // Buttons
    public static final int BUTTON_ADD = 0xFF66BB6A;
    public static final int BUTTON_ADD_HOVER = 0xFF81C784;
    public static final int BUTTON_REMOVE = 0xFFEF5350;
    public static final int BUTTON_REMOVE_HOVER = 0xFFE57373;
    public static final int BUTTON_DISABLED = 0xFF555555;
    public static final int WARNING = 0xFFFB8C00;
    public static final int BUTTON_REPORT = 0xFF8B1A3B;
    public static final int BUTTON_FRIEND_ADD = 0xFF66BB6A;
    public static final int BUTTON_FRIEND_REMOVE = 0xFFEF5350;

    // Compatibility
    public static final int COMPAT_GREEN = 0xFF66BB6A;
    public static final int COMPAT_TEAL = 0xFF009688;
    public static final int COMPAT_CYAN = 0xFF26C6DA;
    public static final int COMPAT_YELLOW = 0xFFFFD54F;
    /**
     * License colors reuse the green and yellow of the compatibility set.
     */
    public static final int LICENSE_LICENSED = 0xFF66BB6A;
    public static final int LICENSE_PIRATE = 0xFFFFD54F;
    public static final int COMPAT_RED = 0xFFEF5350;
    public static final int COMPAT_ORANGE = 0xFFFFA726;

    // Semantic aliases for compatibility/license colors
    public static final int GREEN = 0xFF66BB6A;
    /**
     * GREEN through RED and the COMPAT_FULL, COMPAT_PARTIAL and COMPAT_NONE trio repeat the
     * compatibility values: full matches COMPAT_GREEN, partial COMPAT_YELLOW and none COMPAT_RED.
     */
    public static final int TEAL = 0xFF009688;
    public static final int CYAN = 0xFF26C6DA;
    public static final int YELLOW = 0xFFFFD54F;
    public static final int RED = 0xFFEF5350;
    public static final int COMPAT_FULL = 0xFF66BB6A;
    public static final int COMPAT_PARTIAL = 0xFFFFD54F;
    public static final int COMPAT_NONE = 0xFFEF5350;

    // Online status
    public static final int ONLINE = 0xFF66BB6A;
    public static final int OFFLINE = 0xFF888888;
    public static final int ONLINE_DOT = 0xFF66BB6A;
    public static final int OFFLINE_DOT = 0xFF888888;

    // Inputs
    public static final int INPUT_BG = 0xFF252525;
    public static final int INPUT_BORDER = 0xFF555555;
    public static final int INPUT_FOCUS_BORDER = 0xFF26C6DA;

    // Selection
    public static final int SELECTION_BG = 0x6626C6DA;

    // Scrollbar
    public static final int SCROLL_BG = 0xFF2B2B2B;
    public static final int SCROLL_THUMB = 0xFF666666;
    public static final int SCROLL_THUMB_HOVER = 0xFF888888;

    // Notification badge
    public static final int BADGE_BG = 0xFFEF5350;
    public static final int BADGE_TEXT = 0xFFFFFFFF;

    // Shadow
    public static final int SHADOW = 0x80000000;

    // Overlay
    public static final int OVERLAY_BG = 0xAA000000;

    // Toggle switch
    public static final int TOGGLE_ON = 0xFF26C6DA;
    public static final int TOGGLE_OFF = 0xFF555555;
    public static final int TOGGLE_KNOB = 0xFFFFFFFF;

    // Announcement
    public static final int ANNOUNCEMENT_BG = 0xFF3C3C3C;

    // Push notification
    public static final int PUSH_BG = 0xFF3C3C3C;
    public static final int PUSH_BORDER = 0xFF26C6DA;

    // Card background (alias for semantic clarity)
    public static final int CARD = 0xFF3C3C3C;

    // Gold-named accent colors (same hues as the accent palette)
    public static final int GOLD_PRIMARY = 0xFF26C6DA;
    /**
     * Among the gold names only GOLD_DARK has a value found nowhere else in the palette;
     * GOLD_PRIMARY and TEXT_GOLD equal ACCENT, and GOLD_LIGHT equals ACCENT_HOVER.
     */
    public static final int GOLD_DARK    = 0xFF00838F;
    public static final int GOLD_LIGHT   = 0xFF4DD0E1;
    public static final int TEXT_GOLD    = 0xFF26C6DA;

    // Filter states
    public static final int FILTER_ALL = 0xFFFFFFFF;
    public static final int FILTER_ACTIVE = 0xFF26C6DA;

    /**
     * Private constructor: the class only carries constants and cannot be instantiated from
     * outside.
     */
    private ThemeColors() {}
}
