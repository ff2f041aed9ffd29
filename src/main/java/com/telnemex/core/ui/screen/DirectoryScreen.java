package com.telnemex.core.ui.screen;

import com.telnemex.core.bridge.InputEvent;
import com.telnemex.core.bridge.UiCanvas;
import com.telnemex.core.network.HttpClient;
import com.telnemex.core.network.WsClient;
import com.telnemex.core.ui.widget.ButtonStyle;
import com.telnemex.core.ui.widget.DirectoryCard;
import com.telnemex.core.ui.widget.ListView;
import com.telnemex.core.ui.widget.TextInput;
import com.telnemex.core.ui.widget.Widget;
import com.telnemex.protocol.dto.DirectoryItem;
import com.telnemex.protocol.dto.DirectoryResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Directory list with search, chip filters and cascading advanced filters. Network results are
 * built on background threads and only handed to the list on the render thread.
 */
public class DirectoryScreen extends Widget {

    private final HttpClient httpClient;
    private final WsClient wsClient;

    private List<DirectoryItem> items = new ArrayList<DirectoryItem>();
    private String nextCursor;
    private volatile boolean loading = false;
    private DirectoryListener listener;
    private String searchQuery = "";
    private String sort = "ONLINE_FIRST";
    private final java.util.Set<String> activeFilters = new java.util.LinkedHashSet<String>();
    // Incremented on each loadDirectory call so in-flight background threads can detect they are stale
    private volatile int loadGen = 0;

    private final TextInput searchInput;
    private final ListView itemList;
    private volatile long myUserId;

    // Buffer for items fetched on background thread — consumed on the render thread
    private volatile List<DirectoryItem> pendingItems;
    private volatile String pendingCursor;

    // ── Background refresh (stale-while-revalidate) ────────────────────
    // True while a background refresh fetch is in flight. Prevents
    // stacking overlapping calls.
    private volatile boolean backgroundRefreshInFlight = false;
    // Number of items in the most recent pendingItems that are NOT currently present
    // in `items`. Used by the render thread to shift the scroll offset by this many
    // positions so the user's viewport stays glued to the same card after an atomic swap.
    private volatile int pendingPrependCount = 0;

    // Filter button / search button bounds (rendered by DirectoryScreen)
    private int filterBtnX, filterBtnY, filterBtnW, filterBtnH;
    private int searchBtnX, searchBtnY, searchBtnW, searchBtnH;
    // Search-button press animation: while within SEARCH_PRESS_DURATION_MS of the last click,
    // the button is drawn in its pressed state.
    private long searchBtnAnimStart = 0L;
    private static final long SEARCH_PRESS_DURATION_MS = 120L;

    // Filter popup
    private boolean popupOpen = false;
    private int popupX, popupY, popupW, popupH;
    private final int[] popupOptX = new int[FILTER_KEYS.length];
    private final int[] popupOptY = new int[FILTER_KEYS.length];
    private final int[] popupOptW = new int[FILTER_KEYS.length];
    private final int[] popupOptH = new int[FILTER_KEYS.length];
    private int popupApplyX, popupApplyY, popupApplyW, popupApplyH;
    private int popupResetX, popupResetY, popupResetW, popupResetH;
    private int popupAdvBtnX, popupAdvBtnY, popupAdvBtnW, popupAdvBtnH;
    // Popup content-scroll state (for when full filter list doesn't fit the screen)
    private int filterPopupScrollPx = 0;
    private int filterPopupMaxScroll = 0;
    // Scrollable viewport bounds (set during render; used by input + render-overlay to render only the visible slice)
    private int filterPopupViewportX, filterPopupViewportY, filterPopupViewportW, filterPopupViewportH;
    // Pending filter selection (confirmed on Apply)
    private final java.util.Set<String> pendingFilters = new java.util.LinkedHashSet<String>();

    // Applied advanced filters — sent as query parameters, NOT shown as chips (counted in the badge on the Фильтры button instead).
    private volatile String advMcVersion = "";
    private volatile String advLoaderType = "";
    private volatile String advLoaderVer = "";
    private String pendingAdvMcVersion = "";
    private String pendingAdvLoaderType = "";
    private String pendingAdvLoaderVer = "";

    // Facets cached from the backend; written by the fetch thread, read by the render thread —
    // volatile for visible happens-before between the two threads.
    private volatile List<String> advFacetMcVersions = new ArrayList<String>();
    private volatile List<String> advFacetLoaderTypes = new ArrayList<String>();
    private volatile List<String> advFacetLoaderVersions = new ArrayList<String>();
    private volatile int facetsLoadGen = 0;

    // ── Advanced filter popup layout (rendered over the panel) ──
    private boolean advPopupOpen = false;
    private int advPopupX, advPopupY, advPopupW, advPopupH;
    private int advScrollMc = 0, advScrollLoader = 0, advScrollVer = 0;
    private int advColMcX, advColLoaderX, advColVerX, advColW;
    private int advColRowH, advColTopY, advColH;
    /** Dimmed flag for each column (Loader / Version stay disabled until their parent facet is selected). */
    private boolean advColLoaderDisabled = true;
    private boolean advColVerDisabled = true;
    private int advApplyX, advApplyY, advApplyW, advApplyH;
    private int advResetX, advResetY, advResetW, advResetH;
    private int advCloseX, advCloseY, advCloseW, advCloseH;

    /**
     * Array order defines the popup sections: indexes 0–5 are compatibility, 6–7 license, 8–9
     * status. The count and start constants below slice this array and must match it.
     */
    private static final String[] FILTER_KEYS = {
        "GREEN", "TEAL", "CYAN", "ORANGE", "YELLOW", "RED", "LICENSED", "PIRATE", "ONLINE", "OFFLINE"
    };
    private static final int COMPAT_FILTER_COUNT = 6;
    private static final int LICENSE_FILTER_COUNT = 2;
    private static final int STATUS_FILTER_COUNT = 2;
    private static final int LICENSE_FILTER_START = COMPAT_FILTER_COUNT;
    private static final int STATUS_FILTER_START = COMPAT_FILTER_COUNT + LICENSE_FILTER_COUNT;

    private final java.util.Set<Long> outgoingIds = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final java.util.Set<Long> friendIds = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final java.util.Set<Long> blockedIds = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public DirectoryScreen(HttpClient httpClient, WsClient wsClient, long myUserId) {
        this.httpClient = httpClient;
        this.wsClient = wsClient;
        this.myUserId = myUserId;

        this.searchInput = new TextInput();
        this.searchInput.setPlaceholder("Поиск...");
        this.searchInput.setOnSubmit(new Runnable() {
            @Override
            public void run() {
                // A submitted query clears the cursor so results start from the first page.
                searchQuery = searchInput.getText();
                nextCursor = null;
                loadDirectory();
            }
        });

        this.itemList = new ListView();
        this.itemList.setAdapter(new ListView.VirtualAdapter() {
            @Override public int getCount() { return items.size(); }
            @Override public int getItemHeight() { return 28; }

            @Override
            public Widget bindItem(int index, Widget recycled) {
                if (index < 0 || index >= items.size()) return null;
                final DirectoryItem di = items.get(index);
                DirectoryCard card;
                // A recycled card is rebound to the new item. The click callbacks are set again on
                // each bind so they capture the user now shown.
                if (recycled instanceof DirectoryCard) {
                    card = (DirectoryCard) recycled;
                    card.setItem(di);
                } else {
                    card = new DirectoryCard(di, myUserId);
                }
                // Friend state is resolved on every bind, so `rebuildItemList` after a set change
                // updates visible cards.
                card.setFriendState(resolveFriendState(di.getUserId()));
                if (listener != null) {
                    card.setOnAddFriend(new Runnable() {
                        @Override public void run() { listener.onAddFriend(di.getUserId()); }
                    });
                    card.setOnProfileClick(new Runnable() {
                        @Override public void run() { listener.onProfileClick(di.getUserId()); }
                    });
                }
                return card;
            }
        });

        this.itemList.setOnLoadMore(new Runnable() {
            @Override
            public void run() {
                // Load-more is ignored while a request is running or when there is no cursor left.
                if (loading) return;
                if (nextCursor != null && !nextCursor.isEmpty()) {
                    loadDirectory();
                }
            }
        });
    }

    public void setMyUserId(long userId) {
        this.myUserId = userId;
    }

