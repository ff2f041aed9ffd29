/*
 * Draws one line of text with its top-left corner at (x, y), optionally centred horizontally
 * within width; null or empty text draws nothing. autoSize sets the widget size from the measured
 * text and needs a canvas, so it has to run where one is available.
 */
package com.telnemex.core.ui.widget;

import com.telnemex.core.bridge.UiCanvas;

public class Label extends Widget {

    private String text;
    private int color;
    private boolean centered;
    private int fontSize;

    public Label(String text, int color) {
        this.text = text;
        this.color = color;
        this.fontSize = 9; // small font default
        this.centered = false;
    }

    public Label(String text, int color, int fontSize) {
        this.text = text;
        this.color = color;
        this.fontSize = fontSize;
        this.centered = false;
    }

    public void render(UiCanvas canvas) {
        if (!visible || text == null || text.isEmpty()) return;

        int drawX = x;
        int drawY = y;

        if (centered) {
            int textWidth = canvas.measureTextWidth(text);
            // A width of 100 and a text width of 30 give x + 35; text wider than width starts left
            // of x.
            drawX = x + (width - textWidth) / 2;
        }

        canvas.drawText(text, drawX, drawY, color);
    }

    public void autoSize(UiCanvas canvas) {
        // With null text the previous size is kept.
        if (text != null) {
            width = canvas.measureTextWidth(text);
            height = canvas.measureTextHeight();
        }
    }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public boolean isCentered() { return centered; }
    public void setCentered(boolean centered) { this.centered = centered; }
    public int getFontSize() { return fontSize; }
    public void setFontSize(int fontSize) { this.fontSize = fontSize; }
}
