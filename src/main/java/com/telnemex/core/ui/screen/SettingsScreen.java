/*
 * Draws and drives a settings panel: seven on/off toggle rows with hover hints, a column of action
 * buttons, a blocked-users sub-view, a scrollable "about" modal with drifting glyphs behind it,
 * and a yes/no modal for one toggle. Each frame, render and renderOverlay lay everything out from
 * the widget's x, y, width and height and write every drawn rectangle into cached fields. onInput
 * then hit-tests mouse events against those cached rectangles, so clicks are resolved against
 * whatever the most recent frame drew. Toggle changes update local state and notify an optional
 * SettingsListener, and some also post to the server on a new thread. The blocked list is fetched
 * on a background thread and handed to the render path through fields guarded by blockedLock.
 */
package com.telnemex.core.ui.screen;

import com.google.gson.reflect.TypeToken;
import com.telnemex.core.bridge.InputEvent;
import com.telnemex.core.bridge.MouseState;
import com.telnemex.core.bridge.UiCanvas;
import com.telnemex.core.network.HttpClient;
import com.telnemex.core.ui.animation.Easing;
import com.telnemex.core.ui.widget.ButtonStyle;
import com.telnemex.core.ui.widget.Widget;
import com.telnemex.protocol.dto.BlockedUserItem;
import com.telnemex.protocol.dto.SettingsDiscoverableRequest;
import com.telnemex.protocol.dto.SettingsPushRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One widget that switches between three views: the main settings list, the blocked-users list
 * (which replaces it), and the about modal (drawn over it). The reserve-only confirmation and the
 * tooltips are drawn in the overlay pass.
 */
public class SettingsScreen extends Widget {

    /**
     * Callbacks fired from onInput after local state has already changed. onDiscoverableChanged,
     * onPushChanged, onPushSoundChanged, onTipsEnabledChanged and onUnblock must be implemented.
     * The remaining methods default to no-ops, so a listener only overrides those it cares about.
     */
    public interface SettingsListener {
        void onDiscoverableChanged(boolean discoverable);
        void onPushChanged(boolean enabled);
        void onPushSoundChanged(boolean enabled);
        void onTipsEnabledChanged(boolean enabled);
        default void onWorldInvitesChanged(boolean enabled) {}
        default void onCheatsEnabledChanged(boolean enabled) {}
        default void onReserveOnlyChanged(boolean enabled) {}
        default void onMyProfileClick() {}
        default void onSupportClick() {}
        default void onCheckConnectionClick() {}
        default void onUpdatesClick() {}
        void onUnblock(long userId);
    }

    /**
     * Used for the blocked-list GET and for the discoverable, push and world-invite POSTs. Every
     * call goes through a freshly started thread, never the input or render thread.
     */
    private final HttpClient httpClient;
    /**
     * May be null: every callback site checks it first, so changes made before setListener is
     * called are applied locally but reported to no one.
     */
    private SettingsListener listener;

    /**
     * Defaults shown until the owner pushes real values through the setters at the bottom of the
     * class.
     */
    private boolean discoverable = true;
    private boolean pushEnabled = true;
    private boolean pushSoundEnabled = true;
    private boolean tipsEnabled = true;
    private boolean worldInvitesEnabled = true;
    private boolean cheatsEnabled = false;
    private boolean reserveOnlyEnabled = false;
    /**
     * Packed as major*10000 + minor*100 + patch. renderMain unpacks it, e.g. 10101 gives
     * 10101/10000=1, (10101/100)%100=1 and 10101%100=1, shown as "1.1.1".
     */
    private int clientVersion = 10101;

    // Cached positions/sizes of toggle rows for click hit-testing.
    private int cachedLineH = 16;
    /**
     * Screen Y of each toggle switch after the current scroll offset is applied. Rewritten every
     * renderMain, so onInput always hit-tests against the last drawn frame.
     */
    private int cachedDiscToggleY;
    private int cachedPushToggleY;
    private int cachedPushSoundToggleY;
    private int cachedTipsToggleY;
    private int cachedWorldInvitesToggleY;
    private int cachedCheatsToggleY;
    private int cachedReserveOnlyToggleY;
    /**
     * Left edge of the toggle switches, shared by all seven rows. onInput accepts clicks from here
     * to 30 pixels right of it.
     */
    private int cachedToggleX;

    /**
     * When true, render draws only the blocked list and clicks go to onBlockedListClick. Wheel and
     * scrollbar handling for the main view are skipped.
     */
    private boolean blockedListMode = false;
    /**
     * Guards blockedItems, blockedLoading and blockedError. These are written by the fetch thread
     * started in openBlockedList and by unblockUser, and read by renderBlockedList.
     */
    private final Object blockedLock = new Object();
    private final List<BlockedUserItem> blockedItems = new ArrayList<BlockedUserItem>();
    private boolean blockedLoading = false;
    private String blockedError = null;

    // Cached blocked-list UI rects ([x, y, w, h]).
    private int cachedBackBtnX, cachedBackBtnY, cachedBackBtnW, cachedBackBtnH;
    private int cachedBlockedRowX, cachedBlockedRowY, cachedBlockedRowW, cachedBlockedRowH;

    // Main-screen buttons.
    private int cachedProfileBtnX, cachedProfileBtnY, cachedProfileBtnW, cachedProfileBtnH;
    private int cachedSupportBtnX, cachedSupportBtnY, cachedSupportBtnW, cachedSupportBtnH;
    private int cachedDiagBtnX, cachedDiagBtnY, cachedDiagBtnW, cachedDiagBtnH;
    private int cachedUpdatesBtnX, cachedUpdatesBtnY, cachedUpdatesBtnW, cachedUpdatesBtnH;
    // Blocked-list row entries — rects for the per-row "unblock" buttons.
    private final List<int[]> blockedUnblockBtnRects = new ArrayList<int[]>();

    // "Зачем нужен этот мод?" button on the main screen + modal state.
    private boolean aboutModalMode = false;
    private int cachedAboutBtnX, cachedAboutBtnY, cachedAboutBtnW, cachedAboutBtnH;
    private int cachedAboutCloseX, cachedAboutCloseY, cachedAboutCloseW, cachedAboutCloseH;
    // Wrapped about-text lines, cached per width.
    private List<String> cachedAboutLines = null; // re-wrapped whenever width changes
    /**
     * -1 never equals a real width, so the first wrapAboutText call always wraps.
     */
    private int cachedAboutLinesForWidth = -1;
    /**
     * Pixels the about text is shifted up. Clamped to 0..cachedAboutMaxScroll by the wheel,
     * track-click and drag handlers and again on each modal render.
     */
    private int aboutScrollOffset = 0;            // current scroll pixels
    private int cachedAboutScrollTrackX, cachedAboutScrollTrackY, cachedAboutScrollTrackW, cachedAboutScrollTrackH;
    private int cachedAboutScrollThumbY, cachedAboutScrollThumbH;
    private int cachedAboutMaxScroll = 0;         // maximum scrollOffset for current modal
    /**
     * Set when a click lands on the about thumb. Later MOUSE_DRAG events move the text, and a
     * release, the close key or the × button clears it.
     */
    private boolean aboutScrollDragging = false;
    /**
     * Distance from the thumb's top to the grab point, so dragging keeps the thumb under the
     * cursor instead of snapping its top to it.
     */
    private int aboutScrollDragOffset = 0;
    /**
     * Set when the modal opens. renderAboutModal measures elapsed time from it to fade the
     * backdrop, card and glyphs in over ABOUT_FADE_IN_MS.
     */
    private long aboutShownAtMs = 0L;
    private static final long ABOUT_FADE_IN_MS = 180L;
    // Floating glyphs for the about-modal backdrop: lightning, cloud, sun,
    // stars, snowflake, heart, moon, snowman and a dot.
    private static final String[] ABOUT_ITEM_GLYPHS = {
            "⚡", "☁", "☀", "★", "☆", "❄", "♥", "☾", "☃", "•"
    };
    // Mixed warm + cool palette, one color per glyph.
    private static final int[] ABOUT_ITEM_COLORS = {
            0xFFFFE14D, // gold
            0xFFD8E6F2, // pale blue
            0xFFFFB347, // amber
            0xFFFFD54F, // light yellow
            0xFF6FE3F2, // sky blue
            0xFFB3E5FC, // icy blue
            0xFFFF6B81, // pink
            0xFFF0E68C, // khaki
            0xFFE0F7FA, // pale cyan
            0xFFFFFFFF  // white
    };
    /**
     * Larger than the glyph table. renderItemBackdrop picks glyph and color with i %
     * ABOUT_ITEM_GLYPHS.length, so particle 10 reuses the first glyph and color on a different
     * edge and timing.
     */
    private static final int ABOUT_ITEM_COUNT = 11;

    // Main-screen scrollbar — appears only when content exceeds visible area
    private static final int MAIN_SCROLLBAR_W = 4;
    /**
     * renderMain and renderToggleRow both reserve pad + MAIN_SCROLLBAR_W + MAIN_SCROLLBAR_GAP = 16
     * pixels on the right. Rows and buttons therefore end at the same edge whether or not the
     * scrollbar is shown.
     */
    private static final int MAIN_SCROLLBAR_GAP = 4;
    /**
     * Current main-view scroll in pixels. Input handlers clamp it to the previous frame's maximum,
     * and renderMain clamps it again after measuring the new content height.
     */
    private int mainScrollOffset = 0;
    private int cachedMainMaxScroll = 0;
    /**
     * Visible band of the scrollable list from the last frame. onInput ignores row clicks outside
     * it, and computeHoveredHint ignores hints not fully inside it.
     */
    private int cachedMainViewportY, cachedMainViewportH;
    private int cachedMainScrollTrackX, cachedMainScrollTrackY, cachedMainScrollTrackW, cachedMainScrollTrackH;
    private int cachedMainScrollThumbY, cachedMainScrollThumbH;
    private boolean mainScrollDragging = false;
    private int mainScrollDragOffset = 0;