    @Override
    public void render(UiCanvas canvas) {
        if (!visible) return;

        // Atomic swap happens HERE (render thread), not in the background callback —
        // this keeps index-based list state consistent while the background fetch
        // only stashes the new list and computes the prepend delta.
        if (pendingItems != null) {
            items = pendingItems;
            nextCursor = pendingCursor;
            pendingItems = null;
            pendingCursor = null;
            // The prepend count belongs to the `pendingItems` just swapped in. It is reset to 0
            // here so a later swap from `loadDirectory`, which never sets it, does not shift the
            // scroll again.
            int prepend = pendingPrependCount;
            pendingPrependCount = 0;
            if (prepend > 0) {
                itemList.shiftScrollByItems(prepend);
            }
            rebuildItemList();
        }

        int pad = 8;
        int textH = canvas.measureTextHeight();

        // Top bar: search input + Search button + Filters button
        String searchBtnLabel = "Поиск";
        int sbTextW = canvas.measureTextWidth(searchBtnLabel);
        searchBtnH = 20;
        searchBtnW = sbTextW + 18;

        String filterBtnLabel = "Фильтры";
        int totalActiveFilters = activeFilters.size() + getActiveAdvancedFilterCount();
        String badge = totalActiveFilters == 0 ? "" : " (" + totalActiveFilters + ")";
        int btnTextW = canvas.measureTextWidth(filterBtnLabel + badge);
        filterBtnH = 20;
        filterBtnW = btnTextW + 18;
        filterBtnX = x + width - pad - filterBtnW;
        filterBtnY = y;
        int gap = 6;
        searchBtnX = filterBtnX - gap - searchBtnW;
        searchBtnY = y;

        // Search input occupies the remaining space on the left
        int inputX = x + pad;
        // The search field is never narrower than 80 px, even when the buttons leave less room.
        int searchW = Math.max(80, searchBtnX - gap - inputX);
        searchInput.setX(inputX);
        searchInput.setY(y);
        searchInput.setWidth(searchW);
        searchInput.setHeight(20);
        searchInput.render(canvas);

        // Search button — drawn pressed while the click animation runs.
        long now = System.currentTimeMillis();
        // When no press is recorded, `pressedUntil` is 0. It is computed before the start time is
        // reset, so the frame that ends the animation still passes the real end time.
        long searchPressedUntil = searchBtnAnimStart > 0L ? searchBtnAnimStart + SEARCH_PRESS_DURATION_MS : 0L;
        if (searchBtnAnimStart > 0L && now - searchBtnAnimStart >= SEARCH_PRESS_DURATION_MS) {
            searchBtnAnimStart = 0L;
        }
        ButtonStyle.drawBackground(canvas, searchBtnX, searchBtnY, searchBtnW, searchBtnH,
                0xFF26C6DA, searchPressedUntil);
        // While the directory is loading, the label is replaced by animated dots.
        String searchBtnContent;
        if (loading) {
            // The dots advance every 220 ms through 4 states, so one cycle takes 880 ms.
            long dotPhase = (now / 220L) % 4L;
            if (dotPhase == 0L)      searchBtnContent = "·  ·  ·";
            else if (dotPhase == 1L) searchBtnContent = "•  ·  ·";
            else if (dotPhase == 2L) searchBtnContent = "•  •  ·";
            else                     searchBtnContent = "•  •  •";
        } else {
            searchBtnContent = searchBtnLabel;
        }
        int searchContentTextW = canvas.measureTextWidth(searchBtnContent);
        int searchTextYOffset = ButtonStyle.pressTextOffset(searchPressedUntil);
        canvas.drawText(searchBtnContent,
                searchBtnX + (searchBtnW - searchContentTextW) / 2,
                searchBtnY + (searchBtnH - textH) / 2 + searchTextYOffset,
                0xFF0A2A2E);

        // Filter button — idle variant for "no filters", highlighted variant
        // (active fill + dark text) when any filter is set or the popup is open.
        boolean hasActive = !activeFilters.isEmpty() || hasActiveAdvancedFilters() || popupOpen;
        int btnBg = hasActive ? 0xFF26C6DA : 0xFF3C3C3C;
        int btnFg = hasActive ? 0xFF0A2A2E : 0xFFFFFFFF;
        ButtonStyle.drawBackground(canvas, filterBtnX, filterBtnY, filterBtnW, filterBtnH, btnBg, 0L);
        if (!hasActive) {
            canvas.drawFrame(filterBtnX, filterBtnY, filterBtnW, filterBtnH, 0xFF26C6DA, 1);
        }
        canvas.drawText(filterBtnLabel + badge, filterBtnX + 9, filterBtnY + (filterBtnH - textH) / 2, btnFg);

        // Item list
        int listY = y + 20 + pad;
        // The list starts below the 20 px top bar plus padding and takes the rest of the height.
        int listH = height - (listY - y);
        itemList.setX(x + pad);
        itemList.setY(listY);
        itemList.setWidth(width - pad * 2);
        itemList.setHeight(listH);
        itemList.render(canvas);

        // Safeguard: if the loaded items don't fill the visible area, fetch the next page.
        if (!loading && nextCursor != null && !nextCursor.isEmpty()
                && itemList.getTotalContentHeight() < listH) {
            // The list may be shorter than its viewport, for example 5 rows × 28 px = 140 px in a
            // 200 px list. In that case the next page is requested without any scrolling. This
            // repeats on each frame until the list fills or the cursor runs out. The `loading`
            // check keeps it to one request at a time.
            loadDirectory();
        }

        // Loading / empty indicator
        if (loading && items.isEmpty()) {
            String loadText = "Загрузка...";
            int tw = canvas.measureTextWidth(loadText);
            canvas.drawText(loadText, x + (width - tw) / 2, listY + listH / 2, 0xFFAAAAAA);
        } else if (!loading && items.isEmpty()) {
            String emptyMsg = "Нет игроков";
            int tw = canvas.measureTextWidth(emptyMsg);
            canvas.drawText(emptyMsg, x + (width - tw) / 2, listY + listH / 2, 0xFFAAAAAA);
        }
    }

    @Override
    public void renderOverlay(UiCanvas canvas) {
        if (!visible) return;

        // Nothing to draw unless the filter popup is open.
        if (!popupOpen) return;

        int textH = canvas.measureTextHeight();

        // Popups are drawn at a raised Z-offset so they appear above the rest of the UI.
        canvas.pushZOffset(300);
        // The z-offset is popped in `finally`, so an exception while drawing does not leave later
        // UI raised.
        try {
            renderFilterPopup(canvas, textH);
            if (advPopupOpen) {
                renderAdvancedFilterPopup(canvas, textH);
            }
        } finally {
            canvas.popZOffset();
        }
    }

