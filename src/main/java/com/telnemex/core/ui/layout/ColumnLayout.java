package com.telnemex.core.ui.layout;

import com.telnemex.core.ui.widget.Widget;

import java.util.List;

/**
 * Простой вертикальный layout: ставит видимые виджеты один под другим с
 * фиксированным отступом. Виджетам без заданной ширины выставляет
 * доступную ширину.
 */
public final class ColumnLayout {

    /**
     * Zero or negative width counts as unset and is replaced by the available width.
     */
    private ColumnLayout() {}

    public static void layout(List<Widget> widgets, int x, int y, int availableWidth, int spacing) {
        int currentY = y;
        for (Widget w : widgets) {
            if (!w.isVisible()) continue;
            w.setX(x);
            w.setY(currentY);
            if (w.getWidth() <= 0) {
                w.setWidth(availableWidth);
            }
            // Runs after the width is fixed, and the height is read only afterwards, so it
            // reflects that width.
            w.layout();
            currentY += w.getHeight() + spacing;
        }
    }
}
