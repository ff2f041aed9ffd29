/*
 * A rounded panel that draws its visible children over a fill. A click inside it goes to its own
 * onClick first; otherwise the event is offered to the children.
 */
package com.telnemex.core.ui.widget;

import com.telnemex.core.bridge.InputEvent;
import com.telnemex.core.bridge.UiCanvas;

public class Card extends Widget {

    private int bgColor = 0xFF3C3C3C;
    private Runnable onClick;

    public void render(UiCanvas canvas) {
        if (!visible) return;

        canvas.drawRoundedRect(x, y, width, height, 3, bgColor);

        for (Widget child : children) {
            if (child.isVisible()) {
                child.render(canvas);
            }
        }
    }

    protected boolean onInput(InputEvent event) {
        // While onClick is set, children never receive clicks that land inside the card.
        if (event.getType() == InputEvent.Type.MOUSE_CLICK &&
            containsPoint(event.getX(), event.getY()) && onClick != null) {
            onClick.run();
            return true;
        }
        // Walks the children backwards so the last-drawn, topmost child gets the event first.
        for (int i = children.size() - 1; i >= 0; i--) {
            Widget child = children.get(i);
            if (child.handleInput(event)) return true;
        }
        return false;
    }

    public void setOnClick(Runnable onClick) { this.onClick = onClick; }
    public int getBgColor() { return bgColor; }
    public void setBgColor(int bgColor) { this.bgColor = bgColor; }
}