    private void renderFilterPopup(UiCanvas canvas, int textH) {
        String headerCompat = "Совместимость";
        String headerLicense = "Тип лицензии";
        int chipSize = 14;
        int compatRowH = chipSize + 10 + textH;
        int licenseRowH = Math.max(chipSize + 6, textH + 6);
        // Row heights double as the chip's clickable hit area, so they are padded
        // above and below the icon/text instead of hugging the text.
        int sectionGap = 6;
        int headerH = textH + 4;
        int btnH = 20;
        int padInner = 8;

        // Measure content-driven width
        int maxTextW = 0;
        for (String key : FILTER_KEYS) {
            int wt = canvas.measureTextWidth(getFilterText(key));
            int wd = canvas.measureTextWidth(getFilterDesc(key));
            int w = Math.max(wt, wd);
            if (w > maxTextW) maxTextW = w;
        }
        int minHeaderW = Math.max(canvas.measureTextWidth(headerCompat), canvas.measureTextWidth(headerLicense));
        String applyLabel = "Применить";
        String resetLabel = "Сбросить";
        String advLabel = "Расширенные фильтры";
        // Advanced-filter badge reflects the pending (not yet applied) selection
        int advCount = getPendingAdvancedFilterCount();
        String advBadge = advCount == 0 ? "" : " (" + advCount + ")";
        int advBtnW = canvas.measureTextWidth(advLabel + advBadge) + 18;
        int btnRowW = canvas.measureTextWidth(applyLabel) + 18
                + canvas.measureTextWidth(resetLabel) + 18 + 6;
        int contentW = Math.max(maxTextW + chipSize + 10, Math.max(minHeaderW, Math.max(btnRowW, advBtnW)));

        int screenW = canvas.screenWidth();
        int screenH = canvas.screenHeight();

        // Width keeps a reserved strip for the scrollbar; the scrollbar is only drawn when content overflows.
        int sbReserveW = 7; // 3 px scrollbar + 4 px gap

        // The 7 px scrollbar strip is always part of the width. Rows only give it up (see `rowW`)
        // when the content actually scrolls, so the popup does not change width on overflow.
        popupW = Math.min(screenW - 4, contentW + padInner * 2 + sbReserveW);

        // Scrollable content layout (everything except the fixed Apply/Reset row)
        int advBtnRowH = btnH;
        int advRowGap = 4;
        // The 6 here is the number of compatibility rows. It must equal `COMPAT_FILTER_COUNT` or
        // the scroll range stops matching the rows drawn below. Example with textH 9: compat rows
        // 33, license rows 20, headers 13, so scrollableH = 217 + 59 + 59 + 20 = 355.
        int scrollableH = headerH + 6 * compatRowH + sectionGap
                + headerH + LICENSE_FILTER_COUNT * licenseRowH + sectionGap
                + headerH + STATUS_FILTER_COUNT * licenseRowH + sectionGap
                + advBtnRowH;
        // Reserve advRowGap + btnH for Apply/Reset below the scroll area
        int bottomBarH = advRowGap + btnH;
        int fullPopupH = padInner + scrollableH + bottomBarH + padInner;

        int availableH = screenH - 4;
        // Continuing the example, the full height is 8 + 355 + 24 + 8 = 395. On a 300 px screen
        // popupH becomes 296, the viewport is 256, and the max scroll is 99. When everything fits,
        // the scroll is reset to 0.
        if (fullPopupH <= availableH) {
            popupH = fullPopupH;
            filterPopupMaxScroll = 0;
            filterPopupScrollPx = 0;
        } else {
            popupH = availableH;
            int viewportH = popupH - padInner - bottomBarH - padInner;
            if (viewportH < 0) viewportH = 0;
            filterPopupMaxScroll = Math.max(0, scrollableH - viewportH);
        }
        // The scroll is clamped every frame because `filterPopupMaxScroll` can shrink between
        // frames, for example after a window resize.
        if (filterPopupScrollPx < 0) filterPopupScrollPx = 0;
        if (filterPopupScrollPx > filterPopupMaxScroll) filterPopupScrollPx = filterPopupMaxScroll;

        // The popup is right-aligned to the Filters button and then kept 2 px inside the screen on
        // both sides. The top is moved up only as far as the screen allows, never above 2.
        popupX = filterBtnX + filterBtnW - popupW;
        if (popupX < 2) popupX = 2;
        if (popupX + popupW > screenW - 2) popupX = screenW - 2 - popupW;
        popupY = filterBtnY + filterBtnH + 2;
        if (popupY + popupH > screenH - 2) popupY = Math.max(2, screenH - 2 - popupH);

        // Panel background (no backdrop dim)
        canvas.drawRoundedRect(popupX, popupY, popupW, popupH, 3, 0xFF3C3C3C);
        canvas.drawFrame(popupX, popupY, popupW, popupH, 0xFF26C6DA, 1);

        // Scrollable viewport (bounded region for filter chips + advanced filters button)
        filterPopupViewportX = popupX + padInner;
        filterPopupViewportY = popupY + padInner;
        filterPopupViewportW = popupW - padInner * 2;
        filterPopupViewportH = popupH - padInner - bottomBarH - padInner;
        if (filterPopupViewportH < 0) filterPopupViewportH = 0;

        // Enable a scissor so only the visible slice of the scrollable content is rendered.
        canvas.pushClip(filterPopupViewportX, filterPopupViewportY, filterPopupViewportW, filterPopupViewportH);
        // Content starts shifted up by the scroll amount. The clip set above hides rows that move
        // outside the viewport.
        int cy = filterPopupViewportY - filterPopupScrollPx;
        int sbReserve = filterPopupMaxScroll > 0 ? sbReserveW : 0;
        int rowX = popupX + padInner;
        int rowW = popupW - padInner * 2 - sbReserve;

        // --- Compatibility section header ---
        canvas.drawText(headerCompat, rowX, cy, 0xFFAAAAAA);
        cy += headerH;
        for (int i = 0; i < COMPAT_FILTER_COUNT; i++) {
            renderFilterChipRow(canvas, i, rowX, cy, rowW, compatRowH, chipSize, textH, true);
            cy += compatRowH;
        }
        cy += sectionGap;

        // --- Licensing section header ---
        canvas.drawText(headerLicense, rowX, cy, 0xFFAAAAAA);
        cy += headerH;
        for (int i = LICENSE_FILTER_START; i < LICENSE_FILTER_START + LICENSE_FILTER_COUNT; i++) {
            renderFilterChipRow(canvas, i, rowX, cy, rowW, licenseRowH, chipSize, textH, false);
            cy += licenseRowH;
        }
        cy += sectionGap;

        // --- Status section header ---
        String headerStatus = "Статус";
        canvas.drawText(headerStatus, rowX, cy, 0xFFAAAAAA);
        cy += headerH;
        for (int i = STATUS_FILTER_START; i < STATUS_FILTER_START + STATUS_FILTER_COUNT; i++) {
            renderFilterChipRow(canvas, i, rowX, cy, rowW, licenseRowH, chipSize, textH, false);
            cy += licenseRowH;
        }
        cy += sectionGap;

        // --- Advanced Filters button (bound for input hit-testing; drawing stays inside the scroll area) ---
        popupAdvBtnX = rowX;
        popupAdvBtnY = cy;
        popupAdvBtnW = rowW;
        popupAdvBtnH = advBtnRowH;
        int advBtnBg = advCount > 0 || advPopupOpen ? 0xFF26C6DA : 0xFF464646;
        int advBtnFg = advCount > 0 || advPopupOpen ? 0xFF0A2A2E : 0xFFFFFFFF;
        ButtonStyle.drawBackground(canvas, popupAdvBtnX, popupAdvBtnY, popupAdvBtnW, popupAdvBtnH, advBtnBg, 0L);
        if (advCount == 0 && !advPopupOpen) {
            canvas.drawFrame(popupAdvBtnX, popupAdvBtnY, popupAdvBtnW, popupAdvBtnH,
                    0xFF555555, 1);
        }
        String advBtnText = advLabel + advBadge;
        int advTextW = canvas.measureTextWidth(advBtnText);
        canvas.drawText(advBtnText,
                popupAdvBtnX + (popupAdvBtnW - advTextW) / 2,
                popupAdvBtnY + (popupAdvBtnH - textH) / 2,
                advBtnFg);

        canvas.popClip();

        // Scrollbar on the right edge when the content is scrollable.
        if (filterPopupMaxScroll > 0) {
            int sbW = 3;
            int sbX = filterPopupViewportX + filterPopupViewportW - sbW;
            int sbY = filterPopupViewportY;
            int sbH = filterPopupViewportH;
            canvas.drawRoundedRect(sbX, sbY, sbW, sbH, sbW / 2, 0xFF555555);
            // The thumb is proportional to the viewport share but at least 12 px. Example: 256 ×
            // 256 / 355 = 184 px, leaving 72 px of travel, so scroll 99 puts the thumb at the
            // bottom. `maxScroll` is > 0 inside this block, so the division is defined.
            int thumbH = Math.max(12, sbH * filterPopupViewportH / scrollableH);
            if (thumbH > sbH) thumbH = sbH;
            int travel = sbH - thumbH;
            int thumbY = sbY + (int) ((long) filterPopupScrollPx * travel / filterPopupMaxScroll);
            canvas.drawRoundedRect(sbX, thumbY, sbW, thumbH, sbW / 2, 0xFF26C6DA);
        }

        // Apply & Reset row — anchored at the bottom of popup, OUTSIDE the scroll viewport,
        // so they stay visible regardless of scroll.
        int btnY = popupY + popupH - padInner - btnH;
        int applyW = canvas.measureTextWidth(applyLabel) + 18;
        int resetW = canvas.measureTextWidth(resetLabel) + 18;

        popupApplyW = applyW;
        popupApplyH = btnH;
        popupApplyX = popupX + popupW - padInner - applyW;
        popupApplyY = btnY;
        ButtonStyle.drawBackground(canvas, popupApplyX, popupApplyY, applyW, btnH,
                0xFF26C6DA, 0L);
        canvas.drawText(applyLabel, popupApplyX + 9, popupApplyY + (btnH - textH) / 2, 0xFF0A2A2E);

        popupResetW = resetW;
        popupResetH = btnH;
        popupResetX = popupApplyX - 6 - resetW;
        popupResetY = btnY;
        ButtonStyle.drawBackground(canvas, popupResetX, popupResetY, resetW, btnH,
                0xFF464646, 0L);
        canvas.drawFrame(popupResetX, popupResetY, resetW, btnH, 0xFF555555, 1);
        canvas.drawText(resetLabel, popupResetX + 9, popupResetY + (btnH - textH) / 2, 0xFFFFFFFF);
    }