    // Hint "Что это?" link bounds (hover detection).
    private static final int HINT_DISCOVERABLE = 0;
    private static final int HINT_PUSH = 1;
    private static final int HINT_PUSH_SOUND = 2;
    private static final int HINT_TIPS = 3;
    private static final int HINT_WORLD_INVITES = 4;
    private static final int HINT_CHEATS = 5;
    private static final int HINT_RESERVE_ONLY = 6;
    private static final int HINT_COUNT = 7;
    /**
     * Bounds of each row's "Что это?" link, filled by renderToggleRow. A width of zero means the
     * row has not been drawn yet, and computeHoveredHint skips it.
     */
    private final int[] hintX = new int[HINT_COUNT];
    private final int[] hintY = new int[HINT_COUNT];
    private final int[] hintW = new int[HINT_COUNT];
    private final int[] hintH = new int[HINT_COUNT];
    /**
     * Tooltip state machine: index of the hint being shown or faded out, whether it is fading out,
     * and the time the current fade began. renderOverlay advances it each frame.
     */
    private int tooltipIndex = -1;          // hint currently shown, or -1
    private boolean tooltipFadingOut = false;
    private long tooltipAnimStartMs = 0L;
    private static final long TOOLTIP_FADE_MS = 150L;

    /**
     * Used only for HINT_RESERVE_ONLY. drawTooltip wraps the two parts separately and draws the
     * first in red and the rest, trimmed of its leading space, in white.
     */
    private static final String RESERVE_HINT_RED =
            "Внимание, НЕ включайте эту функцию, если не уверены!";
    private static final String RESERVE_HINT_REST =
            " Любые приглашения в мир пойдут только через резервный канал"
            + " Портала Друзей. Что это значит? Все способы проверки выключаются,"
            + " подключение к вам всегда идёт через резервный канал. Это полезно"
            + " только в том случае, если у вас очень проблемный роутер/интернет"
            + " и постоянные проблемы у ваших друзей с подключением к вам в мир!"
            + " Не включайте эту функцию без необходимости, поскольку"
            + " прямое подключение будет всегда стабильнее.";

    /**
     * Order must follow the HINT_ constants. The last entry is null, so drawTooltip must take its
     * reserve-only branch for that index rather than wrapping HINT_TEXTS[index].
     */
    private static final String[] HINT_TEXTS = {
            "Скрывает вас из общего каталога. Больше вас не смогут добавить в друзья.",
            "Выключает все Пуш-Уведомления, а также их звуки.",
            "Выключает звуки Пуш-Уведомлений, сами Пуши продолжат приходить.",
            "Вы правда хотите выключить эти прекрасные фразы внизу? :(",
            "Друзья больше не смогут позвать вас к себе в мир.",
            "Разрешает чит-команды на вашем сервере (/gamemode, /tp, /gamerule и так далее). "
                    + "Это особенно важно, если вы играете с модами на карты "
                    + "и часто телепортируетесь.",
            null // RESERVE_ONLY: rendered inline with red+white, see drawTooltip
    };

    /**
     * True while the yes/no card for enabling the reserve-only toggle is open. It captures all
     * input and is drawn in renderOverlay.
     */
    private boolean reserveConfirmMode = false;
    private long reserveShownAtMs = 0L;
    private static final long RESERVE_FADE_MS = 160L;
    // Cached bounds for the inline yes/no confirmation modal.
    private int cachedReserveYesX, cachedReserveYesY, cachedReserveYesW, cachedReserveYesH;
    private int cachedReserveNoX, cachedReserveNoY, cachedReserveNoW, cachedReserveNoH;

    /**
     * Only stores the client. Settings start at the field defaults, and no listener is attached
     * until setListener.
     */
    public SettingsScreen(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    @Override
    public void render(UiCanvas canvas) {
        // Hidden widgets draw nothing; onInput and renderOverlay return early on the same flag.
        if (!visible) return;
        // The blocked list fully replaces the main view. The about modal is drawn after renderMain
        // so its dimmed backdrop covers the settings underneath.
        if (blockedListMode) {
            renderBlockedList(canvas);
            return;
        }
        renderMain(canvas);
        if (aboutModalMode) {
            renderAboutModal(canvas);
        }
    }

    /** Render the tooltip overlay and confirmation modal on top of main UI. */
    @Override
    public void renderOverlay(UiCanvas canvas) {
        // Runs after render, so tooltips and the reserve confirmation draw above the main content
        // and the about modal.
        if (!visible) return;
        long now = System.currentTimeMillis();

        // Suppress hover tooltips while the blocked list or a modal is shown.
        boolean suppress = blockedListMode || aboutModalMode || reserveConfirmMode;
        // While any modal or the blocked list is up, hovered stays -1. A visible tooltip then
        // begins fading out rather than vanishing at once.
        int hovered = suppress ? -1 : computeHoveredHint();
        if (hovered >= 0) {
            // Hovering a different hint, or re-hovering one that was fading out, restarts a
            // fade-in from zero. Staying on the same hint leaves the animation running.
            if (tooltipIndex != hovered || tooltipFadingOut) {
                tooltipIndex = hovered;
                tooltipFadingOut = false;
                tooltipAnimStartMs = now;
            }
        } else if (tooltipIndex >= 0 && !tooltipFadingOut) {
            // Fade-out always starts at full opacity from this moment, even if the fade-in had not
            // finished.
            tooltipFadingOut = true;
            tooltipAnimStartMs = now;
        }
        if (tooltipIndex >= 0) {
            // Progress runs over TOOLTIP_FADE_MS. For example, if 150 ms have passed while fading
            // out, prog reaches 1 and the index is cleared instead of drawing a fully transparent
            // box.
            float prog = Easing.fadeProgress(now - tooltipAnimStartMs, TOOLTIP_FADE_MS);
            if (tooltipFadingOut && prog >= 1f) {
                tooltipIndex = -1;
            } else {
                float alpha = tooltipFadingOut ? (1f - prog) : prog;
                drawTooltip(canvas, tooltipIndex, alpha);
            }
        }
        // Drawn last so the confirmation card sits above any tooltip still fading.
        if (reserveConfirmMode) {
            renderReserveConfirm(canvas);
        }
    }

    /** Returns hint index under mouse cursor, or -1 if none. */
    private int computeHoveredHint() {
        // Don't treat hidden hint badges (clipped above/below viewport) as hoverable.
        int vpTop = cachedMainViewportY;
        // Viewport from the last renderMain. A hint whose row is even partly scrolled outside it
        // is not hoverable, because its link is clipped there.
        int vpBot = cachedMainViewportY + cachedMainViewportH;
        // Returns the first matching index in hint order. Rows do not overlap, so at most one can
        // contain the cursor.
        for (int i = 0; i < HINT_COUNT; i++) {
            if (hintW[i] <= 0) continue;
            if (hintY[i] < vpTop || hintY[i] + hintH[i] > vpBot) continue;
            if (MouseState.isInside(hintX[i], hintY[i], hintW[i], hintH[i])) {
                return i;
            }
        }
        return -1;
    }

    /** Wrap text to fit within maxWidth. */
    private List<String> wrapText(UiCanvas canvas, String text, int maxWidth) {
        // Greedy word wrap on single spaces: words are added to the current line until the next
        // one would exceed maxWidth, then the line is emitted. Empty tokens from repeated spaces
        // are dropped.
        List<String> out = new ArrayList<String>();
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            String w = words[i];
            if (w.length() == 0) continue;
            String candidate = line.length() == 0 ? w : line + " " + w;
            // The line.length() > 0 check means a single word wider than maxWidth still goes on a
            // line of its own, overflowing, rather than looping or being dropped.
            if (canvas.measureTextWidth(candidate) > maxWidth && line.length() > 0) {
                out.add(line.toString());
                line.setLength(0);
                line.append(w);
            } else {
                if (line.length() > 0) line.append(" ");
                line.append(w);
            }
        }
        if (line.length() > 0) out.add(line.toString());
        return out;
    }

