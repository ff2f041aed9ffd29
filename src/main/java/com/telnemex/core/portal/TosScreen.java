/*
 * Draws a full-screen legal document view with two states: a centered summary of bullet points
 * with Details and Close buttons, and a scrollable panel showing the full text. Each state has an
 * RU/EN toggle. render draws the current state and stores the rectangles of the buttons and
 * scrollbar it draws in fields; handleInput hit-tests clicks against those stored rectangles, so
 * clicks only land after a render of the same state. Switching language reloads both text lists
 * from the config's resource path and rewinds the scroll. Lines may carry light markup: ** toggles
 * the accent color, ## marks headings, and underscores at word edges are hidden.
 */
package com.telnemex.core.portal;

import com.telnemex.core.bridge.InputEvent;
import com.telnemex.core.bridge.MouseState;
import com.telnemex.core.bridge.UiCanvas;

import java.util.ArrayList;
import java.util.List;

/**
 * Экран юридического документа (условия использования или политика
 * конфиденциальности): краткая сводка и подробный текст с прокруткой,
 * с переключением языка RU/EN.
 */
public final class TosScreen {

    /**
     * Values returned by getState. render and handleInput treat any value other than STATE_DETAILS
     * as the summary state.
     */
    public static final int STATE_PRIMARY   = 0;
    public static final int STATE_DETAILS   = 1;

    /**
     * Supplies the resource paths and the RU/EN titles. The constructor falls back to
     * LegalDocConfig.tos() when given null, so it is never null afterwards.
     */
    private final LegalDocConfig config;

    private final String version;
    /**
     * Run by the summary Close button and by the Escape branch in the summary state. It may be
     * null, in which case those inputs are still consumed but do nothing else.
     */
    private final Runnable onClose;

    /**
     * Both lists are replaced together by reloadResource whenever the language changes.
     * renderDetails wraps fullText anew every frame, so there is no wrapped copy to invalidate.
     */
    private List<String> summary;
    private List<String> fullText;

    /** Текущий язык: false = русский, true = английский. */
    private boolean langEnglish = false;

    // geometry (рассчитывается в render, используется в handleInput)
    private int btnLangRuX, btnLangRuY, btnLangRuW, btnLangRuH;
    private int btnLangEnX, btnLangEnY, btnLangEnW, btnLangEnH;
    /**
     * The details toggle has its own rectangles because it sits beside the panel's Close button
     * rather than in the screen corner. Keeping both sets lets each input handler test only the
     * buttons its state draws.
     */
    private int btnDetailsLangRuX, btnDetailsLangRuY, btnDetailsLangRuW, btnDetailsLangRuH;
    private int btnDetailsLangEnX, btnDetailsLangEnY, btnDetailsLangEnW, btnDetailsLangEnH;

    /**
     * Starts on the summary. Only the Details button switches to STATE_DETAILS, and only the panel
     * Close button or the Escape branch there switches back.
     */
    private int state = STATE_PRIMARY;
    /**
     * Number of pixels the full text is shifted up. It is kept within 0..max(0, detailsTotalH -
     * detailsContentH) by clampScroll and again on every renderDetails, because the total height
     * changes with the window width and the language.
     */
    private int detailsScroll = 0;
    private int btnCloseX, btnCloseY, btnCloseW, btnCloseH;
    private int btnDetailsX, btnDetailsY, btnDetailsW, btnDetailsH;
    private int btnDetailsCloseX, btnDetailsCloseY, btnDetailsCloseW, btnDetailsCloseH;
    /**
     * Written by renderDetails and read by the input handlers to compute the scroll limit, so
     * keyboard, wheel and drag scrolling use the sizes of the last frame drawn.
     */
    private int detailsContentY, detailsContentH, detailsTotalH;
    /** Геометрия полосы прокрутки — для hit-тестирования drag/клика/колеса. */
    private int scrollBarX, scrollBarY, scrollBarW, scrollBarH;
    /**
     * scrollThumbH is 0 when the text fits, and the click and drag handlers use that to ignore the
     * scrollbar.
     */
    private int scrollThumbY, scrollThumbH;
    /** Идёт ли сейчас перетаскивание ползунка. */
    private boolean scrollDragging = false;
    /** Смещение точки захвата относительно верха ползунка (чтобы он не прыгал). */
    private int scrollDragOffset = 0;
    /** Какая кнопка нажата последней (для короткой анимации нажатия). */
    private int pressedButton = 0;
    /**
     * Time of the last press in milliseconds. drawButton darkens the button whose id equals
     * pressedButton until PRESS_FLASH_MS have passed.
     */
    private long pressedAt = 0L;
    private static final long PRESS_FLASH_MS = 110L;

