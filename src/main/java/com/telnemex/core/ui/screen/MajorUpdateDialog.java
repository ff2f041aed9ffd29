/*
 * A modal changelog dialog that fades in, covers the whole widget area with a dim overlay and
 * centres a card over it. render computes the layout on every frame. It caches the close-button
 * bounds and the scrollbar geometry in fields, and onInput reads them for hit tests, so clicks
 * only work after at least one render. Scrolling is kept in scrollY, which is clamped to the
 * difference between the measured content height and the visible area. While the dialog is visible
 * it consumes every input event.
 */
package com.telnemex.core.ui.screen;

import com.telnemex.core.bridge.InputEvent;
import com.telnemex.core.bridge.MouseState;
import com.telnemex.core.bridge.UiCanvas;
import com.telnemex.core.ui.animation.Easing;
import com.telnemex.core.ui.widget.Widget;
import com.telnemex.protocol.dto.ChangelogDoc;

/**
 * Модал-окно «Портал Друзей обновился!»: рендерит весь changelog целиком
 * (без усечения) с переносом по словам и кастомным скроллбаром (красный
 * бегунок на тёмном треке).
 */
public class MajorUpdateDialog extends Widget {

    private static final int DIALOG_W = 340;
    private static final int BTN_H = 22;
    private static final long FADE_IN_MS = 220L;

    private static final int CARD_BLACK = 0xFF161616;
    private static final int CARD_GRAY = 0xFF242424;
    private static final int RED = 0xFFE0413B;
    private static final int RED_DIM = 0xFF8E2A27;

    private static final int SCROLLBAR_W = 5;
    private static final int SCROLLBAR_HIT = 14; // кликабельная зона
    private static final int TRACK_COLOR = 0xFF2E2E2E;

    /**
     * Set in open; render uses it to measure how far the fade-in has progressed.
     */
    private long shownAtMs;

    private ChangelogDoc changelog;
    private String versionName;

    /**
     * Set in render from the current layout and read by onInput for the click hit test.
     */
    private int closeX, closeY, closeW;
    private long pressedAt;

    // --- скроллбар ---
    // полная высота (в пикселях) отрендеренного changelog'а
    private int contentH;
    // высота видимой области
    private int viewportH;
    // текущий сдвиг контента вниз (в пикселях)
    private int scrollY;
    // координаты бегунка для hit-test и drag-обработки
    private int sbBarX, sbTop, sbViewH, sbThumbY, sbThumbH;
    private boolean draggingBar;
    /**
     * Distance from the thumb's top to the point where it was grabbed, so dragging keeps the thumb
     * under the cursor at that same offset.
     */
    private int dragGrab;

    /**
     * The dialog stays hidden and ignores input until open is called.
     */
    public MajorUpdateDialog() {
        this.visible = false;
    }

    /**
     * Scroll and drag state are reset here so each new changelog starts at the top. The fade-in
     * restarts too.
     */
    public void open(String versionName, ChangelogDoc changelog) {
        this.versionName = versionName;
        this.changelog = changelog;
        this.scrollY = 0;
        this.draggingBar = false;
        this.visible = true;
        this.shownAtMs = System.currentTimeMillis();
    }

    public void close() {
        this.visible = false;
        this.draggingBar = false;
    }