    /** Draws one filter chip row (checkbox icon + title + optional description).
     *  The row rectangle itself becomes the hit area; the row index lets
     *  {@link #onInput} walk the same coordinates during click detection. */
    private void renderFilterChipRow(UiCanvas canvas, int i,
                                     int rowX, int rowY, int rowW, int rowH,
                                     int chipSize, int textH, boolean twoLine) {
        String key = FILTER_KEYS[i];

        // Store row rect for input handling (the row is the clickable area).
        popupOptX[i] = rowX;
        popupOptY[i] = rowY;
        popupOptW[i] = rowW;
        popupOptH[i] = rowH;

        boolean checked = pendingFilters.contains(key);
        int color = getFilterAccent(key);

        // Checked rows get a lighter fill and an accent-colored border.
        int rowBg = checked ? 0xFF464646 : 0xFF202020;
        // The row is painted 2 px shorter than its hit rect to leave a gap between rows. Clicks in
        // that gap still count for the row above.
        canvas.drawRoundedRect(rowX, rowY, rowW, rowH - 2, 3, rowBg);
        if (checked) {
            canvas.drawFrame(rowX, rowY, rowW, rowH - 2, color, 1);
        }

        // Checkbox visual
        int chipX = rowX + 4;
        int chipY = rowY + (rowH - 2 - chipSize) / 2;
        canvas.drawRoundedRect(chipX, chipY, chipSize, chipSize, Math.min(3, chipSize / 3), color);
        canvas.drawFrame(chipX, chipY, chipSize, chipSize, 0xFF202020, 1);
        if (checked) {
            int checkSize = 8;
            canvas.drawIcon("check", chipX + (chipSize - checkSize) / 2, chipY + (chipSize - checkSize) / 2, checkSize, 0xFFFFFFFF);
        }

        // Text labels
        int textX = chipX + chipSize + 6;
        if (twoLine) {
            int titleY = rowY + 2;
            int descY = titleY + textH + 2;
            canvas.drawText(getFilterText(key), textX, titleY, 0xFFFFFFFF);
            canvas.drawText(getFilterDesc(key), textX, descY, 0xFFAAAAAA);
        } else {
            canvas.drawText(getFilterText(key), textX, rowY + (rowH - 2 - textH) / 2, 0xFFFFFFFF);
        }
    }

    private String getFilterText(String key) {
        switch (key) {
            case "GREEN": return "Полностью совместимы";
            case "TEAL": return "Частично совместимы: версии";
            case "CYAN": return "Частично совместимы: моды";
            case "ORANGE": return "Частично совместимы: загрузчик";
            case "YELLOW": return "Другая версия Minecraft";
            case "RED": return "Несовместимы";
            case "LICENSED": return "Лицензия";
            case "PIRATE": return "Пиратка";
            case "ONLINE": return "В сети";
            case "OFFLINE": return "Не в сети";
            default: return key;
        }
    }

    private String getFilterDesc(String key) {
        switch (key) {
            case "GREEN": return "Те же моды и версии";
            case "TEAL": return "Те же моды, другие версии";
            case "CYAN": return "Другой набор модов";
            case "ORANGE": return "Другая версия загрузчика";
            case "YELLOW": return "Несовместимая версия MC";
            case "RED": return "Другой загрузчик модов";
            case "LICENSED": return "";
            case "PIRATE": return "";
            default: return "";
        }
    }

    private void renderAdvancedFilterPopup(UiCanvas canvas, int textH) {
        String headerMc = "Версия Minecraft";
        String headerLoader = "Загрузчик";
        String headerLoaderVer = "Версия загрузчика";
        String anyLabel = "Все";
        String emptyLabel = "Нет данных";
        String applyLabel = "Применить";
        String resetLabel = "Сбросить";
        String closeLabel = "Закрыть";

        int padInner = 8;
        int btnH = 20;
        int headerH = textH + 4;
        int rowH = textH + 6;

        // Popup spans most of the panel width so the 3-column layout is readable.
        int desiredW = Math.max(width - 16, 360);
        if (desiredW > width - 4) desiredW = width - 4;
        advPopupW = desiredW;
        int visibleRows = 8;
        int listH = visibleRows * rowH;
        advPopupH = padInner + headerH + listH + 8 + btnH + padInner;
        if (advPopupH > height - 8) {
            advPopupH = height - 8;
            // Recompute rows to fit the reduced height
            int totalH = advPopupH - (padInner + headerH + 8 + btnH + padInner);
            // When the panel is too short, rows are recomputed to fit, but at least 3 are kept
            // even if that exceeds the reduced height.
            visibleRows = Math.max(3, totalH / rowH);
            listH = visibleRows * rowH;
        }
        advColH = listH;

        // Center it on the panel
        advPopupX = x + (width - advPopupW) / 2;
        advPopupY = y + (height - advPopupH) / 2;

        // Panel
        canvas.drawRoundedRect(advPopupX, advPopupY, advPopupW, advPopupH, 3, 0xFF3C3C3C);
        canvas.drawFrame(advPopupX, advPopupY, advPopupW, advPopupH, 0xFF26C6DA, 1);

        // 3 columns
        int col1X = advPopupX + padInner;
        int colSpacing = 6;
        int colW = (advPopupW - padInner * 2 - colSpacing * 2) / 3;
        int col2X = col1X + colW + colSpacing;
        int col3X = col2X + colW + colSpacing;
        advColMcX = col1X;
        advColLoaderX = col2X;
        advColVerX = col3X;
        advColW = colW;
        advColRowH = rowH;

        // Cascading columns: loader types stay disabled until a Minecraft version is pending, and
        // loader versions need both.
        boolean loaderDisabled = pendingAdvMcVersion == null || pendingAdvMcVersion.isEmpty();
        boolean verDisabled = loaderDisabled || pendingAdvLoaderType == null || pendingAdvLoaderType.isEmpty();
        advColLoaderDisabled = loaderDisabled;
        advColVerDisabled = verDisabled;

        int hy = advPopupY + padInner;
        canvas.drawText(headerMc, col1X + 2, hy, 0xFFAAAAAA);
        canvas.drawText(headerLoader, col2X + 2, hy, loaderDisabled ? 0xFF666666 : 0xFFAAAAAA);
        canvas.drawText(headerLoaderVer, col3X + 2, hy, verDisabled ? 0xFF666666 : 0xFFAAAAAA);

        int listTopY = hy + headerH;
        advColTopY = listTopY;
        renderAdvFacetColumn(canvas, col1X, listTopY, colW, listH, rowH, textH,
                advFacetMcVersions, advScrollMc, pendingAdvMcVersion, anyLabel, emptyLabel, visibleRows, false);
        renderAdvFacetColumn(canvas, col2X, listTopY, colW, listH, rowH, textH,
                advFacetLoaderTypes, advScrollLoader, pendingAdvLoaderType, anyLabel, emptyLabel, visibleRows, loaderDisabled);
        renderAdvFacetColumn(canvas, col3X, listTopY, colW, listH, rowH, textH,
                advFacetLoaderVersions, advScrollVer, pendingAdvLoaderVer, anyLabel, emptyLabel, visibleRows, verDisabled);

        // Bottom buttons — Apply and Reset right-aligned, Close on the left
        int btnY = advPopupY + advPopupH - padInner - btnH;
        int applyW = canvas.measureTextWidth(applyLabel) + 18;
        int resetW = canvas.measureTextWidth(resetLabel) + 18;
        int closeW = canvas.measureTextWidth(closeLabel) + 18;
        advApplyW = applyW;
        advApplyH = btnH;
        advApplyX = advPopupX + advPopupW - padInner - applyW;
        advApplyY = btnY;
        advResetW = resetW;
        advResetH = btnH;
        advResetX = advApplyX - 6 - resetW;
        advResetY = btnY;
        advCloseW = closeW;
        advCloseH = btnH;
        advCloseX = advPopupX + padInner;
        advCloseY = btnY;

        ButtonStyle.drawBackground(canvas, advApplyX, advApplyY, applyW, btnH,
                0xFF26C6DA, 0L);
        canvas.drawText(applyLabel, advApplyX + 9, advApplyY + (btnH - textH) / 2, 0xFF0A2A2E);
        ButtonStyle.drawBackground(canvas, advResetX, advResetY, resetW, btnH,
                0xFF464646, 0L);
        canvas.drawFrame(advResetX, advResetY, resetW, btnH, 0xFF555555, 1);
        canvas.drawText(resetLabel, advResetX + 9, advResetY + (btnH - textH) / 2, 0xFFFFFFFF);
        ButtonStyle.drawBackground(canvas, advCloseX, advCloseY, closeW, btnH,
                0xFF464646, 0L);
        canvas.drawFrame(advCloseX, advCloseY, closeW, btnH, 0xFF555555, 1);
        canvas.drawText(closeLabel, advCloseX + 9, advCloseY + (btnH - textH) / 2, 0xFFFFFFFF);
    }

