/*
 * Draws a modal support dialog over the widget's bounds and walks the user through three screens:
 * choosing one of three topics, typing a multiline message, and reading the outcome. open() resets
 * everything and shows the topic screen. A topic click switches to text entry, and a submit click
 * hands the topic and trimmed text to the SupportCallback. The host then reports the outcome
 * through showSuccess, showCooldown or showError, which switch to the result screen. Each render
 * pass records the on-screen rectangles of the buttons it drew into fields, and onInput hit-tests
 * clicks against those same fields, so a click only lines up with what the last render drew.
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
 * Modal support popup. Modes: topic picker / text input / result.
 * The outcome of a submission is shown via {@link #showSuccess},
 * {@link #showCooldown} and {@link #showError}.
 */
public class SupportDialogWidget extends Widget {

    /**
     * Screen selector read by render, computeDialogHeight and onInput. Any value other than the
     * first two falls through to the result screen.
     */
    private static final int MODE_TOPIC = 0;
    private static final int MODE_INPUT = 1;
    private static final int MODE_RESULT = 2;

    private static final int DIALOG_W = 300;
    private static final int BTN_H = 18;
    private static final int TOPIC_BTN_H = 24;
    private static final int BASE_INPUT_H = 16;

    /**
     * Starts hidden on the topic screen. Only open, close, the show* methods and onInput change
     * it.
     */
    private int mode = MODE_TOPIC;
    /**
     * 1 to 3 once a topic is clicked and 0 after open or close. topicLabel maps anything other
     * than 1 or 2 to the third label.
     */
    private int selectedTopic;
    private final TextInput textInput = new TextInput();
    private String resultMessage;
    private boolean resultSuccess;
    /**
     * Set by both showSuccess and showCooldown. It picks the header, button label and button
     * colour on the result screen.
     */
    private boolean resultCooldown;
    /**
     * 0 means no countdown line. open resets it, but showError leaves whatever an earlier result
     * set.
     */
    private long cooldownUntilMs;
    /**
     * Set by a submit click and cleared by every show* method and close. While it is set, further
     * submit clicks are ignored and the submit pill is grey.
     */
    private boolean sending;

    private SupportCallback callback;

    private int dialogX, dialogY;
    /**
     * Hit rectangles written by renderTopic and read by onInput.
     */
    private int topic1X, topic1Y, topic1W, topic1H;
    private int topic2X, topic2Y, topic2W, topic2H;
    private int topic3X, topic3Y, topic3W, topic3H;
    /**
     * Shared by the topic screen's cancel pill and the input screen's back pill, since only one of
     * them is drawn at a time.
     */
    private int cancelX, cancelY, cancelW;
    private int submitX, submitY, submitW;
    private int closeX, closeY, closeW;
    /**
     * Press-flash id: 1 cancel/back, 2 submit, 3 close, 11 to 13 topics. A button renders darker
     * while its id matches and fewer than PRESS_FLASH_MS have passed since pressedAt.
     */
    private int pressedButton;
    private long pressedAt;
    private static final long PRESS_FLASH_MS = 120L;

    private long shownAtMs;
    private static final long FADE_IN_MS = 160L;

    public interface SupportCallback {
        void onSubmit(int topic, String text);
        void onCancel();
    }

    /**
     * Hidden until open() is called.
     */
    public SupportDialogWidget() {
        textInput.setMultiline(true);
        textInput.setPlaceholder("Опишите ваше обращение...");
        resultMessage = "";
        visible = false;
    }

    public void setCallback(SupportCallback cb) {
        this.callback = cb;
    }

    /**
     * Clears every piece of state from a previous session and stamps shownAtMs, which restarts the
     * fade-in on the next render.
     */
    public void open() {
        mode = MODE_TOPIC;
        selectedTopic = 0;
        textInput.clear();
        resultMessage = "";
        resultSuccess = false;
        resultCooldown = false;
        cooldownUntilMs = 0L;
        sending = false;
        visible = true;
        shownAtMs = System.currentTimeMillis();
    }

    /**
     * Hides without touching the result fields or cooldownUntilMs; open() is what resets those.
     */
    public void close() {
        visible = false;
        mode = MODE_TOPIC;
        selectedTopic = 0;
        sending = false;
        textInput.clear();
    }

    /**
     * Shows the success header and also sets resultCooldown, so the close pill is labelled as
     * already sent and drawn grey.
     */
    public void showSuccess(long nextAllowedAtMs) {
        mode = MODE_RESULT;
        resultSuccess = true;
        resultCooldown = true;
        sending = false;
        cooldownUntilMs = nextAllowedAtMs;
        resultMessage = "Заявка успешно отправлена! Мы рассмотрим её в ближайшее время.";
    }

