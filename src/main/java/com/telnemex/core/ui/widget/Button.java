/*
 * A clickable text box. render picks the fill from the enabled and hover state and centres the
 * text, while onInput runs the callback for a click inside the bounds. hovered only changes
 * through updateHover, so the caller must feed it mouse positions before render. The static
 * factories preset the text and colours.
 */
package com.telnemex.core.ui.widget;

import com.telnemex.core.bridge.InputEvent;
import com.telnemex.core.bridge.UiCanvas;

public class Button extends Widget {

    private String text;
    private int bgColor;
    private int textColor;
    private int hoverBgColor;
    private int disabledBgColor;
    private Runnable onClick;

    public Button(String text, Runnable onClick) {
        this.text = text;
        this.onClick = onClick;
        this.bgColor = 0xFF26C6DA;
        this.textColor = 0xFFFFFFFF;
        this.hoverBgColor = 0xFF009688;
        this.disabledBgColor = 0xFF555555;
        // Only height is set here; width comes from the caller or from Container.layout, which
        // fills it when it is 0 or less.
        this.height = 20;
    }

    public void render(UiCanvas canvas) {
        if (!visible) return;

        // Disabled takes priority over hover, so a disabled button never shows the hover colour.
        int bg = !enabled ? disabledBgColor : (hovered ? hoverBgColor : bgColor);
        canvas.drawRoundedRect(x, y, width, height, 3, bg);

        int textWidth = canvas.measureTextWidth(text);
        // Centres the text: a width of 100 and a text width of 40 give textX = x + 30.
        int textX = x + (width - textWidth) / 2;
        int textY = y + (height - canvas.measureTextHeight()) / 2;

        int color = enabled ? textColor : 0xFFAAAAAA;
        canvas.drawText(text, textX, textY, color);
    }

    protected boolean onInput(InputEvent event) {
        if (event.getType() == InputEvent.Type.MOUSE_CLICK
                && containsPoint(event.getX(), event.getY()) && enabled && onClick != null) {
            onClick.run();
            return true;
        }
        // Clicks and releases inside the bounds are absorbed even when the button is disabled or
        // has no callback, so they don't reach widgets behind it.
        if (event.getType() == InputEvent.Type.MOUSE_CLICK || event.getType() == InputEvent.Type.MOUSE_RELEASE) {
            if (containsPoint(event.getX(), event.getY())) {
                return true;
            }
        }
        return false;
    }

    public void updateHover(int mouseX, int mouseY) {
        this.hovered = containsPoint(mouseX, mouseY);
    }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public int getBgColor() { return bgColor; }
    public void setBgColor(int bgColor) { this.bgColor = bgColor; }
    public int getTextColor() { return textColor; }
    public void setTextColor(int textColor) { this.textColor = textColor; }
    public void setOnClick(Runnable onClick) { this.onClick = onClick; }

    public static Button friendAdd(Runnable onClick) {
        Button btn = new Button("Добавить", onClick);
        btn.bgColor = 0xFF66BB6A;
        btn.hoverBgColor = 0xFF81C784;
        return btn;
    }

    public static Button friendRemove(Runnable onClick) {
        Button btn = new Button("Удалить", onClick);
        btn.bgColor = 0xFFEF5350;
        btn.hoverBgColor = 0xFFEF9A9A;
        return btn;
    }

    public static Button disabled(String text) {
        Button btn = new Button(text, null);
        btn.enabled = false;
        return btn;
    }
}
