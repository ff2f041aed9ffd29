/*
 * Shows a centered, fading-in dialog that walks the user through a multi-step world-hosting or
 * world-joining process, then ends on a success or error screen. A start method fills the step
 * list, resets all counters through show, and records how far the real network phase has reached.
 * The rendering path (render → isVisible → advance) turns that into displayed ✓ marks, revealing
 * at most one per MIN_STEP_MS. When success is pending and every step is revealed, advance
 * switches the state to SUCCESS. Click handling depends on button rectangles computed by the most
 * recent error render.
 */
package com.telnemex.core.portal;

import com.telnemex.core.bridge.UiCanvas;
import com.telnemex.core.ui.widget.ButtonStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Единый центральный диалог процесса открытия/подключения к миру:
 * полупрозрачная скруглённая рамка + заголовок + список шагов
 * со спиннером/галочкой/крестиком + маленький progress-бар.
 *
 * Поток открытия (хост):
 *   startHostFlow(имя друга)  — рамка с заголовком, шаг 0 активен
 *   transition(OPEN_TO_LAN)   — шаг 0 ✓ …
 *   transition(DETECTING_NAT) — шаг 1 ✓ …
 *   transition(INVITING)      — шаг 2 ✓ …
 *   transition(SUCCESS)       — «Готово!» (диалог сам закроется)
 *   showError(msg)            — красная рамка с кнопкой OK
 *
 * Поток подключения (гость):
 *   startGuestFlow(имя хоста) — заголовок-подключение
 *   setSubStage(ключ шага)
 *   showSuccess() / showError(msg)
 *
 * Переключения состояния только меняют поля; шаги применяются при рендере.
 */
public final class WorldSessionDialog {

    /**
     * advance keeps stepping only in PREPARING, OPEN_TO_LAN, DETECTING_NAT and INVITING; HIDDEN,
     * ERROR and SUCCESS freeze the step statuses.
     */
    public enum State {
        HIDDEN, PREPARING, OPEN_TO_LAN, DETECTING_NAT, INVITING, SUCCESS, ERROR
    }

    // Шаг списка: статус + текст (метка может меняться — например, в setSubStage).
    public static final class Step {
        /**
         * Status codes held in Step.status; advance and applyStepStatuses rewrite them on each
         * frame, except FAILED, which stays fixed once set.
         */
        private static final int PENDING = 0;
        private static final int ACTIVE  = 1;
        private static final int DONE    = 2;
        private static final int FAILED  = 3;
        public final String key;
        /**
         * Volatile so a label changed by setSubStage is seen by the next render without locking.
         */
        public volatile String label;
        public volatile int status;
        public Step(String key, String label) {
            this.key = key; this.label = label; this.status = PENDING;
        }
    }

    private static final int DIALOG_W = 280;
    /**
     * Measured from successAtMs; isVisible hides the dialog once this much time has passed after
     * SUCCESS.
     */
    private static final long SUCCESS_TTL_MS = 3400;
    /** Длительность плавного появления диалога. */
    private static final long FADE_IN_MS = 300;
    /** Минимальная пауза между появлением шагов. */
    private static final long MIN_STEP_MS = 600;
    /**
     * Spinner frames for the active step, cycled every 120 ms in render.
     */
    private static final char[] SPINNER = {'|', '/', '-', '\\'};

    private volatile State state = State.HIDDEN;
    private volatile String title = "";
    private volatile String successMessage = "";
    private volatile String errorMessage = "";
    private volatile String errorButtonLabel = "OK";
    /**
     * Copy-on-write, so render's for-each iterates a snapshot even if a start method clears and
     * refills the list at the same moment.
     */
    private final List<Step> steps = new CopyOnWriteArrayList<>();
    /**
     * Start of the fade-in; render divides the time since this value by FADE_IN_MS.
     */
    private volatile long shownAtMs = 0L;
    private volatile long successAtMs = 0L;
    /**
     * Eased progress fraction carried between frames; renderProgressBar moves it toward
     * progressTarget.
     */
    private volatile float displayedProgress = 0f;
    private volatile long lastFrameMs = 0L;
    /** Сколько ранних шагов уже законно отработано по реальной сетевой фазе. */
    private volatile int networkReachedIdx = 0;
    /** Сколько ранних шагов показано как «готово» (анимируется вперёд). */
    private volatile int revealedDone = 0;
    /** Время последнего появления шага (для плавной паузы MIN_STEP_MS). */
    private volatile long lastStepAdvanceMs = 0L;
    /** Шаги завершены, ждём, пока у всех шагов проявятся ✓. */
    private volatile boolean successPending = false;
    /** Текст успеха, который покажется после того как все ✓ проявятся. */
    private volatile String pendingSuccessMessage = "";