    public void showCooldown(long nextAllowedAtMs) {
        mode = MODE_RESULT;
        resultSuccess = false;
        resultCooldown = true;
        sending = false;
        cooldownUntilMs = nextAllowedAtMs;
        resultMessage = "Заявку можно отправлять раз в 24 часа.";
    }

    /**
     * A null or empty message is replaced by a generic failure text.
     */
    public void showError(String message) {
        mode = MODE_RESULT;
        resultSuccess = false;
        resultCooldown = false;
        sending = false;
        resultMessage = (message == null || message.isEmpty())
                ? "Не удалось отправить заявку." : message;
    }

    public boolean isInputMode() {
        return mode == MODE_INPUT;
    }

    @Override
    public void render(UiCanvas canvas) {
        if (!visible) return;

        // The fade factor comes from the time since open(), so the overlay and dialog colours ease
        // in over FADE_IN_MS.
        float fade = Easing.fadeProgress(System.currentTimeMillis() - shownAtMs, FADE_IN_MS);
        canvas.drawRect(x, y, width, height, Easing.fadeAlpha(0xCC000000, fade));

        int textH = canvas.measureTextHeight();
        int pad = 12;

        // The height depends on the mode and is needed before the dialog can be centred, so it is
        // computed before anything is drawn.
        int dialogH = computeDialogHeight(canvas, textH, pad);

        // Centres a fixed 300-px-wide dialog. If the widget is narrower, dialogX lands left of x.
        dialogX = x + (width - DIALOG_W) / 2;
        dialogY = y + (height - dialogH) / 2;

        final int radius = 3;
        canvas.drawRoundedRect(dialogX, dialogY, DIALOG_W, dialogH, radius, Easing.fadeAlpha(0xFF3C3C3C, fade));
        canvas.drawFrame(dialogX, dialogY, DIALOG_W, dialogH, Easing.fadeAlpha(0xFF555555, fade), 1);

        if (mode == MODE_TOPIC) {
            renderTopic(canvas, textH, pad);
        } else if (mode == MODE_INPUT) {
            renderInput(canvas, textH, pad);
        } else {
            renderResult(canvas, textH, pad, dialogH);
        }
    }

    /**
     * Each branch must add up the same spacing that the matching render method uses. For example,
     * with textH 9 and pad 12 the topic screen is 12+9+4+9+10+90+6+20+12 = 172 px tall.
     */
    private int computeDialogHeight(UiCanvas canvas, int textH, int pad) {
        if (mode == MODE_TOPIC) {
            return pad + textH + 4 + textH + 10 + (TOPIC_BTN_H + 6) * 3 + 6 + 20 + pad;
        }
        if (mode == MODE_INPUT) {
            // Caps the dialog at 90% of the widget height, but never below 180. With height 400
            // the cap is 360, and with textH 9 the chrome is 84, leaving up to 276 px for the text
            // box.
            int maxDialogH = Math.max(180, (int) (height * 0.90));
            int chrome = pad + textH + 4 + textH + 10 + 8 + 20 + pad;
            int maxInputH = Math.max(BASE_INPUT_H, maxDialogH - chrome);
            // The max height must be set before getRenderedHeight, because the measured height
            // depends on it.
            textInput.setMaxHeight(maxInputH);
            int inputH = textInput.getRenderedHeight(canvas);
            int h = chrome + inputH;
            return Math.min(maxDialogH, h);
        }
        // Recomputes the same wrapped lines and countdown row as renderResult, so both agree on
        // contentH.
        List<String> lines = wrapText(resultMessage, DIALOG_W - pad * 2, canvas);
        int countdownH = cooldownUntilMs > 0 ? textH + 6 : 0;
        int contentH = textH + 6 + lines.size() * (textH + 2) + countdownH;
        return pad + contentH + 10 + 20 + pad;
    }

