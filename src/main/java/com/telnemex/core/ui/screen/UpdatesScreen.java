/*
 * Draws a modal, darkened overlay with a centered card that lists releases from an update service,
 * each with its version, a major or minor tag and its changelog, inside a clipped list that
 * scrolls by wheel or by a draggable scrollbar. open() stores the service and resets the scroll
 * and drag state. render() re-reads the entries on every frame, lays out the cards and saves the
 * content height, the viewport height, and the close-button and scrollbar geometry in fields.
 * onInput() hit-tests against those saved values, so input always acts on the layout of the last
 * rendered frame. While the screen is visible it consumes every input event.
 */
package com.telnemex.core.ui.screen;

import com.telnemex.core.bridge.InputEvent;
import com.telnemex.core.bridge.MouseState;
import com.telnemex.core.bridge.UiCanvas;
import com.telnemex.core.ui.animation.Easing;
import com.telnemex.core.ui.widget.Widget;
import com.telnemex.core.update.UpdateService;

import java.util.ArrayList;
import java.util.List;

/**
 * Окно «Обновления Портала Друзей»: список релизов из сервиса обновлений
 * (PoolEntry) — версия, тип релиза и лог изменений.
 *
 * <p>Полноэкранный затемнённый оверлей с центрированной карточкой. Прокручиваемый
 * список обновлений; список перечитывается из сервиса при каждой отрисовке.</p>
 */
public class UpdatesScreen extends Widget {

    /**
     * Fixed card width in pixels; the card is centered on it, and the card width, close-button
     * position and scrollbar x are all derived from it.
     */
    private static final int PANEL_W = 360;

    private static final long FADE_IN_MS = 180L;
    /**
     * Set by open(); render() measures the fade-in from this time, over FADE_IN_MS.
     */
    private long shownAtMs;

    // Палитра: почти чёрная подложка, серый фон, красный акцент.
    private static final int CARD_BLACK = 0xFF161616;      // внешняя рамка/тень
    private static final int CARD_GRAY = 0xFF242424;       // серый фон карточки
    private static final int ENTRY_BG = 0xFF1E1E1E;        // фон карточки обновления
    private static final int RED = 0xFFE0413B;             // красный акцент (рамка/заголовок)
    private static final int RED_DIM = 0xFF8E2A27;         // приглушённый красный (кнопки)

    private UpdateService service;
    // Отображаемый список записей.
    private final List<UpdateService.PoolEntry> entries = new ArrayList<>();

    // Прокрутка списка: вертикальная полоса справа.
    private int scrollY;
    /**
     * Written by render() and read by the input handlers and clampScroll(); both stay 0 until the
     * first render, so any scroll is clamped to 0 until then.
     */
    private int contentH;
    private int viewportH;
    // Крестик закрытия: хит-тест и тайминг клика.
    private int closeX, closeY, closeW, closeH;
    private long pressedAt;

    // Полоса прокрутки: hitbox+визуал со слэком.
    private static final int SCROLLBAR_W = 5;
    /**
     * Width of the hover area, starting 4 px left of the bar; it only picks the thumb colour.
     */
    private static final int SCROLLBAR_HIT = 14;
    private static final int TRACK_COLOR = 0xFF2E2E2E;
    /**
     * Geometry saved by the last renderScrollbar() for click and drag handling; sbThumbH of 0
     * means no scrollbar is shown and turns off scrollbar clicks.
     */
    private int sbBarX, sbTop, sbViewH, sbThumbY, sbThumbH;
    private boolean draggingBar;
    /**
     * Distance from the thumb top to the pointer at press time, so dragging keeps the thumb under
     * the same point instead of snapping its top to the cursor.
     */
    private int dragGrab;

    public UpdatesScreen() {
        this.visible = false;
    }

    /** Открыть экран с актуальным списком обновлений из сервиса. */
    public void open(UpdateService service) {
        this.service = service;
        refreshEntries();
        // Each open starts at the top and cancels any drag; shownAtMs restarts the fade.
        scrollY = 0;
        draggingBar = false;
        this.visible = true;
        this.shownAtMs = System.currentTimeMillis();
    }

    /** Перечитать список из сервиса. */
    private void refreshEntries() {
        // A null service or a null list leaves the list empty, and render() then shows the "no
        // updates" text.
        entries.clear();
        if (service != null) {
            java.util.List<UpdateService.PoolEntry> cur = service.getDisplayReleases();
            if (cur != null) entries.addAll(cur);
        }
    }

    public void close() {
        this.visible = false;
        draggingBar = false;
    }