    private void drawTooltip(UiCanvas canvas, int index, float alpha) {
        // Tooltip width is at most 260 and otherwise widget width minus 16. For a 150-wide widget
        // that gives 134, which is under 140, so the width becomes min(140, screen width − 8).
        int textH = canvas.measureTextHeight();
        int pad = 8;
        int radius = 3;
        int lineStep = textH + 3;
        int sw = canvas.screenWidth();
        int sh = canvas.screenHeight();
        int boxW = Math.min(260, width - pad * 2);
        if (boxW < 140) boxW = Math.min(140, sw - 8);
        int innerW = boxW - pad * 2;
        // Wrap width never drops below 80, even if the box itself is narrower.
        if (innerW < 80) innerW = 80;

        List<String> lines = new ArrayList<String>();
        List<Integer> colors = new ArrayList<Integer>();

        if (index == HINT_RESERVE_ONLY) {
            List<String> red = wrapText(canvas, RESERVE_HINT_RED, innerW);
            for (int i = 0; i < red.size(); i++) {
                lines.add(red.get(i));
                colors.add(0xFFEF5350);
            }
            List<String> rest = wrapText(canvas, RESERVE_HINT_REST.trim(), innerW);
            for (int i = 0; i < rest.size(); i++) {
                lines.add(rest.get(i));
                colors.add(0xFFFFFFFF);
            }
        } else {
            List<String> body = wrapText(canvas, HINT_TEXTS[index], innerW);
            for (int i = 0; i < body.size(); i++) {
                lines.add(body.get(i));
                colors.add(0xFFFFFFFF);
            }
        }

        // Height is padding plus one step per line minus the trailing inter-line gap. With textH 9
        // (lineStep 12) and 3 lines: 16 + 36 − 3 = 49.
        int boxH = pad * 2 + lines.size() * lineStep - (lineStep - textH);
        // With no lines, the formula would go below one text line. The box keeps at least one
        // line's height plus padding.
        if (boxH < textH + pad * 2) boxH = textH + pad * 2;

        // Anchor below-right of the link; clamp to screen.
        int ax = hintX[index];
        int ay = hintY[index];
        int ah = hintH[index];
        int boxX = ax;
        // Kept 4 pixels inside the screen horizontally: first pulled left if it would run off the
        // right edge, then pushed right if that went past the left margin.
        if (boxX + boxW > sw - 4) boxX = sw - 4 - boxW;
        if (boxX < 4) boxX = 4;
        int boxY = ay + ah + 4;
        // If the box would run off the bottom, it flips above the row. If even that goes off the
        // top, it pins at y=4 and may cover the row.
        if (boxY + boxH > sh - 4) {
            boxY = ay - boxH - 4;
            if (boxY < 4) boxY = 4;
        }

        // Background, border and each text color are faded by the same alpha so the whole tooltip
        // fades together.
        int bg = Easing.fadeAlpha(0xFF202020, alpha);
        int border = Easing.fadeAlpha(0xFF26C6DA, alpha);
        canvas.drawRoundedRect(boxX, boxY, boxW, boxH, radius, bg);
        canvas.drawFrame(boxX, boxY, boxW, boxH, border, 1);

        int ty = boxY + pad;
        for (int i = 0; i < lines.size(); i++) {
            int col = Easing.fadeAlpha(colors.get(i).intValue(), alpha);
            canvas.drawText(lines.get(i), boxX + pad, ty, col);
            ty += lineStep;
        }
    }

    /**
     * Centered card asking to confirm the reserve-only switch. Its button bounds are cached here
     * for onInput, which treats "Да" as enabling and "Нет" as cancelling.
     */
    private void renderReserveConfirm(UiCanvas canvas) {
        int sw = canvas.screenWidth();
        int sh = canvas.screenHeight();
        int textH = canvas.measureTextHeight();
        int pad = 8;
        int radius = 3;
        int lineStep = textH + 3;

        // Fade-in is timed from reserveShownAtMs, set by the click that opened the card.
        float fade = Easing.fadeProgress(System.currentTimeMillis() - reserveShownAtMs, RESERVE_FADE_MS);
        // Backdrop dim
        canvas.drawRect(0, 0, sw, sh, Easing.fadeAlpha(0xAA000000, fade));

        String msg = "Вы уверены? Резервный канал не всегда может быть стабильнее. Только для плохих роутеров.";
        // Card width is two-thirds of the screen, capped at 320. On a 400-wide screen that gives
        // 264. Under 200 it becomes min(200, screen width − 8).
        int cardW = (int) (sw * 0.66);
        if (cardW > 320) cardW = 320;
        if (cardW < 200) cardW = Math.min(200, sw - 8);
        int innerW = cardW - pad * 2;
        List<String> lines = wrapText(canvas, msg, innerW);
        int btnH = 20;
        int contentH = lines.size() * lineStep;
        // Padding, the wrapped message, a 10-pixel gap, the 20-pixel button row and bottom
        // padding. The card is then centered on both axes.
        int cardH = pad + contentH + 10 + btnH + pad;
        int cardX = (sw - cardW) / 2;
        int cardY = (sh - cardH) / 2;

        canvas.drawRoundedRect(cardX, cardY, cardW, cardH, radius, Easing.fadeAlpha(0xFF3C3C3C, fade));
        canvas.drawFrame(cardX, cardY, cardW, cardH, Easing.fadeAlpha(0xFFEF5350, fade), 1);

        int ty = cardY + pad;
        for (int i = 0; i < lines.size(); i++) {
            canvas.drawText(lines.get(i), cardX + pad, ty, Easing.fadeAlpha(0xFFFFFFFF, fade));
            ty += lineStep;
        }

        int gap = 8;
        // The two buttons split the inner width equally around an 8-pixel gap. With cardW 264:
        // (264 − 16 − 8) / 2 = 120 each.
        int btnW = (cardW - pad * 2 - gap) / 2;
        int btnY = cardY + cardH - pad - btnH;

        cachedReserveYesX = cardX + pad;
        cachedReserveYesY = btnY;
        cachedReserveYesW = btnW;
        cachedReserveYesH = btnH;
        ButtonStyle.draw(canvas, cachedReserveYesX, cachedReserveYesY, cachedReserveYesW, cachedReserveYesH,
                "Да", 0xFFEF5350, 0xFFFFFFFF, 0L);

        cachedReserveNoX = cardX + pad + btnW + gap;
        cachedReserveNoY = btnY;
        cachedReserveNoW = btnW;
        cachedReserveNoH = btnH;
        ButtonStyle.draw(canvas, cachedReserveNoX, cachedReserveNoY, cachedReserveNoW, cachedReserveNoH,
                "Нет", 0xFF26C6DA, 0xFF0A2A2E, 0L);
    }