    private void renderTopic(UiCanvas canvas, int textH, int pad) {
        int cy = dialogY + pad;

        String title = "Чем мы можем помочь?";
        int tw = canvas.measureTextWidth(title);
        canvas.drawText(title, dialogX + (DIALOG_W - tw) / 2, cy, 0xFFFFFFFF);
        cy += textH + 4;

        String sub = "Выберите тему обращения";
        int sw = canvas.measureTextWidth(sub);
        canvas.drawText(sub, dialogX + (DIALOG_W - sw) / 2, cy, 0xFFAAAAAA);
        cy += textH + 10;

        int btnX = dialogX + pad;
        int btnW = DIALOG_W - pad * 2;

        // Records each button's rectangle as it is drawn so onInput can hit-test exactly these
        // positions.
        topic1X = btnX; topic1Y = cy; topic1W = btnW; topic1H = TOPIC_BTN_H;
        drawTopicButton(canvas, btnX, cy, btnW, TOPIC_BTN_H, "Предложения по улучшению", 0xFF66BB6A, 11, textH);
        cy += TOPIC_BTN_H + 6;

        topic2X = btnX; topic2Y = cy; topic2W = btnW; topic2H = TOPIC_BTN_H;
        drawTopicButton(canvas, btnX, cy, btnW, TOPIC_BTN_H, "Ошибки, баги, проблемы", 0xFFFB8C00, 12, textH);
        cy += TOPIC_BTN_H + 6;

        topic3X = btnX; topic3Y = cy; topic3W = btnW; topic3H = TOPIC_BTN_H;
        drawTopicButton(canvas, btnX, cy, btnW, TOPIC_BTN_H, "Другое", 0xFF26C6DA, 13, textH);
        cy += TOPIC_BTN_H + 6;

        String cancelLbl = "Отмена";
        int cancelBW = canvas.measureTextWidth(cancelLbl) + 24;
        int rx = dialogX + (DIALOG_W - cancelBW) / 2;
        cancelX = rx; cancelY = cy; cancelW = cancelBW;
        // Id 1 is shared with the input screen's back pill.
        drawActionPill(canvas, rx, cy, cancelBW, 20, cancelLbl, 0xFF555555, 1, textH);
    }

    private void renderInput(UiCanvas canvas, int textH, int pad) {
        int cy = dialogY + pad;

        String title = topicLabel(selectedTopic);
        int tw = canvas.measureTextWidth(title);
        canvas.drawText(title, dialogX + (DIALOG_W - tw) / 2, cy, 0xFFFFFFFF);
        cy += textH + 4;

        String note = "Заявку можно отправлять раз в 24 часа";
        int nw = canvas.measureTextWidth(note);
        canvas.drawText(note, dialogX + (DIALOG_W - nw) / 2, cy, 0xFFAAAAAA);
        cy += textH + 10;

        // computeDialogHeight has already applied the max height, so this returns the capped size.
        int inputH = textInput.getRenderedHeight(canvas);
        textInput.setBounds(dialogX + pad, cy, DIALOG_W - pad * 2, inputH);
        textInput.render(canvas);
        cy += inputH + 8;

        String backLbl = "Назад";
        String submitLbl = sending ? "Отправка..." : "Отправить";
        int backBW = canvas.measureTextWidth(backLbl) + 24;
        int submitBW = canvas.measureTextWidth(submitLbl) + 24;
        // Back and submit sit side by side with an 8 px gap, and the pair is centred as one row.
        int rowW = backBW + submitBW + 8;
        int rx = dialogX + (DIALOG_W - rowW) / 2;

        cancelX = rx; cancelY = cy; cancelW = backBW;
        drawActionPill(canvas, rx, cy, backBW, 20, backLbl, 0xFF555555, 1, textH);
        rx += backBW + 8;

        submitX = rx; submitY = cy; submitW = submitBW;
        // Uses the sending flag to switch both the label and the colour.
        drawActionPill(canvas, rx, cy, submitBW, 20, submitLbl, sending ? 0xFF555555 : 0xFF66BB6A, 2, textH);
    }

