/*
 * Lays out the visible widgets from left to right at a shared top y. Each widget's x is advanced
 * by its own width plus the spacing.
 */
package com.telnemex.core.ui.layout;

import com.telnemex.core.ui.widget.Widget;

import java.util.List;

/** Простой горизонтальный layout. */
public final class RowLayout {

    private RowLayout() {}

    public static void layout(List<Widget> widgets, int x, int y, int availableWidth, int spacing) {
        int currentX = x;
        for (Widget w : widgets) {
            if (!w.isVisible()) continue;
            w.setX(currentX);
            w.setY(y);
            w.layout();
            currentX += w.getWidth() + spacing;
        }
    }
}