    @Override
    public void render(UiCanvas canvas) {
        if (!visible) return;

        // Источник истины — сервис.
        refreshEntries();

        float fade = Easing.fadeProgress(System.currentTimeMillis() - shownAtMs, FADE_IN_MS);
        // Only the backdrop and the card shell fade; the title, buttons and entry cards are drawn
        // at full opacity.
        canvas.drawRect(x, y, width, height, Easing.fadeAlpha(0xAA000000, fade));

        int th = canvas.measureTextHeight();
        int pad = 12;
        // The card is at most 260 px tall and keeps a 12 px margin on small screens: height 200
        // gives panelH 176, so py = y + 12.
        int panelH = Math.min(height - 24, 260);
        int px = x + (width - PANEL_W) / 2;
        int py = y + (height - panelH) / 2;

        // Внешняя тень+рамка, серый фон, красный акцент.
        int r = 3;
        canvas.drawRoundedRect(px, py, PANEL_W, panelH, r, Easing.fadeAlpha(CARD_BLACK, fade));
        canvas.drawRoundedRect(px + 2, py + 2, PANEL_W - 4, panelH - 4, r, Easing.fadeAlpha(CARD_GRAY, fade));
        canvas.drawFrame(px, py, PANEL_W, panelH, Easing.fadeAlpha(RED, fade), 2);

        // Заголовок слева + крестик закрытия справа.
        String title = "Обновления Портала Друзей";
        canvas.drawText(title, px + pad, py + pad, RED);

        String close = "\u00D7";
        // The close button is the glyph width plus 14 px and th + 8 px tall, lifted 4 px so the
        // glyph lines up with the title text.
        int cw = canvas.measureTextWidth(close) + 14;
        closeX = px + PANEL_W - pad - cw;
        closeY = py + pad - 4;
        closeW = cw;
        closeH = th + 8;
        boolean hot = MouseState.isInside(closeX, closeY, closeW, closeH);
        canvas.drawRoundedRect(closeX, closeY, closeW, closeH, 4, hot ? RED : RED_DIM);
        canvas.drawText(close, closeX + (closeW - canvas.measureTextWidth(close)) / 2, closeY + 4, 0xFFFFFFFF);

        // Прокручиваемый список записей.
        int listTop = py + pad + th + 8;
        int listBottom = py + panelH - pad;
        // The list area runs from under the title to one pad above the card bottom.
        viewportH = listBottom - listTop;

        if (entries.isEmpty()) {
            String empty = "Пока обновлений нет.";
            canvas.drawText(empty, px + pad, listTop + 4, 0xFFAAAAAA);
            // Returns before pushClip, so no clip is left open; contentH keeps its previous value.
            sbThumbH = 0; // полосы нет — drag не нужен
            return;
        }

        // Список рисуем под клипом; ширина карточек оставляет место под полосу прокрутки.
        canvas.pushClip(px + 4, listTop, PANEL_W - 8, viewportH);
        int lineH = th + 3;
        // Card content width: 360 - 24 - 8 = 328 px, which leaves room on the right for the
        // scrollbar.
        int inner = PANEL_W - pad * 2 - 8 /*reserve for scrollbar*/;
        // Cards are laid out from listTop shifted up by scrollY; the clip hides whatever falls
        // outside the viewport.
        int y2 = listTop - scrollY;
        int gap = 6;
        for (int i = 0; i < entries.size(); i++) {
            UpdateService.PoolEntry e = entries.get(i);
            int bodyLines = ChangelogRenderer.measureLines(canvas,
                    e.changelog != null ? e.changelog.getSegments() : null, inner);
            // Card height is the version line plus the wrapped changelog plus padding: with th 9
            // and 3 lines, lineH is 12 and cardH is 9 + 4 + 36 + 8 = 57.
            int cardH = th + 4 + bodyLines * lineH + 8;

            // Only cards that overlap the viewport are drawn, but every card is still measured and
            // advances y2, so contentH stays correct.
            if (y2 + cardH >= listTop && y2 <= listBottom) {
                int cx = px + pad;
                // Фон карточки чуть уходит за края — визуально отделён от соседей.
                canvas.drawRoundedRect(cx - 4, y2, inner + 8, cardH, 4, ENTRY_BG);

                String ver = e.versionName != null ? e.versionName : "?";
                canvas.drawText(ver, cx, y2 + 4, 0xFFFFFFFF);
                int vw = canvas.measureTextWidth(ver);
                // Only a releaseType of exactly "major" gets the red tag; any other value, null
                // included, shows the minor tag.
                boolean major = "major".equals(e.releaseType);
                String tag = major ? "крупный" : "мелкий";
                int tagColor = major ? RED : 0xFFAAAAAA;
                canvas.drawText(tag, cx + vw + 8, y2 + 4, tagColor);

                // Лог изменений под строкой версии.
                ChangelogRenderer.draw(canvas, e.changelog != null ? e.changelog.getSegments() : null,
                        cx, y2 + 4 + th + 4, inner, lineH, 0xFFAAAAAA, 0);
            }
            y2 += cardH + gap;
        }
        // Adding scrollY back and subtracting listTop leaves the summed card heights plus gaps,
        // the trailing gap included: two cards of 57 give 2 × 63 = 126.
        contentH = y2 + scrollY - listTop;
        canvas.popClip();

        // Полоса прокрутки — только когда список не влезает.
        renderScrollbar(canvas, px, listTop);
    }