    /** Draws one scrollable column showing [Все, ...values] with the active selection highlighted. */
    private void renderAdvFacetColumn(UiCanvas canvas, int colX, int listTopY, int colW, int listH,
                                      int rowH, int textH, List<String> values, int scrollOffset,
                                      String selectedValue, String anyLabel, String emptyLabel,
                                      int visibleRows, boolean disabled) {
        int bg = disabled ? 0xFF202020 : 0xFF464646;
        canvas.drawRoundedRect(colX, listTopY, colW, listH, 3, bg);
        canvas.drawFrame(colX, listTopY, colW, listH, 0xFF555555, 1);

        if (disabled) {
            String hint = "—";
            int tw = canvas.measureTextWidth(hint);
            canvas.drawText(hint, colX + (colW - tw) / 2, listTopY + (listH - textH) / 2, 0xFF666666);
            return;
        }

        if (values == null || values.isEmpty()) {
            int tw = canvas.measureTextWidth(emptyLabel);
            canvas.drawText(emptyLabel, colX + (colW - tw) / 2, listTopY + (listH - textH) / 2, 0xFFAAAAAA);
            return;
        }

        // Row 0 is "Все" (reset), rows 1..N are facet values
        int total = values.size() + 1;
        int firstVisible = scrollOffset;
        if (firstVisible > total - visibleRows) firstVisible = Math.max(0, total - visibleRows);
        if (firstVisible < 0) firstVisible = 0;

        int rowsToDraw = Math.min(visibleRows, total - firstVisible);
        for (int i = 0; i < rowsToDraw; i++) {
            int idx = firstVisible + i;
            boolean isAny = (idx == 0);
            String label = isAny ? anyLabel : values.get(idx - 1);
            boolean isSelected = isAny
                    ? (selectedValue == null || selectedValue.isEmpty())
                    : (selectedValue != null && selectedValue.equals(label));
            int rowY = listTopY + i * rowH;
            if (isSelected) {
                canvas.drawRoundedRect(colX + 2, rowY + 1, colW - 4, rowH - 2, 3, 0xFF26C6DA);
            }
            int fg = isSelected ? 0xFF0A2A2E : (isAny ? 0xFFAAAAAA : 0xFFFFFFFF);
            // Truncate text to fit column
            String displayed = label;
            int maxW = colW - 12;
            // The label is trimmed one character at a time until it fits, but never below one
            // character.
            while (displayed.length() > 1 && canvas.measureTextWidth(displayed) > maxW) {
                displayed = displayed.substring(0, displayed.length() - 1);
            }
            canvas.drawText(displayed, colX + 6, rowY + (rowH - textH) / 2, fg);
        }

        // Scrollbar
        if (total > visibleRows) {
            int sbW = 3;
            int sbX = colX + colW - sbW - 2;
            int sbTopY = listTopY + 2;
            int sbH = listH - 4;
            int thumbH = Math.max(12, sbH * visibleRows / total);
            // Example: 21 rows and 8 visible give a thumb of sbH × 8 / 21. The thumb reaches the
            // bottom when the first visible row is 13. `Math.max(1, …)` guards the divisor.
            int thumbY = sbTopY + (sbH - thumbH) * firstVisible / Math.max(1, total - visibleRows);
            canvas.drawRoundedRect(sbX, sbTopY, sbW, sbH, 3, 0xFF3C3C3C);
            canvas.drawRoundedRect(sbX, thumbY, sbW, thumbH, 3, 0xFF555555);
        }
    }

    private int getFilterAccent(String key) {
        switch (key) {
            case "GREEN": return 0xFF66BB6A;
            case "TEAL": return 0xFF009688;
            case "CYAN": return 0xFF26C6DA;
            case "ORANGE": return 0xFFFFA726;
            case "YELLOW": return 0xFFFFD54F;
            case "RED": return 0xFFEF5350;
            case "LICENSED": return 0xFF66BB6A;
            case "PIRATE": return 0xFFFFD54F;
            case "ONLINE": return 0xFF66BB6A;
            case "OFFLINE": return 0xFF888888;
            default: return 0xFF26C6DA;
        }
    }

    @Override
    protected boolean onInput(InputEvent event) {
        if (!visible) return false;

        // While the advanced popup is open, every event is consumed here, including ones its
        // handler returns false for. Nothing reaches the filter popup or the list behind.
        if (popupOpen && advPopupOpen) {
            // Advanced popup is modal — consume ALL input while it's open so the
            // filter popup never sees clicks/scroll meant for the sub-popup.
            if (handleAdvancedPopupInput(event)) return true;
            return true;
        }

        // Click handling — open/close popup or trigger search
        if (event.getType() == InputEvent.Type.MOUSE_CLICK) {
            int mx = event.getX();
            int my = event.getY();

            if (popupOpen) {
                if (mx >= popupX && mx <= popupX + popupW && my >= popupY && my <= popupY + popupH) {
                    // Click inside popup — only filter chips live in the scroll viewport;
                    // Apply / Reset anchor at the bottom, outside the viewport, so they must be
                    // hit-tested only when the click isn't in the scrollable region.
                    boolean inViewport = my >= filterPopupViewportY
                            && my <= filterPopupViewportY + filterPopupViewportH;
                    // Without the viewport check, a click on Apply/Reset could land on the stored
                    // rect of a row scrolled under the button bar and toggle that chip instead.
                    if (inViewport) {
                        for (int i = 0; i < FILTER_KEYS.length; i++) {
                            if (mx >= popupOptX[i] && mx <= popupOptX[i] + popupOptW[i]
                                    && my >= popupOptY[i] && my <= popupOptY[i] + popupOptH[i]) {
                                String key = FILTER_KEYS[i];
                                // Chip clicks change only the pending set. Nothing is sent until
                                // Apply.
                                if (pendingFilters.contains(key)) pendingFilters.remove(key);
                                else pendingFilters.add(key);
                                return true;
                            }
                        }
                        // Advanced filters button (render-time coords seeded during renderFilterPopup)
                        if (mx >= popupAdvBtnX && mx <= popupAdvBtnX + popupAdvBtnW
                                && my >= popupAdvBtnY && my <= popupAdvBtnY + popupAdvBtnH) {
                            openAdvancedFilterPopup();
                            return true;
                        }
                    }
                    // Apply / Reset at the fixed popup bottom (outside scroll)
                    if (mx >= popupApplyX && mx <= popupApplyX + popupApplyW
                            && my >= popupApplyY && my <= popupApplyY + popupApplyH) {
                        applyPendingFilters();
                        return true;
                    }
                    if (mx >= popupResetX && mx <= popupResetX + popupResetW
                            && my >= popupResetY && my <= popupResetY + popupResetH) {
                        pendingFilters.clear();
                        pendingAdvMcVersion = "";
                        pendingAdvLoaderType = "";
                        pendingAdvLoaderVer = "";
                        return true;
                    }
                    return true;
                } else {
                    // A click outside the open popup only closes it and is consumed. A click on
                    // the Filters button while the popup is open therefore closes it rather than
                    // reopening it. Pending edits are dropped.
                    popupOpen = false;
                    return true;
                }
            }

            // Check Search button
            if (mx >= searchBtnX && mx <= searchBtnX + searchBtnW && my >= searchBtnY && my <= searchBtnY + searchBtnH) {
                // The press animation starts even while loading. A click during a load only
                // animates and never starts a second request.
                searchBtnAnimStart = System.currentTimeMillis();
                if (!loading) {
                    searchQuery = searchInput.getText();
                    nextCursor = null;
                    loadDirectory();
                }
                return true;
            }

            // Check filter button
            if (mx >= filterBtnX && mx <= filterBtnX + filterBtnW && my >= filterBtnY && my <= filterBtnY + filterBtnH) {
                // Pending state is re-seeded from the applied filters each time the popup opens,
                // so edits abandoned by closing never carry over.
                popupOpen = true;
                pendingFilters.clear();
                pendingFilters.addAll(activeFilters);
                pendingAdvMcVersion = advMcVersion;
                pendingAdvLoaderType = advLoaderType;
                pendingAdvLoaderVer = advLoaderVer;
                filterPopupScrollPx = 0;
                return true;
            }
        }

        if (popupOpen) {
            // Mouse wheel inside popup = scroll content (when it overflows)
            if (event.getType() == InputEvent.Type.MOUSE_SCROLL) {
                int mx = event.getX();
                int my = event.getY();
                boolean overPopup = mx >= popupX && mx <= popupX + popupW
                        && my >= popupY && my <= popupY + popupH;
                if (overPopup && filterPopupMaxScroll > 0) {
                    // One wheel notch moves 16 px. The sign is inverted so a positive delta moves
                    // the content back toward the top.
                    int delta = -event.getScrollDelta() * 16;
                    filterPopupScrollPx += delta;
                    if (filterPopupScrollPx < 0) filterPopupScrollPx = 0;
                    if (filterPopupScrollPx > filterPopupMaxScroll) filterPopupScrollPx = filterPopupMaxScroll;
                }
                // Consume every scroll while the popup is open so the directory list
                // behind does not scroll.
                return true;
            }
            if (event.getType() == InputEvent.Type.KEY_PRESS && event.getKeyCode() == 256) {
                popupOpen = false;
                return true;
            }
            // Popup open but nothing consumed — STILL return true so the event
            // doesn't reach the underlying widgets (keeps the popup modal).
            return true;
        }

        // These widgets get input only when no popup is open. Every popup branch above returns
        // true first.
        if (searchInput.handleInput(event)) return true;
        if (itemList.handleInput(event)) return true;
        return false;
    }

