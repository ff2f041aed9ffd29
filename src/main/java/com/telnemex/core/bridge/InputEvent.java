/*
 * Immutable record of one mouse or keyboard input. It is built only through the static factories,
 * which fill the fields that matter for its Type and set the rest to 0 or '\0'. Consumers switch
 * on getType() and then read the matching getters. Mouse events use the coordinates and button.
 * Key presses use the key code, character and modifiers.
 */
package com.telnemex.core.bridge;

public class InputEvent {
    public enum Type {
        MOUSE_CLICK,
        MOUSE_RELEASE,
        MOUSE_DRAG,
        MOUSE_SCROLL,
        KEY_PRESS,
        KEY_RELEASE,
        CHAR_TYPE
    }

    public static final int KEY_ENTER = 257;
    public static final int KEY_TAB = 258;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_LEFT = 263;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_HOME = 268;
    public static final int KEY_END = 269;
    public static final int KEY_DELETE = 261;

    public static final int KEY_A = 65;
    public static final int KEY_C = 67;
    public static final int KEY_V = 86;
    public static final int KEY_X = 88;

    /**
     * Modifier values are separate bits, so they combine with bitwise OR and are tested with AND:
     * Ctrl+Shift is 3, and (3 & MOD_ALT) is 0.
     */
    public static final int MOD_SHIFT = 1;
    public static final int MOD_CTRL = 2;
    public static final int MOD_ALT = 4;

    private final Type type;
    private final int x;
    private final int y;
    private final int button;
    private final int keyCode;
    private final char character;
    private final int scrollDelta;
    private final int modifiers;

    private InputEvent(Type type, int x, int y, int button, int keyCode, char character, int scrollDelta, int modifiers) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.button = button;
        this.keyCode = keyCode;
        this.character = character;
        this.scrollDelta = scrollDelta;
        this.modifiers = modifiers;
    }

    public static InputEvent mouseClick(int x, int y, int button) {
        return new InputEvent(Type.MOUSE_CLICK, x, y, button, 0, '\0', 0, 0);
    }

    public static InputEvent mouseRelease(int x, int y, int button) {
        return new InputEvent(Type.MOUSE_RELEASE, x, y, button, 0, '\0', 0, 0);
    }

    public static InputEvent mouseDrag(int x, int y, int button) {
        return new InputEvent(Type.MOUSE_DRAG, x, y, button, 0, '\0', 0, 0);
    }

    /**
     * The scroll amount is stored in scrollDelta and button stays 0, so getButton() carries
     * nothing for scroll events.
     */
    public static InputEvent mouseScroll(int x, int y, int delta) {
        return new InputEvent(Type.MOUSE_SCROLL, x, y, 0, 0, '\0', delta, 0);
    }

    /**
     * Modifiers are 0 here; only the three-argument keyPress records Shift, Ctrl or Alt, and
     * keyRelease and charType record none.
     */
    public static InputEvent keyPress(int keyCode, char character) {
        return new InputEvent(Type.KEY_PRESS, 0, 0, 0, keyCode, character, 0, 0);
    }

    public static InputEvent keyPress(int keyCode, char character, int modifiers) {
        return new InputEvent(Type.KEY_PRESS, 0, 0, 0, keyCode, character, 0, modifiers);
    }

    public static InputEvent keyRelease(int keyCode) {
        return new InputEvent(Type.KEY_RELEASE, 0, 0, 0, keyCode, '\0', 0, 0);
    }

    /**
     * Only the character is set and keyCode is 0, so the KEY_* constants are meaningful only on
     * key events.
     */
    public static InputEvent charType(char character) {
        return new InputEvent(Type.CHAR_TYPE, 0, 0, 0, 0, character, 0, 0);
    }

    public Type getType() {
        return type;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getButton() {
        return button;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public char getCharacter() {
        return character;
    }

    public int getScrollDelta() {
        return scrollDelta;
    }

    public int getModifiers() {
        return modifiers;
    }
}