    // Кнопка «OK» в окне ошибки — клик закрывает диалог.
    private volatile int okBtnX, okBtnY, okBtnW, okBtnH;
    /**
     * Timestamp passed to ButtonStyle.draw so a clicked button can show a pressed flash.
     */
    private volatile long okPressedUntilMs = 0L;
    // Подсказка-надежда («Если не выйдет — предложим резервный канал»).
    private volatile String hintText = "";
    // Кнопка повтора (резервный способ) — показывается только в ERROR-состоянии.
    private volatile String retryButtonLabel = "";
    /**
     * Non-null only after showErrorWithRetry; handleClick and the error render check it to decide
     * whether the retry button exists.
     */
    private volatile Runnable onRetry = null;
    private volatile int retryBtnX, retryBtnY, retryBtnW, retryBtnH;
    private volatile long retryPressedUntilMs = 0L;

    // ---- start flows ------------------------------------------------------

    /** Полный поток открытия портала хостом: подготовка мира → приглашение. */
    public void startHostFlow(String friendName) {
        // Every start method replaces the whole step list, so steps from an earlier flow never
        // carry over.
        steps.clear();
        steps.add(new Step("lan",     "Готовим твой мир к гостям…"));
        steps.add(new Step("address", "Ищем тропинку между мирами…"));
        steps.add(new Step("magic",   "Выбираем лучшую магию для связи…"));
        steps.add(new Step("invite",  friendName == null || friendName.isEmpty()
                ? "Отправляем приглашение…"
                : "Отправляем приглашение для " + friendName + "…"));
        title = "Открываем мир для друзей";
        // show resets networkReachedIdx to 0, so setActiveStep(0) leaves it at 0 and the first
        // step shows the spinner.
        show(State.PREPARING);
        setActiveStep(0);
    }

    /** Перегрузка для случаев без имени друга. */
    public void startHostFlow() { startHostFlow(null); }

    /** Только шаг отправки приглашения. */
    public void startInviteFlow(String friendName) {
        // A one-step list: a later transition(INVITING) raises networkReachedIdx to 3, but advance
        // caps it at the list size of 1, so only this step turns ✓.
        steps.clear();
        steps.add(new Step("invite",  friendName == null || friendName.isEmpty()
                ? "Отправляем приглашение…"
                : "Отправляем приглашение для " + friendName + "…"));
        title = "Зовём друга в твой мир";
        show(State.INVITING);
        setActiveStep(0);
    }

    /** Полный поток подключения гостя с заголовком по имени хоста. */
    public void startGuestFlow(String hostName) {
        steps.clear();
        // Keys are whole stage phrases because setSubStage matches an incoming stage key by
        // equality or by prefix against these.
        steps.add(new Step("Согласовываем адрес", "Читаем волшебную карту…"));
        steps.add(new Step("Пробиваем NAT",      "Выбираем лучшую магию для подключения…"));
        steps.add(new Step("Подключаемся",        "Открываем портал…"));
        title = hostName == null || hostName.isEmpty()
                ? "Идём в гости" : "Идём в гости к " + hostName;
        // The starting state only needs to be one that advance keeps stepping in; DETECTING_NAT is
        // one of them.
        show(State.DETECTING_NAT);
        setActiveStep(0);
        // Set after show, because show clears hintText.
        hintText = "Если не выйдет — предложим резервный канал";
    }

    /**
     * Puts every per-flow counter back to its starting value, so a new flow starts with no reveal
     * delay carried over from the previous one.
     */
    private void show(State initial) {
        errorMessage = "";
        successMessage = "";
        hintText = "";
        onRetry = null;
        retryPressedUntilMs = 0L;
        okPressedUntilMs = 0L;
        displayedProgress = 0f;
        lastFrameMs = 0L;
        long now = System.currentTimeMillis();
        shownAtMs = now;
        networkReachedIdx = 0;
        revealedDone = 0;
        // Starting the reveal clock at open time means even the first ✓ waits a full MIN_STEP_MS.
        lastStepAdvanceMs = now;
        successPending = false;
        pendingSuccessMessage = "";
        state = initial;
    }