    private void renderScrollbar(UiCanvas canvas, int px, int listTop) {
        // With no overflow, sbThumbH 0 also turns off thumb and track clicks in onInput().
        if (contentH <= viewportH) { sbThumbH = 0; return; }
        int trackH = viewportH;
        // The thumb is sized by the visible fraction, with a 20 px minimum; long math avoids
        // overflow. For example, viewport 200 and content 500 give a thumb of 80.
        int th = Math.max(20, (int) ((long) viewportH * viewportH / contentH));
        int maxThumb = trackH - th;
        int maxScroll = Math.max(1, contentH - viewportH);
        // Maps scrollY from 0..maxScroll onto 0..maxThumb: scrollY 150, maxScroll 300 and maxThumb
        // 120 put the thumb 60 px down.
        int ty = listTop + (int) ((long) scrollY * maxThumb / maxScroll);
        int bx = px + PANEL_W - SCROLLBAR_W - 4;
        boolean inHit = MouseState.isInside(bx - 4, listTop, SCROLLBAR_HIT, trackH);
        int thumb = (draggingBar || inHit) ? RED : RED_DIM;
        canvas.drawRoundedRect(bx, listTop, SCROLLBAR_W, trackH, 2, TRACK_COLOR);
        canvas.drawRoundedRect(bx, ty, SCROLLBAR_W, th, 2, thumb);
        // Saved so that input events between frames use the same geometry that was drawn.
        sbBarX = bx;
        sbTop = listTop;
        sbViewH = trackH;
        sbThumbY = ty;
        sbThumbH = th;
    }

    @Override
    protected boolean onInput(InputEvent event) {
        if (!visible) return false;

        // Key code 256 closes the screen and is consumed.
        if (event.getType() == InputEvent.Type.KEY_PRESS && event.getKeyCode() == 256) {
            close();
            return true;
        }
        // Колесо прокручивает список.
        if (event.getType() == InputEvent.Type.MOUSE_SCROLL) {
            int d = event.getScrollDelta();
            // A positive wheel delta scrolls toward the top, 18 px per unit; the result is clamped
            // to the content.
            scrollY -= d * canvasLineStep();
            clampScroll();
            return true;
        }
        // Drag ползунка прокрутки.
        if (event.getType() == InputEvent.Type.MOUSE_DRAG && draggingBar && contentH > viewportH) {
            int trackSpan = sbViewH - sbThumbH;
            int maxScroll = Math.max(1, contentH - viewportH);
            // Pointer position minus the grab offset gives the thumb top within the track; it is
            // clamped to the track, then mapped back into scrollY as the inverse of the render
            // mapping.
            int rel = event.getY() - dragGrab - sbTop;
            if (rel < 0) rel = 0;
            if (rel > trackSpan) rel = trackSpan;
            // Example: rel 60, trackSpan 120 and maxScroll 300 give scrollY 150.
            scrollY = (int) ((long) rel * maxScroll / Math.max(1, trackSpan));
            clampScroll();
            return true;
        }
        if (event.getType() == InputEvent.Type.MOUSE_RELEASE) {
            // Any release ends a drag, even outside the scrollbar.
            draggingBar = false;
            return true;
        }
        if (event.getType() == InputEvent.Type.MOUSE_CLICK) {
            int mx = event.getX();
            int my = event.getY();
            // Крестик закрытия.
            if (mx >= closeX && mx <= closeX + closeW && my >= closeY && my <= closeY + closeH) {
                this.pressedAt = System.currentTimeMillis();
                close();
                return true;
            }
            // Нажатие на полосу прокрутки: по ползунку — начать drag, иначе — прыжок.
            if (contentH > viewportH && sbThumbH > 0) {
                int hitL = sbBarX - 4, hitR = sbBarX + SCROLLBAR_W + 4;
                if (mx >= hitL && mx <= hitR && my >= sbTop && my <= sbTop + sbViewH) {
                    // A press on the thumb starts a drag; a press elsewhere on the track jumps so
                    // that the thumb centers on the pointer.
                    if (my >= sbThumbY && my <= sbThumbY + sbThumbH) {
                        draggingBar = true;
                        dragGrab = my - sbThumbY;
                    } else {
                        int trackSpan = sbViewH - sbThumbH;
                        int maxScroll = Math.max(1, contentH - viewportH);
                        // Subtracting half the thumb height centers the thumb on the click point
                        // before mapping it to scrollY.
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
        // Остальные события поглощаем.
        return true;
    }

    /** Шаг прокрутки колесом в пикселях. */
    private int canvasLineStep() {
        // Pixels scrolled per wheel unit.
        return 18;
    }

    private void clampScroll() {
        // The largest offset is the overflow, floored at 0 when the content fits.
        int max = contentH - viewportH;
        if (max < 0) max = 0;
        if (scrollY < 0) scrollY = 0;
        if (scrollY > max) scrollY = max;
    }
}