    /**
     * Uses the terms-of-use configuration by default.
     */
    public TosScreen(String version, Runnable onClose) {
        this(version, LegalDocConfig.tos(), onClose);
    }

    /**
     * Loads the Russian text at once, since langEnglish starts false, so summary and fullText are
     * set before the first render.
     */
    public TosScreen(String version, LegalDocConfig config, Runnable onClose) {
        this.version = version != null ? version : "";
        this.config  = config != null ? config : LegalDocConfig.tos();
        this.onClose = onClose;
        reloadResource();
    }

    /** Перечитывает ресурс в зависимости от текущего языка. */
    private void reloadResource() {
        String path = langEnglish ? config.resourcePathEn : config.resourcePathRu;
        LegalDocResource res = LegalDocResource.load(path);
        this.summary  = res.summary;
        this.fullText = res.fullText;
        // The new text has a different height, so an old offset could point past its end or at an
        // unrelated place.
        this.detailsScroll = 0; // перематываем вверх
    }

    public int getState() { return state; }

    /**
     * Filling the whole screen first hides whatever was drawn beneath. The state method then also
     * refreshes the hit rectangles that handleInput reads.
     */
    public void render(UiCanvas c) {
        int sw = c.screenWidth();
        int sh = c.screenHeight();
        // Заливаем весь экран фоном
        c.drawRect(0, 0, sw, sh, 0xFF2B2B2B);

        if (state == STATE_DETAILS) {
            renderDetails(c, sw, sh);
        } else {
            renderPrimary(c, sw, sh);
        }
    }

    // --------------------------------------------------------------------
    //  Primary state
    // --------------------------------------------------------------------

