/*
 * Shows a vertically scrolling column of child widgets, either from a fixed list filled through
 * addItem or from a VirtualAdapter that binds one widget per visible row. Content height comes
 * from layout() or from the metrics refresh at the start of input handling, and render() uses the
 * last computed value to clamp the offset and draw a 4px scrollbar at the right edge. render()
 * caches the scrollbar geometry, and onInput uses that cache for thumb dragging and track clicks.
 * Mouse-wheel and scrollbar input can call the load-more callback near the bottom; a flag blocks
 * repeat calls until the view scrolls back up or a caller clears it.
 */
package com.telnemex.core.ui.widget;

import com.telnemex.core.bridge.InputEvent;
import com.telnemex.core.bridge.UiCanvas;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Scrollable vertical list of Widgets (or via VirtualAdapter).
 * When a scrollbar thumb is shown, drag it with MOUSE_DRAG and click the track to jump.
 * Load-more fires when the view is near the bottom; it re-arms once the view is scrolled well away from the bottom.
 * Pagination terminates only when {@link #setHasMore(boolean)} is called with false by the data provider.
 */
public class ListView extends Widget {
    /**
     * Copy-on-write list, so render and input loops iterate a snapshot and an addItem during a
     * loop does not throw ConcurrentModificationException.
     */
    private final List<Widget> items = new CopyOnWriteArrayList<>();
    private int scrollOffset = 0;
    private int totalContentHeight = 0;
    private int itemSpacing = 3;
    private Runnable onLoadMore;

    private boolean hasMore = true;
    /**
     * True once load-more has fired, or once setHasMore(false) is called; while true,
     * maybeFireLoadMore does nothing. It is cleared by scrolling more than 100px above the bottom,
     * notifyDataChanged, resetLoadMoreTrigger, setHasMore(true), setAdapter or clearItems.
     */
    private boolean loadMoreArmed = false;

    private boolean draggingThumb = false;
    /**
     * Distance from the thumb top to the press point, so the thumb does not jump under the cursor
     * while it is dragged.
     */
    private int dragGrabOffset = 0;
    /**
     * scrollbarX, thumbY and thumbH are written by render() and read by onInput; thumbH of 0 means
     * no scrollbar was drawn and track clicks are ignored.
     */
    private int scrollbarX = 0;
    private int thumbY = 0;
    private int thumbH = 0;

    private VirtualAdapter adapter;
    private final List<Widget> recyclePool = new ArrayList<>();

    public interface VirtualAdapter {
        int getCount();
        int getItemHeight();
        Widget bindItem(int position, Widget recycled);
    }

    // -- Virtual Adapter API --

    public void setAdapter(VirtualAdapter adapter) {
        // Switching adapters drops pooled widgets and returns to the top with the trigger cleared;
        // hasMore is left as it was.
        this.adapter = adapter;
        recyclePool.clear();
        scrollOffset = 0;
        totalContentHeight = 0;
        loadMoreArmed = false;
    }

    public VirtualAdapter getAdapter() { return adapter; }

    /** Call after the adapter's data changes; re-enables the load-more trigger. */
    public void notifyDataChanged() {
        // Only clears the trigger; the content height is recomputed on the next layout() or input
        // event.
        loadMoreArmed = false;
    }

    /**
     * Sets whether more pages exist. Use false when the feed is complete.
     */
    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
        if (!hasMore) {
            loadMoreArmed = true; // block any further load requests
        } else {
            loadMoreArmed = false; // more exists — allow requesting the next page
        }
    }

    // -- Rendering --

    @Override
    public void render(UiCanvas canvas) {
        if (!visible) return;
        canvas.pushClip(x, y, width, height);

        if (adapter != null) {
            renderVirtual(canvas);
        } else {
            renderLegacy(canvas);
        }

        // Clamps against the content height from the last layout or input pass, so an offset set
        // from outside is back in range before the scrollbar math below.
        clampScrollOffset();

        canvas.popClip();

        if (totalContentHeight > height) {
            int scrollTrackHeight = height;
            // Thumb length is proportional to the visible share: height 100 and content 400 give
            // 100*100/400 = 25px, with at least 8px; offset 150 of a 300 maximum gives ratio 0.5
            // and a thumb top 37px below y.
            int scrollThumbHeight = Math.max(8, height * height / totalContentHeight);
            float scrollRatio = (float) scrollOffset / Math.max(1, totalContentHeight - height);
            scrollbarX = x + width - 4;
            thumbY = y + (int) (scrollRatio * (scrollTrackHeight - scrollThumbHeight));
            thumbH = scrollThumbHeight;
            canvas.drawRect(scrollbarX, y, 4, scrollTrackHeight, 0xFF555555);
            canvas.drawRect(scrollbarX, thumbY, 4, thumbH, 0xFFAAAAAA);
        } else {
            thumbH = 0;
        }
    }

    private void renderLegacy(UiCanvas canvas) {
        int drawY = y - scrollOffset;
        for (Widget item : items) {
            if (!item.isVisible()) continue;
            item.setX(x + 8);
            item.setY(drawY);
            item.setWidth(width - 16);
            item.layout();
            int itemBottom = drawY + item.getHeight();
            if (itemBottom >= y && drawY <= y + height) {
                item.render(canvas);
            }
            drawY += item.getHeight() + itemSpacing;
        }
    }

    private final List<Widget> currentVisibleVirtualItems = new ArrayList<>();

    private void renderVirtual(UiCanvas canvas) {
        currentVisibleVirtualItems.clear();
        int count = adapter.getCount();
        if (count <= 0) return;

        int itemH = adapter.getItemHeight();
        int stride = itemH + itemSpacing;

        // Fixed row height makes the visible range arithmetic: item height 20 plus spacing 3 gives
        // stride 23; offset 50 and height 100 give first 50/23 = 2 and last (50+100+23)/23 = 7,
        // capped at count-1. The extra stride keeps a partly shown bottom row.
        int firstVisible = Math.max(0, scrollOffset / Math.max(1, stride));
        int lastVisible = Math.min(count - 1, (scrollOffset + height + stride) / Math.max(1, stride));

        int contentX = x + 8;
        int contentW = width - 16;

        for (int idx = firstVisible; idx <= lastVisible; idx++) {
            Widget recycled = null;
            if (!recyclePool.isEmpty()) {
                // Reuses a pooled widget from the end of the pool when one exists; otherwise the
                // adapter gets null and must create one.
                recycled = recyclePool.remove(recyclePool.size() - 1);
            }
            Widget w = adapter.bindItem(idx, recycled);
            if (w == null) continue;

            // Rows are placed by index, not by summing heights: row 2 with stride 23 and offset 50
            // lands at y-4, partly above the clip.
            int drawY = y - scrollOffset + idx * stride;
            w.setX(contentX);
            w.setY(drawY);
            w.setWidth(contentW);
            w.setHeight(itemH);
            w.layout();

            if (drawY + itemH >= y && drawY <= y + height) {
                w.render(canvas);
            }
            // Every bound row is kept, even if not drawn, so onInput can route events to the rows
            // of the last frame.
            currentVisibleVirtualItems.add(w);
        }
    }

    // -- Input --

    @Override
    protected boolean onInput(InputEvent event) {
        // Recomputes content height first, so clamping and load-more checks use current data even
        // if no layout has run since it changed.
        refreshMetrics();

        // An active drag takes MOUSE_DRAG and MOUSE_RELEASE before any other handling, including
        // children.
        if (event.getType() == InputEvent.Type.MOUSE_DRAG && draggingThumb) {
            setScrollFromThumbTop(event.getY() - dragGrabOffset);
            maybeFireLoadMore();
            return true;
        }
        if (event.getType() == InputEvent.Type.MOUSE_RELEASE && draggingThumb) {
            draggingThumb = false;
            return true;
        }

        if (event.getType() == InputEvent.Type.MOUSE_CLICK && thumbH > 0) {
            int mx = event.getX(), my = event.getY();
            int hitPad = 6;
            // Hit area is the 4px bar widened by 6px on each side, over the full list height.
            if (mx >= scrollbarX - hitPad && mx <= scrollbarX + 4 + hitPad && my >= y && my <= y + height) {
                if (my >= thumbY && my <= thumbY + thumbH) {
                    draggingThumb = true;
                    dragGrabOffset = my - thumbY;
                } else {
                    // Track click centres the thumb on the cursor and jumps there.
                    setScrollFromThumbTop(my - thumbH / 2);
                    maybeFireLoadMore();
                }
                return true;
            }
        }

        if (event.getType() == InputEvent.Type.MOUSE_SCROLL && containsPoint(event.getX(), event.getY())) {
            int delta = event.getScrollDelta();
            // Each wheel unit moves 20px; a positive delta scrolls up.
            scrollOffset -= delta * 20;
            scrollOffset = Math.max(0, Math.min(scrollOffset, Math.max(0, totalContentHeight - height)));
            // Scrolling more than 100px above the bottom clears the trigger, so the 50px fire zone
            // and this 100px limit leave a gap that stops repeat calls at the edge.
            if (scrollOffset < totalContentHeight - height - 100) loadMoreArmed = false;
            maybeFireLoadMore();
            return true;
        }

        if (adapter != null) {
            // Children are tried last to first, so the row drawn last gets the event first.
            for (int i = currentVisibleVirtualItems.size() - 1; i >= 0; i--) {
                Widget item = currentVisibleVirtualItems.get(i);
                if (item.handleInput(event)) return true;
            }
            return false;
        }
        for (int i = items.size() - 1; i >= 0; i--) {
            Widget item = items.get(i);
            if (item.handleInput(event)) return true;
        }
        return false;
    }

    /** Maps thumb top edge (absolute y) to scrollOffset. */
    private void setScrollFromThumbTop(int thumbTop) {
        int maxScroll = Math.max(0, totalContentHeight - height);
        int trackRange = Math.max(1, height - thumbH);
        int rel = thumbTop - y;
        if (rel < 0) rel = 0;
        if (rel > trackRange) rel = trackRange;
        // Linear map of the track onto the scroll range: track 75px (height 100, thumb 25) and
        // maximum 300 give rel 30 to offset 30*300/75 = 120; the long product avoids int overflow
        // for tall content.
        scrollOffset = (int) ((long) rel * maxScroll / trackRange);
        if (scrollOffset < 0) scrollOffset = 0;
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
        if (scrollOffset < totalContentHeight - height - 100) loadMoreArmed = false;
    }

    private void maybeFireLoadMore() {
        refreshMetrics();
        clampScrollOffset();
        int countForLoadTrigger = adapter != null ? adapter.getCount() : items.size();
        // Near the bottom means within 50px of the maximum offset; content shorter than the view
        // always counts as near the bottom.
        boolean nearBottom = scrollOffset >= Math.max(0, totalContentHeight - height) - 50;
        // Fires only with a callback, more pages, a cleared trigger and at least one item, and
        // sets the trigger before running so a reentrant call cannot fire twice.
        if (onLoadMore != null && hasMore && !loadMoreArmed && countForLoadTrigger > 0 && nearBottom) {
            loadMoreArmed = true;
            onLoadMore.run();
        }
    }

    private void refreshMetrics() {
        if (adapter != null) {
            layoutVirtual();
        } else {
            layoutLegacy();
        }
    }

    private void clampScrollOffset() {
        int maxScroll = Math.max(0, totalContentHeight - height);
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
        if (scrollOffset < 0) scrollOffset = 0;
    }

    // -- Layout --

    @Override
    public void layout() {
        if (adapter != null) {
            layoutVirtual();
        } else {
            layoutLegacy();
        }
        clampScrollOffset();
    }

    private void layoutLegacy() {
        totalContentHeight = 0;
        int drawY = 0;
        for (Widget item : items) {
            if (!item.isVisible()) continue;
            item.setX(x + 8);
            item.setWidth(width - 16);
            item.layout();
            drawY += item.getHeight() + itemSpacing;
        }
        // Drops the trailing spacing after the last visible item; an empty list gives 0.
        totalContentHeight = Math.max(0, drawY - itemSpacing);
    }

    private void layoutVirtual() {
        int count = adapter.getCount();
        int itemH = adapter.getItemHeight();
        int stride = itemH + itemSpacing;
        // Every row is assumed to be item height tall: 10 rows with stride 23 give 230-3 = 227px.
        totalContentHeight = Math.max(0, count * stride - itemSpacing);
    }

    // -- Legacy API --

    public void addItem(Widget item) { items.add(item); }

    public void clearItems() {
        items.clear();
        scrollOffset = 0;
        loadMoreArmed = false;
        // Unlike setAdapter, clearing items also resets hasMore so a new feed can paginate.
        hasMore = true;
    }
    public List<Widget> getItems() { return items; }
    /** Current vertical scroll offset in pixels. */
    public int getScrollOffset() { return scrollOffset; }
    public void setScrollOffset(int offset) {
        if (offset < 0) offset = 0;
        // Only negatives are clamped here; an offset past the end is pulled back by the next
        // render or layout.
        scrollOffset = offset;
    }

    /**
     * Adjust vertical scroll by a number of items to keep the same top item visible
     * when rows are inserted above the current viewport. No-op when not using adapter.
     */
    public void shiftScrollByItems(int itemCount) {
        if (itemCount <= 0) return;
        if (adapter == null) return;
        if (scrollOffset <= 0) return;
        int stride = adapter.getItemHeight() + itemSpacing;
        // Keeps the same row on top after rows are inserted above it: 5 new rows with stride 23
        // move the offset down 115px. At offset 0 nothing changes, so a view at the top shows the
        // new rows.
        scrollOffset += itemCount * stride;
        if (scrollOffset < 0) scrollOffset = 0;
    }
    public void setOnLoadMore(Runnable onLoadMore) { this.onLoadMore = onLoadMore; }
    public void resetLoadMoreTrigger() { loadMoreArmed = false; }
    public int getTotalContentHeight() { return totalContentHeight; }
}