    /**
     * Lays the main list out top to bottom from viewportY − mainScrollOffset, storing each row's
     * screen position for onInput. After drawing, it derives the scroll limit from where the last
     * element ended.
     */
    private void renderMain(UiCanvas canvas) {
        int textH = canvas.measureTextHeight();
        // Row height is text height plus 10. With textH 9 every toggle and button row is 19
        // pixels, and onInput reuses this value for toggle hit boxes.
        cachedLineH = textH + 10;
        int lineH = cachedLineH;
        int pad = 8;
        int radius = 3;
        int contentX = x + pad;
        int toggleW = 28;
        int toggleH = 14;
        // Reserve gutter on the right so the scrollbar (which is visible
        // only when content overflows) doesn't overlap toggles.
        int rightGutter = pad + MAIN_SCROLLBAR_W + MAIN_SCROLLBAR_GAP;
        // The toggles' right edge stops before the 16-pixel gutter reserved for the scrollbar.
        int toggleX = x + width - toggleW - rightGutter;

        int viewportY = y + pad;
        int viewportH = height - pad * 2;
        // The viewport never shrinks below one row, so a very short widget still shows a clipped
        // slice.
        if (viewportH < lineH) viewportH = lineH;

        // Clipped scrollable area.
        canvas.pushClip(x, viewportY, width, viewportH);
        // Everything below is drawn shifted up by the scroll offset. The clip pushed just above
        // hides what falls outside the viewport.
        int cy = viewportY - mainScrollOffset;

        canvas.drawText("Настройки:", contentX, cy, 0xFFFFFFFF);
        cy += textH + 6;

        cachedToggleX = toggleX;
        // Centers the switch in its row. With lineH 19 and toggleH 14 it sits (19 − 14) / 2 = 2
        // pixels below the row top.
        cachedDiscToggleY = cy + (lineH - toggleH) / 2;
        renderToggleRow(canvas, cy, lineH, radius, "Виден в каталоге",
                discoverable, toggleX, cachedDiscToggleY, toggleW, toggleH, HINT_DISCOVERABLE);
        cy += lineH + 4;

        cachedPushToggleY = cy + (lineH - toggleH) / 2;
        renderToggleRow(canvas, cy, lineH, radius, "Push-уведомления",
                pushEnabled, toggleX, cachedPushToggleY, toggleW, toggleH, HINT_PUSH);
        cy += lineH + 4;

        cachedPushSoundToggleY = cy + (lineH - toggleH) / 2;
        renderToggleRow(canvas, cy, lineH, radius, "Звук push-уведомлений",
                pushSoundEnabled, toggleX, cachedPushSoundToggleY, toggleW, toggleH, HINT_PUSH_SOUND);
        cy += lineH + 4;

        cachedTipsToggleY = cy + (lineH - toggleH) / 2;
        renderToggleRow(canvas, cy, lineH, radius, "Анимированные фразы",
                tipsEnabled, toggleX, cachedTipsToggleY, toggleW, toggleH, HINT_TIPS);
        cy += lineH + 4;

        cachedWorldInvitesToggleY = cy + (lineH - toggleH) / 2;
        renderToggleRow(canvas, cy, lineH, radius, "Приглашения в мир",
                worldInvitesEnabled, toggleX, cachedWorldInvitesToggleY, toggleW, toggleH, HINT_WORLD_INVITES);
        cy += lineH + 4;

        cachedCheatsToggleY = cy + (lineH - toggleH) / 2;
        renderToggleRow(canvas, cy, lineH, radius, "Открывать мир с читами",
                cheatsEnabled, toggleX, cachedCheatsToggleY, toggleW, toggleH, HINT_CHEATS);
        cy += lineH + 4;

        cachedReserveOnlyToggleY = cy + (lineH - toggleH) / 2;
        renderToggleRow(canvas, cy, lineH, radius, "Только резервный канал",
                reserveOnlyEnabled, toggleX, cachedReserveOnlyToggleY, toggleW, toggleH, HINT_RESERVE_ONLY);
        // A larger gap separates the last toggle from the action buttons.
        cy += lineH + 8;

        // "Мой профиль" button
        cachedProfileBtnX = x + pad;
        // Button bounds are stored as screen coordinates after scrolling, so they can be
        // hit-tested directly against mouse positions.
        cachedProfileBtnY = cy;
        cachedProfileBtnW = width - pad - rightGutter;
        cachedProfileBtnH = lineH;
        canvas.drawRoundedRect(cachedProfileBtnX, cy, cachedProfileBtnW, lineH, radius, 0xFF26C6DA);
        String profileLabel = "Мой профиль";
        int profileLabelW = canvas.measureTextWidth(profileLabel);
        canvas.drawText(profileLabel, cachedProfileBtnX + (cachedProfileBtnW - profileLabelW) / 2,
                cy + (lineH - textH) / 2, 0xFF0A2A2E);
        cy += lineH + 8;

        // "Черный список" button (opens a sub-mode).
        cachedBlockedRowX = x + pad;
        cachedBlockedRowY = cy;
        cachedBlockedRowW = width - pad - rightGutter;
        cachedBlockedRowH = lineH;
        canvas.drawRoundedRect(cachedBlockedRowX, cy, cachedBlockedRowW, lineH, radius, 0xFF3C3C3C);
        canvas.drawFrame(cachedBlockedRowX, cy, cachedBlockedRowW, lineH, 0xFF555555, 1);
        canvas.drawText("Чёрный список", contentX + 4, cy + (lineH - textH) / 2, 0xFFFFFFFF);
        // The same chevron and right-side position are reused for the blocked list, support,
        // diagnostics and updates rows.
        String arrow = "›";
        int arrowW = canvas.measureTextWidth(arrow);
        canvas.drawText(arrow, x + width - rightGutter - arrowW - 6, cy + (lineH - textH) / 2, 0xFFAAAAAA);
        cy += lineH + 8;

        // "Поддержка" — handled by the listener.
        cachedSupportBtnX = x + pad;
        cachedSupportBtnY = cy;
        cachedSupportBtnW = width - pad - rightGutter;
        cachedSupportBtnH = lineH;
        canvas.drawRoundedRect(cachedSupportBtnX, cy, cachedSupportBtnW, lineH, radius, 0xFF3C3C3C);
        canvas.drawFrame(cachedSupportBtnX, cy, cachedSupportBtnW, lineH, 0xFF555555, 1);
        canvas.drawText("Поддержка", contentX + 4, cy + (lineH - textH) / 2, 0xFFFFFFFF);
        canvas.drawText(arrow, x + width - rightGutter - arrowW - 6, cy + (lineH - textH) / 2, 0xFFAAAAAA);
        cy += lineH + 8;

        // "Проверить подключение" — handled by the listener.
        cachedDiagBtnX = x + pad;
        cachedDiagBtnY = cy;
        cachedDiagBtnW = width - pad - rightGutter;
        cachedDiagBtnH = lineH;
        canvas.drawRoundedRect(cachedDiagBtnX, cy, cachedDiagBtnW, lineH, radius, 0xFF3C3C3C);
        canvas.drawFrame(cachedDiagBtnX, cy, cachedDiagBtnW, lineH, 0xFF555555, 1);
        canvas.drawText("Проверить подключение", contentX + 4, cy + (lineH - textH) / 2, 0xFFFFFFFF);
        canvas.drawText(arrow, x + width - rightGutter - arrowW - 6, cy + (lineH - textH) / 2, 0xFFAAAAAA);
        cy += lineH + 8;

        // "Обновления Портала" — handled by the listener.
        cachedUpdatesBtnX = x + pad;
        cachedUpdatesBtnY = cy;
        cachedUpdatesBtnW = width - pad - rightGutter;
        cachedUpdatesBtnH = lineH;
        canvas.drawRoundedRect(cachedUpdatesBtnX, cy, cachedUpdatesBtnW, lineH, radius, 0xFF3C3C3C);
        canvas.drawFrame(cachedUpdatesBtnX, cy, cachedUpdatesBtnW, lineH, 0xFF555555, 1);
        canvas.drawText("Обновления Портала", contentX + 4, cy + (lineH - textH) / 2, 0xFFFFFFFF);
        canvas.drawText(arrow, x + width - rightGutter - arrowW - 6, cy + (lineH - textH) / 2, 0xFFAAAAAA);
        cy += lineH + 8;

        // About block — two text lines, taller than regular row (not clickable).
        int aboutBlockH = lineH + textH + 4;
        int aboutY = cy;
        canvas.drawRoundedRect(x + pad, aboutY, width - pad - rightGutter, aboutBlockH, radius, 0xFF3C3C3C);
        canvas.drawFrame(x + pad, aboutY, width - pad - rightGutter, aboutBlockH, 0xFF555555, 1);
        canvas.drawText("О моде:", contentX + 4, aboutY + 4, 0xFFFFFFFF);
        // Unpacks clientVersion into major.minor.patch, e.g. 10101 gives "1.1.1".
        String verText = "Версия: " + (clientVersion / 10000) + "." + ((clientVersion / 100) % 100) + "." + (clientVersion % 100);
        canvas.drawText(verText, contentX + 4, aboutY + 4 + textH + 2, 0xFFAAAAAA);
        cy += aboutBlockH + 6;

        // "Зачем нужен этот мод?" — opens an in-mode explanation modal.
        String aboutLabel = "Зачем нужен этот мод?";
        cachedAboutBtnX = x + pad;
        cachedAboutBtnY = cy;
        cachedAboutBtnW = width - pad - rightGutter;
        // Fixed 20 pixels, unlike the lineH-high rows above. The content height below is measured
        // to its bottom edge.
        cachedAboutBtnH = 20;
        canvas.drawRoundedRect(cachedAboutBtnX, cachedAboutBtnY, cachedAboutBtnW, cachedAboutBtnH, radius, 0xFF26C6DA);
        int aboutLabelW = canvas.measureTextWidth(aboutLabel);
        canvas.drawText(aboutLabel, cachedAboutBtnX + (cachedAboutBtnW - aboutLabelW) / 2,
                cachedAboutBtnY + (cachedAboutBtnH - textH) / 2, 0xFF0A2A2E);

        // The clip is removed before the scrollbar is drawn, because the scrollbar sits in the
        // gutter and must stay visible.
        canvas.popClip();

        // Compute scroll geometry. `contentH` covers everything from
        // top of `viewportY` (cy started there, shifted up by
        // mainScrollOffset) to bottom of the about button + a pad.
        int contentH = cachedAboutBtnY + cachedAboutBtnH - viewportY + mainScrollOffset + pad;
        // cachedAboutBtnY already includes the −mainScrollOffset shift, so adding the offset back
        // gives unscrolled height. E.g. button bottom at viewportY+280 with offset 50 and pad 8:
        // contentH = 280 + 50 + 8 = 338.
        cachedMainMaxScroll = Math.max(0, contentH - viewportH);
        // The offset used for this frame's drawing was not yet clamped. If content shrank, the
        // clamped value takes effect on the next frame.
        if (mainScrollOffset > cachedMainMaxScroll) mainScrollOffset = cachedMainMaxScroll;
        if (mainScrollOffset < 0) mainScrollOffset = 0;
        // Stored for onInput and computeHoveredHint, which run between frames.
        cachedMainViewportY = viewportY;
        cachedMainViewportH = viewportH;

        // Render scrollbar only when there is overflow — otherwise the
        // 4-px right gutter is empty space, intentionally.
        cachedMainScrollTrackX = x + width - pad - MAIN_SCROLLBAR_W;
        cachedMainScrollTrackY = viewportY;
        cachedMainScrollTrackW = MAIN_SCROLLBAR_W;
        cachedMainScrollTrackH = viewportH;
        if (cachedMainMaxScroll > 0) {
            canvas.drawRect(cachedMainScrollTrackX, viewportY, MAIN_SCROLLBAR_W, viewportH, 0xFF555555);
            // Thumb length is viewport²/content, at least 12 pixels, computed in long to avoid int
            // overflow. For viewport 200 and content 500: 80 pixels, maxScroll 300, range 120, and
            // an offset of 150 puts the thumb 60 pixels down.
            int thumbH = Math.max(12, (int) ((long) viewportH * viewportH / contentH));
            if (thumbH > viewportH) thumbH = viewportH;
            int scrollRange = viewportH - thumbH;
            int thumbY = viewportY + (int) ((long) mainScrollOffset * scrollRange / cachedMainMaxScroll);
            int thumbColor = mainScrollDragging ? 0xFF4DD0E1 : 0xFF26C6DA;
            canvas.drawRect(cachedMainScrollTrackX, thumbY, MAIN_SCROLLBAR_W, thumbH, thumbColor);
            cachedMainScrollThumbY = thumbY;
            cachedMainScrollThumbH = thumbH;
        } else {
            // Without overflow, the thumb is defined as the whole track so leftover hit tests
            // cover it. The scroll-click branch is also gated on cachedMainMaxScroll > 0.
            cachedMainScrollThumbY = viewportY;
            cachedMainScrollThumbH = viewportH;
        }
    }

    private static final String[] ABOUT_PARAGRAPHS = {
        "Этот мод родился с одной целью — помочь тебе найти друзей в любимой игре и сделать общение внутри неё проще, теплее и удобнее.",
        "Идея пришла однажды ночью, когда я лежал перед сном и думал о том, чего не хватает Minecraft. Раньше, чтобы найти кого-то для совместной игры, приходилось рыскать по форумам, пабликам и Discord-серверам — десяткам разрозненных мест. Мне хотелось собрать всё это в одном окне: внутри самой игры, без сторонних программ и лишних регистраций.",
        "Теперь есть один мод, который объединяет игроков разных версий Minecraft и разных загрузчиков. Здесь видно, кто прямо сейчас в сети с похожей сборкой модов; можно добавить людей в друзья, писать им личные сообщения прямо из игры, читать новости сообщества и не пропускать то, что важно.",
        "Для меня этот мод — способ отплатить любимой игре за всё, что она мне дала. За тысячи вечеров, за людей, которых я в ней встретил, за идеи, которые в ней рождались. Если благодаря Порталу Друзей хотя бы один человек найдёт того, с кем будет здорово играть, — значит, всё это было не зря.",
        "Спасибо, что ты здесь. Хорошей игры — и до встречи в Minecraft."
    };