    private void renderPrimary(UiCanvas c, int sw, int sh) {
        int fontH = c.measureTextHeight();
        int lineGap = 2;

        String title    = langEnglish ? config.titlePrimaryEn    : config.titlePrimaryRu;
        String subtitle = langEnglish ? config.subtitlePrimaryEn : config.subtitlePrimaryRu;

        int titleW = c.measureTextWidth(title);
        int subW   = c.measureTextWidth(subtitle);

        // Prepare bullets (word-wrapped to panel width)
        int panelW = Math.min(560, sw - 40);
        int panelX = (sw - panelW) / 2;
        int bulletPad = 16;
        // Row pitch per wrapped line: font height plus the 2 px line gap plus 2 px more.
        int bulletGap = fontH + lineGap + 2;
        java.util.List<String[]> wrappedBullets = new java.util.ArrayList<>();
        // panelW is capped at 560 px and leaves 20 px on each side on narrow screens. For sw =
        // 400, panelW is 360 and wrapW becomes 360 - 32 - 12 = 316; the 12 px leaves room for the
        // bullet glyph.
        int wrapW = panelW - bulletPad * 2 - 12;
        for (int i = 0; i < summary.size(); i++) {
            String b = summary.get(i);
            String[] lines = wrapText(c, b, wrapW);
            wrappedBullets.add(lines);
        }

        // Compute panel height
        int bulletsH = bulletPad;
        // The height is the top padding, plus bulletGap for each wrapped line, plus 4 px between
        // bullets, plus the bottom padding. With fontH 9 (pitch 13) and bullets of 2 lines and 1
        // line, it is 16 + 26 + 4 + 13 + 16 = 75. The drawing loop below adds the same amounts, so
        // the text fits inside the frame.
        for (int i = 0; i < wrappedBullets.size(); i++) {
            bulletsH += wrappedBullets.get(i).length * bulletGap;
            if (i < wrappedBullets.size() - 1) bulletsH += 4; // tiny gap between bullets
        }
        bulletsH += bulletPad;

        int btnH = 20;
        // Adds up the title, 6 px, the subtitle, 14 px, the bullet panel, 16 px and the button
        // row, so the whole stack can be centered vertically. topY never goes above 8 px, even
        // when the stack is taller than the screen.
        int totalH = fontH + 6 + fontH + 14 + bulletsH + 16 + btnH;
        int topY = Math.max(8, (sh - totalH) / 2);

        // Title + subtitle
        drawTextWithBold(c, title, (sw - titleW) / 2, topY, 0xFF26C6DA);
        drawTextWithBold(c, subtitle, (sw - subW) / 2, topY + fontH + 6, 0xFFAAAAAA);

        // Bullets block
        int panelY = topY + fontH + 6 + fontH + 14;
        // panelY repeats the offsets used in totalH, so the panel lands right below the subtitle.
        c.drawRoundedRect(panelX, panelY, panelW, bulletsH, 3, 0xFF3C3C3C);
        c.drawFrame(panelX, panelY, panelW, bulletsH, 0xFF555555, 1);

        int yy = panelY + bulletPad;
        for (int i = 0; i < wrappedBullets.size(); i++) {
            String[] lines = wrappedBullets.get(i);
            // The marker is drawn only beside the first line of a bullet. Continuation lines share
            // textX, so they align under the text, not under the marker.
            c.drawText("▸", panelX + bulletPad, yy, 0xFF26C6DA); // bullet character
            int textX = panelX + bulletPad + 12;
            for (int j = 0; j < lines.length; j++) {
                drawTextWithBold(c, lines[j], textX, yy, 0xFFFFFFFF);
                yy += bulletGap;
            }
            if (i < wrappedBullets.size() - 1) yy += 4;
        }

        // Buttons row
        int btnPad = 10;
        String details = langEnglish ? "Details" : "Подробнее";
        String close   = langEnglish ? "Close"   : "Закрыть";
        int detailsW = btnPad * 2 + c.measureTextWidth(details);
        int closeW   = btnPad * 2 + c.measureTextWidth(close);
        int gap = 10;
        int btnsW = detailsW + gap + closeW;
        int btnsY = panelY + bulletsH + 16;
        int btnsX = (sw - btnsW) / 2;

        // Stored for handleInputPrimary. Each button is as wide as its label plus 10 px on each
        // side, and the pair is centered with a 10 px gap.
        btnDetailsX = btnsX;
        btnDetailsY = btnsY;
        btnDetailsW = detailsW;
        btnDetailsH = btnH;

        btnCloseX = btnsX + detailsW + gap;
        btnCloseY = btnsY;
        btnCloseW = closeW;
        btnCloseH = btnH;

        // The id argument is the press id. handleInputPrimary sets pressedButton to the same
        // numbers: 1 for Details and 2 for Close.
        drawButton(c, btnDetailsX, btnDetailsY, btnDetailsW, btnDetailsH, details, 0xFF26C6DA, 0xFF0A2A2E, 1, fontH, btnPad);
        drawButton(c, btnCloseX,   btnCloseY,   btnCloseW,   btnCloseH,   close,   0xFF555555, 0xFFFFFFFF, 2, fontH, btnPad);

        // Language toggle — top-right corner of the screen (RU first, EN after)
        renderLanguageToggle(c, sw, fontH, btnPad, false);
    }

    /** Рисует кнопки переключения RU/EN. В detail-режиме размещаются левее кнопки "Закрыть". */
    private void renderLanguageToggle(UiCanvas c, int sw, int fontH, int btnPad, boolean details) {
        // Both toggle sets use the same sizes but keep separate rectangles. The details flag picks
        // which set is written and which press ids (9/10 or 11/12) the flash uses.
        int btnH = 20;
        String ru = "RU";
        String en = "EN";
        int ruW = btnPad * 2 + c.measureTextWidth(ru);
        int enW = btnPad * 2 + c.measureTextWidth(en);
        int gap = 4;
        int totalW = ruW + gap + enW;

        if (details) {
            // Справа в шапке detail-сцены, левее кнопки "Закрыть"
            int x = btnDetailsCloseX - totalW - 10;
            int y = btnDetailsCloseY;
            btnDetailsLangRuX = x;
            btnDetailsLangRuY = y;
            btnDetailsLangRuW = ruW;
            btnDetailsLangRuH = btnH;
            btnDetailsLangEnX = x + ruW + gap;
            btnDetailsLangEnY = y;
            btnDetailsLangEnW = enW;
            btnDetailsLangEnH = btnH;
        } else {
            // Top-right corner of the screen
            int x = sw - totalW - 24;
            int y = 24;
            btnLangRuX = x;
            btnLangRuY = y;
            btnLangRuW = ruW;
            btnLangRuH = btnH;
            btnLangEnX = x + ruW + gap;
            btnLangEnY = y;
            btnLangEnW = enW;
            btnLangEnH = btnH;
        }

        int activeBg   = 0xFF26C6DA;
        int activeFg   = 0xFF0A2A2E;
        int inactiveBg = 0xFF555555;
        int inactiveFg = 0xFFFFFFFF;

        // The active language gets the accent colors, so exactly one of the two buttons is
        // highlighted.
        int ruBg = langEnglish ? inactiveBg : activeBg;
        int ruFg = langEnglish ? inactiveFg : activeFg;
        int enBg = langEnglish ? activeBg : inactiveBg;
        int enFg = langEnglish ? activeFg : inactiveFg;

        int ruId = details ? 11 : 9;
        int enId = details ? 12 : 10;

        drawButton(c, details ? btnDetailsLangRuX : btnLangRuX,
                         details ? btnDetailsLangRuY : btnLangRuY,
                         ruW, btnH, ru, ruBg, ruFg, ruId, fontH, btnPad);
        drawButton(c, details ? btnDetailsLangEnX : btnLangEnX,
                         details ? btnDetailsLangEnY : btnLangEnY,
                         enW, btnH, en, enBg, enFg, enId, fontH, btnPad);
    }

