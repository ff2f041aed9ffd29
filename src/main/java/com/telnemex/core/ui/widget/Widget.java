/*
 * Holds a widget's box and flags and routes input down a tree of children. Subclasses draw in
 * render, place children in layout and override onInput to consume events. The first child that
 * returns true stops the walk, so one event reaches at most one consuming branch. The enabled and
 * hovered flags are only stored here; routing ignores them.
 */
package com.telnemex.core.ui.widget;

import com.telnemex.core.bridge.InputEvent;
import com.telnemex.core.bridge.UiCanvas;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every screen, dialog and widget: bounds, visibility, enabled and hover state, child
 * widgets, and input routing. Input enters through {@link #handleInput}, which passes it to
 * {@link #onInput} while the widget is visible; by default onInput offers it to the children, the
 * last (topmost) first. A true result means the event was consumed.
 */
public abstract class Widget {

    protected int x;
    protected int y;
    protected int width;
    protected int height;
    protected boolean visible = true;
    /**
     * Not checked by the base routing; subclasses decide what a disabled widget ignores.
     */
    protected boolean enabled = true;
    protected boolean hovered;
    /**
     * Order matters: children added later get input first.
     */
    protected final List<Widget> children = new ArrayList<>();
    /**
     * Stored only; nothing in the base class reads it.
     */
    private boolean focused;

    public abstract void render(UiCanvas canvas);

    /** Drawn after every screen's render, for tooltips and modals that sit on top. */
    public void renderOverlay(UiCanvas canvas) {
    }

    /** Positions children; the base widget has none of its own to place. */
    public void layout() {
    }

    /**
     * Routes an event to this widget. A hidden widget consumes nothing; otherwise the event goes to
     * onInput wherever the pointer is, so widgets can react to clicks outside or to drags.
     */
    public boolean handleInput(InputEvent event) {
        // A hidden widget also hides its whole subtree from input, since its children are reached
        // only through onInput.
        if (!visible) return false;
        return onInput(event);
    }

    protected boolean onInput(InputEvent event) {
        // Walks backwards, so the last-added child gets the first chance and can shadow the ones
        // added before it.
        for (int i = children.size() - 1; i >= 0; i--) {
            if (children.get(i).handleInput(event)) return true;
        }
        return false;
    }

    /** Half-open test: the right and bottom edges count as outside. */
    public boolean containsPoint(int px, int py) {
        // A widget at x 10 with width 20 holds px 10 to 29; px 30 is outside.
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    /**
     * Does not call layout; callers re-layout children after moving or resizing.
     */
    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public boolean isFocused() { return focused; }
    public void setFocused(boolean focused) { this.focused = focused; }
    public int getX() { return x; }
    public void setX(int x) { this.x = x; }
    public int getY() { return y; }
    public void setY(int y) { this.y = y; }
    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
}