    private void renderResult(UiCanvas canvas, int textH, int pad, int dialogH) {
        String header;
        int color;
        if (resultSuccess) {
            header = "Готово!";
            color = 0xFF66BB6A;
        } else if (resultCooldown) {
            header = "Подождите";
            color = 0xFFFB8C00;
        } else {
            header = "Ошибка";
            color = 0xFFEF5350;
        }

        // Must match the contentH calculation in computeDialogHeight so the block fits above the
        // button.
        List<String> lines = wrapText(resultMessage, DIALOG_W - pad * 2, canvas);
        int countdownH = cooldownUntilMs > 0 ? textH + 6 : 0;
        int contentH = textH + 6 + lines.size() * (textH + 2) + countdownH;
        int btnH = 20;
        // The close pill is pinned to the dialog's bottom padding.
        int btnY = dialogY + dialogH - pad - btnH;
        // Centres the header, lines and countdown in the space above the button, but never above
        // the top padding.
        int contentTop = dialogY + (btnY - dialogY - contentH) / 2;
        if (contentTop < dialogY + pad) contentTop = dialogY + pad;
        int cy = contentTop;

        int hw = canvas.measureTextWidth(header);
        canvas.drawText(header, dialogX + (DIALOG_W - hw) / 2, cy, color);
        cy += textH + 6;

        for (String line : lines) {
            int lw = canvas.measureTextWidth(line);
            canvas.drawText(line, dialogX + (DIALOG_W - lw) / 2, cy, 0xFFFFFFFF);
            cy += textH + 2;
        }

        if (cooldownUntilMs > 0) {
            // The countdown is recomputed from the clock on every frame, so it counts down while
            // the dialog is open.
            String cd = "Повтор через " + formatCountdown(cooldownUntilMs);
            int cdW = canvas.measureTextWidth(cd);
            canvas.drawText(cd, dialogX + (DIALOG_W - cdW) / 2, cy + 2, 0xFFAAAAAA);
        }

        // Both success and cooldown results show a grey pill labelled as sent; only an error gets
        // a red close pill.
        String closeLbl = resultCooldown ? "Заявка отправлена" : "Закрыть";
        int closeBW = canvas.measureTextWidth(closeLbl) + 24;
        int rx = dialogX + (DIALOG_W - closeBW) / 2;
        closeX = rx; closeY = btnY; closeW = closeBW;
        int closeBg = resultCooldown ? 0xFF555555 : (resultSuccess ? 0xFF66BB6A : 0xFFEF5350);
        drawActionPill(canvas, rx, btnY, closeBW, btnH, closeLbl, closeBg, 3, textH);
    }

    private String topicLabel(int topic) {
        switch (topic) {
            case 1: return "Предложения по улучшению";
            case 2: return "Ошибки, баги, проблемы";
            default: return "Другое";
        }
    }

    /**
     * Rounds down to whole minutes. For example, 5,430,000 ms left gives 90 minutes, shown as 1 h
     * 30 min, while 45,000 ms gives 0 minutes and falls to the under-a-minute text, the same as a
     * passed deadline.
     */
    private String formatCountdown(long untilMs) {
        long rem = untilMs - System.currentTimeMillis();
        if (rem <= 0) return "меньше минуты";
        long mins = rem / 60000L;
        long h = mins / 60L;
        long m = mins % 60L;
        if (h > 0) return h + " ч " + m + " мин";
        if (m > 0) return m + " мин";
        return "меньше минуты";
    }

    /**
     * Greedy word wrap: words are added while the line still fits maxW. A single word wider than
     * maxW is still placed alone on its line, so a line can overflow. Splitting on single spaces
     * turns runs of spaces into empty words.
     */
    private List<String> wrapText(String text, int maxW, UiCanvas canvas) {
        List<String> lines = new ArrayList<>();
        if (text == null) return lines;
        String[] words = text.split(" ");
        StringBuilder cur = new StringBuilder();
        for (String w : words) {
            String tentative = cur.length() == 0 ? w : cur + " " + w;
            // The cur.length() check keeps the first word of a line from being pushed to a new
            // line, which would loop an empty line out forever for wide words.
            if (canvas.measureTextWidth(tentative) > maxW && cur.length() > 0) {
                lines.add(cur.toString());
                cur = new StringBuilder(w);
            } else {
                cur = new StringBuilder(tentative);
            }
        }
        if (cur.length() > 0) lines.add(cur.toString());
        return lines;
    }

    private void drawTopicButton(UiCanvas canvas, int bx, int by, int bw, int bh,
                                 String label, int baseBg, int id, int textH) {
        final int radius = 3;
        boolean hover = MouseState.isInside(bx, by, bw, bh);
        long now = System.currentTimeMillis();
        // A recent press takes priority over hover.
        boolean pressed = (pressedButton == id) && now - pressedAt < PRESS_FLASH_MS;

        int bg = baseBg;
        if (pressed) bg = shade(bg, 0.78f);
        else if (hover) bg = shade(bg, 1.18f);

        canvas.drawRoundedRect(bx, by, bw, bh, radius, bg);
        if (hover) canvas.drawFrame(bx, by, bw, bh, 0xFF0A2A2E, 1);

        int tw = canvas.measureTextWidth(label);
        canvas.drawText(label, bx + (bw - tw) / 2, by + (bh - textH) / 2, 0xFF0A2A2E);
    }