    // --------------------------------------------------------------------
    //  Details state
    // --------------------------------------------------------------------

    private void renderDetails(UiCanvas c, int sw, int sh) {
        // Lays out a panel inset 24 px from every edge, containing a header with the title and
        // Close, a clipped text area and a scrollbar. Wrapping and the scroll limit are recomputed
        // on every frame.
        int fontH = c.measureTextHeight();
        int pad = 12;
        int lineGap = 2;
        int lineH = fontH + lineGap;

        // Panel with a fixed margin from the screen edges
        int marginX = 24;
        int marginY = 24;
        int panelX = marginX;
        int panelY = marginY;
        int panelW = sw - marginX * 2;
        int panelH = sh - marginY * 2;

        c.drawRoundedRect(panelX, panelY, panelW, panelH, 3, 0xFF3C3C3C);
        c.drawFrame      (panelX, panelY, panelW, panelH, 0xFF555555, 1);

        // Header strip inside the panel (title)
        int headerH = fontH + pad + 4;
        String title = langEnglish ? config.titleDetailsEn : config.titleDetailsRu;
        c.drawText(title, panelX + pad, panelY + 8, 0xFF26C6DA);

        // Close button (top-right of the panel)
        String close = langEnglish ? "Close" : "Закрыть";
        int btnPad = 10;
        int btnH = 20;
        int closeW = btnPad * 2 + c.measureTextWidth(close);
        btnDetailsCloseX = panelX + panelW - closeW - 8;
        btnDetailsCloseY = panelY + 4;
        btnDetailsCloseW = closeW;
        btnDetailsCloseH = btnH;
        drawButton(c, btnDetailsCloseX, btnDetailsCloseY, btnDetailsCloseW, btnDetailsCloseH, close, 0xFF555555, 0xFFFFFFFF, 4, fontH, btnPad);

        // Content area
        int contentX = panelX + pad;
        // Content starts below a header of fontH + pad + 4 px and stops pad px above the panel
        // bottom. 14 px on the right are left for the 8 px scrollbar and its 4 px gap.
        int contentY = panelY + headerH;
        int contentW = panelW - pad * 2 - 14;   // leave room for scrollbar at right
        int contentH = panelH - headerH - pad;

        detailsContentY = contentY;
        detailsContentH = contentH;

        // Pre-compute wrapped lines
        List<String> wrapped = new ArrayList<>();
        for (int i = 0; i < fullText.size(); i++) {
            String logical = fullText.get(i);
            // Empty source lines are kept as blank rows, which gives paragraph spacing, instead of
            // being passed to wrapText.
            if (logical.isEmpty()) { wrapped.add(""); continue; }
            String[] parts = wrapText(c, logical, contentW);
            for (int j = 0; j < parts.length; j++) wrapped.add(parts[j]);
        }
        // Total content height in pixels; for example, 60 wrapped rows at lineH 11 give 660.
        detailsTotalH = wrapped.size() * lineH;

        // Clamped here as well, because wrapping, and so detailsTotalH, may have changed since the
        // last input after a resize or a language switch.
        int maxScroll = Math.max(0, detailsTotalH - contentH);
        if (detailsScroll > maxScroll) detailsScroll = maxScroll;
        if (detailsScroll < 0)         detailsScroll = 0;

        // Render text area with clipping
        c.pushClip(contentX, contentY, contentW + 14, contentH);
        int yy = contentY - detailsScroll;
        for (int i = 0; i < wrapped.size(); i++) {
            String l = wrapped.get(i);
            // Rows wholly above or below the area are skipped rather than drawn and clipped.
            if (yy + fontH >= contentY && yy <= contentY + contentH) {
                // Headings ("##") are drawn in the accent color
                int lineColor = 0xFFFFFFFF;
                // Only a row whose own text starts with ## is accented, and its markers are
                // removed before drawing.
                if (l.startsWith("##")) {
                    lineColor = 0xFF26C6DA;
                    l = stripHeadingMarkers(l);
                }
                drawTextWithBold(c, l, contentX, yy, lineColor);
            }
            yy += lineH;
        }
        c.popClip();

        // Scrollbar: track + draggable thumb
        scrollBarX = contentX + contentW + 4;
        scrollBarY = contentY;
        scrollBarW = 8;
        scrollBarH = contentH;
        if (detailsTotalH > contentH) {
            // Track
            c.drawRect(scrollBarX, scrollBarY, scrollBarW, scrollBarH, 0xFF202020);
            // Thumb — proportional to visible fraction; sits at current scroll position
            int thumbH = Math.max(24, (int)((long) contentH * contentH / detailsTotalH));
            int thumbY = scrollBarY + (int)((long)(scrollBarH - thumbH) * detailsScroll / Math.max(1, maxScroll));
            scrollThumbY = thumbY;
            scrollThumbH = thumbH;
            // Hovering over the thumb or dragging it brightens it.
            boolean thumbHover = MouseState.isInside(scrollBarX, thumbY, scrollBarW, thumbH);
            int thumbColor = (scrollDragging || thumbHover) ? 0xFF4DD0E1 : 0xFF26C6DA;
            c.drawRect(scrollBarX, thumbY, scrollBarW, thumbH, thumbColor);
        } else {
            // A zero thumb height disables the thumb and track clicks and dragging in
            // handleInputDetails.
            scrollThumbH = 0;  // No thumb when content fits
            scrollThumbY = scrollBarY;
        }

        // Language toggle (top-right, near the Close button)
        renderLanguageToggle(c, sw, fontH, 10, true);
    }