    // ── Advanced filter popup handling ─────────────────────────────────────

    private void openAdvancedFilterPopup() {
        advPopupOpen = true;
        // Pending advanced filters are seeded from the CURRENTLY applied ones so the user
        // can tweak them without losing the active selection if they hit Close.
        pendingAdvMcVersion = advMcVersion;
        pendingAdvLoaderType = advLoaderType;
        pendingAdvLoaderVer = advLoaderVer;
        advScrollMc = 0;
        advScrollLoader = 0;
        advScrollVer = 0;
        fetchAdvFacets();
    }

    private boolean handleAdvancedPopupInput(InputEvent event) {
        if (event.getType() == InputEvent.Type.KEY_PRESS) {
            if (event.getKeyCode() == 256 || event.getKeyCode() == 256) { // ESC
                advPopupOpen = false;
                return true;
            }
            return false;
        }
        if (event.getType() == InputEvent.Type.MOUSE_SCROLL) {
            int mx = event.getX();
            int my = event.getY();
            // Only scroll over the column lists
            if (my < advColTopY || my > advColTopY + advColH) return false;
            int delta = -event.getScrollDelta();
            if (mx >= advColMcX && mx <= advColMcX + advColW) {
                // One notch scrolls one row. Each column's limit is its value count plus the "any"
                // row, minus the visible rows. Disabled columns swallow the scroll without moving.
                advScrollMc = clampScroll(advScrollMc + delta, advFacetMcVersions.size() + 1, advColH / advColRowH);
                return true;
            }
            if (mx >= advColLoaderX && mx <= advColLoaderX + advColW) {
                if (advColLoaderDisabled) return true;
                advScrollLoader = clampScroll(advScrollLoader + delta, advFacetLoaderTypes.size() + 1, advColH / advColRowH);
                return true;
            }
            if (mx >= advColVerX && mx <= advColVerX + advColW) {
                if (advColVerDisabled) return true;
                advScrollVer = clampScroll(advScrollVer + delta, advFacetLoaderVersions.size() + 1, advColH / advColRowH);
                return true;
            }
            return false;
        }
        if (event.getType() != InputEvent.Type.MOUSE_CLICK) return false;
        int mx = event.getX();
        int my = event.getY();

        // Button hit tests
        if (mx >= advApplyX && mx <= advApplyX + advApplyW && my >= advApplyY && my <= advApplyY + advApplyH) {
            applyAdvancedFilters();
            return true;
        }
        if (mx >= advResetX && mx <= advResetX + advResetW && my >= advResetY && my <= advResetY + advResetH) {
            resetPendingAdvancedFilters();
            return true;
        }
        if (mx >= advCloseX && mx <= advCloseX + advCloseW && my >= advCloseY && my <= advCloseY + advCloseH) {
            advPopupOpen = false;
            return true;
        }

        // Row hit tests
        if (my >= advColTopY && my <= advColTopY + advColH) {
            int rowVisibleIdx = (my - advColTopY) / advColRowH;
            int visibleRows = advColH / advColRowH;
            // The visible row index plus the column's scroll gives the absolute index, where 0 is
            // the "any" row and n is value n − 1.
            if (rowVisibleIdx < 0 || rowVisibleIdx >= visibleRows) return false;

            if (mx >= advColMcX && mx <= advColMcX + advColW) {
                onAdvFacetRowClicked(0, advScrollMc + rowVisibleIdx);
                return true;
            }
            if (mx >= advColLoaderX && mx <= advColLoaderX + advColW) {
                if (advColLoaderDisabled) return true;
                onAdvFacetRowClicked(1, advScrollLoader + rowVisibleIdx);
                return true;
            }
            if (mx >= advColVerX && mx <= advColVerX + advColW) {
                if (advColVerDisabled) return true;
                onAdvFacetRowClicked(2, advScrollVer + rowVisibleIdx);
                return true;
            }
        }

        // Click inside popup but outside interactive zones — consume so the underlying
        // panel doesn't react. Click OUTSIDE the popup closes it (like the filter popup).
        if (mx >= advPopupX && mx <= advPopupX + advPopupW
                && my >= advPopupY && my <= advPopupY + advPopupH) {
            return true;
        }
        advPopupOpen = false;
        return true;
    }

    private int clampScroll(int s, int total, int visibleRows) {
        if (s < 0) return 0;
        int maxScroll = Math.max(0, total - visibleRows);
        if (s > maxScroll) return maxScroll;
        return s;
    }

    /**
     * An index past the last value, such as a click on empty space below the list, is ignored. An
     * index equal to the size is valid because values are offset by one for the "any" row.
     */
    private void onAdvFacetRowClicked(int column, int absoluteIndex) {
        if (absoluteIndex < 0) return;
        switch (column) {
            case 0: { // Minecraft Version
                List<String> vs = advFacetMcVersions;
                // Changing the Minecraft version clears the loader type and version and refetches
                // facets, because the lower columns depend on it. Re-picking the same value does
                // nothing.
                if (absoluteIndex > vs.size()) return;
                String selected = (absoluteIndex == 0) ? "" : vs.get(absoluteIndex - 1);
                if (!selected.equals(pendingAdvMcVersion)) {
                    pendingAdvMcVersion = selected;
                    pendingAdvLoaderType = "";
                    pendingAdvLoaderVer = "";
                    advScrollLoader = 0;
                    advScrollVer = 0;
                    fetchAdvFacets();
                }
                break;
            }
            case 1: { // Loader Type
                List<String> vs = advFacetLoaderTypes;
                if (absoluteIndex > vs.size()) return;
                String selected = (absoluteIndex == 0) ? "" : vs.get(absoluteIndex - 1);
                if (!selected.equals(pendingAdvLoaderType)) {
                    pendingAdvLoaderType = selected;
                    pendingAdvLoaderVer = "";
                    advScrollVer = 0;
                    fetchAdvFacets();
                }
                break;
            }
            case 2: { // Loader Version
                List<String> vs = advFacetLoaderVersions;
                if (absoluteIndex > vs.size()) return;
                String selected = (absoluteIndex == 0) ? "" : vs.get(absoluteIndex - 1);
                pendingAdvLoaderVer = selected;
                // No refetch — loaderVer is the leaf selection
                break;
            }
        }
    }

    /**
     * Apply in the advanced popup also commits the pending chip selection and closes both popups.
     * Null pending values are stored as "".
     */
    private void applyAdvancedFilters() {
        advMcVersion = pendingAdvMcVersion != null ? pendingAdvMcVersion : "";
        advLoaderType = pendingAdvLoaderType != null ? pendingAdvLoaderType : "";
        advLoaderVer = pendingAdvLoaderVer != null ? pendingAdvLoaderVer : "";
        advPopupOpen = false;
        popupOpen = false;
        // Also commit the filter popup's pending state so chip badges / button text stay in sync
        activeFilters.clear();
        activeFilters.addAll(pendingFilters);
        nextCursor = null;
        if (listener != null) {
            listener.onFilterChanged(serializeFilters());
        }
        loadDirectory();
    }

    /**
     * Reset changes only the pending selection and scroll positions. The applied filters stay
     * until Apply.
     */
    private void resetPendingAdvancedFilters() {
        pendingAdvMcVersion = "";
        pendingAdvLoaderType = "";
        pendingAdvLoaderVer = "";
        advScrollMc = 0;
        advScrollLoader = 0;
        advScrollVer = 0;
        // Refetch full facet list (no values ruled out)
        fetchAdvFacets();
    }