    /**
     * Same styling rules as drawTopicButton, used for the smaller action pills.
     */
    private void drawActionPill(UiCanvas canvas, int bx, int by, int bw, int bh,
                                String label, int baseBg, int id, int textH) {
        final int radius = 3;
        boolean hover = MouseState.isInside(bx, by, bw, bh);
        long now = System.currentTimeMillis();
        boolean pressed = (pressedButton == id) && now - pressedAt < PRESS_FLASH_MS;

        int bg = baseBg;
        if (pressed) bg = shade(bg, 0.78f);
        else if (hover) bg = shade(bg, 1.18f);

        canvas.drawRoundedRect(bx, by, bw, bh, radius, bg);
        if (hover) canvas.drawFrame(bx, by, bw, bh, 0xFF0A2A2E, 1);

        int tw = canvas.measureTextWidth(label);
        canvas.drawText(label, bx + (bw - tw) / 2, by + (bh - textH) / 2, 0xFF0A2A2E);
    }

    /**
     * Scales the red, green and blue channels and keeps alpha. For example, 1.18 turns a channel
     * of 102 into 120, and turns 251 into 296, which is clamped to 255.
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
        // When visible, every branch below returns true, so the dialog consumes all input and
        // nothing reaches widgets behind it.
        if (!visible) return false;

        if (mode == MODE_TOPIC) {
            // Non-click events are swallowed on this screen.
            if (event.getType() != InputEvent.Type.MOUSE_CLICK) return true;
            int mx = event.getX();
            int my = event.getY();
            if (hit(mx, my, topic1X, topic1Y, topic1W, topic1H)) {
                selectTopic(1, 11);
                return true;
            }
            if (hit(mx, my, topic2X, topic2Y, topic2W, topic2H)) {
                selectTopic(2, 12);
                return true;
            }
            if (hit(mx, my, topic3X, topic3Y, topic3W, topic3H)) {
                selectTopic(3, 13);
                return true;
            }
            if (hit(mx, my, cancelX, cancelY, cancelW, 20)) {
                pressedButton = 1;
                pressedAt = System.currentTimeMillis();
                // The callback runs before close(), so it still sees the dialog as visible.
                if (callback != null) callback.onCancel();
                close();
                return true;
            }
            return true;
        }

        if (mode == MODE_INPUT) {
            // The text box sees the event first. If it consumes the event, for example a click
            // inside it, the buttons are not checked.
            if (textInput.handleInput(event)) return true;
            if (event.getType() != InputEvent.Type.MOUSE_CLICK) return true;
            int mx = event.getX();
            int my = event.getY();
            if (hit(mx, my, cancelX, cancelY, cancelW, 20)) {
                pressedButton = 1;
                pressedAt = System.currentTimeMillis();
                // Goes back to the topic screen without clearing the text, but selectTopic clears
                // it again on the next pick.
                mode = MODE_TOPIC;
                return true;
            }
            if (hit(mx, my, submitX, submitY, submitW, 20)) {
                // Ignores repeat submits until a show* method or close clears sending.
                if (sending) return true;
                pressedButton = 2;
                pressedAt = System.currentTimeMillis();
                String text = textInput.getText();
                if (text == null) text = "";
                text = text.trim();
                // Whitespace-only text is ignored without flashing the submit button or calling
                // the callback.
                if (text.isEmpty()) return true;
                sending = true;
                // sending stays true until the host reports an outcome, even when no callback is
                // set.
                if (callback != null) callback.onSubmit(selectedTopic, text);
                return true;
            }
            return true;
        }

        if (event.getType() == InputEvent.Type.MOUSE_CLICK) {
            int mx = event.getX();
            int my = event.getY();
            // Closing from the result screen does not call onCancel.
            if (hit(mx, my, closeX, closeY, closeW, 20)) {
                pressedButton = 3;
                pressedAt = System.currentTimeMillis();
                close();
                return true;
            }
        }
        return true;
    }

    /**
     * Clears the text and focuses the box so typing goes straight into it.
     */
    private void selectTopic(int topic, int pressId) {
        pressedButton = pressId;
        pressedAt = System.currentTimeMillis();
        selectedTopic = topic;
        mode = MODE_INPUT;
        textInput.clear();
        textInput.setFocused(true);
    }

    /**
     * Edges are inclusive, so a hit area covers bw+1 by bh+1 pixels.
     */
    private boolean hit(int px, int py, int bx, int by, int bw, int bh) {
        return px >= bx && px <= bx + bw && py >= by && py <= by + bh;
    }
}