    /** Wrap the about paragraphs to fit {@code maxWidth} pixels. Returns
     *  the wrapped lines (cached until width changes). Empty lines act
     *  as paragraph separators. */
    private List<String> wrapAboutText(UiCanvas canvas, int maxWidth) {
        // The cache is keyed only on width. Text height or font changes at the same width reuse
        // the old wrapping.
        if (cachedAboutLines != null && cachedAboutLinesForWidth == maxWidth) {
            return cachedAboutLines;
        }
        List<String> out = new ArrayList<String>();
        for (int p = 0; p < ABOUT_PARAGRAPHS.length; p++) {
            // An empty line goes between paragraphs. renderAboutModal draws nothing for it but
            // still advances one line step.
            if (p > 0) out.add(""); // paragraph separator
            String[] words = ABOUT_PARAGRAPHS[p].split(" ");
            StringBuilder line = new StringBuilder();
            for (String w : words) {
                // Same greedy rule as wrapText: an over-wide single word stays alone on its line.
                // Empty tokens are not skipped here.
                String candidate = line.length() == 0 ? w : line + " " + w;
                if (canvas.measureTextWidth(candidate) > maxWidth && line.length() > 0) {
                    out.add(line.toString());
                    line.setLength(0);
                    line.append(w);
                } else {
                    if (line.length() > 0) line.append(" ");
                    line.append(w);
                }
            }
            if (line.length() > 0) out.add(line.toString());
        }
        cachedAboutLines = out;
        cachedAboutLinesForWidth = maxWidth;
        return out;
    }

    private void renderAboutModal(UiCanvas canvas) {
        // Builds the modal each frame: dim backdrop, glyph particles, card, title and close
        // button, then the clipped scrolling text, a scrollbar track and thumb, and a key hint in
        // the bottom-right corner.
        int sw = canvas.screenWidth();
        int sh = canvas.screenHeight();
        float fade = Easing.fadeProgress(System.currentTimeMillis() - aboutShownAtMs, ABOUT_FADE_IN_MS);
        canvas.drawRect(0, 0, sw, sh, Easing.fadeAlpha(0xAA000000, fade));

        int textH = canvas.measureTextHeight();
        int pad = 8;
        int radius = 3;
        int lineStep = textH + 3;
        int scrollbarW = 4;
        int scrollbarGap = 4;
        // The card is 80% of the screen width. Below 220 it becomes min(220, screen width − 8).
        int cardW = (int) (sw * 0.80);
        if (cardW < 220) cardW = Math.min(220, sw - 8);
        // Text width leaves room for the 4-pixel scrollbar and its 4-pixel gap. Changing it
        // triggers a re-wrap through wrapAboutText's width cache.
        int innerW = cardW - pad * 2 - scrollbarW - scrollbarGap; // leave room for scrollbar
        if (innerW < 80) innerW = 80;

        List<String> lines = wrapAboutText(canvas, innerW);
        int titleH = textH + 6;
        int hintH = textH + 4;
        int contentH = lines.size() * lineStep;
        // Height needed to show all text without scrolling. cardH takes the smaller of this and
        // 85% of the screen height, and any excess becomes scrollable.
        int idealCardH = titleH + 8 + contentH + 8 + hintH + pad * 2;
        int maxH = (int) (sh * 0.85);
        int cardH = Math.min(idealCardH, maxH);
        int cardX = (sw - cardW) / 2;
        int cardY = (sh - cardH) / 2;

        // Decorative drifting glyphs behind the modal card. Drawn BEFORE
        // the card so they read as background, not foreground.
        renderItemBackdrop(canvas, sw, sh, fade);

        canvas.drawRoundedRect(cardX, cardY, cardW, cardH, radius, Easing.fadeAlpha(0xFF3C3C3C, fade));
        canvas.drawFrame(cardX, cardY, cardW, cardH, Easing.fadeAlpha(0xFF555555, fade), 1);

        // Title + close button (always visible at top).
        String title = "Зачем нужен этот мод?";
        canvas.drawText(title, cardX + pad, cardY + pad, Easing.fadeAlpha(0xFF26C6DA, fade));
        String cross = "×";
        int crossW = canvas.measureTextWidth(cross);
        // The × button is at least 16 pixels wide and one text line plus 6 high, placed in the
        // card's top-right corner inside half the padding.
        cachedAboutCloseW = Math.max(crossW + 8, 16);
        cachedAboutCloseH = textH + 6;
        cachedAboutCloseX = cardX + cardW - cachedAboutCloseW - pad / 2;
        cachedAboutCloseY = cardY + pad / 2;
        ButtonStyle.draw(canvas, cachedAboutCloseX, cachedAboutCloseY, cachedAboutCloseW, cachedAboutCloseH,
                cross, 0xFFEF5350, 0xFFFFFFFF, 0L);

        // Viewport for scrollable text.
        int viewportX = cardX + pad;
        int viewportY = cardY + pad + titleH;
        // Space between the title and the bottom hint row. At least one line step, so a very short
        // card still shows a line.
        int viewportH = cardH - pad * 2 - titleH - 8 - hintH - 4;
        if (viewportH < lineStep) viewportH = lineStep;

        // Clamp scroll offset to current maximum.
        cachedAboutMaxScroll = Math.max(0, contentH - viewportH);
        if (aboutScrollOffset < 0) aboutScrollOffset = 0;
        if (aboutScrollOffset > cachedAboutMaxScroll) aboutScrollOffset = cachedAboutMaxScroll;

        // Render scrollable paragraphs.
        canvas.pushClip(viewportX, viewportY, innerW, viewportH);
        int textY = viewportY - aboutScrollOffset;
        for (String ln : lines) {
            // Skip rows fully outside the viewport for cheap clipping.
            if (textY + textH < viewportY || textY > viewportY + viewportH) {
                textY += lineStep;
                continue;
            }
            if (!ln.isEmpty()) {
                canvas.drawText(ln, viewportX, textY, Easing.fadeAlpha(0xFFFFFFFF, fade));
            }
            textY += lineStep;
        }
        canvas.popClip();

        // Scrollbar geometry — the track is always drawn.
        cachedAboutScrollTrackX = cardX + cardW - pad - scrollbarW;
        cachedAboutScrollTrackY = viewportY;
        cachedAboutScrollTrackW = scrollbarW;
        cachedAboutScrollTrackH = viewportH;
        // Track background
        canvas.drawRoundedRect(cachedAboutScrollTrackX, cachedAboutScrollTrackY,
                cachedAboutScrollTrackW, cachedAboutScrollTrackH, scrollbarW / 2,
                Easing.fadeAlpha(0xFF555555, fade));
        // Thumb proportional to viewport/contentH, position driven by scrollOffset
        if (cachedAboutMaxScroll > 0) {
            // Thumb is at least 16 pixels and never longer than the track. Its position maps
            // offset 0..max linearly to 0..(track − thumb), the same mapping the drag handler
            // inverts.
            int thumbH = Math.max(16, viewportH * viewportH / contentH);
            if (thumbH > viewportH) thumbH = viewportH;
            int scrollRange = viewportH - thumbH;
            int thumbY = viewportY + (int) ((long) aboutScrollOffset * scrollRange / cachedAboutMaxScroll);
            cachedAboutScrollThumbY = thumbY;
            cachedAboutScrollThumbH = thumbH;
            canvas.drawRoundedRect(cachedAboutScrollTrackX, thumbY, cachedAboutScrollTrackW, thumbH, scrollbarW / 2,
                    Easing.fadeAlpha(0xFF26C6DA, fade));
        } else {
            // With nothing to scroll, no thumb is drawn, and its cached bounds fill the track. The
            // click and drag handlers are gated on cachedAboutMaxScroll > 0.
            cachedAboutScrollThumbY = viewportY;
            cachedAboutScrollThumbH = viewportH;
        }

        // Hint — different text depending on whether scrolling is possible.
        String hint = cachedAboutMaxScroll > 0
                ? "Колесо — прокрутка. ESC — закрыть"
                : "ESC — закрыть";
        // The hint mentions the wheel only when scrolling is possible. It is right-aligned against
        // the card's inner edge.
        int hintW = canvas.measureTextWidth(hint);
        // If the longer hint does not fit within the card's inner width minus 4, the short one is
        // used instead.
        if (hintW > cardW - pad * 2 - 4) {
            // Card too narrow — fall back to short hint.
            hint = "ESC — закрыть";
            hintW = canvas.measureTextWidth(hint);
        }
        canvas.drawText(hint, cardX + cardW - pad - hintW, cardY + cardH - pad - textH,
                Easing.fadeAlpha(0xFFAAAAAA, fade));
    }

