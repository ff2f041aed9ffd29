/*
 * Draws a modal report dialog over the widget's whole area and turns clicks on it into report
 * callbacks. Callers use open to reset it for a target user, then render lays out and draws either
 * the reason form or a result message, storing each clickable rectangle in fields. onInput
 * hit-tests clicks against those stored rectangles, so it depends on a prior render in the same
 * mode. After onSubmit fires, the dialog stays in input mode until showSuccess or showError
 * switches it to the result view, whose close button hides it.
 */
package com.telnemex.core.ui.screen;

import com.telnemex.core.bridge.InputEvent;
import com.telnemex.core.bridge.MouseState;
import com.telnemex.core.bridge.UiCanvas;
import com.telnemex.core.ui.animation.Easing;
import com.telnemex.core.ui.widget.TextInput;
import com.telnemex.core.ui.widget.Widget;

import java.util.ArrayList;
import java.util.List;

/**
 * Report (жалоба) modal.
 *
 * Two modes:
 *  - {@link #MODE_INPUT}  — text box + submit/cancel
 *  - {@link #MODE_RESULT} — success / error message + close
 */
public class ReportDialogWidget extends Widget {

    private static final int MODE_INPUT = 0;
    private static final int MODE_RESULT = 1;

    private static final int DIALOG_W = 320;
    private static final int BASE_DIALOG_H = 232;
    private static final int BASE_INPUT_H = 16;
    private static final int BTN_H = 18;

    /**
     * Picks which branch render draws and which branch onInput handles. open and close set it back
     * to MODE_INPUT.
     */
    private int mode = MODE_INPUT;
    private long targetUserId;
    private String targetName = "";
    /**
     * Shown as a zero-padded suffix after the name only when it is greater than 1.
     */
    private int targetDiscriminator;
    private final TextInput reasonInput = new TextInput();

    // Result
    private String resultMessage;
    private boolean resultSuccess;

    // Layout
    private int dialogX, dialogY;
    /**
     * Hit rectangles written by render on every frame and read by onInput. They stay zero until
     * the first input-mode render, and a chip's height is always BTN_H.
     */
    private int quickAdvertX, quickAdvertY, quickAdvertW;
    private int quickInsultX, quickInsultY, quickInsultW;
    private int quickDislikeX, quickDislikeY, quickDislikeW;
    private int cancelX, cancelY, cancelW;
    private int submitX, submitY, submitW;
    private int closeX, closeY, closeW;
    private int blockToggleX, blockToggleY, blockToggleW, blockToggleH;
    private boolean alsoBlock = false;
    /**
     * Id of the last clicked action pill: 1 is cancel, 2 is submit and 3 is close. Together with
     * pressedAt it makes drawActionPill draw that pill darker for PRESS_FLASH_MS.
     */
    private int pressedButton;
    private long pressedAt;
    private static final long PRESS_FLASH_MS = 120L;

    // Fade-in on open
    private long shownAtMs;
    private static final long FADE_IN_MS = 160L;

    public interface ReportCallback {
        void onSubmit(long targetUserId, String reason, boolean alsoBlock);

        void onCancel();
    }

    private ReportCallback callback;

    public ReportDialogWidget() {
        this.reasonInput.setMultiline(true);
        this.resultMessage = "";
        this.visible = false;
        this.reasonInput.setPlaceholder("Введите причину...");
    }

    /**
     * Grows the card with the reason box, up to the larger of BASE_DIALOG_H and 90% of the widget
     * height. The same cap also limits the box through setMaxHeight. For example, height 400 gives
     * a cap of 360, a fixed chrome of 216 and an input limit of 144. An input 50 high then adds
     * 50-16-2=32, so the card is 264.
     */
    private int computeDialogHeight(UiCanvas canvas) {
        int maxDialogH = Math.max(BASE_DIALOG_H, (int) (height * 0.9));
        int chromeH = BASE_DIALOG_H - BASE_INPUT_H;
        int maxInputH = Math.max(BASE_INPUT_H, maxDialogH - chromeH);
        reasonInput.setMaxHeight(maxInputH);
        int extra = Math.max(0, reasonInput.getRenderedHeight(canvas) - BASE_INPUT_H - 2);
        int h = BASE_DIALOG_H + extra;
        return Math.min(maxDialogH, h);
    }

    public void setCallback(ReportCallback cb) {
        this.callback = cb;
    }

    /**
     * Clears the reason text and the block flag and focuses the input, so nothing from a previous
     * report carries over. A null name becomes an empty string.
     */
    public void open(long userId, String name, int discriminator) {
        this.targetUserId = userId;
        this.targetName = name != null ? name : "";
        this.targetDiscriminator = discriminator;
        this.mode = MODE_INPUT;
        this.reasonInput.clear();
        this.reasonInput.setFocused(true);
        this.alsoBlock = false;
        this.visible = true;
        this.shownAtMs = System.currentTimeMillis();
    }

