/*
 * Stacks visible children vertically. layout places each child below the previous one, fills unset
 * widths, lays the children out recursively and, if its own height is unset, derives that height
 * from the stack. render draws but does not lay out, so layout must be called after x, y, width or
 * the children change.
 */
package com.telnemex.core.ui.widget;

import com.telnemex.core.bridge.UiCanvas;

public class Container extends Widget {

    private int padding;
    private int spacing;

    public Container() {
        this(0, 0);
    }

    public Container(int padding, int spacing) {
        this.padding = padding;
        this.spacing = spacing;
    }

    public void render(UiCanvas canvas) {
        if (!visible) return;

        for (Widget child : children) {
            if (child.isVisible()) {
                child.render(canvas);
            }
        }
    }

    public void layout() {
        int childY = y + padding;
        int childX = x + padding;
        int contentWidth = width - padding * 2;

        for (int i = 0; i < children.size(); i++) {
            Widget child = children.get(i);
            if (!child.isVisible()) continue;

            child.setX(childX);
            child.setY(childY);

            if (child.getWidth() <= 0) {
                child.setWidth(contentWidth);
            }

            child.layout();

            childY += child.getHeight() + spacing;
        }

        if (height <= 0) {
            // Example: y 0, padding 4, spacing 2 and children 10 and 20 tall give a final childY
            // of 38 and a height of 38 − 2 + 4 = 40. Once the height is positive, later calls keep
            // it.
            height = childY - y - spacing + padding;
        }
    }

    public int getPadding() { return padding; }
    public void setPadding(int padding) { this.padding = padding; }
    public int getSpacing() { return spacing; }
    public void setSpacing(int spacing) { this.spacing = spacing; }
}