    /** Draws glyphs drifting in from the four screen edges across the
     *  screen, each fading in near its spawn point and out near its end.
     *  Decoration only. */
    private void renderItemBackdrop(UiCanvas canvas, int sw, int sh, float fade) {
        // Nothing is drawn before the modal's fade has started. Otherwise every particle's opacity
        // scales with the modal fade.
        if (fade <= 0f) return;
        long now = System.currentTimeMillis();
        // Travel distance ~1.15× the longer screen side.
        int dist = (int) (Math.max(sw, sh) * 1.15f);
        // Particle motion depends only on the clock and the index, so no per-particle state is
        // kept between frames.
        for (int i = 0; i < ABOUT_ITEM_COUNT; i++) {
            // Period varies per particle so streams don't sync up.
            long period = 9000L + (i % 5) * 1500L;
            // Each particle loops along its path with its own period and time offset. For i=3 the
            // period is 9000 + 3*1500 = 13500 ms, offset by 3702 ms.
            float phase = ((now + i * 1234L) % period) / (float) period;
            // Spread spawn points along their edge deterministically.
            float frac = ((i * 37) % 100) / 100f;
            // Slight tangent drift so glyphs don't move perfectly
            // perpendicular to their edge.
            float tang = (((i * 53) % 200) - 100) / 100f * 0.5f;
            // Each glyph is bound to one screen edge.
            int edge = i % 4;
            float sx, sy, dx, dy;
            if (edge == 0) {
                // Left edge → move right.
                sx = 0; sy = sh * frac; dx = 1f; dy = tang;
            } else if (edge == 1) {
                // Top edge → move down.
                sx = sw * frac; sy = 0; dx = tang; dy = 1f;
            } else if (edge == 2) {
                // Right edge → move left.
                sx = sw; sy = sh * frac; dx = -1f; dy = tang;
            } else {
                // Bottom edge → move up.
                sx = sw * frac; sy = sh; dx = tang; dy = -1f;
            }
            // Lerp from spawn to spawn + dir*dist.
            int px = (int) (sx + dx * dist * phase);
            // Position moves linearly from the spawn point along the direction vector. The path is
            // 1.15 times the longer screen side, so by phase 1 the particle has left the screen.
            int py = (int) (sy + dy * dist * phase);
            // Edge fade to hide spawn/despawn pops.
            float edgeFade = 1f;
            // Opacity ramps up over the first 15% of the loop and down over the last 15%, hiding
            // the jump when phase wraps from 1 back to 0.
            if (phase < 0.15f) edgeFade = phase / 0.15f;
            else if (phase > 0.85f) edgeFade = (1f - phase) / 0.15f;
            // Peak alpha is 190. With edgeFade 0.5 and the modal half faded in, alpha is
            // 190*0.5*0.5 = 47. Values that truncate to 0 skip the draw.
            int alpha = (int) (190 * edgeFade * fade);
            if (alpha <= 0) continue;
            if (alpha > 255) alpha = 255;
            int idx = i % ABOUT_ITEM_GLYPHS.length;
            // The palette color's alpha byte is replaced by the computed alpha.
            int col = (alpha << 24) | (ABOUT_ITEM_COLORS[idx] & 0x00FFFFFF);
            canvas.drawText(ABOUT_ITEM_GLYPHS[idx], px, py, col);
        }
    }

    /**
     * Draws one toggle row (panel, label, "Что это?" link, switch) and records the link's bounds
     * for hover tooltips. The caller supplies the switch position and stores it separately for
     * click handling.
     */
    private void renderToggleRow(UiCanvas canvas, int rowY, int lineH, int radius,
                                  String label, boolean on, int toggleX, int toggleY, int toggleW, int toggleH,
                                  int hintIndex) {
        int pad = 8;
        int contentX = x + pad;
        int textH = canvas.measureTextHeight();
        // The row's width stops before the scrollbar gutter — matches the
        // button rows below so background panels line up vertically.
        int rowW = width - pad - (pad + MAIN_SCROLLBAR_W + MAIN_SCROLLBAR_GAP);
        // The row ends at the same right edge as the button rows in renderMain, leaving the
        // scrollbar gutter empty.
        canvas.drawRoundedRect(x + pad, rowY, rowW, lineH, radius, 0xFF3C3C3C);
        canvas.drawFrame(x + pad, rowY, rowW, lineH, 0xFF555555, 1);
        int labelY = rowY + (lineH - textH) / 2;
        canvas.drawText(label, contentX + 4, labelY, 0xFFFFFFFF);

        // "Что это?" — accent info hint; its bounds drive the hover tooltip.
        int labelW = canvas.measureTextWidth(label);
        String whatIs = "Что это?";
        int whatW = canvas.measureTextWidth(whatIs);
        // The link follows the label, but it is pulled left to stay 6 pixels clear of the switch.
        // A long label can then be overdrawn by the link.
        int whatX = contentX + 4 + labelW + 6;
        int maxWhatX = toggleX - whatW - 6;
        if (whatX > maxWhatX) whatX = maxWhatX;
        canvas.drawText(whatIs, whatX, labelY, 0xFF26C6DA);
        // The stored bounds span the whole row height, not just the text, so hover triggers
        // anywhere vertically in the row at the link's x range.
        if (hintIndex >= 0 && hintIndex < HINT_COUNT) {
            hintX[hintIndex] = whatX;
            hintY[hintIndex] = rowY;
            hintW[hintIndex] = whatW;
            hintH[hintIndex] = lineH;
        }

        // The track is accent-colored when on and gray when off. The knob sits 2 pixels inside one
        // end.
        int trackColor = on ? 0xFF26C6DA : 0xFF555555;
        canvas.drawRoundedRect(toggleX, toggleY, toggleW, toggleH, toggleH / 2, trackColor);
        int knobSize = toggleH - 4;
        // With a 28×14 switch the knob is 10 pixels. When on it starts at toggleX + 28 − 10 − 2 =
        // toggleX + 16; when off, at toggleX + 2.
        int knobX = on ? toggleX + toggleW - knobSize - 2 : toggleX + 2;
        canvas.drawRoundedRect(knobX, toggleY + 2, knobSize, knobSize, knobSize / 2, 0xFFFFFFFF);
    }

    /**
     * Draws the blocked-users view: a back button and title, then a status line or one row per
     * blocked user with an unblock button. Each button's bounds are recorded for
     * onBlockedListClick.
     */
    private void renderBlockedList(UiCanvas canvas) {
        int textH = canvas.measureTextHeight();
        int pad = 8;
        int radius = 3;
        int contentX = x + pad;
        int cy = y + pad;

        // Header: "<Назад" button + title
        String backLabel = "‹ Назад";
        int backW = canvas.measureTextWidth(backLabel) + 16;
        int backH = textH + 8;
        cachedBackBtnX = contentX;
        cachedBackBtnY = cy;
        cachedBackBtnW = backW;
        cachedBackBtnH = backH;
        ButtonStyle.drawBackground(canvas, cachedBackBtnX, cachedBackBtnY, backW, backH, 0xFF3C3C3C, 0L);
        canvas.drawFrame(cachedBackBtnX, cachedBackBtnY, backW, backH, 0xFF555555, 1);
        canvas.drawText(backLabel, cachedBackBtnX + 8, cy + (backH - textH) / 2, 0xFFFFFFFF);

        String title = "Чёрный список";
        int titleW = canvas.measureTextWidth(title);
        canvas.drawText(title, x + width - pad - titleW, cy + (backH - textH) / 2, 0xFFFFFFFF);
        cy += backH + 8;

        // Snapshot state under the lock so we don't hold it during canvas drawing.
        List<BlockedUserItem> snapshot;
        boolean loading;
        String error;
        // Copies the shared state under the lock so drawing works on a consistent snapshot while
        // the fetch thread may be replacing it.
        synchronized (blockedLock) {
            snapshot = new ArrayList<BlockedUserItem>(blockedItems);
            loading = blockedLoading;
            error = blockedError;
        }

        // Cleared before any early return, so a status screen leaves no unblock buttons from an
        // earlier frame clickable.
        blockedUnblockBtnRects.clear();

        // "Loading" is shown only when there is nothing to list. A reload after openBlockedList
        // keeps showing the previous items until new data arrives.
        if (loading && snapshot.isEmpty()) {
            canvas.drawText("Загрузка...", contentX + 4, cy + 4, 0xFFAAAAAA);
            return;
        }
        // An error replaces the list even if old items remain in the snapshot.
        if (error != null) {
            canvas.drawText("Ошибка: " + error, contentX + 4, cy + 4, 0xFFEF5350);
            return;
        }
        if (snapshot.isEmpty()) {
            canvas.drawText("Список пуст", contentX + 4, cy + 4, 0xFFAAAAAA);
            return;
        }

        int rowH = textH + 14;
        String unblockLabel = "Разблокировать";
        int btnW = canvas.measureTextWidth(unblockLabel) + 16;
        // The list does not scroll. Rows that would cross the panel's bottom padding are not drawn
        // and get no button rectangle, so they cannot be unblocked from here.
        for (BlockedUserItem item : snapshot) {
            if (cy + rowH > y + height - pad) {
                // Out of visible space — stop rendering rather than draw below panel.
                break;
            }
            canvas.drawRoundedRect(contentX, cy, width - pad * 2, rowH, radius, 0xFF3C3C3C);
            canvas.drawFrame(contentX, cy, width - pad * 2, rowH, 0xFF555555, 1);

            String nick = item.displayName();
            canvas.drawText(nick, contentX + 6, cy + (rowH - textH) / 2, 0xFFFFFFFF);

            int btnX = x + width - pad - btnW - 6;
            int btnY = cy + 3;
            int btnH = rowH - 6;
            ButtonStyle.drawBackground(canvas, btnX, btnY, btnW, btnH, 0xFF26C6DA, 0L);
            canvas.drawText(unblockLabel, btnX + 8, btnY + (btnH - textH) / 2, 0xFFFFFFFF);
            // The user id is stored in the int array next to the bounds, and onBlockedListClick
            // reads it back from index 4.
            blockedUnblockBtnRects.add(new int[]{btnX, btnY, btnW, btnH, (int) item.getUserId()});
            cy += rowH + 4;
        }
    }

