/*
 * Popup that lists mods as "first@second" text rows under a close box and a count title, scrolling
 * one row per wheel unit. render() measures the text height and caches it, and onInput uses that
 * cached value to clamp the scroll position. Clicks on the close box go to the listener; other
 * clicks inside the window are only consumed.
 */
package com.telnemex.core.ui.widget;

import com.telnemex.core.bridge.InputEvent;
import com.telnemex.core.bridge.UiCanvas;

import java.util.ArrayList;
import java.util.List;

/** Mod list popup. */
public class ModListWindow extends Widget {
    private final List<String[]> mods = new ArrayList<>();
    private int scrollOffset = 0;
    private ModListListener listener;
    /**
     * Row height from the last render (text height + 1); the scroll clamp uses it, so it holds the
     * default 10 until the first frame.
     */
    private int cachedLineH = 10;

    public ModListWindow() { width = 200; height = 180; }

    @Override
    public void render(UiCanvas canvas) {
        if (!visible) return;

        cachedLineH = canvas.measureTextHeight() + 1;

        // Window frame
        canvas.drawRoundedRect(x, y, width, height, 3, 0xFF3C3C3C);

        // Close button and title
        canvas.drawRect(x, y, 12, 12, 0xFFEF5350);
        canvas.drawText("X", x + 3, y + 2, 0xFFFFFFFF);
        String title = " (" + mods.size() + ")";
        canvas.drawText(title, x + 12 + 4, y + 2, 0xFFFFFFFF);

        // Mod list area with minimal padding
        int listY = y + 20 + 2;
        int listH = height - 20 - 4;
        canvas.drawRect(x, listY, width, listH, 0xFF252525);

        // scrollOffset is a row index, not pixels: rows from scrollOffset onward are drawn until
        // the list area is full.
        int maxVisible = listH / cachedLineH;
        int startIdx = scrollOffset;
        int endIdx = Math.min(startIdx + maxVisible, mods.size());
        for (int i = startIdx; i < endIdx; i++) {
            String[] mod = mods.get(i);
            // Each entry must hold at least two strings.
            String line = mod[0] + "@" + mod[1];
            int lineY = listY + (i - startIdx) * cachedLineH;
            canvas.drawText(line, x + 8, lineY, 0xFFAAAAAA);
        }

        if (mods.size() > maxVisible) {
            // Thumb size and position scale by rows: list area 156px (180-24), row height 10 gives
            // 15 rows; 30 mods give a 78px thumb moving over 78px as scrollOffset goes 0 to 15.
            int scrollH = listH * maxVisible / mods.size();
            int scrollY = listY + (listH - scrollH) * scrollOffset / Math.max(1, mods.size() - maxVisible);
            canvas.drawRect(x + width - 4, scrollY, 4, scrollH, 0xFF3C3C3C);
        }
    }

    @Override
    protected boolean onInput(InputEvent event) {
        if (!visible) return false;

        if (event.getType() == InputEvent.Type.MOUSE_CLICK) {
            int mx = event.getX(), my = event.getY();
            // Close button
            if (mx >= x && mx < x + 12 && my >= y && my < y + 12) {
                if (listener != null) listener.onClose();
                return true;
            }
            // Any click inside the window is consumed, so widgets behind it do not get it.
            return containsPoint(mx, my);
        }
        if (event.getType() == InputEvent.Type.MOUSE_SCROLL && containsPoint(event.getX(), event.getY())) {
            scrollOffset -= event.getScrollDelta();
            int listH = height - 20 - 4;
            int maxVisible = listH / Math.max(1, cachedLineH);
            // Largest offset is mods.size() minus the visible row count, so the last page stays
            // full.
            scrollOffset = Math.max(0, Math.min(scrollOffset, Math.max(0, mods.size() - maxVisible)));
            return true;
        }
        return false;
    }

    public void setMods(List<String[]> mods) {
        this.mods.clear();
        // Copies the entry references into this window's own list, so later changes to the
        // caller's list do not show; the arrays themselves are shared. Null clears the list.
        if (mods != null) this.mods.addAll(mods);
        scrollOffset = 0;
    }

    public void setListener(ModListListener listener) { this.listener = listener; }

    public interface ModListListener {
        void onClose();
    }
}