    // ---- transitions ------------------------------------------------------

    /** Переход по подэтапу сетевого процесса. */
    public void transition(State next) {
        // Success does not set the state directly; showSuccess only marks it pending, and advance
        // switches to SUCCESS after every ✓ has appeared.
        if (next == State.SUCCESS) {
            showSuccess("Готово!");
            return;
        }
        // The state is stored before the step bookkeeping, so an unlisted state (for example
        // PREPARING) only changes the state.
        state = next;
        switch (next) {
            // Each phase marks the steps before it as reached and activates the next one. For
            // example, DETECTING_NAT sets networkReachedIdx to 2, so steps 0 and 1 turn ✓ one
            // after another and step 2 spins.
            case OPEN_TO_LAN: markDoneUpTo(0); setActiveStep(1); break;
            case DETECTING_NAT: markDoneUpTo(1); setActiveStep(2); break;
            case INVITING:    markDoneUpTo(2); setActiveStep(3); break;
            default: break;
        }
    }

    /** Активирует шаг по ключу стадии; «Резервный канал» переключает последний шаг на запасной путь. */
    public void setSubStage(String stageKey) {
        // A null key is ignored, and so is any key that matches no step in the loop below.
        if (stageKey == null) return;
        // Резервный канал — обновляем текст последнего шага и делаем его активным.
        if ("Резервный канал".equals(stageKey) && !steps.isEmpty()) {
            // The backup stage re-labels the last step and reveals all earlier steps as done.
            Step last = steps.get(steps.size() - 1);
            last.label = "Пробуем запасную тропинку…";
            markDoneUpTo(steps.size() - 2);
            setActiveStep(steps.size() - 1);
            return;
        }
        // Нахожу шаг, к которому относится эта стадия, по его ключу.
        for (int i = 0; i < steps.size(); i++) {
            Step s = steps.get(i);
            // The prefix test lets a more detailed stage string, such as a step key followed by
            // extra text, still select that step.
            if (s.key.equals(stageKey) || stageKey.startsWith(s.key)) {
                // For i = 0 this passes -1, which never raises networkReachedIdx.
                // networkReachedIdx only grows, so a stage for an earlier step never moves the
                // display backward.
                markDoneUpTo(i - 1);
                setActiveStep(i);
                return;
            }
        }
    }

    public void showError(String message) { showError(message, "OK"); }

    public void showError(String message, String buttonLabel) {
        // Null message and null label fall back to defaults, so the error render always has
        // non-null text to wrap.
        this.errorMessage = message != null ? message : "Что-то пошло не так. Попробуй ещё раз!";
        this.errorButtonLabel = buttonLabel != null ? buttonLabel : "OK";
        // If the dialog was hidden, the fade-in restarts from now instead of from an old
        // shownAtMs.
        if (state == State.HIDDEN) shownAtMs = System.currentTimeMillis();
        state = State.ERROR;
        successPending = false;
        // Clears any earlier retry handler; showErrorWithRetry sets a new one only after this call
        // returns.
        onRetry = null;
        okPressedUntilMs = 0L;
        for (Step s : steps) {
            if (s.status == Step.ACTIVE) s.status = Step.FAILED;
        }
    }

    /** Ошибка со второй кнопкой повтора. */
    public void showErrorWithRetry(String message, String okLabel, String retryLabel, Runnable onRetry) {
        // Must run first, because showError sets onRetry to null.
        showError(message, okLabel);
        this.retryButtonLabel = retryLabel != null ? retryLabel : "Резервный способ";
        this.onRetry = onRetry;
        this.retryPressedUntilMs = 0L;
    }

    public void showSuccess() { showSuccess("Готово!"); }

    public void showSuccess(String message) {
        pendingSuccessMessage = message != null ? message : "Готово!";
        // Pending success only takes effect while advance is still running, that is, while the
        // state is one of the in-progress states.
        successPending = true;
        markAllDone();
    }

    public void hide() { state = State.HIDDEN; }

    public boolean isVisible() {
        long now = System.currentTimeMillis();
        // Moving the reveal forward here means callers that only poll visibility still drive the
        // step animation and the switch to SUCCESS.
        advance(now);
        // Auto-close: for example, with successAtMs = 1000, the dialog becomes hidden on the first
        // poll after 4400.
        if (state == State.SUCCESS && now - successAtMs > SUCCESS_TTL_MS) state = State.HIDDEN;
        return state != State.HIDDEN;
    }