    @Override
    protected boolean onInput(InputEvent event) {
        // Checks run in priority order: the reserve confirmation, then the about modal, then
        // main-view scrolling, then click routing for the blocked list or main view.
        if (!visible) return false;

        // Reserve-only confirmation modal traps all input.
        if (reserveConfirmMode) {
            // Key code 256 dismisses the confirmation without changing the toggle.
            if (event.getType() == InputEvent.Type.KEY_PRESS && event.getKeyCode() == 256) {
                reserveConfirmMode = false;
                return true;
            }
            if (event.getType() == InputEvent.Type.MOUSE_CLICK) {
                int cx = event.getX();
                int cy = event.getY();
                // Hit tests include both edges (<=), the same convention used for every rectangle
                // in this method.
                if (cx >= cachedReserveYesX && cx <= cachedReserveYesX + cachedReserveYesW
                        && cy >= cachedReserveYesY && cy <= cachedReserveYesY + cachedReserveYesH) {
                    reserveConfirmMode = false;
                    // The flag is set only here, after "Да". The toggle click itself only opens
                    // this card.
                    reserveOnlyEnabled = true;
                    updateReserveOnly();
                    return true;
                }
                if (cx >= cachedReserveNoX && cx <= cachedReserveNoX + cachedReserveNoW
                        && cy >= cachedReserveNoY && cy <= cachedReserveNoY + cachedReserveNoH) {
                    reserveConfirmMode = false;
                    return true;
                }
                return true; // absorb stray clicks
            }
            // While the card is open, every event is consumed, including keys and scrolls, so
            // nothing reaches the main view.
            return true;
        }

        // About modal: ESC or × closes; clicks elsewhere are absorbed
        // to avoid hitting toggles below.
        if (aboutModalMode) {
            // Key code 256 closes the about modal and cancels any thumb drag, so a later release
            // is not needed.
            if (event.getType() == InputEvent.Type.KEY_PRESS && event.getKeyCode() == 256) {
                aboutModalMode = false;
                aboutScrollDragging = false;
                return true;
            }
            // Mouse wheel — scroll the long about text.
            if (event.getType() == InputEvent.Type.MOUSE_SCROLL) {
                // Each wheel notch moves 24 pixels. A delta of +1 subtracts 24, moving toward the
                // top, and the result is clamped to the limit from the last modal render.
                int step = 24;
                aboutScrollOffset -= event.getScrollDelta() * step;
                if (aboutScrollOffset < 0) aboutScrollOffset = 0;
                if (aboutScrollOffset > cachedAboutMaxScroll) aboutScrollOffset = cachedAboutMaxScroll;
                return true;
            }
            if (event.getType() == InputEvent.Type.MOUSE_CLICK) {
                int mx = event.getX();
                int my = event.getY();
                // Click on × button → close.
                if (mx >= cachedAboutCloseX && mx <= cachedAboutCloseX + cachedAboutCloseW
                        && my >= cachedAboutCloseY && my <= cachedAboutCloseY + cachedAboutCloseH) {
                    aboutModalMode = false;
                    aboutScrollDragging = false;
                    return true;
                }
                // Click on scrollbar → drag or jump.
                if (cachedAboutMaxScroll > 0
                        && mx >= cachedAboutScrollTrackX && mx <= cachedAboutScrollTrackX + cachedAboutScrollTrackW
                        && my >= cachedAboutScrollTrackY && my <= cachedAboutScrollTrackY + cachedAboutScrollTrackH) {
                    // A press on the thumb starts a drag and stores where within the thumb it was
                    // grabbed. A press on the track jumps by a page toward the click.
                    if (my >= cachedAboutScrollThumbY && my <= cachedAboutScrollThumbY + cachedAboutScrollThumbH) {
                        aboutScrollDragging = true;
                        aboutScrollDragOffset = my - cachedAboutScrollThumbY;
                    } else {
                        // A page is 80% of the track height, e.g. a 150-pixel track moves 120
                        // pixels per click.
                        int page = Math.max(1, (int) (cachedAboutScrollTrackH * 0.8));
                        if (my < cachedAboutScrollThumbY) {
                            aboutScrollOffset -= page;
                        } else {
                            aboutScrollOffset += page;
                        }
                        if (aboutScrollOffset < 0) aboutScrollOffset = 0;
                        if (aboutScrollOffset > cachedAboutMaxScroll) aboutScrollOffset = cachedAboutMaxScroll;
                    }
                    return true;
                }
                // Otherwise stay open (don't leak clicks).
                return true;
            }
            // Inverts the thumb mapping. With track 200, thumb 80 and maxScroll 300, a thumb top
            // 60 pixels down gives 60*300/120 = 150. The range is floored at 1 to avoid dividing
            // by zero.
            if (event.getType() == InputEvent.Type.MOUSE_DRAG && aboutScrollDragging) {
                if (cachedAboutMaxScroll > 0) {
                    int scrollRange = cachedAboutScrollTrackH - cachedAboutScrollThumbH;
                    if (scrollRange <= 0) scrollRange = 1;
                    int newThumbY = event.getY() - aboutScrollDragOffset;
                    int relY = newThumbY - cachedAboutScrollTrackY;
                    if (relY < 0) relY = 0;
                    if (relY > scrollRange) relY = scrollRange;
                    aboutScrollOffset = (int) ((long) relY * cachedAboutMaxScroll / scrollRange);
                }
                return true;
            }
            // A release always ends the drag and is consumed while the modal is open.
            if (event.getType() == InputEvent.Type.MOUSE_RELEASE) {
                aboutScrollDragging = false;
                return true;
            }
            // Other events are not consumed.
            return false;
        }

        // Wheel scroll + scrollbar drag only on the main view (the
        // blocked-list branch is fixed-height, no scroll needed).
        if (!blockedListMode) {
            // Same 24-pixel wheel step as the about modal, clamped to the maximum from the last
            // renderMain.
            if (event.getType() == InputEvent.Type.MOUSE_SCROLL) {
                int step = 24;
                mainScrollOffset -= event.getScrollDelta() * step;
                if (mainScrollOffset < 0) mainScrollOffset = 0;
                if (mainScrollOffset > cachedMainMaxScroll) mainScrollOffset = cachedMainMaxScroll;
                return true;
            }
            // Drag mapping mirrors the about modal's. Drag events are consumed only while a drag
            // started on the main thumb is active.
            if (event.getType() == InputEvent.Type.MOUSE_DRAG && mainScrollDragging) {
                if (cachedMainMaxScroll > 0) {
                    int scrollRange = cachedMainScrollTrackH - cachedMainScrollThumbH;
                    if (scrollRange <= 0) scrollRange = 1;
                    int relY = event.getY() - mainScrollDragOffset - cachedMainScrollTrackY;
                    if (relY < 0) relY = 0;
                    if (relY > scrollRange) relY = scrollRange;
                    mainScrollOffset = (int) ((long) relY * cachedMainMaxScroll / scrollRange);
                }
                return true;
            }
            if (event.getType() == InputEvent.Type.MOUSE_RELEASE && mainScrollDragging) {
                mainScrollDragging = false;
                return true;
            }
        }

        // Only handle click events past this point.
        if (event.getType() != InputEvent.Type.MOUSE_CLICK) return false;

        // Clicks outside the widget fall through to other widgets untouched.
        int mx = event.getX();
        int my = event.getY();
        if (!containsPoint(mx, my)) return false;

        // In the blocked view, every click inside the widget is consumed by onBlockedListClick.
        if (blockedListMode) {
            return onBlockedListClick(mx, my);
        }

        // Scrollbar (only when content overflows). Click on track
        // jumps, click on thumb starts drag.
        if (cachedMainMaxScroll > 0
                && mx >= cachedMainScrollTrackX && mx <= cachedMainScrollTrackX + cachedMainScrollTrackW
                && my >= cachedMainScrollTrackY && my <= cachedMainScrollTrackY + cachedMainScrollTrackH) {
            // Thumb press starts a drag; a track press pages by 80% of the track, clamped to the
            // last computed maximum.
            if (my >= cachedMainScrollThumbY && my <= cachedMainScrollThumbY + cachedMainScrollThumbH) {
                mainScrollDragging = true;
                mainScrollDragOffset = my - cachedMainScrollThumbY;
            } else {
                int page = Math.max(1, (int) (cachedMainScrollTrackH * 0.8));
                if (my < cachedMainScrollThumbY) mainScrollOffset -= page;
                else mainScrollOffset += page;
                if (mainScrollOffset < 0) mainScrollOffset = 0;
                if (mainScrollOffset > cachedMainMaxScroll) mainScrollOffset = cachedMainMaxScroll;
            }
            return true;
        }

        // Cached row positions already reflect the current scroll offset
        // because they were set during the last render() call.
        if (my < cachedMainViewportY || my > cachedMainViewportY + cachedMainViewportH) {
            // Click landed outside the scrollable area (e.g. on the
            // frame). Don't act on rows.
            return false;
        }

        // Cached positions from the last frame already include the scroll offset, so they compare
        // directly with mouse coordinates.
        int toggleX = cachedToggleX;
        int discToggleY = cachedDiscToggleY;
        int pushToggleY = cachedPushToggleY;
        int pushSoundToggleY = cachedPushSoundToggleY;
        int tipsToggleY = cachedTipsToggleY;

        // The switch hit box is 30 pixels wide from toggleX and runs from the switch top down one
        // full line height. Rows are tested in order, and the first match toggles, notifies and
        // returns.
        if (mx >= toggleX && mx <= toggleX + 30) {
            if (my >= discToggleY && my <= discToggleY + cachedLineH) {
                discoverable = !discoverable;
                updateDiscoverable();
                return true;
            }
            if (my >= pushToggleY && my <= pushToggleY + cachedLineH) {
                pushEnabled = !pushEnabled;
                updatePush();
                return true;
            }
            if (my >= pushSoundToggleY && my <= pushSoundToggleY + cachedLineH) {
                pushSoundEnabled = !pushSoundEnabled;
                updatePushSound();
                return true;
            }
            if (my >= tipsToggleY && my <= tipsToggleY + cachedLineH) {
                tipsEnabled = !tipsEnabled;
                updateTipsEnabled();
                return true;
            }
            if (my >= cachedWorldInvitesToggleY && my <= cachedWorldInvitesToggleY + cachedLineH) {
                worldInvitesEnabled = !worldInvitesEnabled;
                updateWorldInvites();
                return true;
            }
            if (my >= cachedCheatsToggleY && my <= cachedCheatsToggleY + cachedLineH) {
                cheatsEnabled = !cheatsEnabled;
                updateCheatsEnabled();
                return true;
            }
            // Turning reserve-only off applies at once. Turning it on only opens the confirmation
            // card, whose "Да" button sets the flag.
            if (my >= cachedReserveOnlyToggleY && my <= cachedReserveOnlyToggleY + cachedLineH) {
                // Turning ON shows a red confirmation modal first.
                // Turning OFF (current state on) skips the modal.
                if (!reserveOnlyEnabled) {
                    reserveConfirmMode = true;
                    reserveShownAtMs = System.currentTimeMillis();
                    // Drops any tooltip immediately, because renderOverlay suppresses hovering
                    // while the card is open.
                    tooltipIndex = -1;
                } else {
                    reserveOnlyEnabled = false;
                    updateReserveOnly();
                }
                return true;
            }
        }

        // The remaining rows are full-width buttons. The profile, support, diagnostics and updates
        // rows just forward to the listener and are consumed even with no listener set.
        if (mx >= cachedProfileBtnX && mx <= cachedProfileBtnX + cachedProfileBtnW
                && my >= cachedProfileBtnY && my <= cachedProfileBtnY + cachedProfileBtnH) {
            if (listener != null) listener.onMyProfileClick();
            return true;
        }

        if (mx >= cachedBlockedRowX && mx <= cachedBlockedRowX + cachedBlockedRowW
                && my >= cachedBlockedRowY && my <= cachedBlockedRowY + cachedBlockedRowH) {
            openBlockedList();
            return true;
        }

        if (mx >= cachedSupportBtnX && mx <= cachedSupportBtnX + cachedSupportBtnW
                && my >= cachedSupportBtnY && my <= cachedSupportBtnY + cachedSupportBtnH) {
            if (listener != null) listener.onSupportClick();
            return true;
        }

        if (mx >= cachedDiagBtnX && mx <= cachedDiagBtnX + cachedDiagBtnW
                && my >= cachedDiagBtnY && my <= cachedDiagBtnY + cachedDiagBtnH) {
            if (listener != null) listener.onCheckConnectionClick();
            return true;
        }

        if (mx >= cachedUpdatesBtnX && mx <= cachedUpdatesBtnX + cachedUpdatesBtnW
                && my >= cachedUpdatesBtnY && my <= cachedUpdatesBtnY + cachedUpdatesBtnH) {
            if (listener != null) listener.onUpdatesClick();
            return true;
        }

        // Opening always starts at the top of the text and restarts the fade-in timer used by
        // renderAboutModal.
        if (mx >= cachedAboutBtnX && mx <= cachedAboutBtnX + cachedAboutBtnW
                && my >= cachedAboutBtnY && my <= cachedAboutBtnY + cachedAboutBtnH) {
            aboutModalMode = true;
            aboutScrollOffset = 0;            // start each modal session at top
            aboutScrollDragging = false;
            aboutShownAtMs = System.currentTimeMillis();
            return true;
        }

        // A click in the viewport that hits no row (e.g. a toggle row's label or the version
        // block) is not consumed.
        return false;
    }