    @Override
    public void render(UiCanvas canvas) {
        if (!visible) return;

        float fade = Easing.fadeProgress(System.currentTimeMillis() - shownAtMs, FADE_IN_MS);

        canvas.drawRect(x, y, width, height, Easing.fadeAlpha(0xAA000000, fade));

        int textH = canvas.measureTextHeight();
        int pad = 14;
        int lineH = textH + 3;

        int innerW = DIALOG_W - pad * 2;
        // Text is wrapped narrower than the inner width: the scrollbar width plus a 4-pixel gap is
        // kept free on the right.
        int textW = innerW - SCROLLBAR_W - 4;

        // --- фиксированные элементы каркаса ---
        int header1H = textH + 6;
        int header2H = textH + 8;
        int sepH = 1;
        // The header height adds the top padding, both header rows and the 9 pixels taken by the
        // separator step further down.
        int headerH = pad + header1H + header2H + 9;
        int footerH = 32 + pad;
        int chrome = headerH + footerH;

        // --- полная высота контента ---
        int fullH = ChangelogRenderer.measureLines(canvas,
                changelog != null ? changelog.getSegments() : null, textW) * lineH;

        // The content area gets whatever is left after the chrome, but never less than one line.
        // Example with height 300, textH 9 and lineH 12: the chrome is 55 + 46 = 101, so the area
        // can be up to 183. Twenty lines need 240, so the area is 183 and the dialog is 284 high.
        int maxDialogH = this.height - 16;
        int maxAreaH = maxDialogH - chrome;
        if (maxAreaH < lineH) maxAreaH = lineH;
        int areaH = Math.min(fullH, maxAreaH);
        if (areaH < lineH) areaH = lineH;
        int dialogH = chrome + areaH;

        int dialogW = DIALOG_W;
        int dialogX = this.x + (this.width - dialogW) / 2;
        int dialogY = this.y + (this.height - dialogH) / 2;
        // A dialog taller than the widget would get a negative centring offset, so its top is held
        // 8 pixels below the widget's top.
        if (dialogY < this.y + 8) dialogY = this.y + 8;

        // --- рамка «карточка» ---
        int radius = 3;
        canvas.drawRoundedRect(dialogX, dialogY, dialogW, dialogH, radius,
                Easing.fadeAlpha(CARD_BLACK, fade));
        canvas.drawRoundedRect(dialogX + 2, dialogY + 2, dialogW - 4, dialogH - 4, radius,
                Easing.fadeAlpha(CARD_GRAY, fade));
        canvas.drawFrame(dialogX, dialogY, dialogW, dialogH,
                Easing.fadeAlpha(RED, fade), 2);

        int cy = dialogY + pad;

        // --- заголовок ---
        String title = "Портал Друзей обновился!";
        int tw = canvas.measureTextWidth(title);
        canvas.drawText(title, dialogX + (dialogW - tw) / 2, cy, Easing.fadeAlpha(RED, fade));
        cy += header1H;

        // --- подзаголовок ---
        String ver = versionName != null ? "Версия " + versionName : "Новая версия";
        int vw = canvas.measureTextWidth(ver);
        canvas.drawText(ver, dialogX + (dialogW - vw) / 2, cy, 0xFFAAAAAA);
        cy += header2H;

        // --- разделитель под шапкой ---
        canvas.drawRect(dialogX + pad, cy, innerW, sepH, RED_DIM);
        cy += 9;

        // --- контент с кастомным скроллбаром ---
        int areaTop = cy;
        // The content and viewport sizes are stored before clamping, so that a shorter changelog
        // or a smaller window pulls a stale scrollY back into range.
        this.contentH = fullH;
        this.viewportH = areaH;
        clampScroll();

        canvas.pushClip(dialogX + pad, areaTop, innerW, areaH);
        // The text is drawn shifted up by scrollY inside the clip. A maxLines of 0 draws
        // everything, so the line count matches measureLines at the same width.
        ChangelogRenderer.draw(canvas,
                changelog != null ? changelog.getSegments() : null,
                dialogX + pad, areaTop - scrollY, textW, lineH, 0xFFFFFFFF, 0);
        canvas.popClip();
        renderScrollbar(canvas, dialogX, areaTop);

        // --- кнопка «Закрыть» ---
        String closeLbl = "Закрыть";
        int closeBW = canvas.measureTextWidth(closeLbl) + 28;
        int bx = dialogX + (dialogW - closeBW) / 2;
        int by = dialogY + dialogH - pad - BTN_H;
        closeX = bx; closeY = by; closeW = closeBW;
        boolean hover = MouseState.isInside(bx, by, closeBW, BTN_H);
        // The button shows its pressed colour for 120 ms after a click on it.
        boolean pressed = System.currentTimeMillis() - pressedAt < 120L;
        int btnBg = pressed ? RED_DIM : (hover ? RED : RED_DIM);
        canvas.drawRoundedRect(bx, by, closeBW, BTN_H, radius, Easing.fadeAlpha(btnBg, fade));
        int clw = canvas.measureTextWidth(closeLbl);
        canvas.drawText(closeLbl, bx + (closeBW - clw) / 2,
                by + (BTN_H - textH) / 2, 0xFFFFFFFF);
    }