    // --------------------------------------------------------------------
    //  Input
    // --------------------------------------------------------------------

    public boolean handleInput(InputEvent event) {
        // Dispatches by state. Both handlers return true for every event, so this screen consumes
        // all input while it is shown.
        if (state == STATE_DETAILS) {
            return handleInputDetails(event);
        }
        return handleInputPrimary(event);
    }

    private boolean handleInputPrimary(InputEvent event) {
        if (event.getType() == InputEvent.Type.MOUSE_CLICK) {
            int mx = event.getX();
            int my = event.getY();
            // The rectangles come from the last renderPrimary; before any render they are all
            // zero-sized, so inside() never matches. Clicking the language that is already active
            // only flashes the button and skips the reload.
            if (inside(mx, my, btnLangRuX, btnLangRuY, btnLangRuW, btnLangRuH)) {
                pressedButton = 9;
                pressedAt = System.currentTimeMillis();
                if (langEnglish) {
                    langEnglish = false;
                    reloadResource();
                }
                return true;
            }
            if (inside(mx, my, btnLangEnX, btnLangEnY, btnLangEnW, btnLangEnH)) {
                pressedButton = 10;
                pressedAt = System.currentTimeMillis();
                if (!langEnglish) {
                    langEnglish = true;
                    reloadResource();
                }
                return true;
            }
            if (inside(mx, my, btnCloseX, btnCloseY, btnCloseW, btnCloseH)) {
                pressedButton = 2;
                pressedAt = System.currentTimeMillis();
                if (onClose != null) onClose.run();
                return true;
            }
            if (inside(mx, my, btnDetailsX, btnDetailsY, btnDetailsW, btnDetailsH)) {
                pressedButton = 1;
                pressedAt = System.currentTimeMillis();
                // Every entry into the details state starts at the top and drops any leftover
                // drag.
                state = STATE_DETAILS;
                detailsScroll = 0;
                scrollDragging = false;
                return true;
            }
        }
        if (event.getType() == InputEvent.Type.KEY_PRESS) {
            int code = event.getKeyCode();
            // 256 is named Escape in the code; 1 is accepted by the same branch.
            if (code == 256 /* GLFW_KEY_ESCAPE */ || code == 1) {
                if (onClose != null) onClose.run();
                return true;
            }
        }
        return true; // поглощаем всё
    }

