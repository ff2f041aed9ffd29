/*
 * Draws a horizontal strip of equal-width tabs and turns mouse clicks into a selected tab index.
 * render divides the width evenly by the tab count and, for each tab, paints the active or hovered
 * background and a bottom accent bar, then the icon, the label and an optional badge. onInput uses
 * the same division to map a click's x to a tab index, so layout and hit-testing always agree.
 * Both methods share selectedIndex. The listener fires only when a click changes the selection,
 * not when setSelectedIndex is called.
 */
package com.telnemex.core.ui.widget;

import com.telnemex.core.bridge.InputEvent;
import com.telnemex.core.bridge.MouseState;
import com.telnemex.core.bridge.UiCanvas;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal tab strip with icon and label per tab; each tab can carry a badge.
 * Hovered tabs have background: shade(tabBg, 1.18).
 */
public class TabBar extends Widget {
    private final List<TabItem> tabs = new ArrayList<>();
    private int selectedIndex = 0;
    private TabSelectionListener listener;

    public interface TabSelectionListener {
        void onTabSelected(int index);
    }

    public TabBar() {
        this.height = 24;
    }

    public void addTab(String iconKey, String label) {
        tabs.add(new TabItem(iconKey, label));
    }

    @Override
    public void render(UiCanvas canvas) {
        if (!visible) return;
        if (tabs.isEmpty()) return;

        // Background
        canvas.drawRect(x, y, width, height, -14671840);

        // Bottom border
        canvas.drawRect(x, y + height - 1, width, 1, -11184811);

        // Integer division leaves any remainder unused at the right edge; with width 100 and 3
        // tabs, each tab is 33px and the last pixel belongs to no tab.
        int tabWidth = width / tabs.size();
        int iconSize = 12;
        int padding = 6;
        // The hover test and the fill both stop 2px short of the bottom, the rows where the accent
        // bar is drawn.
        int tabContentH = height - 2; // leave room so border line doesn't override fill

        for (int i = 0; i < tabs.size(); i++) {
            TabItem tab = tabs.get(i);
            int tabX = x + i * tabWidth;
            boolean active = (i == selectedIndex);
            boolean hover = MouseState.isInside(tabX, y, tabWidth, tabContentH);

            int baseBg = active ? -12829636 : -14671840;
            int tabBg = hover
                    ? ButtonStyle.shade(baseBg, 1.18F)
                    : baseBg;

            // Tabs that are neither active nor hovered draw nothing, so the strip background fills
            // them.
            if (active || hover) {
                canvas.drawRect(tabX, y, tabWidth, tabContentH, tabBg);
            }
            if (active) {
                canvas.drawRect(tabX, y + height - 2, tabWidth, 2, -14235942);
            } else if (hover) {
                int hoverAccent = ButtonStyle.shade(-14235942, 0.55F);
                canvas.drawRect(tabX, y + height - 2, tabWidth, 2, hoverAccent);
            }

            // Icon and label share one color: white when active, dim otherwise
            int iconX = tabX + padding;
            // With the default height 24 and a 12px icon, the icon starts 6px below the top.
            int iconY = y + (height - iconSize) / 2;
            int contentColor = active ? -1 : -5592406;
            canvas.drawIcon(tab.iconKey, iconX, iconY, iconSize, contentColor);

            // Label
            int labelX = iconX + iconSize + 4;
            int labelY = y + (height - canvas.measureTextHeight()) / 2;
            canvas.drawText(tab.label, labelX, labelY, contentColor);

            // Badge
            if (tab.badge != null && tab.badge.getCount() > 0) {
                int bs = 12;
                // The badge occupies a 12px square inset 4px from the tab's right edge. Its
                // position is set to that square's centre and is recomputed on every frame.
                int bx = tabX + tabWidth - bs - 4;
                int by = y + 3;
                tab.badge.setX(bx + bs / 2);
                tab.badge.setY(by + bs / 2);
                tab.badge.render(canvas);
            }
        }
    }

    @Override
    protected boolean onInput(InputEvent event) {
        if (event.getType() == InputEvent.Type.MOUSE_CLICK && containsPoint(event.getX(), event.getY())) {
            // This check also guards the division on the next line against a zero tab count.
            if (tabs.isEmpty()) return false;
            int tabWidth = width / tabs.size();
            // With width 100 and 3 tabs, a click 70px in gives 70/33 = 2. A click in the 1px
            // remainder gives 3, which the range check rejects.
            int clickedIndex = (event.getX() - x) / tabWidth;
            if (clickedIndex >= 0 && clickedIndex < tabs.size() && clickedIndex != selectedIndex) {
                selectedIndex = clickedIndex;
                if (listener != null) listener.onTabSelected(selectedIndex);
            }
            // A click inside the bar is consumed even when it hits the already selected tab or the
            // leftover strip.
            return true;
        }
        return false;
    }

    public int getSelectedIndex() { return selectedIndex; }

    public void setSelectedIndex(int index) {
        if (index >= 0 && index < tabs.size()) {
            selectedIndex = index;
        }
    }

    public void setListener(TabSelectionListener listener) {
        this.listener = listener;
    }

    public Badge getTabBadge(int index) {
        if (index >= 0 && index < tabs.size()) {
            TabItem tab = tabs.get(index);
            // A badge is created with count 0, and render skips it until its count is above zero.
            if (tab.badge == null) tab.badge = new Badge(0);
            return tab.badge;
        }
        return null;
    }

    private static class TabItem {
        final String iconKey;
        final String label;
        Badge badge;

        TabItem(String iconKey, String label) {
            this.iconKey = iconKey;
            this.label = label;
        }
    }
}