    /**
     * Leaves alsoBlock as it is. It is cleared only by the next open.
     */
    public void close() {
        this.visible = false;
        this.mode = MODE_INPUT;
        this.reasonInput.clear();
    }

    public void showSuccess() {
        mode = MODE_RESULT;
        resultSuccess = true;
        resultMessage = "Жалоба отправлена и будет рассмотрена в ближайшее время!";
    }

    /**
     * A null or empty message falls back to a generic error text, so the result view never has an
     * empty body.
     */
    public void showError(String message) {
        mode = MODE_RESULT;
        resultSuccess = false;
        resultMessage = (message == null || message.isEmpty()) ? "Ошибка отправки." : message;
    }

    public long getTargetUserId() {
        return targetUserId;
    }

    @Override
    public void render(UiCanvas canvas) {
        if (!visible)
            return;
        float fade = Easing.fadeProgress(System.currentTimeMillis() - shownAtMs, FADE_IN_MS);
        canvas.drawRect(x, y, width, height, Easing.fadeAlpha(0xCC000000, fade));
        // The card height is recomputed on every frame, so the card grows as the reason text wraps
        // onto more lines.
        int dialogH = computeDialogHeight(canvas);
        dialogX = x + (width - DIALOG_W) / 2;
        dialogY = y + (height - dialogH) / 2;

        // Rounded card with a subtle border.
        int radius = 3;
        canvas.drawRoundedRect(dialogX, dialogY, DIALOG_W, dialogH, radius, Easing.fadeAlpha(0xFF3C3C3C, fade));
        canvas.drawFrame(dialogX, dialogY, DIALOG_W, dialogH, Easing.fadeAlpha(0xFF555555, fade), 1);

        int textH = canvas.measureTextHeight();
        int pad = 12;
        int cy = dialogY + pad;

        if (mode == MODE_INPUT) {
            String title = "Что же у вас случилось?";
            int tw = canvas.measureTextWidth(title);
            canvas.drawText(title, dialogX + (DIALOG_W - tw) / 2, cy, 0xFFFFFFFF);
            cy += textH + 4;

            // Uses pad4, so discriminator 7 shows as name#0007.
            String sub = targetDiscriminator > 1 ? targetName + "#" + pad4(targetDiscriminator) : targetName;
            int sw = canvas.measureTextWidth(sub);
            canvas.drawText(sub, dialogX + (DIALOG_W - sw) / 2, cy, 0xFFAAAAAA);
            cy += textH + 8;

            // Input (auto-grow).
            int inputH = reasonInput.getRenderedHeight(canvas);
            reasonInput.setBounds(dialogX + pad, cy, DIALOG_W - pad * 2, inputH);
            reasonInput.render(canvas);
            cy += inputH + 8;

            // Quick-reason chips.
            String advLbl = "Реклама", insLbl = "Оскорбления", dislikeLbl = "Он мне не нравится";
            int advW = canvas.measureTextWidth(advLbl) + 12;
            int insW = canvas.measureTextWidth(insLbl) + 12;
            int dislikeW = canvas.measureTextWidth(dislikeLbl) + 12;
            // The extra 8 covers the two 4-pixel gaps between the three chips, which keeps the
            // whole chip row centred.
            int totalW = advW + insW + dislikeW + 8;
            int qx = dialogX + (DIALOG_W - totalW) / 2;

            quickAdvertX = qx;
            quickAdvertY = cy;
            quickAdvertW = advW;
            drawPill(canvas, qx, cy, advW, BTN_H, advLbl, 0xFF66BB6A, textH);
            qx += advW + 4;

            quickInsultX = qx;
            quickInsultY = cy;
            quickInsultW = insW;
            drawPill(canvas, qx, cy, insW, BTN_H, insLbl, 0xFF66BB6A, textH);
            qx += insW + 4;

            quickDislikeX = qx;
            quickDislikeY = cy;
            quickDislikeW = dislikeW;
            drawPill(canvas, qx, cy, dislikeW, BTN_H, dislikeLbl, 0xFF66BB6A, textH);
            cy += BTN_H + 8;

            // "Also block" checkbox row.
            String blockLbl = "Заблокировать после отправки";
            int boxSize = 10;
            int blockTw = canvas.measureTextWidth(blockLbl);
            int blockRowW = boxSize + 6 + blockTw;
            int blockRx = dialogX + (DIALOG_W - blockRowW) / 2;
            // Centres the 10-pixel box on the text line. The hit area covers the whole row, with
            // height textH starting at cy and not at boxY.
            int boxY = cy + (textH - boxSize) / 2;
            canvas.drawFrame(blockRx, boxY, boxSize, boxSize, alsoBlock ? 0xFF8B1A3B : 0xFF555555, 1);
            if (alsoBlock)
                canvas.drawRect(blockRx + 2, boxY + 2, boxSize - 4, boxSize - 4, 0xFF8B1A3B);
            canvas.drawText(blockLbl, blockRx + boxSize + 6, cy, alsoBlock ? 0xFFFFFFFF : 0xFFAAAAAA);
            blockToggleX = blockRx;
            blockToggleY = cy;
            blockToggleW = blockRowW;
            blockToggleH = textH;
            cy += textH + 8;

            // Cancel/Submit row.
            String cancelLbl = "Отмена", submitLbl = "Отправить";
            int cancelBW = canvas.measureTextWidth(cancelLbl) + 24;
            int submitBW = canvas.measureTextWidth(submitLbl) + 24;
            int rowW = cancelBW + submitBW + 8;
            int rx = dialogX + (DIALOG_W - rowW) / 2;

            cancelX = rx;
            cancelY = cy;
            cancelW = cancelBW;
            // Cancel and submit are drawn 20 high, and the hit tests in onInput use the same
            // literal 20.
            drawActionPill(canvas, rx, cy, cancelBW, 20, cancelLbl, 0xFF555555, 1, textH);
            rx += cancelBW + 8;

            submitX = rx;
            submitY = cy;
            submitW = submitBW;
            drawActionPill(canvas, rx, cy, submitBW, 20, submitLbl, 0xFF8B1A3B, 2, textH);
        } else {
            // MODE_RESULT — vertically centred status block.
            String header = resultSuccess ? "Готово!" : "Ошибка";
            int color = resultSuccess ? 0xFF66BB6A : 0xFFEF5350;
            List<String> lines = wrapText(resultMessage, DIALOG_W - pad * 2, canvas);

            // The header line plus 6, then each wrapped line at textH+2. For example, with a
            // 232-high card, pad 12 and textH 9, two lines give 37, and the block starts 81 pixels
            // below the card's top.
            int contentH = textH + 6 + lines.size() * (textH + 2);
            int btnH = 20;
            int btnY = dialogY + dialogH - pad - btnH;
            int contentTop = dialogY + (btnY - dialogY - contentH) / 2;
            // Keeps a long message from starting above the top padding. It can still run past the
            // close button.
            if (contentTop < dialogY + pad)
                contentTop = dialogY + pad;

            int hw = canvas.measureTextWidth(header);
            canvas.drawText(header, dialogX + (DIALOG_W - hw) / 2, contentTop, color);

            int lineY = contentTop + textH + 6;
            for (String line : lines) {
                int lw = canvas.measureTextWidth(line);
                canvas.drawText(line, dialogX + (DIALOG_W - lw) / 2, lineY, 0xFFFFFFFF);
                lineY += textH + 2;
            }

            String closeLbl = "Закрыть";
            int closeBW = canvas.measureTextWidth(closeLbl) + 24;
            int rx = dialogX + (DIALOG_W - closeBW) / 2;
            closeX = rx;
            closeY = btnY;
            closeW = closeBW;
            drawActionPill(canvas, rx, btnY, closeBW, btnH, closeLbl, resultSuccess ? 0xFF66BB6A : 0xFFEF5350, 3,
                    textH);
        }
    }