    private boolean handleInputDetails(InputEvent event) {
        InputEvent.Type t = event.getType();

        if (t == InputEvent.Type.MOUSE_CLICK) {
            int mx = event.getX();
            int my = event.getY();
            // Language toggle takes precedence
            if (inside(mx, my, btnDetailsLangRuX, btnDetailsLangRuY, btnDetailsLangRuW, btnDetailsLangRuH)) {
                pressedButton = 11;
                pressedAt = System.currentTimeMillis();
                if (langEnglish) {
                    langEnglish = false;
                    reloadResource();
                }
                return true;
            }
            if (inside(mx, my, btnDetailsLangEnX, btnDetailsLangEnY, btnDetailsLangEnW, btnDetailsLangEnH)) {
                pressedButton = 12;
                pressedAt = System.currentTimeMillis();
                if (!langEnglish) {
                    langEnglish = true;
                    reloadResource();
                }
                return true;
            }
            // Close button (top-right)
            if (inside(mx, my, btnDetailsCloseX, btnDetailsCloseY, btnDetailsCloseW, btnDetailsCloseH)) {
                pressedButton = 4;
                pressedAt = System.currentTimeMillis();
                // Going back keeps detailsScroll, but the next Details click resets it to 0
                // anyway.
                state = STATE_PRIMARY;
                scrollDragging = false;
                return true;
            }
            // Click on the scroll thumb starts dragging
            if (scrollThumbH > 0 && inside(mx, my, scrollBarX, scrollThumbY, scrollBarW, scrollThumbH)) {
                scrollDragging = true;
                // Storing where inside the thumb the press landed keeps that point under the
                // cursor during the drag, instead of snapping the thumb's top to the cursor.
                scrollDragOffset = my - scrollThumbY;
                return true;
            }
            // Click on the track jumps one page up/down
            if (scrollThumbH > 0 && inside(mx, my, scrollBarX, scrollBarY, scrollBarW, scrollBarH)) {
                // A track click above the thumb pages up, and one below it pages down, by one
                // content height. Clicks on the thumb itself were already handled above.
                if (my < scrollThumbY) {
                    detailsScroll -= detailsContentH;        // page up
                } else if (my >= scrollThumbY + scrollThumbH) {
                    detailsScroll += detailsContentH;        // page down
                }
                clampScroll();
                return true;
            }
            // Clicks anywhere else in the details state are swallowed.
            return true;
        }

        if (t == InputEvent.Type.MOUSE_DRAG) {
            // The drag maps the thumb's top back to a scroll offset, the inverse of the render
            // formula; with a travel of 150 and maxScroll 600, a thumb 30 px down gives a scroll
            // of 120. It requires a track longer than the thumb, since otherwise the travel would
            // be zero.
            if (scrollDragging && scrollThumbH > 0 && scrollBarH > scrollThumbH) {
                int my = event.getY();
                int newThumbY = my - scrollDragOffset;
                if (newThumbY < scrollBarY) newThumbY = scrollBarY;
                if (newThumbY > scrollBarY + scrollBarH - scrollThumbH)
                    newThumbY = scrollBarY + scrollBarH - scrollThumbH;
                int maxScroll = Math.max(0, detailsTotalH - detailsContentH);
                int travel = scrollBarH - scrollThumbH;
                detailsScroll = (int)((long)(newThumbY - scrollBarY) * maxScroll / Math.max(1, travel));
                clampScroll();
            }
            return true;
        }

        if (t == InputEvent.Type.MOUSE_RELEASE) {
            // Any release ends a drag, wherever the pointer is.
            scrollDragging = false;
            return true;
        }

        if (t == InputEvent.Type.MOUSE_SCROLL) {
            int d = event.getScrollDelta();
            int step = 16;
            // A positive wheel delta scrolls toward the top at 16 px per unit. The limits are
            // applied inline here, the same way clampScroll applies them.
            detailsScroll -= d * step;
            if (detailsScroll < 0) detailsScroll = 0;
            int maxScroll = Math.max(0, detailsTotalH - detailsContentH);
            if (detailsScroll > maxScroll) detailsScroll = maxScroll;
            return true;
        }

        if (t == InputEvent.Type.KEY_PRESS) {
            int code = event.getKeyCode();
            if (code == 256 || code == 1) {
                state = STATE_PRIMARY;
                scrollDragging = false;
                return true;
            }
            // Arrow codes move 32 px, page codes move one content height, and home goes to 0. End
            // sets Integer.MAX_VALUE so that clampScroll snaps it to the maximum. Other keys reach
            // clampScroll without changing the offset.
            int step = 32;
            if (code == 265 || code == 200) { detailsScroll -= step;        } // up
            else if (code == 264 || code == 208) { detailsScroll += step;   } // down
            else if (code == 266) { detailsScroll -= detailsContentH;       } // page up
            else if (code == 267) { detailsScroll += detailsContentH;       } // page down
            else if (code == 268) { detailsScroll = 0;                       } // home
            else if (code == 269) { detailsScroll = Integer.MAX_VALUE;       } // end
            clampScroll();
            return true;
        }
        return true;
    }