    public State getState() { return state; }

    /** Клик по диалогу: ERROR → закрыть/retry, SUCCESS → закрыть по клику. */
    public boolean handleClick(int mouseX, int mouseY) {
        // Retry проверяется раньше OK.
        if (state == State.ERROR && onRetry != null
                && mouseX >= retryBtnX && mouseX <= retryBtnX + retryBtnW
                && mouseY >= retryBtnY && mouseY <= retryBtnY + retryBtnH) {
            // The retry button is tested before OK. Both use inclusive bounds taken from the last
            // error render, so clicks before any render fall on a zero-size rectangle at the
            // origin.
            retryPressedUntilMs = ButtonStyle.flashNow();
            // The handler is copied to a local and cleared before hide and run, so it fires once.
            // If it starts a new flow through a start method, nothing here overwrites that new
            // state afterward.
            Runnable r = onRetry;
            onRetry = null;
            hide();
            if (r != null) r.run();
            return true;
        }
        if (state == State.ERROR
                && mouseX >= okBtnX && mouseX <= okBtnX + okBtnW
                && mouseY >= okBtnY && mouseY <= okBtnY + okBtnH) {
            okPressedUntilMs = ButtonStyle.flashNow();
            hide();
            return true;
        }
        // In the success state a click anywhere closes the dialog; error clicks outside both
        // buttons fall through and return false.
        if (state == State.SUCCESS) {
            hide();
            return true;
        }
        return false;
    }

    // ---- rendering --------------------------------------------------------

    public void render(UiCanvas canvas, int screenW, int screenH) {
        // isVisible already calls advance; the second call below can still reveal another step
        // only if MIN_STEP_MS has passed between the two.
        if (!isVisible()) return;
        long now = System.currentTimeMillis();
        advance(now);

        // Goes from 0 to 1 over 300 ms after opening; fade() turns it into an alpha factor for
        // every color drawn.
        float fade = clamp01((now - shownAtMs) / (float) FADE_IN_MS);

        boolean error = state == State.ERROR;
        boolean success = state == State.SUCCESS;
        int rows = steps.size();
        // The hint row is only reserved on the step-list screen and only when there is hint text.
        int hintH = (!error && !success && hintText != null && !hintText.isEmpty()) ? 14 : 0;
        // Height is 32 for the title, 16 per step, the hint row, and 26 for the bar and bottom
        // margin, with a minimum of 96. For example, four steps and no hint give 32 + 64 + 26 =
        // 122, and the guest flow gives 32 + 48 + 14 + 26 = 120.
        int dialogH = Math.max(96, 32 + rows * 16 + hintH + 14 + 12);
        int x = (screenW - DIALOG_W) / 2;
        int y = (screenH - dialogH) / 2;

        // The error screen uses its own background and border colors.
        int bg = error ? 0xFF202020 : 0xF01E1E26;
        int border = error ? 0xFF26C6DA : 0xFF5A7FA8;
        canvas.drawRoundedRect(x, y, DIALOG_W, dialogH, 3, fade(bg, fade));
        canvas.drawFrame(x, y, DIALOG_W, dialogH, fade(border, fade), 1);

        if (error) {
            renderCenteredMessage(canvas, x, y, dialogH, errorMessage, true, fade);
            return;
        }
        if (success) {
            renderCenteredMessage(canvas, x, y, dialogH, successMessage, false, fade);
            return;
        }

        // PREPARING / многошаговый прогресс.
        int cx = x + 14, cy = y + 12;
        // Cycles 0 to 3 trailing dots after the title, one change every 400 ms.
        int dots = (int) ((now / 400) % 4);
        StringBuilder t = new StringBuilder(title);
        for (int i = 0; i < dots; i++) t.append('.');
        canvas.drawText(t.toString(), cx, cy, fade(0xFFFFFFFF, fade));
        cy += 20;

        int spinnerIdx = (int) ((now / 120) % SPINNER.length);
        for (Step s : steps) {
            String mark; int color;
            switch (s.status) {
                case Step.DONE: mark = "✓"; color = 0xFF66BB6A; break;
                case Step.ACTIVE: mark = String.valueOf(SPINNER[spinnerIdx]); color = 0xFF26C6DA; break;
                case Step.FAILED: mark = "✗"; color = 0xFFEF5350; break;
                default:        mark = "•"; color = 0xFF666666; break;
            }
            // Active labels are white and pending labels are grey; done and failed labels take
            // their mark's color.
            int labelColor = s.status == Step.ACTIVE ? 0xFFFFFFFF
                    : (s.status == Step.PENDING ? 0xFF666666 : color);
            canvas.drawText(mark, cx, cy, fade(color, fade));
            canvas.drawText(s.label, cx + 14, cy, fade(labelColor, fade));
            cy += 16;
        }
        if (hintH > 0) {
            canvas.drawText(hintText, cx, cy, fade(0xFF666666, fade));
            cy += hintH;
        }

        renderProgressBar(canvas, x, y + dialogH - 14, now, fade);
    }