    /**
     * Returns true for every click, matched or not, so clicks inside the blocked view never reach
     * widgets beneath it.
     */
    private boolean onBlockedListClick(int mx, int my) {
        // Back button
        if (mx >= cachedBackBtnX && mx <= cachedBackBtnX + cachedBackBtnW
                && my >= cachedBackBtnY && my <= cachedBackBtnY + cachedBackBtnH) {
            // Returns to the main view without clearing the list. Reopening shows the old items
            // while a new fetch runs.
            blockedListMode = false;
            return true;
        }

        for (int[] rect : blockedUnblockBtnRects) {
            if (mx >= rect[0] && mx <= rect[0] + rect[2] && my >= rect[1] && my <= rect[1] + rect[3]) {
                // Widens the id stored in the rectangle back to long for the local removal and the
                // listener.
                long userId = rect[4];
                unblockUser(userId);
                return true;
            }
        }
        return true; // consume clicks inside blocked list even if missed
    }

    /**
     * Switches to the blocked view, marks loading and clears any error under the lock, then
     * fetches on a new thread. Each call starts another thread, and whichever finishes last wins.
     */
    private void openBlockedList() {
        blockedListMode = true;
        synchronized (blockedLock) {
            blockedLoading = true;
            blockedError = null;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null response is treated as an empty list. The new items replace the old
                    // ones and clear the loading flag in a single locked step.
                    BlockedUserItem[] arr = httpClient.get("/v1/blocked",
                            new TypeToken<BlockedUserItem[]>(){});
                    List<BlockedUserItem> list = arr != null
                            ? new ArrayList<BlockedUserItem>(Arrays.asList(arr))
                            : Collections.<BlockedUserItem>emptyList();
                    synchronized (blockedLock) {
                        blockedItems.clear();
                        blockedItems.addAll(list);
                        blockedLoading = false;
                        blockedError = null;
                    }
                } catch (IOException e) {
                    synchronized (blockedLock) {
                        blockedLoading = false;
                        // On failure the loading flag is cleared and the message is kept for
                        // display, with the fixed text "network" when the exception has none.
                        blockedError = e.getMessage() != null ? e.getMessage() : "network";
                    }
                }
            }
        }).start();
    }

    /**
     * Removes the first item with a matching id from the local list so the row disappears on the
     * next frame. No HTTP call is made here; the listener's onUnblock is the only outward effect.
     */
    private void unblockUser(long userId) {
        synchronized (blockedLock) {
            for (int i = 0; i < blockedItems.size(); i++) {
                if (blockedItems.get(i).getUserId() == userId) {
                    blockedItems.remove(i);
                    break;
                }
            }
        }
        if (listener != null) {
            listener.onUnblock(userId);
        }
    }

    /**
     * The POST runs on its own thread and reads the discoverable field when it runs. The listener
     * is told at once, without waiting for the request. IOException is ignored.
     */
    private void updateDiscoverable() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    httpClient.post("/v1/settings/discoverable", new SettingsDiscoverableRequest(discoverable), Void.class);
                } catch (IOException e) { /* silent */ }
            }
        }).start();
        if (listener != null) {
            listener.onDiscoverableChanged(discoverable);
        }
    }

    /**
     * Same pattern as updateDiscoverable: a fire-and-forget POST of the current push flag, with
     * the listener notified immediately.
     */
    private void updatePush() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    httpClient.post("/v1/settings/push-notifications", new SettingsPushRequest(pushEnabled), Void.class);
                } catch (IOException e) { /* silent */ }
            }
        }).start();
        if (listener != null) {
            listener.onPushChanged(pushEnabled);
        }
    }

    /**
     * Sound, tips, cheats and reserve-only are not posted from here; they only notify the
     * listener.
     */
    private void updatePushSound() {
        if (listener != null) {
            listener.onPushSoundChanged(pushSoundEnabled);
        }
    }

    private void updateTipsEnabled() {
        if (listener != null) {
            listener.onTipsEnabledChanged(tipsEnabled);
        }
    }

    private void updateWorldInvites() {
        // Captured before the thread starts. The body carries the inverted flag under the key
        // "disabled", so enabling invites sends disabled=false.
        final boolean disabled = !worldInvitesEnabled;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> body = new HashMap<String, Object>();
                    body.put("disabled", disabled);
                    httpClient.post("/v1/settings/world-invites", body, Void.class);
                } catch (IOException e) { /* silent */ }
            }
        }).start();
        if (listener != null) {
            listener.onWorldInvitesChanged(worldInvitesEnabled);
        }
    }

    private void updateCheatsEnabled() {
        if (listener != null) {
            listener.onCheatsEnabledChanged(cheatsEnabled);
        }
    }

    private void updateReserveOnly() {
        if (listener != null) {
            listener.onReserveOnlyChanged(reserveOnlyEnabled);
        }
    }

    // ---- State accessors ----

    public void setDiscoverable(boolean discoverable) { this.discoverable = discoverable; }
    /**
     * Setters only store values. They notify no listener and send nothing to the server, so the
     * owner can load saved state without echoing it back.
     */
    public void setPushEnabled(boolean enabled) { this.pushEnabled = enabled; }
    public void setPushSoundEnabled(boolean enabled) { this.pushSoundEnabled = enabled; }
    public void setTipsEnabled(boolean enabled) { this.tipsEnabled = enabled; }
    public void setWorldInvitesEnabled(boolean enabled) { this.worldInvitesEnabled = enabled; }
    public void setCheatsEnabled(boolean enabled) { this.cheatsEnabled = enabled; }
    public boolean isCheatsEnabled() { return cheatsEnabled; }
    public void setReserveOnlyEnabled(boolean enabled) { this.reserveOnlyEnabled = enabled; }
    public boolean isReserveOnlyEnabled() { return reserveOnlyEnabled; }
    public boolean isDiscoverable() { return discoverable; }
    public boolean isPushEnabled() { return pushEnabled; }
    public boolean isPushSoundEnabled() { return pushSoundEnabled; }
    public boolean isTipsEnabled() { return tipsEnabled; }
    public boolean isWorldInvitesEnabled() { return worldInvitesEnabled; }

    /**
     * Replacing the listener affects later callbacks only.
     */
    public void setListener(SettingsListener listener) { this.listener = listener; }

    /** Resets to the main view, its scroll position and transient overlays. */
    public void resetMode() {
        // The about modal and its scroll position are left as they are.
        blockedListMode = false;
        mainScrollOffset = 0;
        mainScrollDragging = false;
        reserveConfirmMode = false;
        tooltipIndex = -1;
        tooltipFadingOut = false;
    }
}