    /**
     * Left-pads with zeros to four digits. Values of five or more digits are returned unchanged.
     */
    private String pad4(int d) {
        String s = Integer.toString(d);
        while (s.length() < 4)
            s = "0" + s;
        return s;
    }

    /**
     * Greedy wrap on single spaces: each word is added to the current line until the measured
     * width would exceed maxW. A single word wider than maxW still gets its own line, because a
     * line is only broken when the current line is not empty. Consecutive spaces produce empty
     * words, which stay as extra spaces.
     */
    private List<String> wrapText(String text, int maxW, UiCanvas canvas) {
        List<String> lines = new ArrayList<String>();
        if (text == null)
            return lines;
        String[] words = text.split(" ");
        StringBuilder cur = new StringBuilder();
        for (String w : words) {
            String tentative = cur.length() == 0 ? w : cur + " " + w;
            if (canvas.measureTextWidth(tentative) > maxW && cur.length() > 0) {
                lines.add(cur.toString());
                cur = new StringBuilder(w);
            } else {
                cur = new StringBuilder(tentative);
            }
        }
        if (cur.length() > 0)
            lines.add(cur.toString());
        return lines;
    }

    private void drawPill(UiCanvas canvas, int bx, int by, int bw, int bh, String label, int bg, int textH) {
        int radius = 3;
        canvas.drawRoundedRect(bx, by, bw, bh, radius, bg);
        int tw = canvas.measureTextWidth(label);
        canvas.drawText(label, bx + (bw - tw) / 2, by + (bh - textH) / 2, 0xFF0A2A2E);
    }