    private void renderProgressBar(UiCanvas canvas, int dx, int barY, long now, float fade) {
        float target = progressTarget();
        long last = lastFrameMs;
        lastFrameMs = now;
        // The first frame assumes 16 ms. Longer gaps are capped at 100 ms so the bar does not jump
        // after a stall.
        float dt = last == 0 ? 16f : Math.min(100f, now - last);
        float displayed = displayedProgress;
        // Exponential easing: at 16 ms the bar covers 5.6% of the remaining gap, at the 100 ms cap
        // 35%.
        displayed += (target - displayed) * Math.min(1f, dt * 0.0035f);
        displayedProgress = displayed;

        int barX = dx + 14;
        int barW = DIALOG_W - 28;
        canvas.drawRoundedRect(barX, barY, barW, 3, 1, fade(0xFF2A2A33, fade));
        int fillW = (int) (barW * clamp01(displayed));
        // Fills of two pixels or less are skipped, so a near-empty bar shows only its track.
        if (fillW > 2) {
            canvas.drawRoundedRect(barX, barY, fillW, 3, 1, fade(0xFF26C6DA, fade));
        }
    }

    private float progressTarget() {
        int n = steps.size();
        // With no steps, the bar uses a fixed placeholder value unless the state is SUCCESS.
        if (n == 0) return state == State.SUCCESS ? 1f : 0.15f;
        float done = 0;
        for (Step s : steps) {
            if (s.status == Step.DONE) done += 1;
            else if (s.status == Step.ACTIVE) done += 0.5f;
        }
        if (state == State.SUCCESS) return 1f;
        // An active step counts as half a step. For example, two done and one active out of four
        // gives 2.5 / 4 = 0.625; the floor of 0.08 keeps a sliver visible at the start.
        return Math.max(0.08f, done / n);
    }

