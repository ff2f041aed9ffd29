package com.telnemex.core.portal;
import com.telnemex.core.bridge.MouseState;
import com.telnemex.core.bridge.UiCanvas;
import com.telnemex.core.update.UpdateService;
import com.telnemex.core.webrtc.WebRtcNativeLoader;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

public class PortalController {
    private final UpdateService updateService;
    private String forceUpdateMessage;
    // lost-identity screen state
    private int lostBackBtnX, lostBackBtnY, lostBackBtnW, lostBackBtnH;
    private long lostBackPressedAtMs = 0L;

    // Retry state (used on the offline panel).
    private volatile boolean retryInProgress = false;

    // bounds for the clickable update badge (updated in renderUpdateBadge)
    private int updBtnX, updBtnY, updBtnW, updBtnH;
    private boolean updBtnVisible = false;
    private int fuDownloadBtnX, fuDownloadBtnY, fuDownloadBtnW, fuDownloadBtnH;
    private int fuBackBtnX, fuBackBtnY, fuBackBtnW, fuBackBtnH;
    private int offRetryBtnX, offRetryBtnY, offRetryBtnW, offRetryBtnH;
    private int offBackBtnX, offBackBtnY, offBackBtnW, offBackBtnH;


    /**
     * Formats an ISO-8601 instant as "dd.MM.yyyy HH:mm" in the runtime's default zone.
     * Returns null when the value cannot be parsed.
     */
    private String formatExpiresAt(String iso) {
        try {
            // Text that Instant.parse rejects, and a null argument, both throw and end in the
            // catch below, so callers must handle a null result.
            Instant instant = Instant.parse(iso);
            // The result depends on the machine's default zone, so the same value can show
            // different hours on different machines.
            ZonedDateTime z = instant.atZone(ZoneId.systemDefault());
            // Fields are zero-padded with a four-digit year, and seconds are dropped.
            return String.format("%02d.%02d.%04d %02d:%02d",
                z.getDayOfMonth(), z.getMonthValue(), z.getYear(),
                z.getHour(), z.getMinute());
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Update badge (18x18) near the top-right corner of the panel. */
    private void renderUpdateBadge(UiCanvas canvas, int panelX, int panelY, int panelW) {
        final int size = 18;
        // The badge overhangs the panel's right edge by 3 px.
        int bx = panelX + panelW - size + 3;
        // The top is clamped to y = 2, so when panelY is below 21 the badge overlaps the panel's
        // top instead of leaving the screen.
        int by = Math.max(2, panelY - size - 1); // just above panelY
        int bg = 0xE0161616;
        int bgHover = 0xF0242424;
        int border = 0xFFE0413B;
        int arrow = 0xFFFFFFFF;
        boolean hover = MouseState.isInside(bx, by, size, size);

        canvas.drawRoundedRect(bx, by, size, size, 4, hover ? bgHover : bg);
        canvas.drawFrame(bx, by, size, size, border, 1);
        // Arrow-up glyph from primitives: shaft
        int cx = bx + size / 2;
        canvas.drawRect(cx - 1, by + 4, 2, 6, arrow);
        // Head: triangle built from five rows
        int top = by + 9;
        // Row r spans 2*(5-r) px centred on cx, so the rows are 10, 8, 6, 4 and 2 px wide from top
        // to bottom. The first row, at by+9, overlaps the shaft's last row.
        for (int r = 0; r < 5; r++) {
            int w = 5 - r;
            canvas.drawRect(cx - w, top + r, w * 2, 1, arrow);
        }

        // ── Red pulsing "new update" dot in the top-right corner of the arrow button ──
        // Pulses only when an update was just installed or has not been seen yet.
        boolean pulse = updateService != null
            && (updateService.isJustUpdated() || updateService.hasUnseenUpdate());
        if (pulse) {
            // Alpha pulses on a ~1.4s sinusoid.
            long t = System.currentTimeMillis() % 1400L;
            // t runs 0..1399, so the period is exactly 1.4 s. phase peaks at 1 when t = 350 and
            // bottoms at 0 when t = 1050.
            float phase = (float) Math.sin((t / 1400.0) * 2.0 * Math.PI) * 0.5f + 0.5f;
            // phase 1 gives 128 + 127 = 255 and phase 0 gives 128, so the dot never fades below
            // half opacity.
            int alpha = 128 + (int) (phase * 127); // 128..255
            int dsz = 7;
            // With size 18 and dsz 7 the dot runs from bx+13 to bx+20, 2 px past the badge's right
            // edge, and dy puts it 2 px above the badge.
            int dx = bx + size - dsz + 2;
            int dy = by - 2;
            // dark outline + core
            canvas.drawRect(dx - 1, dy - 1, dsz + 2, dsz + 2, 0xFF161616); // dark outline
            // alpha fills the top byte. Shifting 255 into bit 31 makes the int negative, which is
            // still a valid ARGB value.
            int dot = (alpha << 24) | 0xFF3B30;                            // bright red
            canvas.drawRect(dx, dy, dsz, dsz, dot);
        }

        // remember the badge bounds for click handling
        updBtnX = bx; updBtnY = by; updBtnW = size; updBtnH = size; updBtnVisible = true;
    }

    // ------------------------------------------------------------------
    // FORCE UPDATE SCREEN
    // ------------------------------------------------------------------

    private void renderForceUpdateScreen(UiCanvas canvas) {
        int sw = canvas.screenWidth();
        int sh = canvas.screenHeight();
        // Fullscreen dark background
        canvas.drawRect(0, 0, sw, sh, 0xFF2B2B2B);
        // "Update required" heading
        String title = "Обновление обязательно";
        int titleW = canvas.measureTextWidth(title);
        canvas.drawText(title, (sw - titleW) / 2, sh / 2 - 48, 0xFFFFFFFF);
        // Grey message
        String msg = (forceUpdateMessage != null && !forceUpdateMessage.isEmpty())
            ? forceUpdateMessage
            : "Ваша версия мода устарела. Установите новую, чтобы продолжить.";
        int textW = canvas.measureTextWidth(msg);
        canvas.drawText(msg, (sw - textW) / 2, sh / 2 - 24, 0xFFAAAAAA);
        // Buttons: "Download" (accent) + "Back to main menu" (grey)
        String dlLabel = "Скачать";
        String backLabel = "В главное меню";
        int dlTextW = canvas.measureTextWidth(dlLabel);
        int backTextW = canvas.measureTextWidth(backLabel);
        int btnPadX = 10;
        int dlBtnW = dlTextW + btnPadX * 2;
        int backBtnW = backTextW + btnPadX * 2;
        int btnH = 20;
        int gap = 8;
        // The two buttons are centred as one row. For example, labels 40 and 70 px wide give
        // buttons 60 and 90 px wide and a row of 60 + 8 + 90 = 158 px.
        int totalBtnW = dlBtnW + gap + backBtnW;
        int btnY = sh / 2;
        int dlBtnX = (sw - totalBtnW) / 2;
        int backBtnX = dlBtnX + dlBtnW + gap;
        // Save bounds for mouse handling
        fuDownloadBtnX = dlBtnX;
        fuDownloadBtnY = btnY;
        fuDownloadBtnW = dlBtnW;
        fuDownloadBtnH = btnH;
        fuBackBtnX = backBtnX;
        fuBackBtnY = btnY;
        fuBackBtnW = backBtnW;
        fuBackBtnH = btnH;
        // Download button - accent
        canvas.drawRoundedRect(dlBtnX, btnY, dlBtnW, btnH, 3, 0xFF26C6DA);
        // The label starts (20 - text height) / 2 px below the button top, which centres it
        // vertically.
        canvas.drawText(dlLabel,
            dlBtnX + (dlBtnW - canvas.measureTextWidth(dlLabel)) / 2,
            btnY + (btnH - canvas.measureTextHeight()) / 2,
            0xFF0A2A2E);
        // Back button - grey
        canvas.drawRoundedRect(backBtnX, btnY, backBtnW, btnH, 3, 0xFF555555);
        canvas.drawText(backLabel,
            backBtnX + (backBtnW - canvas.measureTextWidth(backLabel)) / 2,
            btnY + (btnH - canvas.measureTextHeight()) / 2,
            0xFFFFFFFF);
        // Hint
        String hint = "ESC — закрыть";
        int hintW = canvas.measureTextWidth(hint);
        canvas.drawText(hint, (sw - hintW) / 2, btnY + btnH + 10, 0xFFAAAAAA);
    }

    // Press-feedback timestamps for the offline buttons (timed highlighting)
    private long offRetryPressedAtMs = 0L;
    private long offBackPressedAtMs = 0L;
    /**
     * Length of the pressed highlight after a click. Every press timestamp is compared against it.
     */
    private static final long PRESS_FEEDBACK_MS = 120L;

    // ------------------------------------------------------------------
    // WELCOME / TOS SCREEN
    // ------------------------------------------------------------------
    // Row offsets of the welcome block relative to welcomeTopY(sh), and its total height.
    private static final int WELCOME_REL_TITLE = 0;
    private static final int WELCOME_REL_SUBTITLE = 16;
    private static final int WELCOME_REL_TAGLINE = 28;
    private static final int WELCOME_REL_DIVIDER_TOP = 42;
    private static final int WELCOME_REL_FEATURE_1 = 52;
    private static final int WELCOME_REL_FEATURE_2 = 64;
    private static final int WELCOME_REL_FEATURE_3 = 76;
    private static final int WELCOME_REL_FEATURE_4 = 88;
    private static final int WELCOME_REL_FEATURE_5 = 100;
    private static final int WELCOME_REL_FEATURE_6 = 112;
    private static final int WELCOME_REL_DIVIDER_BOT = 128;
    private static final int WELCOME_REL_QUESTION = 140;
    private static final int WELCOME_REL_LIC_BTN = 154;
    private static final int WELCOME_REL_NICK = 180;
    private static final int WELCOME_REL_INFO = 192;
    private static final int WELCOME_REL_TOS = 208;
    private static final int WELCOME_REL_PRIVACY = 232;
    private static final int WELCOME_REL_CONTINUE = 256;
    private static final int WELCOME_REL_BACK = 282;
    /**
     * This leaves 20 px below the back-button row at 282. welcomeTopY centres on this value, so it
     * must grow with any added row.
     */
    private static final int WELCOME_TOTAL_H = 302;

    private int welcomeTopY;
    // hit-boxes
    private int welcomeLicBtnX, welcomeLicBtnY, welcomeLicBtnW;
    private int welcomePirBtnX,  welcomePirBtnW;
    private int welcomeContBtnX, welcomeContBtnY, welcomeContBtnW, welcomeBtnHeight;
    private boolean welcomeContBtnVisible;
    // ToS / Privacy checkbox + open controls
    private int welcomeTosCheckboxX, welcomeTosCheckboxY, welcomeTosCheckboxW, welcomeTosCheckboxH;
    private int welcomeTosOpenBtnX,  welcomeTosOpenBtnY,  welcomeTosOpenBtnW,  welcomeTosOpenBtnH;
    private int welcomePrivacyCheckboxX, welcomePrivacyCheckboxY, welcomePrivacyCheckboxW, welcomePrivacyCheckboxH;
    private int welcomePrivacyOpenBtnX,  welcomePrivacyOpenBtnY,  welcomePrivacyOpenBtnW,  welcomePrivacyOpenBtnH;

    private void renderLostIdentityScreen(UiCanvas canvas) {
        int sw = canvas.screenWidth();
        int sh = canvas.screenHeight();
        canvas.drawRect(0, 0, sw, sh, 0xFF2B2B2B);
        String title = "Локальные данные не найдены";
        int titleW = canvas.measureTextWidth(title);
        canvas.drawText(title, (sw - titleW) / 2, sh / 2 - 64, 0xFFFFFFFF);
        String l1 = "На этой машине уже есть зарегистрированный аккаунт,";
        String l2 = "но мод не нашёл необходимых файлов.";
        String l3 = "Пожалуйста, обратитесь в поддержку мода.";
        int l1W = canvas.measureTextWidth(l1);
        int l2W = canvas.measureTextWidth(l2);
        int l3W = canvas.measureTextWidth(l3);
        canvas.drawText(l1, (sw - l1W) / 2, sh / 2 - 36, 0xFFAAAAAA);
        canvas.drawText(l2, (sw - l2W) / 2, sh / 2 - 20, 0xFFAAAAAA);
        canvas.drawText(l3, (sw - l3W) / 2, sh / 2 +  4,  0xFFAAAAAA);
        // Single “Go to main menu” button
        String backLabel = "В главное меню";
        int backTextW = canvas.measureTextWidth(backLabel);
        int btnPadX = 10;
        int btnW = backTextW + btnPadX * 2;
        int btnH = 20;
        int btnY = sh / 2 + 36;
        int btnX = (sw - btnW) / 2;
        lostBackBtnX = btnX;
        lostBackBtnY = btnY;
        lostBackBtnW = btnW;
        lostBackBtnH = btnH;
        long now = System.currentTimeMillis();
        boolean backHover = MouseState.isInside(btnX, btnY, btnW, btnH);
        // Timestamps start at 0, so the difference stays huge until the first press and nothing
        // shows pressed at startup. After a press, the pressed look lasts 120 ms.
        boolean backPressed = (now - lostBackPressedAtMs) < PRESS_FEEDBACK_MS;
        drawOfflineButton(canvas, btnX, btnY, btnW, btnH, backLabel,
            0xFF555555, 0xFF353535, 0xFF202020, 0xFFFFFFFF, backHover, backPressed, false);
        String hint = "ESC — закрыть";
        canvas.drawText(hint, (sw - canvas.measureTextWidth(hint)) / 2, btnY + btnH + 10, 0xFFAAAAAA);
    }

    private void renderConnectingScreen(UiCanvas canvas) {
        int sw = canvas.screenWidth();
        int sh = canvas.screenHeight();
        // Fullscreen dark grey background.
        canvas.drawRect(0, 0, sw, sh, 0xFF2B2B2B);
        // Centered “Connecting...” label with animated dots (1→2→3) based on wall-clock time.
        int dots = (int) ((System.currentTimeMillis() / 500) % 3) + 1;
        StringBuilder titleSb = new StringBuilder("Подключение");
        for (int i = 0; i < dots; i++) titleSb.append('.');
        String title = titleSb.toString();
        int titleW = canvas.measureTextWidth(title);
        canvas.drawText(title, (sw - titleW) / 2, sh / 2 - 16, 0xFFFFFFFF);
        // Subtitle/hint below.
        String subtitle = "Первый вход занимает пару секунд.";
        int subW = canvas.measureTextWidth(subtitle);
        canvas.drawText(subtitle, (sw - subW) / 2, sh / 2 + 4, 0xFFAAAAAA);
        String hint = "ESC — закрыть";
        canvas.drawText(hint, (sw - canvas.measureTextWidth(hint)) / 2, sh / 2 + 28, 0xFFAAAAAA);
    }

    private void renderOfflineScreen(UiCanvas canvas) {
        int sw = canvas.screenWidth();
        int sh = canvas.screenHeight();
        // Fullscreen dark background (grey).
        canvas.drawRect(0, 0, sw, sh, 0xFF2B2B2B);
        // Heading.
        String title = "Технические работы";
        int titleW = canvas.measureTextWidth(title);
        canvas.drawText(title, (sw - titleW) / 2, sh / 2 - 48, 0xFFFFFFFF);
        // Subtitle.
        String subtitle = "Сервер временно недоступен. Попробуйте повторить позже.";
        int subW = canvas.measureTextWidth(subtitle);
        canvas.drawText(subtitle, (sw - subW) / 2, sh / 2 - 24, 0xFFAAAAAA);
        // Buttons row: retry label depends on retryInProgress.
        String retryLabel = retryInProgress ? "Подключение..." : "Повторить";
        String backLabel = "В главное меню";
        int retryTextW = canvas.measureTextWidth(retryLabel);
        int backTextW = canvas.measureTextWidth(backLabel);
        int gap = 8;
        int btnPadX = 10;
        int retryBtnW = retryTextW + btnPadX * 2;
        int backBtnW = backTextW + btnPadX * 2;
        int btnH = 20;
        int totalBtnW = retryBtnW + gap + backBtnW;
        int btnY = sh / 2;
        int retryBtnX = (sw - totalBtnW) / 2;
        int backBtnX = retryBtnX + retryBtnW + gap;
        offRetryBtnX = retryBtnX; offRetryBtnY = btnY; offRetryBtnW = retryBtnW; offRetryBtnH = btnH;
        offBackBtnX = backBtnX;   offBackBtnY = btnY;  offBackBtnW = backBtnW;   offBackBtnH = btnH;
        long now = System.currentTimeMillis();
        boolean retryHover = MouseState.isInside(retryBtnX, btnY, retryBtnW, btnH);
        boolean backHover = MouseState.isInside(backBtnX, btnY, backBtnW, btnH);
        boolean retryPressed = (now - offRetryPressedAtMs) < PRESS_FEEDBACK_MS;
        boolean backPressed = (now - offBackPressedAtMs) < PRESS_FEEDBACK_MS;
        // Retry button - accent; shown disabled while a retry is in progress.
        drawOfflineButton(canvas, retryBtnX, btnY, retryBtnW, btnH, retryLabel,
            0xFF26C6DA, 0xFF4DD0E1, 0xFF00ACC1, 0xFF0A2A2E,
            retryHover && !retryInProgress, retryPressed, retryInProgress);
        // Back-to-main-menu button — darkish.
        drawOfflineButton(canvas, backBtnX, btnY, backBtnW, btnH, backLabel,
            0xFF555555, 0xFF353535, 0xFF202020, 0xFFFFFFFF, backHover, backPressed, false);
        // Hint.
        String hint = "ESC — закрыть";
        canvas.drawText(hint, (sw - canvas.measureTextWidth(hint)) / 2, btnY + btnH + 10, 0xFFAAAAAA);
    }

    private void drawOfflineButton(UiCanvas canvas, int x, int y, int w, int h, String label,
                                   int idleColor, int hoverColor, int pressedColor, int textColor,
                                   boolean hover, boolean pressed, boolean disabled) {
        int fill;
        // For the fill colour, disabled takes priority over pressed, and pressed over hover.
        if (disabled) {
            fill = idleColor;
        } else if (pressed) {
            fill = pressedColor;
        } else if (hover) {
            fill = hoverColor;
        } else {
            fill = idleColor;
        }
        // Subtle focus border on hover so the button reads as clickable.
        if (hover && !disabled) {
            // This is drawn first and 1 px larger on every side, so the fill below covers all but
            // a 1 px ring.
            canvas.drawRoundedRect(x - 1, y - 1, w + 2, h + 2, 3, 0xFF26C6DA);
        }
        canvas.drawRoundedRect(x, y, w, h, 3, fill);
        // Pressed feedback: the label nudges down 1px while the press is recent.
        int textY = y + (h - canvas.measureTextHeight()) / 2 + (pressed ? 1 : 0);
        canvas.drawText(label, x + (w - canvas.measureTextWidth(label)) / 2, textY, textColor);
    }

    private long welcomePrivacyOpenPressedAtMs = 0L;
    private int welcomeBackBtnX, welcomeBackBtnY, welcomeBackBtnW, welcomeBackBtnH;
    // Press-feedback timestamps for the pressable buttons (timed highlighting).
    private long welcomeLicPressedAtMs = 0L;
    private long welcomePirPressedAtMs = 0L;
    private long welcomeOpenPressedAtMs = 0L;
    private long welcomeContPressedAtMs = 0L;
    private long welcomeBackPressedAtMs = 0L;
    private int bannerX, bannerY, bannerW, bannerH;
    private String bannerLinkUrl;

    /**
     * Top origin of the welcome block, vertically centered; never above y = 4.
     */
    private int welcomeTopY(int sh) {
        // Integer division centres the block, so sh = 400 gives 49. For sh below 310 the result is
        // under 4 and gets clamped, and the 302 px block then runs past the bottom edge.
        return Math.max(4, (sh - WELCOME_TOTAL_H) / 2);
    }

    /** Small "downloading the native WebRTC library" indicator (right-aligned above the panel). */
    private void renderNativeLoaderStatus(UiCanvas canvas, int panelX, int panelY, int panelW) {
        // Any Throwable from the loader or from drawing is swallowed, so a failure only hides the
        // rest of the indicator for that frame. Text drawn before the failure stays on screen.
        try {
            WebRtcNativeLoader loader = WebRtcNativeLoader.get();
            WebRtcNativeLoader.State st = loader.state();
            boolean downloading = st == WebRtcNativeLoader.State.DOWNLOADING;
            boolean active = downloading
                || st == WebRtcNativeLoader.State.CHECKING
                || st == WebRtcNativeLoader.State.VERIFYING;
            // Only CHECKING, DOWNLOADING and VERIFYING draw anything. Every other state leaves the
            // area empty.
            if (!active) return;

            String base = "Скачиваем библиотеку для прямого подключения (нужно один раз на все версии).";
            // A percentage exists only while downloading. The value -1 selects the indeterminate
            // bar below, and so does any negative value from the loader.
            int pct = downloading ? loader.progressPercent() : -1;
            String line = pct >= 0 ? base + " " + pct + "%" : base;

            int th = canvas.measureTextHeight();
            int barH = 4;
            int gap = 3;
            int pad = 4;                     // gap between the bar and the panel

            int right = panelX + panelW;
            // The bar is right-aligned to the panel and at most 260 px wide.
            int barW = Math.min(panelW, 260);
            int barX = right - barW;
            int barY = panelY - pad - barH;   // just above panel
            int textY = barY - gap - th;      // text immediately above bar
            // Moving the bar below the text can place it over the panel.
            if (textY < 2) {                  // if no room above, put text at the top and the bar below it
                textY = 2;
                barY = textY + th + gap;
            }
            int tw = canvas.measureTextWidth(line);
            int textX = right - tw;
            // Text wider than the available space is pinned at x = 2 and can then extend past the
            // panel's right edge.
            if (textX < 2) textX = 2;

            canvas.drawText(line, textX, textY, 0xFFAAAAAA);
            canvas.drawRect(barX, barY, barW, barH, 0xFF555555);
            if (pct >= 0) {
                // For example, barW 260 at 37% fills 260 * 37 / 100 = 96 px, while 0% draws no
                // fill.
                int fw = (int) ((long) barW * pct / 100L);
                if (fw > 0) canvas.drawRect(barX, barY, fw, barH, 0xFF26C6DA);
            } else {
                // A fixed, unanimated segment one fifth of the bar and at least 8 px wide, so 52
                // px for a 260 px bar.
                int seg = Math.max(8, barW / 5);                   // indeterminate — fixed segment
                canvas.drawRect(barX, barY, seg, barH, 0xFF00ACC1);
            }
        } catch (Throwable ignored) { /* never break the shell render */ }
    }

}
