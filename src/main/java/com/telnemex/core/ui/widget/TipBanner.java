package com.telnemex.core.ui.widget;

import com.telnemex.core.bridge.UiCanvas;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * One-line tip banner. Cycles through {@link #tips} in shuffled order, typing each
 * one out character-by-character with a per-tip random delay, holding the finished
 * line on screen, and then moving on to the next tip.
 *
 * <p>A tip is a run of colored spans: plain text in the neutral color and
 * {@code *text*} runs in the accent color.
 * <p>Order is randomized &mdash; the tip list is shuffled, played through once, then
 * reshuffled &mdash; so nobody sees the same sequence every time. Once a tip is
 * fully typed it stays visible for the rest of its dwell window.
 *
 * <h3>Rendering model</h3>
 * When the whole tip plus a {@code "..."} suffix fits the row, it is drawn
 * <em>inline</em>: a centered row where each span's visible substring is rendered
 * back-to-back in its own color, followed by a pulsing one-to-three-dot suffix once
 * typing has finished.
 *
 * <p>A tip that does not fit is drawn <em>truncated</em>: the longest prefix that
 * leaves room for a {@code "\u2026"} is found by binary search, typed out, and the
 * ellipsis is appended after the kept prefix once it is fully shown.
 *
 * <p>The banner does not size itself &mdash; the host passes the rect to use
 * (see {@link #HEIGHT}).
 */
public final class TipBanner {

    /** Preferred height the host should request for {@link #render}. */
    public static final int HEIGHT = 22;

    private static final long CHAR_DELAY_MIN_MS = 60;
    private static final long CHAR_DELAY_MAX_MS = 95;
    /** Cadence of the three-phase ellipsis-dot pulse after the line finishes. */
    private static final long ELLIPSIS_STEP_MS = 700;

    /**
     * Minimum dwell on a tip, in ms &mdash; even a very short tip stays up at
     * least this long so it does not flicker past.
     */
    private static final long MIN_PHRASE_DURATION_MS = 10_000;

    /**
     * Extra hold after a tip's typing finishes, ms.
     */
    private static final long REST_AFTER_TYPED_MS = 8_000;

    // Current position in the shuffled order and timing of the tip being shown.
    private int cursor = 0;
    private int lastShown = -1;
    private long phraseStartMs = 0;
    private long currentPhraseDurationMs = MIN_PHRASE_DURATION_MS;
    /**
     * Starts at the minimum delay, so any division by it is never by zero even before the first
     * pick.
     */
    private long currentCharDelayMs = 60;

    private final Tip[] tips;
    private final int[] order;
    private final Random rng;

    // ------------------------------------------------------------------
    // Tip / Span value types
    // ------------------------------------------------------------------

    /** One contiguous run rendered in a single color. */
    public static final class Span {
        public final String text;
        public final int color;
        public Span(String text, int color) {
            // Null text becomes empty, so length and measuring never meet null.
            this.text = text == null ? "" : text;
            this.color = color;
        }
    }

    /**
     * One tip: an ordered run of {@link Span}s drawn on a single row. The total
     * character count is precomputed.
     */
    public static final class Tip {
        final Span[] spans;
        final int totalChars;
        public Tip(Span... spans) {
            // The spans array is kept as given. A null array becomes empty, giving a tip with zero
            // characters.
            this.spans = spans == null ? new Span[0] : spans;
            int n = 0;
            for (Span s : this.spans) n += s.text.length();
            this.totalChars = n;
        }
    }

    /** Construct with the default tips and a fresh {@link Random}. */
    public TipBanner() { this(DEFAULT_TIPS); }

    /** Construct with an explicit tip array. */
    public TipBanner(Tip[] tips) { this(tips, new Random()); }

    /** Construct with an explicit tip array <em>and</em> a controlled {@link Random}. */
    public TipBanner(Tip[] tips, Random rng) {
        this.tips = tips == null ? new Tip[0] : tips;
        // The Random is used on the first render and on every advance, and the constructor
        // shuffles with it whenever there are two or more tips.
        this.rng = rng;
        this.order = new int[this.tips.length];
        for (int i = 0; i < order.length; i++) order[i] = i;
        // The first tip is random from the start rather than the first array entry.
        shuffle(order);
        this.cursor = 0;
    }

    /** True when no tips are loaded &mdash; the banner then paints nothing. */
    public boolean isEmpty() { return tips.length == 0; }

    /** Simple in-place Fisher-Yates shuffle. */
    private void shuffle(int[] a) {
        for (int i = a.length - 1; i > 0; i--) {
            // Picks j from 0 to i inclusive, which gives each ordering the same chance. It uses
            // the injected Random, so a seeded Random reproduces the order.
            int j = rng.nextInt(i + 1);
            int t = a[i]; a[i] = a[j]; a[j] = t;
        }
    }

    private Tip currentTip() {
        if (tips.length == 0) return null;
        // Brings an out-of-range cursor back to the start of the order.
        if (cursor < 0 || cursor >= order.length) cursor = 0;
        return tips[order[cursor]];
    }

    /**
     * Moves to the next tip in the shuffled order. Cycles through the whole
     * shuffled list, then reshuffles. The anti-repeat swap keeps the first
     * tip of a new run from being the last tip shown.
     */
    private void advance() {
        if (tips.length == 0) return;
        cursor++;
        if (cursor >= order.length) {
            shuffle(order);
            // After a reshuffle, if the new first tip is the one just shown, it swaps places with
            // the second. This prevents the same tip appearing twice in a row across the
            // reshuffle. With a single tip no swap is possible, so that tip simply repeats.
            if (tips.length >= 2 && order[0] == lastShown) {
                int t = order[0]; order[0] = order[1]; order[1] = t;
            }
            cursor = 0;
        }
        // Records the tip now showing, so the next reshuffle can avoid repeating it.
        lastShown = order[cursor];
    }

    /** Picks a per-char delay in [min,max]. */
    private long pickCharDelay() {
        // The delay range is inclusive at both ends: 95 - 60 + 1 = 36 values, so delays run from
        // 60 to 95 ms.
        long span = CHAR_DELAY_MAX_MS - CHAR_DELAY_MIN_MS + 1;
        if (span <= 0) return CHAR_DELAY_MIN_MS;
        return CHAR_DELAY_MIN_MS + rng.nextInt((int) span);
    }

    /**
     * Paints the banner into {@code (x, y) size (w, h)}. Does nothing when
     * {@link #isEmpty()} or when {@code w/h} are below a sensible minimum.
     */
    public void render(UiCanvas canvas, int x, int y, int w, int h) {
        if (tips.length == 0) return;
        // Too small a rect draws nothing, and the tip timer does not advance.
        if (w <= 16 || h <= 0) return;

        long now = System.currentTimeMillis();

        // First call latches the clock for the initial tip.
        if (phraseStartMs == 0) {
            phraseStartMs = now;
            // Records the very first tip for the anti-repeat check.
            if (lastShown < 0) lastShown = order[cursor];
            currentCharDelayMs = pickCharDelay();
            currentPhraseDurationMs = computeDuration(currentTip(), currentCharDelayMs);
        } else if (now - phraseStartMs >= currentPhraseDurationMs) {
            advance();
            phraseStartMs = now;
            currentCharDelayMs = pickCharDelay();
            currentPhraseDurationMs = computeDuration(currentTip(), currentCharDelayMs);
        }
        Tip tip = currentTip();
        // A tip with no characters is still timed through its minimum dwell, but nothing is drawn.
        if (tip == null || tip.spans.length == 0 || tip.totalChars == 0) return;

        long elapsed = now - phraseStartMs;
        // Typing time is the character count times this tip's delay; for example, 40 characters at
        // 80 ms take 3200 ms. Once elapsed reaches it, the line counts as fully typed.
        long typingDurationMs = tip.totalChars * currentCharDelayMs;
        boolean typingDone = elapsed >= typingDurationMs;

        // A one-pixel separator across the full width at the top, drawn before padding and
        // clipping.
        canvas.drawRect(x, y, w, 1, 0xFF555555);

        final int padX = 4;
        final int padTop = 1;
        // Available width is the full width minus 4 px padding on each side. A width of 17 or more
        // passes the first check, but at least 9 px must remain after padding.
        final int AVAILABLE_W = w - padX * 2;
        final int AVAILABLE_H = h - padTop;
        if (AVAILABLE_W <= 8 || AVAILABLE_H <= 0) return;

        // Clipping is always restored by the finally block, even if drawing throws.
        canvas.pushClip(x + padX, y + padTop, AVAILABLE_W, AVAILABLE_H);
        try {
            renderTip(canvas, tip, elapsed, typingDurationMs, typingDone,
                      x + padX, y + padTop, AVAILABLE_W, AVAILABLE_H);
        } finally {
            canvas.popClip();
        }
    }

    /**
     * On-screen window for {@code tip}: the time its line takes to type plus
     * {@link #REST_AFTER_TYPED_MS}, with a {@link #MIN_PHRASE_DURATION_MS} floor.
     */
    private long computeDuration(Tip tip, long charDelayMs) {
        if (tip == null) return MIN_PHRASE_DURATION_MS;
        // Dwell is typing time plus an 8000 ms hold, never below 10000 ms. For example, 50
        // characters at 80 ms give 4000 + 8000 = 12000 ms. 20 characters at 60 ms give 9200 ms,
        // which is raised to 10000 ms. The floor only applies when typing takes under 2000 ms.
        long typing = tip.totalChars * charDelayMs;
        long needed = typing + REST_AFTER_TYPED_MS;
        return Math.max(MIN_PHRASE_DURATION_MS, needed);
    }

    private void renderTip(UiCanvas canvas, Tip tip, long elapsed,
                           long typingDurationMs, boolean typingDone,
                           int x, int y, int w, int h) {
        // Full width of the tip plus room for the widest dot suffix.
        int fullWidth = 0;
        for (Span s : tip.spans) fullWidth += canvas.measureTextWidth(s.text);
        int maxEllipsisW = canvas.measureTextWidth(ELLIPSIS);
        // Fit is judged against the widest "..." suffix. This keeps the row from overflowing once
        // all three dots appear.
        int neededW = fullWidth + maxEllipsisW;
        // Vertically centers one text line. For example, with h 21 and text height 9, text starts
        // at y + 6.
        int centerY = y + (h - canvas.measureTextHeight()) / 2;

        // A tip that fits together with its suffix is drawn inline. Anything wider goes to the
        // truncated path.
        if (neededW <= w) {
            renderInlineFitting(canvas, tip, elapsed, typingDurationMs, typingDone,
                                x, y, w, centerY, neededW);
        } else {
            renderEllipsized(canvas, tip, elapsed, x, y, w, centerY);
        }
    }

    private static final String ELLIPSIS = "...";
    private static final String TRUNCATION_ELLIPSIS = "\u2026";

    /**
     * Inline-fitting path: the whole tip fits in {@code w}; draw spans back-to-back
     * inside a centered row.
     */
    private void renderInlineFitting(UiCanvas canvas, Tip tip, long elapsed,
                                     long typingDurationMs, boolean typingDone,
                                     int x, int y, int w, int centerY, int totalW) {
        // Characters shown so far are elapsed time over the per-character delay, capped at the tip
        // length. For example, 500 ms at 80 ms shows 6 characters. The delay is always at least 60
        // ms, so the division is never by zero.
        int visibleChars = (int) Math.min(tip.totalChars, elapsed / currentCharDelayMs);
        // Clamps to zero when the wall clock steps backwards and elapsed turns negative.
        if (visibleChars < 0) visibleChars = 0;
        String ellSuffix = "";
        if (typingDone) {
            long afterTyped = elapsed - typingDurationMs;
            if (afterTyped < 0) afterTyped = 0;
            // Dot phase cycles every 2100 ms after typing ends. For example, 0–699 ms gives ".",
            // 700–1399 ms gives "..", and 1400–2099 ms gives "...", then it starts over.
            int phase = (int) ((afterTyped / ELLIPSIS_STEP_MS) % 3) + 1;
            ellSuffix = phase == 1 ? "." : (phase == 2 ? ".." : "...");
        }
        // Centers the full row width, including the suffix, so the text does not shift sideways as
        // it types. On overflow it is pinned to the left edge.
        int cx = x + (w - totalW) / 2;
        if (cx < x) cx = x;
        int rem = visibleChars;
        // The dot suffix takes the color of the last span, whether or not that span is visible
        // yet.
        int lastSpanColor = tip.spans[tip.spans.length - 1].color;
        for (Span s : tip.spans) {
            if (rem <= 0) break;
            int len = s.text.length();
            // Empty spans take no characters and draw nothing.
            if (len == 0) continue;
            if (rem >= len) {
                canvas.drawText(s.text, cx, centerY, s.color);
                cx += canvas.measureTextWidth(s.text);
                rem -= len;
            } else {
                String part = s.text.substring(0, rem);
                canvas.drawText(part, cx, centerY, s.color);
                cx += canvas.measureTextWidth(part);
                rem = 0;
                // A span drawn only partly marks the typing front, so later spans stay hidden.
                break;
            }
        }
        if (!ellSuffix.isEmpty()) {
            canvas.drawText(ellSuffix, cx, centerY, lastSpanColor);
        }
    }

    /**
     * Overflow path: cumulative walk + binary search on the running prefix width.
     */
    private void renderEllipsized(UiCanvas canvas, Tip tip, long elapsed,
                                  int x, int y, int w, int centerY) {
        int ellW = canvas.measureTextWidth(TRUNCATION_ELLIPSIS);
        // The budget reserves room for the one-character ellipsis up front. If the row is narrower
        // than the ellipsis itself, nothing is drawn.
        int budget = w - ellW;
        if (budget <= 0) return;
        int[] perSpanCut = new int[tip.spans.length];
        int totalKept = 0;
        StringBuilder accum = new StringBuilder();
        boolean cut = false;
        scan:
        for (int si = 0; si < tip.spans.length; si++) {
            String full = tip.spans[si].text;
            if (full.isEmpty()) {
                perSpanCut[si] = 0;
                continue;
            }
            int prefixW = accum.length();
            int lo = 0, hi = full.length();
            int bestK = 0;
            // Binary search for the largest prefix length of this span that still fits the budget.
            // The measured string includes the text kept from earlier spans, so it finds the total
            // width, not just this span's. It relies on width never shrinking as characters are
            // added. Zero is a valid result.
            while (lo <= hi) {
                int mid = (lo + hi) >>> 1;
                int wPrefix;
                if (prefixW == 0) {
                    wPrefix = canvas.measureTextWidth(full.substring(0, mid));
                } else {
                    accum.setLength(prefixW);
                    accum.append(full, 0, mid);
                    wPrefix = canvas.measureTextWidth(accum.toString());
                }
                if (wPrefix <= budget) { bestK = mid; lo = mid + 1; }
                else hi = mid - 1;
            }
            perSpanCut[si] = bestK;
            accum.setLength(prefixW);
            accum.append(full, 0, bestK);
            totalKept += bestK;
            // The first span that does not fit completely ends the scan. Later spans keep nothing,
            // and the truncation ellipsis is shown after the cut.
            if (bestK < full.length()) {
                cut = true;
                for (int sj = si + 1; sj < tip.spans.length; sj++) perSpanCut[sj] = 0;
                break scan;
            }
        }
        // Not even one character fits beside the ellipsis, so the row stays empty.
        if (totalKept == 0) return;
        // Width the kept prefix actually needs.
        int keptW = canvas.measureTextWidth(accum.toString()) + ellW;
        // Centers on the kept prefix plus ellipsis, not the full tip.
        int cx = x + Math.max(0, (w - keptW) / 2);
        int visibleChars = (int) Math.min(totalKept, elapsed / currentCharDelayMs);
        if (visibleChars < 0) visibleChars = 0;
        int rem = visibleChars;
        int lastSpanColor = tip.spans[tip.spans.length - 1].color;
        int drawn = 0;
        for (int si = 0; si < tip.spans.length; si++) {
            int cap = perSpanCut[si];
            if (cap == 0) continue;
            if (rem <= 0) break;
            int take = (rem >= cap) ? cap : rem;
            String part = tip.spans[si].text.substring(0, take);
            canvas.drawText(part, cx, centerY, tip.spans[si].color);
            cx += canvas.measureTextWidth(part);
            rem -= take;
            drawn += take;
            // Typing stopped partway through this span, so later spans are not drawn yet.
            if (take < cap) break;
        }
        // The truncation mark appears only when text was actually cut and every kept character has
        // been typed. If all spans fit the budget and only the wider "..." suffix pushed the tip
        // into this path, no mark is drawn.
        if (cut && drawn >= totalKept) canvas.drawText(TRUNCATION_ELLIPSIS, cx, centerY, lastSpanColor);
    }

    // ------------------------------------------------------------------
    // Default tip pool. Each tip is parsed into spans: plain text in the
    // neutral color, {@code *text*} runs in the accent color.

    private static final int TEXT_COLOR = 0xFFFFFFFF;
    private static final int ACCENT_COLOR = 0xFF26C6DA;

    public static final Tip[] DEFAULT_TIPS = buildDefaultTips();

    private static Tip[] buildDefaultTips() {
        List<Tip> out = new ArrayList<>();
        out.add(tip("Самый большой страх — *написать первым*. Но как тогда ещё найти друга?"));
        out.add(tip("Если кто-то обижает — *жалуйся*, мы разберёмся."));
        out.add(tip("*Доброе слово* делает день лучше — попробуй сегодня."));
        out.add(tip("Нашёл интересного игрока? *Добавь в друзья*"));
        out.add(tip("*Лучшие друзья* появляются у тех, кто не боится начать диалог."));
        out.add(tip("*Меню мода* в мире открывается клавишей Ё или ~."));
        out.add(tip("*Push-уведомления* можно отключить в настройках."));
        out.add(tip("Не делись личными данными. *Никогда*"));
        out.add(tip("*Каталог игроков* — ищи людей по версиям и любимым модам."));
        out.add(tip("*Лента новостей* живёт в отдельной вкладке — заглядывай туда."));
        out.add(tip("Список друзей всегда *под рукой* — на сервере и в одиночке."));
        out.add(tip("Получил неприятное сообщение? *Жалоба + блок* — проблема решена."));
        out.add(tip("*Уважение* — пропуск в любое сообщество."));
        out.add(tip("Не уверен что писать? Спроси о *любимых модах*. Беспроигрышно."));
        out.add(tip("*Безопасность* — главное. Если что-то странное, шли жалобу."));
        out.add(tip("Найди *единомышленников* — каталог открыт для всех."));
        out.add(tip("*Не давай личные данные* незнакомцам в чате. Серьёзно."));
        out.add(tip("*Дружба* в Minecraft — это не миф, она реальная."));
        out.add(tip("*Друзья и сообщения* синхронизируются между всеми версиями Mайнкрафт."));
        out.add(tip("Мешают эти фразы? Просто *отключи* их в настройках."));
        out.add(tip("Лучшая защита от токсиков — кнопка *«Заблокировать»*."));
        out.add(tip("*Ё / ~* — горячая клавиша мода. Запомни, пригодится."));
        out.add(tip("*Хорошее настроение* передаётся через текст. Попробуй."));
        out.add(tip("*Друзья В сети* видны в твоей вкладке «Друзья»."));
        out.add(tip("*Лента новостей* — там всё, что важно знать о моде."));
        out.add(tip("*Будь честен* — и тогда всё будет под силу."));
        out.add(tip("*Жалоба анонимна* — никто не узнает, что писал именно ты."));
        out.add(tip("*Поддержка PortalFriends* всегда отвечает на жалобы."));
        out.add(tip("*Открой профиль* игрока и узнай о нём больше — это легко."));
        out.add(tip("Конфликт? *Не отвечай эмоциями* — лучше блок и жалоба."));
        out.add(tip("*Push можно отключить* в настройках, если мешает."));
        out.add(tip("*Звук push* отключается отдельно. Всё в настройках."));
        out.add(tip("*Каталог обновляется* в реальном времени."));
        out.add(tip("*Один аккаунт = один игрок.* Мульти-аккаунты запрещены."));
        out.add(tip("*Уведомления о заявках* приходят мгновенно."));
        out.add(tip("*Будь собой* — это лучшая версия в любом сообществе."));
        out.add(tip("Хорошие моды — это не только техника. *Хорошие люди* тоже."));
        out.add(tip("*Заявка в друзья* — первый шаг. Сделай его."));
        out.add(tip("*Сообщение прочитано* — синяя галочка покажет, что друг видел."));
        out.add(tip("*Не молчи*, если тебя обидели. Мы за тебя."));
        out.add(tip("*Любимый мод* как тема для знакомства — отлично работает."));
        out.add(tip("*В каталоге совместимость зелёного цвета* — игроки именно из твоего модпака."));
        out.add(tip("*Один клик — друг найден.* Не упускай возможности."));
        out.add(tip("*Открытость* — двигатель сообщества. Будь открыт к новому."));
        out.add(tip("*Помоги новичку* — запомнит и скажет спасибо."));
        out.add(tip("*PortalFriends* — твоя личная соцсеть прямо в Minecraft."));
        out.add(tip("Не нашёл с кем поговорить? *Полистай каталог* — точно кого-нибудь найдёшь."));
        out.add(tip("Один разговор может стать началом *крепкой дружбы*"));
        out.add(tip("Не бойся писать первым — здесь *все ищут компанию*"));
        out.add(tip("Искать ещё легче с помощью *расширенных фильтров*"));
        out.add(tip("Адекватность важнее опыта — *будь вежлив* с другими"));
        out.add(tip("Уведомления имеют *приятный звук* — ты не пропустишь важное"));
        out.add(tip("Даже опытный игрок когда-то *впервые запустил игру*"));
        out.add(tip("Делись опытом — это укрепляет *дружеские связи*"));
        out.add(tip("Приветливое комьюнити начинается с *тебя самого*"));
        out.add(tip("Совместные *общие интересы* крепче любой брони"));
        out.add(tip("*Не бойся отказа* — кто-то обязательно ответит"));
        out.add(tip("Нашёл баг? — *оставь заявку*, сделаем мод лучше"));
        out.add(tip("У тебя есть идея? — *оставь заявку*, сделаем мод лучше"));
        out.add(tip("Общие моды — отличный *повод написать* и познакомиться"));
        out.add(tip("*Жалоба* — это не ябедничество, это защита сообщества"));
        out.add(tip("Первое правило выживания — *не копай прямо под себя*"));
        out.add(tip("Самый страшный звук в шахте — тихое *шипение* за спиной"));
        out.add(tip("В первую ночь *коробка из земли* кажется лучшим дворцом"));
        out.add(tip("Твой прирученный волк всё ещё верно *ждёт тебя* дома"));
        out.add(tip("*Алмазы* почему-то всегда прячутся рядом с лавой"));
        out.add(tip("Твоя кошка обязательно усядется на *самый нужный* сундук"));
        out.add(tip("Главное в Крае — *не смотреть в глаза* местным жителям"));
        out.add(tip("Внезапно упавший *гравий* ломал планы лучшим шахтёрам"));
        out.add(tip("Пиглины станут *добрее* если надеть золотые ботинки"));
        out.add(tip("Меткости *скелетов* позавидует любой снайпер"));
        out.add(tip("Для идеальной крыши всегда не хватает *одного блока*"));
        out.add(tip("Задумчивое *мычание* жителей предвещает выгодные торги"));
        out.add(tip("Стук зомби в деревянную дверь знатно *пугает* новичков"));
        out.add(tip("Логика *редстоуна* подвластна лишь самым терпеливым"));
        out.add(tip("Добыча *обсидиана* учит истинному терпению в игре"));
        out.add(tip("Отбить шар *гаста* простым мечом — искусство выживания"));
        out.add(tip("Бросать *мусор в лаву* весело пока не выкинешь свою кирку"));
        out.add(tip("*Настоящий друг* поделится последним куском хлеба в пещере"));
        out.add(tip("Совместные *приключения* запоминаются ярче любых сокровищ"));
        out.add(tip("*Общие воспоминания* крепче любых алмазных доспехов"));
        out.add(tip("Иногда молчание с другом *ценнее тысячи слов*"));
        out.add(tip("*Искренность* — фундамент крепкой дружбы"));
        out.add(tip("*Поддержка друга* помогает встать после любого падения"));
        out.add(tip("*Вместе веселее* строить, исследовать и выживать"));
        out.add(tip("*Прощение* — это то, что отличает знакомых от друзей"));
        out.add(tip("Иногда друг нужен просто чтобы *выслушать*"));
        out.add(tip("*Смех с другом* лечит лучше любого зелья"));
        out.add(tip("*Взаимопомощь* превращает трудности в совместные победы"));
        out.add(tip("Друг — это тот, с кем *комфортно молчать*"));
        out.add(tip("*Общие цели* сближают быстрее общих интересов"));
        out.add(tip("Друзья превращают *рутину в приключение*"));
        out.add(tip("*Компромисс* — искусство, которым владеют не многие"));
        out.add(tip("*Общие шутки* понятны только вам двоим — это прекрасно"));
        out.add(tip("Друзья помогают *найти себя* в этом огромном мире"));
        out.add(tip("Самое ценное в игре — *это люди* по ту сторону экрана"));
        out.add(tip("Написать короткое письмо в *книге с пером* — очень романтично"));
        out.add(tip("Общий склад ресурсов — символ *высшего игрового доверия*"));
        out.add(tip("Строить *мосты* навстречу друг другу можно не только в игре"));
        out.add(tip("Связанные кровати в одном доме *говорят о многом*"));
        out.add(tip("Друг без раздумий прыгнет в портал *за тобой следом*"));
        out.add(tip("Совместные скриншоты хранят память о *лучших приключениях*"));
        out.add(tip("Дружба проверяется случайно вылитой *лавой* на базу"));
        return out.toArray(new Tip[0]);
    }

    /**
     * Parses a tip string — plain text with optional {@code *accent*} runs —
     * into a {@link Tip} of contiguous color spans. Plain text uses
     * {@link #TEXT_COLOR}; {@code *accent*} runs use {@link #ACCENT_COLOR}.
     * Markers are stripped; empty markers are dropped, and an unmatched
     * {@code *} is kept as plain text.
     *
     * Trailing sentence punctuation and whitespace are stripped, since the
     * banner appends its own animated dots.
     */
    private static Tip tip(String src) {
        if (src == null || src.isEmpty()) return new Tip();
        // Strip any trailing run of . ! ? : … and spaces/tabs.
        int end = src.length();
        // Trailing ". ! ? : …" characters, spaces and tabs are stripped in any mix, because the
        // banner adds its own dots. For example, "Try it!! " becomes "Try it".
        while (end > 0) {
            char c = src.charAt(end - 1);
            if (c == '.' || c == '!' || c == '?' || c == ':' || c == '…') end--;
            else if (c == ' ' || c == '\t') end--;
            else break;
        }
        // A source made only of punctuation and spaces yields an empty tip.
        if (end == 0) return new Tip();
        if (end < src.length()) src = src.substring(0, end);
        List<Span> spans = new ArrayList<>();
        final int len = src.length();
        int i = 0;
        while (i < len) {
            int a = src.indexOf('*', i);
            if (a < 0) { spans.add(new Span(src.substring(i), TEXT_COLOR)); break; }
            if (a > i) spans.add(new Span(src.substring(i, a), TEXT_COLOR));
            int b = src.indexOf('*', a + 1);
            // An unmatched '*' is kept, with the rest of the text, as plain text.
            if (b < 0) { spans.add(new Span(src.substring(a), TEXT_COLOR)); break; }
            // An empty "**" pair makes no span. For example, "a *b* c" gives "a " plain, "b"
            // accent, " c" plain.
            if (b > a + 1) spans.add(new Span(src.substring(a + 1, b), ACCENT_COLOR));
            i = b + 1;
        }
        return new Tip(spans.toArray(new Span[0]));
    }
}