    /**
     * Отрисовать узкий скроллбар (красный бегунок на тёмном треке) у правого
     * края области контента.
     */
    private void renderScrollbar(UiCanvas canvas, int dialogX, int areaTop) {
        // A thumb height of 0 tells onInput that no scrollbar is shown.
        if (contentH <= viewportH) {
            // контент влезает — скроллбар не рисуется
            sbThumbH = 0;
            return;
        }
        int trackH = viewportH;
        // The thumb height is proportional to the visible share of the content, with a minimum of
        // 18. Long arithmetic avoids int overflow. Example: viewport 183 and content 240 give 139,
        // which leaves 44 pixels of travel across 57 pixels of scroll.
        int th = Math.max(18, (int) ((long) viewportH * viewportH / contentH));
        int maxThumb = trackH - th;
        int maxScroll = Math.max(1, contentH - viewportH);
        int ty = areaTop + (int) ((long) scrollY * maxThumb / maxScroll);

        int bx = dialogX + DIALOG_W - SCROLLBAR_W - 6;
        boolean barHover = MouseState.isInside(bx - 4, areaTop, SCROLLBAR_HIT, trackH);
        int thumbColor = (draggingBar || barHover) ? RED : RED_DIM;
        canvas.drawRoundedRect(bx, areaTop, SCROLLBAR_W, trackH, 2, TRACK_COLOR);
        canvas.drawRoundedRect(bx, ty, SCROLLBAR_W, th, 2, thumbColor);

        // This geometry is cached for the track and thumb hit tests and the drag maths in onInput.
        sbBarX = bx; sbTop = areaTop; sbViewH = trackH;
        sbThumbY = ty; sbThumbH = th;
    }

    @Override
    protected boolean onInput(InputEvent event) {
        if (!visible) return false;
        // 256 — код клавиши Escape
        if (event.getType() == InputEvent.Type.KEY_PRESS
                && event.getKeyCode() == 256) {
            close();
            return true;
        }
        if (event.getType() == InputEvent.Type.MOUSE_SCROLL) {
            // Each scroll unit moves the content 18 pixels, and a positive delta moves it toward
            // the top. The result is clamped afterwards.
            scrollY -= event.getScrollDelta() * 18;
            clampScroll();
            return true;
        }
        // Dragging turns the thumb's top position into a scroll offset. This is the inverse of the
        // mapping in renderScrollbar.
        if (event.getType() == InputEvent.Type.MOUSE_DRAG && draggingBar && contentH > viewportH) {
            int trackSpan = sbViewH - sbThumbH;
            int maxScroll = Math.max(1, contentH - viewportH);
            // The grab offset is removed and the result is clamped to the track span, so the thumb
            // stays under the cursor and inside the track.
            int rel = event.getY() - dragGrab - sbTop;
            if (rel < 0) rel = 0;
            if (rel > trackSpan) rel = trackSpan;
            scrollY = (int) ((long) rel * maxScroll / Math.max(1, trackSpan));
            clampScroll();
            return true;
        }
        // Any mouse release ends a drag, whether or not the release happens over the dialog.
        if (event.getType() == InputEvent.Type.MOUSE_RELEASE) {
            draggingBar = false;
            return true;
        }
        if (event.getType() == InputEvent.Type.MOUSE_CLICK) {
            int mx = event.getX();
            int my = event.getY();
            // The edges count as inside, using the bounds cached by the last render.
            if (mx >= closeX && mx <= closeX + closeW
                    && my >= closeY && my <= closeY + BTN_H) {
                pressedAt = System.currentTimeMillis();
                close();
                return true;
            }
            if (contentH > viewportH && sbThumbH > 0) {
                // The narrow bar gets a symmetric hit zone: (14 − 5) / 2 = 4 extra pixels on each
                // side.
                int hitL = sbBarX - (SCROLLBAR_HIT - SCROLLBAR_W) / 2;
                int hitR = sbBarX + SCROLLBAR_W + (SCROLLBAR_HIT - SCROLLBAR_W) / 2;
                if (mx >= hitL && mx <= hitR && my >= sbTop && my <= sbTop + sbViewH) {
                    if (my >= sbThumbY && my <= sbThumbY + sbThumbH) {
                        draggingBar = true;
                        dragGrab = my - sbThumbY;
                    } else {
                        // A click on the track outside the thumb jumps so that the thumb's centre
                        // lands on the cursor.
                        int trackSpan = sbViewH - sbThumbH;
                        int maxScroll = Math.max(1, contentH - viewportH);
                        int rel = my - sbTop - sbThumbH / 2;
                        if (rel < 0) rel = 0;
                        if (rel > trackSpan) rel = trackSpan;
                        scrollY = (int) ((long) rel * maxScroll / Math.max(1, trackSpan));
                        clampScroll();
                    }
                    return true;
                }
            }
        }
        // Events that nothing above handles are still consumed, so widgets under the modal get no
        // input while it is open.
        return true;
    }

    /**
     * Keeps scrollY within 0 and the content height minus the viewport. When the content fits, the
     * limit is 0.
     */
    private void clampScroll() {
        int max = contentH - viewportH;
        if (max < 0) max = 0;
        if (scrollY < 0) scrollY = 0;
        if (scrollY > max) scrollY = max;
    }
}