    /**
     * Committing resets the cursor so the new filter set loads from the first page.
     */
    private void applyPendingFilters() {
        activeFilters.clear();
        activeFilters.addAll(pendingFilters);
        advMcVersion = pendingAdvMcVersion != null ? pendingAdvMcVersion : "";
        advLoaderType = pendingAdvLoaderType != null ? pendingAdvLoaderType : "";
        advLoaderVer = pendingAdvLoaderVer != null ? pendingAdvLoaderVer : "";
        popupOpen = false;
        nextCursor = null;
        if (listener != null) {
            listener.onFilterChanged(serializeFilters());
        }
        loadDirectory();
    }

    /**
     * An empty set serializes to "ALL". Otherwise keys are joined with commas in insertion order,
     * for example {GREEN, ONLINE} becomes "GREEN,ONLINE". `loadDirectory` omits the filter
     * parameter for "ALL".
     */
    private String serializeFilters() {
        if (activeFilters.isEmpty()) return "ALL";
        StringBuilder sb = new StringBuilder();
        for (String f : activeFilters) {
            if (sb.length() > 0) sb.append(',');
            sb.append(f);
        }
        return sb.toString();
    }

    private void rebuildItemList() {
        itemList.notifyDataChanged();
        itemList.setHasMore(nextCursor != null && !nextCursor.isEmpty());
        itemList.layout();
    }

    /**
     * Precedence is blocked, then friend, then outgoing, so an id present in several sets shows
     * the highest state.
     */
    private DirectoryCard.FriendState resolveFriendState(long userId) {
        Long key = Long.valueOf(userId);
        if (blockedIds.contains(key)) return DirectoryCard.FriendState.BLOCKED;
        if (friendIds.contains(key)) return DirectoryCard.FriendState.FRIEND;
        if (outgoingIds.contains(key)) return DirectoryCard.FriendState.OUTGOING;
        return DirectoryCard.FriendState.NONE;
    }

    /**
     * Null sets count as empty. All three sets are cleared before refilling, so ids missing from
     * the new sets lose their state.
     */
    public void setKnownStates(java.util.Set<Long> friends, java.util.Set<Long> outgoing, java.util.Set<Long> blocked) {
        friendIds.clear();
        outgoingIds.clear();
        blockedIds.clear();
        if (friends != null) friendIds.addAll(friends);
        if (outgoing != null) outgoingIds.addAll(outgoing);
        if (blocked != null) blockedIds.addAll(blocked);
        rebuildItemList();
    }

    public void markOutgoing(long userId) {
        outgoingIds.add(Long.valueOf(userId));
        rebuildItemList();
    }

    public void loadDirectory() {
        loading = true;
        // Pre-incrementing makes this request the only one whose generation matches `loadGen`. Any
        // earlier thread sees a mismatch and returns before its `loading = false`. So `loading`
        // stays true until the newest request delivers. Example: two quick calls get generations 5
        // and 6, and only thread 6 stashes items and clears `loading`.
        final int myGen = ++loadGen;
        final String query = searchQuery;
        // These snapshots are taken on the calling thread before the worker starts. A null or
        // empty cursor means "first page, replace the list". A non-empty cursor means "next page,
        // append to the current items".
        final String cursor = nextCursor;
        final String filterParam = serializeFilters();
        final String advMc = advMcVersion;
        final String advLt = advLoaderType;
        final String advLv = advLoaderVer;

        new Thread(new Runnable() {
            @Override
            public void run() {
                List<DirectoryItem> resultItems;
                String resultCursor;
                try {
                    String path = "/v1/directory?limit=10";
                    if (cursor != null && !cursor.isEmpty()) {
                        path += "&cursor=" + java.net.URLEncoder.encode(cursor, "UTF-8");
                    }
                    if (sort != null && !sort.isEmpty()) {
                        path += "&sort=" + sort;
                    }
                    if (!"ALL".equals(filterParam)) {
                        path += "&filter=" + java.net.URLEncoder.encode(filterParam, "UTF-8");
                    }
                    if (query != null && !query.isEmpty()) {
                        path += "&query=" + java.net.URLEncoder.encode(query, "UTF-8");
                    }
                    if (advMc != null && !advMc.isEmpty()) {
                        path += "&mcVersion=" + java.net.URLEncoder.encode(advMc, "UTF-8");
                    }
                    if (advLt != null && !advLt.isEmpty()) {
                        path += "&loaderType=" + java.net.URLEncoder.encode(advLt, "UTF-8");
                    }
                    if (advLv != null && !advLv.isEmpty()) {
                        path += "&loaderVer=" + java.net.URLEncoder.encode(advLv, "UTF-8");
                    }
                    DirectoryResponse resp = httpClient.get(path, DirectoryResponse.class);
                    if (resp != null && resp.getItems() != null) {
                        // When paging, the new page is appended to the rows already shown, and any
                        // userId already present is dropped. Example: items hold ids 1–10 and the
                        // page returns 9, 10, 11, so the merged list is 1–11.
                        if (cursor != null && !cursor.isEmpty()) {
                            java.util.HashSet<Long> seen = new java.util.HashSet<Long>();
                            for (DirectoryItem it : items) seen.add(it.getUserId());
                            List<DirectoryItem> merged = new ArrayList<DirectoryItem>(items);
                            for (DirectoryItem it : resp.getItems()) {
                                if (seen.add(it.getUserId())) merged.add(it);
                            }
                            resultItems = merged;
                        } else {
                            resultItems = new ArrayList<DirectoryItem>(resp.getItems());
                        }
                        // The cursor is kept when the server says hasMore. It is also kept when
                        // the server sent a non-empty cursor with a full page, because 10 here
                        // equals `limit=10` in the path. Changing one number without the other
                        // alters when paging stops. A null cursor makes `rebuildItemList` report
                        // no more pages.
                        if (resp.isHasMore()) {
                            resultCursor = resp.getNextCursor();
                        } else if (resp.getNextCursor() != null && !resp.getNextCursor().isEmpty()
                                && resp.getItems().size() >= 10) {
                            resultCursor = resp.getNextCursor();
                        } else {
                            resultCursor = null;
                        }
                    } else if (resp != null && cursor != null && !cursor.isEmpty()) {
                        // A response without an item list during paging keeps what is shown and
                        // ends paging. On a first-page request the same case yields an empty list.
                        resultItems = new ArrayList<DirectoryItem>(items);
                        resultCursor = null;
                    } else {
                        resultItems = new ArrayList<DirectoryItem>();
                        resultCursor = null;
                    }
                } catch (IOException e) {
                    // On an I/O failure the current list and the current `nextCursor` are
                    // re-stashed, so the list stays put and a later load-more can try the same
                    // page again.
                    resultItems = new ArrayList<DirectoryItem>(items);
                    resultCursor = nextCursor;
                }
                // Only deliver if this thread is still the latest load
                if (myGen != loadGen) return;
                // Stash for render-thread consumption — avoids index-shift race on ListView.
                pendingItems = resultItems;
                pendingCursor = resultCursor;
                // Clear loading AFTER payload is stashed, so the render thread doesn't observe a
                // partial state (loading=false but pendingItems=null) across the swap boundary.
                loading = false;
            }
        }).start();
    }

