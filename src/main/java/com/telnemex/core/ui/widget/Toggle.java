/*
 * Draws an on/off switch and flips its state on click. render draws a rounded track and a knob
 * inset 2px, at the right end when on and the left end when off. onInput toggles only for an
 * enabled widget clicked inside its bounds, then runs the callback. setOn changes state without
 * running the callback.
 */
package com.telnemex.core.ui.widget;

import com.telnemex.core.bridge.InputEvent;
import com.telnemex.core.bridge.UiCanvas;

/**
 * Toggle switch: a rounded track with a white knob on the left (off) or right (on).
 */
public class Toggle extends Widget {
    private boolean on;
    private Runnable onChange;

    public Toggle(boolean on, Runnable onChange) {
        this.on = on;
        this.onChange = onChange;
        this.width = 32;
        this.height = 16;
    }

    @Override
    public void render(UiCanvas canvas) {
        if (!visible) return;

        // Track
        int trackColor = on ? -14235942 : -11184811;
        // Half the height as radius makes the track's ends semicircular.
        int trackRadius = height / 2;
        canvas.drawRoundedRect(x, y, width, height, trackRadius, trackColor);

        // Knob
        int knobSize = height - 4;
        // At the default 32x16 size the knob is 12px, at x+18 when on and x+2 when off.
        int knobX = on ? (x + width - knobSize - 2) : (x + 2);
        int knobY = y + 2;
        canvas.drawRoundedRect(knobX, knobY, knobSize, knobSize, knobSize / 2, -1);
    }

    @Override
    protected boolean onInput(InputEvent event) {
        if (event.getType() == InputEvent.Type.MOUSE_CLICK
                && containsPoint(event.getX(), event.getY()) && enabled) {
            // The flip happens before the callback, so isOn already returns the new state inside
            // it.
            on = !on;
            if (onChange != null) onChange.run();
            return true;
        }
        return false;
    }

    public boolean isOn() { return on; }
    public void setOn(boolean on) { this.on = on; }
    public void setOnChange(Runnable onChange) { this.onChange = onChange; }
}
