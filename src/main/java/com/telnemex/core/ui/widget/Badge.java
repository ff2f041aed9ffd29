/*
 * Draws a positive count inside a rounded square centred on (x, y) and sizes the square from the
 * number's text width on each frame; a count of zero or less draws nothing.
 */
package com.telnemex.core.ui.widget;

import com.telnemex.core.bridge.UiCanvas;

public class Badge extends Widget {

    private int count;
    private int bgColor;
    private int textColor;

    public Badge(int count) {
        this.count = count;
        this.bgColor = 0xFFEF5350;
        this.textColor = 0xFFFFFFFF;
        this.width = 12;
        this.height = 12;
    }

    public void render(UiCanvas canvas) {
        if (!visible || count <= 0) return;

        // Text width plus an 8 px margin, never below 12: a 4 px wide digit gives 12, and an 18 px
        // wide "123" gives 26.
        int size = Math.max(12, 8 + canvas.measureTextWidth(String.valueOf(count)));
        width = size;
        height = size;

        int radius = size / 2;

        canvas.drawRoundedRect(x - size / 2, y - size / 2, size, size, radius, bgColor);

        String text = String.valueOf(count);
        int textWidth = canvas.measureTextWidth(text);
        int textX = x - textWidth / 2;
        int textY = y - canvas.measureTextHeight() / 2;

        canvas.drawText(text, textX, textY, textColor);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
        // Keeps visibility in step with the count, so a later positive count shows the badge again
        // after zero hid it.
        this.visible = count > 0;
    }
}