    /** Большой центрированный текст — для ERROR и SUCCESS. */
    private void renderCenteredMessage(UiCanvas canvas, int dx, int dy, int dialogH, String message, boolean withButton, float fade) {
        int pad = 14;
        int maxW = DIALOG_W - pad * 2;
        int btnAreaH = withButton ? 26 : 0;
        // Text is centered in the dialog height minus the button strip and one padding.
        int textAreaH = dialogH - btnAreaH - pad;

        // Разбиваю сообщение на строки по ширине диалога.
        String[] words = message.split(" ");
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            String trial = line.length() == 0 ? word : line + " " + word;
            // Greedy word wrap: a word starts a new line only if the current line already has
            // text, so a single word wider than maxW stays on its own line.
            if (canvas.measureTextWidth(trial) > maxW && line.length() > 0) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(trial);
            }
        }
        // Flushes the last partly filled line, which the loop never adds.
        if (line.length() > 0) lines.add(line.toString());

        int textH = canvas.measureTextHeight();
        int lineSpacing = 4; // разрыв между строками
        int markH = withButton ? 0 : textH + 6;
        // On success, markH adds a ✓ row of one text height plus 6 above the text block.
        int totalTextH = lines.size() * textH + (lines.size() - 1) * lineSpacing + markH;
        // Can go above dy when the text is taller than the area, because the difference is
        // negative.
        int textY = dy + (textAreaH - totalTextH) / 2;

        // Success: галочка сверху.
        if (!withButton) {
            String mark = "✓";
            int mw = canvas.measureTextWidth(mark);
            canvas.drawText(mark, dx + (DIALOG_W - mw) / 2, textY, fade(0xFF66BB6A, fade));
            textY += markH;
        }

        for (String l : lines) {
            int tw = canvas.measureTextWidth(l);
            int tx = dx + (DIALOG_W - tw) / 2;
            canvas.drawText(l, tx, textY, fade(0xFFFFFFFF, fade));
            textY += textH + lineSpacing;
        }

        if (withButton) {
            int lblW = canvas.measureTextWidth(errorButtonLabel);
            // Button geometry is written to fields on each render, and handleClick reads these
            // values.
            okBtnW = lblW + 20;
            okBtnX = dx + DIALOG_W - okBtnW - pad;
            okBtnY = dy + dialogH - 26;
            okBtnH = 16;
            ButtonStyle.draw(canvas, okBtnX, okBtnY, okBtnW, okBtnH, errorButtonLabel,
                    0xFF26C6DA, 0xFF0A2A2E, okPressedUntilMs);

            // Вторая кнопка (повтор) — левее OK.
            if (onRetry != null) {
                retryBtnW = canvas.measureTextWidth(retryButtonLabel) + 20;
                // The retry button sits 8 px to the left of OK, on the same row and at the same
                // height.
                retryBtnX = okBtnX - retryBtnW - 8;
                retryBtnY = okBtnY;
                retryBtnH = 16;
                ButtonStyle.draw(canvas, retryBtnX, retryBtnY, retryBtnW, retryBtnH, retryButtonLabel,
                        0xFF66BB6A, 0xFF0A2A2E, retryPressedUntilMs);
            }
        }
    }

    // ---- step helpers -----------------------------------------------------

    /** Отмечает, что сетевая фаза дошла до шага idx. */
    private void setActiveStep(int idx) {
        // Only ever raises the reached index; resetting it is left to show.
        if (idx > networkReachedIdx) networkReachedIdx = idx;
    }

    /** Отмечает, что шаги 0..idx сетевой фазой уже пройдены. */
    private void markDoneUpTo(int idx) {
        // Reaching steps 0..idx means the count is idx + 1; negative idx has no effect.
        if (idx + 1 > networkReachedIdx) networkReachedIdx = idx + 1;
    }

    private void markAllDone() {
        // Lets advance reveal every step; successPending also lifts the cap in advance on its own.
        networkReachedIdx = steps.size();
    }

    /** Продвигает revealedDone к допустимому числу + переводит состояние в SUCCESS. */
    private synchronized void advance(long now) {
        // Synchronized because isVisible and render both call it, and the check-then-increment of
        // revealedDone must not double-step.
        if (state == State.HIDDEN || state == State.ERROR || state == State.SUCCESS) return;
        int n = steps.size();
        // The reveal may go as far as the network phase has reached (capped at the list size), or
        // through all steps once success is pending.
        int allowed = successPending ? n : Math.min(networkReachedIdx, n);
        // At most one step per call and per MIN_STEP_MS, so three pending ✓ marks take about 1.8 s
        // to appear.
        if (revealedDone < allowed && now - lastStepAdvanceMs >= MIN_STEP_MS) {
            revealedDone++;
            lastStepAdvanceMs = now;
        }
        applyStepStatuses();
        // Success shows only after the last step is revealed; with an empty list this is true on
        // the first call.
        if (successPending && revealedDone >= n) {
            successMessage = pendingSuccessMessage;
            successAtMs = now;
            state = State.SUCCESS;
        }
    }

    private void applyStepStatuses() {
        for (int i = 0; i < steps.size(); i++) {
            Step s = steps.get(i);
            // Failed steps keep their ✗; every other step is recomputed from revealedDone (below
            // it done, equal active, above pending).
            if (s.status == Step.FAILED) continue;
            if (i < revealedDone) s.status = Step.DONE;
            else if (i == revealedDone) s.status = Step.ACTIVE;
            else s.status = Step.PENDING;
        }
    }

    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    /**
     * Scales only the alpha and leaves the RGB unchanged. For example, alpha 240 at factor 0.5
     * becomes 120; the floor of 32 keeps every element faintly visible on the first fade frame.
     */
    private static int fade(int argb, float factor) {
        if (factor >= 1f) return argb;
        int a = (argb >>> 24) & 0xFF;
        a = (int)(a * factor);
        if (a < 32) a = 32;
        return (a << 24) | (argb & 0x00FFFFFF);
    }
}