    private void clampScroll() {
        // The limit is 0 when the text fits, so any offset collapses to 0.
        int maxScroll = Math.max(0, detailsTotalH - detailsContentH);
        if (detailsScroll < 0) detailsScroll = 0;
        if (detailsScroll > maxScroll) detailsScroll = maxScroll;
    }

    private static boolean inside(int mx, int my, int bx, int by, int bw, int bh) {
        // The left and top edges are inclusive and the right and bottom edges exclusive, so a
        // zero-sized rectangle never matches.
        return mx >= bx && mx < bx + bw && my >= by && my < by + bh;
    }

    // --------------------------------------------------------------------
    //  Text helpers
    // --------------------------------------------------------------------

    /**
     * Разбивает строку по словам на куски не шире maxWidth пикселей;
     * слова, которые сами не влезают, режутся посимвольно.
     */
    private static String[] wrapText(UiCanvas c, String text, int maxWidth) {
        // Empty input yields one empty row, so callers still reserve a line for it.
        if (text == null || text.isEmpty()) return new String[]{""};
        // Если по ширине влезает целиком — возвращаем как есть
        if (c.measureTextWidth(text) <= maxWidth) return new String[]{text};

        java.util.List<String> out = new java.util.ArrayList<>();
        StringBuilder cur = new StringBuilder();
        // The -1 limit keeps trailing empty strings, so runs of spaces become empty words. When
        // they fit, they are rejoined with single spaces and the original spacing survives.
        String[] words = text.split(" ", -1);

        for (int w = 0; w < words.length; w++) {
            String word = words[w];
            // Greedy fill: a word joins the current line if the line plus a space plus the word
            // still fits; otherwise the line is emitted and the word starts a new one.
            String trial = cur.length() == 0 ? word : cur.toString() + " " + word;
            if (c.measureTextWidth(trial) <= maxWidth) {
                if (cur.length() > 0) cur.append(' ');
                cur.append(word);
            } else {
                if (cur.length() > 0) {
                    out.add(cur.toString());
                    cur.setLength(0);
                }
                // Слово само не влезает — режем пофрагментно (редкий случай)
                if (c.measureTextWidth(word) > maxWidth) {
                    StringBuilder seg = new StringBuilder();
                    for (int k = 0; k < word.length(); k++) {
                        char ch = word.charAt(k);
                        // The seg.length() > 0 guard puts at least one character in every piece,
                        // so a character wider than maxWidth still advances rather than emitting
                        // empty rows. The last piece is kept in cur, so the following words can
                        // continue on its line.
                        if (c.measureTextWidth(seg.toString() + ch) > maxWidth && seg.length() > 0) {
                            out.add(seg.toString());
                            seg.setLength(0);
                        }
                        seg.append(ch);
                    }
                    if (seg.length() > 0) cur.append(seg);
                } else {
                    cur.append(word);
                }
            }
        }
        if (cur.length() > 0) out.add(cur.toString());
        return out.toArray(new String[0]);
    }