    /**
     * Stale-while-revalidate background refresh of the directory's first page.
     * Unlike {@link #loadDirectory()} this method:
     * <ul>
     *   <li>Does NOT set {@code loading = true} — the ListView keeps painting its current snapshot.</li>
     *   <li>Re-fetches {@code /v1/directory?limit=10} without a cursor.</li>
     *   <li>Merges fresh results against the CURRENT {@code items} list so user-scrolled
     *       depth is preserved: the fresh page goes to the top, older rows not in it follow.</li>
     *   <li>Computes a {@code pendingPrependCount} which the render thread consumes next frame
     *       to {@link ListView#shiftScrollByItems(int) shift} the scroll offset, keeping the
     *       viewport glued to the same DirectoryCard the user was looking at.</li>
     * </ul>
     */
    public void refreshDirectoryPreservingList() {
        // This refresh is skipped while a full load is running or another refresh is in flight. It
        // does not bump `loadGen`, so it never invalidates a pending full load.
        if (loading || backgroundRefreshInFlight) return;
        backgroundRefreshInFlight = true;
        // The current generation is captured, not incremented. Any `loadDirectory` started while
        // this fetch runs changes `loadGen`, and the result is then discarded.
        final int myGen = loadGen;
        final String query = searchQuery;
        final String filterParam = serializeFilters();
        // Snapshot advanced filters too so the refresh uses the same filter set.
        final String advMc = advMcVersion;
        final String advLt = advLoaderType;
        final String advLv = advLoaderVer;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = "/v1/directory?limit=10";
                    if (sort != null && !sort.isEmpty()) {
                        path += "&sort=" + sort;
                    }
                    if (!"ALL".equals(filterParam)) {
                        path += "&filter=" + java.net.URLEncoder.encode(filterParam, "UTF-8");
                    }
                    if (query != null && !query.isEmpty()) {
                        path += "&query=" + java.net.URLEncoder.encode(query, "UTF-8");
                    }
                    if (advMc != null && !advMc.isEmpty()) {
                        path += "&mcVersion=" + java.net.URLEncoder.encode(advMc, "UTF-8");
                    }
                    if (advLt != null && !advLt.isEmpty()) {
                        path += "&loaderType=" + java.net.URLEncoder.encode(advLt, "UTF-8");
                    }
                    if (advLv != null && !advLv.isEmpty()) {
                        path += "&loaderVer=" + java.net.URLEncoder.encode(advLv, "UTF-8");
                    }
                    DirectoryResponse resp = httpClient.get(path, DirectoryResponse.class);
                    if (myGen != loadGen) return;
                    // The generation check alone can pass if the full load started before this
                    // snapshot was taken, so `loading` is checked as well.
                    if (loading) return; // a full loadDirectory started in the meantime — skip
                    if (resp == null || resp.getItems() == null) return;
                    mergeBackgroundItems(resp.getItems());
                } catch (IOException e) {
                    // Silent — the current list stays as it is.
                } finally {
                    // The flag is cleared in `finally`, so early returns and I/O errors still
                    // allow the next refresh.
                    backgroundRefreshInFlight = false;
                }
            }
        }).start();
    }

    /**
     * Puts the fresh first page at the head of the list (in the server's order), followed by the
     * current rows whose userId is not in the fresh page. The merged list is stashed for the render
     * thread's atomic swap along with a {@code pendingPrependCount} equal to the number of fresh
     * userIds not present in the current {@code items} — used by the render thread to shift
     * {@code scrollOffset} so the viewport stays glued to the same card.
     */
    private void mergeBackgroundItems(List<DirectoryItem> freshItems) {
        // An empty or null fresh page changes nothing. Nothing is stashed, so the current list and
        // scroll stay untouched.
        if (freshItems == null || freshItems.isEmpty()) return;

        java.util.HashSet<Long> existingIds = new java.util.HashSet<Long>();
        for (DirectoryItem it : items) existingIds.add(it.getUserId());

        java.util.HashSet<Long> freshIds = new java.util.HashSet<Long>();
        // `trulyNew` counts fresh ids that are absent from `items`. Fresh rows that already
        // existed move to the head but add no height above the viewport in this count.
        int trulyNew = 0;
        for (DirectoryItem it : freshItems) {
            Long id = it.getUserId();
            freshIds.add(id);
            if (!existingIds.contains(id)) trulyNew++;
        }

        // Worked example: items [A, B, C, D] and fresh [E, A, F] give merged [E, A, F, B, C, D]
        // with `trulyNew` = 2 (E and F). The render thread then shifts the scroll by 2 rows.
        List<DirectoryItem> merged = new ArrayList<DirectoryItem>(items.size() + freshItems.size());
        // Fresh items go in at the head in the server's order.
        for (DirectoryItem it : freshItems) merged.add(it);
        // Then append any existing rows that aren't in the fresh page.
        for (DirectoryItem it : items) {
            Long id = it.getUserId();
            if (!freshIds.contains(id)) merged.add(it);
        }

        pendingItems = merged;
        pendingCursor = nextCursor; // background refresh does NOT change pagination state
        // The cursor is carried over unchanged, so the next load-more continues from where paging
        // already was.
        pendingPrependCount = trulyNew;
    }

    /**
     * A null list is replaced with an empty one, so the adapter can call `size()` safely.
     */
    public void setItems(List<DirectoryItem> items, String nextCursor) {
        this.items = items != null ? items : new ArrayList<DirectoryItem>();
        this.nextCursor = nextCursor;
        rebuildItemList();
    }

    public void setListener(DirectoryListener listener) {
        this.listener = listener;
    }

    public void setSearchQuery(String query) {
        this.searchQuery = query;
        if (searchInput != null) {
            searchInput.setText(query);
        }
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    /**
     * This parses the same format `serializeFilters` produces. Entries are trimmed, blanks are
     * skipped, and null, empty or "ALL" means no filters. It always reloads from the first page.
     */
    public void setFilter(String filter) {
        activeFilters.clear();
        if (filter != null && !filter.isEmpty() && !"ALL".equals(filter)) {
            String[] parts = filter.split(",");
            for (String p : parts) {
                String v = p.trim();
                if (!v.isEmpty()) activeFilters.add(v);
            }
        }
        nextCursor = null;
        loadDirectory();
    }

    public java.util.List<DirectoryItem> getItems() { return items; }
    public String getNextCursor() { return nextCursor; }

    /**
     * Discards the current cursor and re-fetches the directory from the very first page.
     */
    public void reloadFromFirstPage() {
        nextCursor = null;
        loadDirectory();
    }

    // ── Advanced filter facets ─────────────────────────────────────────────

    /**
     * Fetches /v1/directory/facets with the currently-pending advanced-filter selections as narrowing
     * context, and replaces the three cascading facet lists. Called on popup open, on reset and whenever
     * the user picks a value in column 1 or 2 (so column 2 / 3 narrow accordingly).
     */
    public void fetchAdvFacets() {
        // A call made while another request is in flight starts a new request; the older
        // result is discarded by the generation check below.
        // The generation check after the response lets a newer request's result win over an older
        // one.
        final int myGen = ++facetsLoadGen;
        final String mcArg = pendingAdvMcVersion;
        final String ltArg = pendingAdvLoaderType;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = "/v1/directory/facets";
                    StringBuilder qs = new StringBuilder();
                    if (mcArg != null && !mcArg.isEmpty()) {
                        qs.append("mcVersion=").append(java.net.URLEncoder.encode(mcArg, "UTF-8"));
                    }
                    if (ltArg != null && !ltArg.isEmpty()) {
                        if (qs.length() > 0) qs.append('&');
                        qs.append("loaderType=").append(java.net.URLEncoder.encode(ltArg, "UTF-8"));
                    }
                    if (qs.length() > 0) path += "?" + qs.toString();

                    com.telnemex.protocol.dto.DirectoryFacetsResponse resp =
                            httpClient.get(path, com.telnemex.protocol.dto.DirectoryFacetsResponse.class);
                    if (myGen != facetsLoadGen) return;
                    if (resp == null) return;
                    // The three lists are replaced as whole references, so the render thread sees
                    // either the old or the new list, never a partly filled one.
                    advFacetMcVersions = resp.safeMcVersions();
                    advFacetLoaderTypes = resp.safeLoaderTypes();
                    advFacetLoaderVersions = resp.safeLoaderVersions();
                } catch (IOException e) {
                    // Quiet failure — keep the previous facet snapshot so the popup still renders.
                }
            }
        }).start();
    }

    /** True when the filter popup or the advanced filter popup is currently open. */
    public boolean isOverlayActive() {
        return popupOpen || advPopupOpen;
    }

    /** True when at least one advanced filter (mc/loader/loaderVer) is currently applied. */
    public boolean hasActiveAdvancedFilters() {
        return (advMcVersion != null && !advMcVersion.isEmpty())
                || (advLoaderType != null && !advLoaderType.isEmpty())
                || (advLoaderVer != null && !advLoaderVer.isEmpty());
    }

    /** Number of currently-applied advanced filters (0, 1, 2, or 3). */
    public int getActiveAdvancedFilterCount() {
        int n = 0;
        if (advMcVersion != null && !advMcVersion.isEmpty()) n++;
        if (advLoaderType != null && !advLoaderType.isEmpty()) n++;
        if (advLoaderVer != null && !advLoaderVer.isEmpty()) n++;
        return n;
    }

    /** Number of advanced filters in the POPUP'S PENDING state — for the badge on the
     *  popup's "Расширенные фильтры" button (reflects what Apply would commit). */
    private int getPendingAdvancedFilterCount() {
        int n = 0;
        if (pendingAdvMcVersion != null && !pendingAdvMcVersion.isEmpty()) n++;
        if (pendingAdvLoaderType != null && !pendingAdvLoaderType.isEmpty()) n++;
        if (pendingAdvLoaderVer != null && !pendingAdvLoaderVer.isEmpty()) n++;
        return n;
    }

    public TextInput getSearchInput() {
        return searchInput;
    }

    public ListView getItemList() {
        return itemList;
    }

    /** Callback interface for Directory events. */
    public interface DirectoryListener {
        void onProfileClick(long userId);
        void onAddFriend(long toUserId);
        void onLoadMore(String cursor);
        void onFilterChanged(String filter);
    }
}