    private void drawActionPill(UiCanvas canvas, int bx, int by, int bw, int bh,
                                String label, int baseBg, int id, int textH) {
        int radius = 3;
        // Hover comes from the shared mouse state and not from an event, so the highlight follows
        // the pointer on every frame.
        boolean hover = MouseState.isInside(bx, by, bw, bh);
        long now = System.currentTimeMillis();
        // A press flash takes priority over hover. The pressed colour lasts only while fewer than
        // PRESS_FLASH_MS have passed since the click.
        boolean pressed = pressedButton == id && (now - pressedAt) < PRESS_FLASH_MS;
        int bg = baseBg;
        if (pressed) {
            bg = shade(baseBg, 0.78f);
        } else if (hover) {
            bg = shade(baseBg, 1.18f);
        }
        canvas.drawRoundedRect(bx, by, bw, bh, radius, bg);
        if (hover) {
            canvas.drawFrame(bx, by, bw, bh, 0xFF0A2A2E, 1);
        }
        int tw = canvas.measureTextWidth(label);
        canvas.drawText(label, bx + (bw - tw) / 2, by + (bh - textH) / 2, 0xFF0A2A2E);
    }

    /**
     * Scales each RGB channel by factor, clamps it to 0..255 and keeps alpha. For example,
     * 0xFF555555 at 0.78 gives 85*0.78=66.3, truncated to 66, or 0xFF424242, and at 1.18 it gives
     * 100 per channel.
     */
    private static int shade(int argb, float factor) {
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >>> 16) & 0xFF;
        int g = (argb >>> 8) & 0xFF;
        int b = argb & 0xFF;
        r = clamp((int) (r * factor));
        g = clamp((int) (g * factor));
        b = clamp((int) (b * factor));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    @Override
    protected boolean onInput(InputEvent event) {
        if (!visible)
            return false;

        if (mode == MODE_INPUT) {
            // The text box gets each event first. Only events it does not handle reach the chip
            // and button hit tests.
            if (reasonInput.handleInput(event))
                return true;
            if (event.getType() != InputEvent.Type.MOUSE_CLICK)
                return true;

            int mx = event.getX(), my = event.getY();

            // Quick chips replace the whole reason text rather than appending to it.
            if (hit(mx, my, quickAdvertX, quickAdvertY, quickAdvertW, BTN_H)) {
                reasonInput.setText("Реклама: игрок отправляет рекламные ссылки.");
                return true;
            }
            if (hit(mx, my, quickInsultX, quickInsultY, quickInsultW, BTN_H)) {
                reasonInput.setText("Оскорбления: игрок хамит в личных сообщениях.");
                return true;
            }
            if (hit(mx, my, quickDislikeX, quickDislikeY, quickDislikeW, BTN_H)) {
                reasonInput.setText("Он мне не нравится.");
                return true;
            }
            if (hit(mx, my, blockToggleX, blockToggleY, blockToggleW, blockToggleH)) {
                alsoBlock = !alsoBlock;
                return true;
            }

            if (hit(mx, my, cancelX, cancelY, cancelW, 20)) {
                pressedButton = 1;
                pressedAt = System.currentTimeMillis();
                if (callback != null)
                    callback.onCancel();
                // close runs after onCancel, so the callback still sees the current target and
                // mode.
                close();
                return true;
            }
            if (hit(mx, my, submitX, submitY, submitW, 20)) {
                pressedButton = 2;
                pressedAt = System.currentTimeMillis();
                String reason = reasonInput.getText();
                if (reason == null)
                    reason = "";
                reason = reason.trim();
                // A blank or whitespace-only reason is ignored without feedback. The submit button
                // still flashes, because pressedButton was set first.
                if (reason.isEmpty())
                    return true;
                if (callback != null)
                    callback.onSubmit(targetUserId, reason, alsoBlock);
                return true;
            }
            return true;
        }

        // MODE_RESULT
        if (event.getType() == InputEvent.Type.MOUSE_CLICK) {
            int mx = event.getX(), my = event.getY();
            if (hit(mx, my, closeX, closeY, closeW, 20)) {
                pressedButton = 3;
                pressedAt = System.currentTimeMillis();
                close();
                return true;
            }
        }
        return true;
    }

    private boolean hit(int px, int py, int bx, int by, int bw, int bh) {
        // Edges are inclusive, so a rectangle of width w accepts w+1 pixel columns.
        return px >= bx && px <= bx + bw && py >= by && py <= by + bh;
    }

    public boolean isInputMode() {
        return mode == MODE_INPUT;
    }
}