    /**
     * Рисует строку, в которой пара `**` переключает выделение цветом;
     * подчёркивания на границах слов не рисуются. Возвращает ширину нарисованного.
     */
    private static int drawTextWithBold(UiCanvas c, String line, int x, int y, int defaultColor) {
        // Heading markers are stripped first, so callers may pass raw ## lines.
        if (line == null || line.isEmpty()) return 0;
        String s = stripHeadingMarkers(line);
        int cx = x;
        // Парсим: ищем чередующиеся промежутки обычного/выделенного текста
        int i = 0;
        StringBuilder buf = new StringBuilder();
        boolean bold = false;
        while (i < s.length()) {
            // Each ** flushes the pending run in the current color and flips the mode. An unpaired
            // ** leaves the rest of the line in the accent color.
            if (i + 1 < s.length() && s.charAt(i) == '*' && s.charAt(i + 1) == '*') {
                if (buf.length() > 0) {
                    String chunk = buf.toString();
                    int col = bold ? 0xFF26C6DA : defaultColor;
                    c.drawText(chunk, cx, y, col);
                    cx += c.measureTextWidth(chunk);
                    buf.setLength(0);
                }
                bold = !bold;
                i += 2;
                continue;
            }
            // Подчёркивание на границе слова — разметка, а не текст
            if (s.charAt(i) == '_') {
                // An underscore is hidden when either neighbor is a boundary, so _term_ draws as
                // term, while an underscore between letters, as in a_b, is kept.
                boolean leftBoundary  = (i == 0) || (s.charAt(i - 1) == ' ') || (s.charAt(i - 1) == '(') || (s.charAt(i - 1) == '«');
                boolean rightBoundary = (i + 1 >= s.length()) || (s.charAt(i + 1) == ' ') || (s.charAt(i + 1) == ')')
                                       || (s.charAt(i + 1) == '»') || (s.charAt(i + 1) == '.') || (s.charAt(i + 1) == ',');
                if (leftBoundary || rightBoundary) {
                    // Просто пропускаем символ подчёркивания
                    i++;
                    continue;
                }
            }
            buf.append(s.charAt(i));
            i++;
        }
        if (buf.length() > 0) {
            String chunk = buf.toString();
            int col = bold ? 0xFF26C6DA : defaultColor;
            c.drawText(chunk, cx, y, col);
            cx += c.measureTextWidth(chunk);
        }
        // Total width advanced across all the runs.
        return cx - x;
    }

    /**
     * Рисует кнопку:
     *  • Hover  — фон светлеет (shade 1.18) и появляется тёмная рамка.
     *  • Press  — фон темнеет (shade 0.78) на PRESS_FLASH_MS после нажатия.
     */
    private void drawButton(UiCanvas c, int bx, int by, int bw, int bh,
                            String label, int baseBg, int baseText, int id, int fontH, int btnPad) {
        // Hover reads the live pointer from MouseState, not from an event, so it is re-evaluated
        // on every frame.
        boolean hover = MouseState.isInside(bx, by, bw, bh);
        long now = System.currentTimeMillis();
        // The flash shows while the id matches and less than 110 ms have passed, so it only fades
        // if the screen keeps being redrawn.
        boolean pressed = (pressedButton == id) && (now - pressedAt) < PRESS_FLASH_MS;

        int bg = baseBg;
        // A press takes priority over hover. For a base of 0xFF555555, a press turns each 0x55
        // channel (85) into 66 (85 × 0.78, truncated), and hover turns it into 100 (85 × 1.18).
        if (pressed)      bg = shade(baseBg,  0.78f);
        else if (hover)   bg = shade(baseBg,  1.18f);

        c.drawRoundedRect(bx, by, bw, bh, 3, bg);
        // Hover-обводка
        if (hover && !pressed) {
            c.drawFrame(bx, by, bw, bh, 0xFF0A2A2E, 1);
        }

        int tw = c.measureTextWidth(label);
        // The label is centered; integer halving can shift it one pixel left or up.
        int textX = bx + (bw - tw) / 2;
        int textY = by + (bh - fontH) / 2;
        c.drawText(label, textX, textY, baseText);
    }

    /** Затемняет/осветляет ARGB-цвет на factor (1.0 — без изменений). */
    private static int shade(int argb, float factor) {
        // Alpha is carried over unchanged. Each color channel is scaled, truncated and clamped to
        // 0..255, so factors above 1 saturate each channel at 255.
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >>> 16) & 0xFF;
        int g = (argb >>> 8)  & 0xFF;
        int b = argb & 0xFF;
        r = clampByte((int)(r * factor));
        g = clampByte((int)(g * factor));
        b = clampByte((int)(b * factor));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static int clampByte(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    private static String stripHeadingMarkers(String line) {
        if (line == null) return "";
        // Removes every leading # and the spaces after them; a line that does not start with # is
        // returned unchanged.
        if (!line.startsWith("#")) return line;
        int k = 0;
        while (k < line.length() && line.charAt(k) == '#') k++;
        while (k < line.length() && line.charAt(k) == ' ') k++;
        return line.substring(k);
    }

    private static String stripMarkdown(String line) {
        String s = line;
        if (s.startsWith("##")) {
            int k = 0;
            while (k < s.length() && s.charAt(k) == '#') k++;
            while (k < s.length() && s.charAt(k) == ' ') k++;
            s = s.substring(k);
        }
        s = s.replace("**", "");
        if (s.startsWith("_")) s = s.substring(1);
        if (s.endsWith("_"))   s = s.substring(0, s.length() - 1);
        s = s.replace(" _", " ").replace("_ ", " ");
        return s;
    }
}
