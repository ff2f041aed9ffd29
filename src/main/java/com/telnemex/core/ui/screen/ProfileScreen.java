/*
 * Shows a modal profile card for one target user and handles its input. open() resets the
 * per-target state and starts a background thread that fetches the profile over HTTP. The thread
 * only parks the result in pendingProfile, and render() moves it into profile at the start of the
 * next frame. render() lays the card out top to bottom with a running y cursor and stores button,
 * list and scrollbar bounds in fields. onInput() hit-tests against those stored bounds, so clicks
 * always match the last drawn frame; the action button reports to a ProfileListener and updates
 * relation locally.
 */
package com.telnemex.core.ui.screen;

import com.telnemex.core.bridge.InputEvent;
import com.telnemex.core.bridge.UiCanvas;
import com.telnemex.core.network.HttpClient;
import com.telnemex.core.ui.widget.ButtonStyle;
import com.telnemex.core.ui.widget.Widget;
import com.telnemex.protocol.ProtocolConstants;
import com.telnemex.protocol.dto.InstalledMod;
import com.telnemex.protocol.dto.UserProfile;
import com.telnemex.protocol.enums.CompatCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Полноэкранная модалка с карточкой профиля друга/игрока.
 *
 * <p>Ленивая подгрузка: при показе {@link #open(long, long, Relation)} стартует
 * фоновый GET {@code /v1/users/{uid}/profile}. Пока ответ не пришёл,
 * показывается «Загрузка...».
 *
 * <p>Кнопки действий меняются в зависимости от {@link Relation}:
 * <ul>
 *   <li>NONE — "Добавить в друзья"</li>
 *   <li>OUTGOING_PENDING — "Запрос отправлен" (серый, неактивный)</li>
 *   <li>FRIEND — красная "Удалить из друзей"</li>
 *   <li>BLOCKED_BY_ME — "Разблокировать"</li>
 * </ul>
 * Клик вызывает соответствующий метод {@link ProfileListener}.
 */
public class ProfileScreen extends Widget {

    /** Текущий «мой» отношение target к пользователю. */
    public enum Relation {
        /**
         * The action button in render() and its click handler in onInput() both switch on these
         * values. OUTGOING_PENDING gets a disabled button, and a click on it changes nothing.
         */
        NONE,
        OUTGOING_PENDING,
        FRIEND,
        BLOCKED_BY_ME
    }

    /** Слушатель кликов в карточке. */
    public interface ProfileListener {
        /**
         * Called both from the close icon and from Escape when no diff modal is open. Nothing in
         * this class calls setVisible(false), so hiding the card after this call is up to the
         * listener.
         */
        void onClose();
        /**
         * Receives targetUserId. Right after this call onInput switches relation to
         * OUTGOING_PENDING without waiting for any reply.
         */
        void onAddFriend(long userId);
        void onRemoveFriend(long userId);
        void onUnblock(long userId);
    }

    private final HttpClient httpClient;
    private ProfileListener listener;

    private long targetUserId;
    private long selfUserId;
    /**
     * open() and setRelation() replace null with NONE, so the switches in render() and onInput()
     * never see null.
     */
    private Relation relation = Relation.NONE;

    /**
     * Момент открытия окна — от него считается плавное появление
     * (fade-in за {@link #FADE_IN_MS} мс).
     */
    private long shownAtMs;
    private static final long FADE_IN_MS = 160L;

    /** Полные данные ответа profile API. {@code null} пока грузится. */
    private volatile UserProfile profile;
    /**
     * Последние прилетевшие данные — отложены до следующего render(),
     * где {@link #profile} обновляется.
     */
    private volatile UserProfile pendingProfile;
    /**
     * Set to true by loadProfile(), and cleared by the worker of the current generation whether
     * the request succeeded or failed.
     */
    private volatile boolean loading;
    /** Загрузка профиля завершилась ошибкой. */
    private volatile boolean loadFailed;
    /** Номер текущего запроса профиля; ответы прежних запросов отбрасываются. */
    private volatile long loadGeneration;

    /** Раскрыт ли список установленных модов? */
    private boolean modsExpanded = false;
    /** Прокрутка списка модов, px. */
    private int modsScroll = 0;
    /** Открыта ли модалка с различиями? */
    private volatile boolean diffModalOpen = false;

    //  Bounds, рассчитанные во время рендера для hit-test при клике.
    private int closeX, closeY;
    /**
     * A value of -1 in an X field marks the button as absent for this frame, and onInput skips it.
     */
    private int modsBtnX, modsBtnY, modsBtnW, modsBtnH;
    private int diffBtnX, diffBtnY, diffBtnW, diffBtnH;
    private int actionBtnX, actionBtnY, actionBtnW, actionBtnH;

    /**
     * Set to -1 whenever the diff modal is not drawn, so its close button cannot be hit.
     */
    private int diffCloseX, diffCloseY;

    // Видимая область списка модов в текущем кадре (для drag скроллбара).
    private int modsListX, modsListY, modsListW, modsListH;
    private int modsSbX, modsSbY, modsSbW, modsSbH;
    private int modsThumbY, modsThumbH;
    private int modsMaxScroll;
    /**
     * Set when a click lands on the thumb and cleared on mouse release. While it is true, drag
     * events move the list and render() paints the thumb in the accent colour.
     */
    private boolean modsDraggingThumb;
    /**
     * Distance from the thumb top to the pointer at press time. Subtracting it during the drag
     * keeps the thumb from jumping so that its top sits under the cursor.
     */
    private int modsDragGrabOffset;
    /**
     * Extra pixels left of the 4px scrollbar that still count as a hit; on the right the zone
     * extends only 2px.
     */
    private static final int MODS_SB_HIT = 6;

    public ProfileScreen(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /** Открыть профиль target. Стартует загрузку в фоне. */
    public void open(long userId, long selfUserId, Relation initialRelation) {
        this.targetUserId = userId;
        this.selfUserId = selfUserId;
        // Null falls back to NONE, the same as in setRelation().
        this.relation = initialRelation != null ? initialRelation : Relation.NONE;
        // Clearing both slots makes render() show the loading text until the response for the new
        // target arrives.
        this.profile = null;
        this.pendingProfile = null;
        this.modsExpanded = false;
        this.modsScroll = 0;
        this.diffModalOpen = false;
        this.loadFailed = false;
        // Start of the fade-in that render() computes from the current time.
        this.shownAtMs = System.currentTimeMillis();
        this.setVisible(true);
        // Must run after targetUserId is set, because loadProfile() captures it for the request
        // URL.
        loadProfile();
    }

    public void setListener(ProfileListener newListener) {
        // May be null; every call site in onInput checks for that.
        this.listener = newListener;
    }

    public long getTargetUserId() {
        return targetUserId;
    }

    public void setRelation(Relation newRelation) {
        // Null falls back to NONE, the same as in open().
        this.relation = newRelation != null ? newRelation : Relation.NONE;
    }

    public Relation getRelation() {
        return relation;
    }

    /**
     * Обновляет статус онлайн у target — и в показанных данных, и в
     * ещё не применённых — не дожидаясь нового ответа profile API.
     *
     * <p>Мы меняем значение прямо в живом поле {@link #profile}; на
     * ближайшем render() оно подхватится.
     */
    public void setPresence(long userId, boolean online) {
        // Each volatile field is read once into a local so that the null check, the id check and
        // the update all act on the same object.
        UserProfile currentProfile = this.profile;
        if (currentProfile != null && currentProfile.getUserId() == userId) {
            currentProfile.setOnline(online);
        }
        // The response may already have arrived but not yet been moved into profile by render().
        // Updating only profile would lose the change when render() swaps pendingProfile in.
        UserProfile pending = this.pendingProfile;
        if (pending != null && pending.getUserId() == userId) {
            pending.setOnline(online);
        }
    }

    // -----------------  Network  -----------------

    private void loadProfile() {
        this.loading = true;
        this.loadFailed = false;
        // The id is captured now, so a later open() cannot change which URL this worker requests.
        final long id = targetUserId;
        // Each call gets a new generation number. A worker from an earlier open() sees a mismatch
        // and writes nothing, so a slow old response cannot overwrite the current target.
        final long gen = ++loadGeneration;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // For example, id 42 requests "/v1/users/42/profile" and maps the body to
                    // UserProfile.
                    UserProfile resp = httpClient.get("/v1/users/" + id + "/profile", UserProfile.class);
                    if (gen == loadGeneration) ProfileScreen.this.pendingProfile = resp;
                } catch (IOException e) {
                    if (gen == loadGeneration) ProfileScreen.this.loadFailed = true;
                }
                // Runs after both success and IOException, as long as no newer load has started.
                if (gen == loadGeneration) ProfileScreen.this.loading = false;
            }
        }).start();
    }

    // -----------------  Rendering  -----------------

    @Override
    public void render(UiCanvas canvas) {
        // A hidden widget draws nothing.
        if (!visible) return;
        // The worker never writes profile itself. The handoff happens here, at frame start, so the
        // whole frame draws from one object.
        if (pendingProfile != null) {
            this.profile = pendingProfile;
            this.pendingProfile = null;
        }
        // fade-in за FADE_IN_MS мс с момента open(). Множитель alpha
        // применяется единой функцией fadeAlpha — так одинаково для
        // всех примитивов.
        float fade = com.telnemex.core.ui.animation.Easing.fadeProgress(
                System.currentTimeMillis() - shownAtMs, FADE_IN_MS);
        int sw = canvas.screenWidth();
        int sh = canvas.screenHeight();
        // Full-screen dim backdrop behind the card.
        canvas.drawRect(0, 0, sw, sh,
                com.telnemex.core.ui.animation.Easing.fadeAlpha(0xAA000000, fade));

        // The widget's own size is used when it is set, otherwise 260x240, and it is capped at the
        // screen size minus 16 so at least 8px of margin remains. Example: with width 0 and a
        // 200px screen, pw = min(260, 184) = 184 and px = (200 - 184) / 2 = 8.
        int pw = Math.min(width > 0 ? width : 260, sw - 16);
        int ph = Math.min(height > 0 ? height : 240, sh - 16);
        int px = (sw - pw) / 2;
        int py = (sh - ph) / 2;

        // Карточка с тенью, скруглёнными углами и рамкой.
        canvas.drawShadow(px, py, pw, ph, 3);
        // Only the backdrop, the card fill and the frame use the fade multiplier; text, icons and
        // buttons are drawn at full alpha.
        canvas.drawRoundedRect(px, py, pw, ph, 3,
                com.telnemex.core.ui.animation.Easing.fadeAlpha(0xFF2B2B2B, fade));
        canvas.drawFrame(px, py, pw, ph,
                com.telnemex.core.ui.animation.Easing.fadeAlpha(0xFF555555, fade), 1);

        int pad = 8;
        int textH = canvas.measureTextHeight();

        // Кнопка закрытия — стилизованная вектором close.
        int closeSize = 12;
        // A 12px square placed 4px inside the top-right corner. onInput hit-tests it with its own
        // cs = 12, so both sizes have to change together.
        closeX = px + pw - closeSize - 4;
        closeY = py + 4;
        ButtonStyle.drawBackground(canvas, closeX, closeY, closeSize, closeSize, 0xFF3C3C3C, 0L);
        // The 8px icon is centred with an offset of (12 - 8) / 2 = 2.
        canvas.drawIcon("close", closeX + (closeSize - 8) / 2, closeY + (closeSize - 8) / 2, 8, 0xFFFFFFFF);

        String title = "Профиль";
        canvas.drawText(title, px + pad, py + pad, 0xFF26C6DA);

        // The running y cursor starts below the title; each text row then advances it by textH +
        // 4.
        int cy = py + pad + textH + 6;
        if (profile == null) {
            // The same spot serves both the loading and the failure state. Only loadFailed tells
            // them apart, because profile stays null in both.
            String msg = loadFailed ? "Не удалось загрузить профиль" : "Загрузка...";
            int mw = canvas.measureTextWidth(msg);
            canvas.drawText(msg, px + (pw - mw) / 2, py + ph / 2, 0xFFAAAAAA);
            // Данных нет — отключаем hit-зоны кнопок.
            diffBtnX = actionBtnX = modsBtnX = -1;
            return;
        }

        // Ник + discriminator + цветная точка статуса (онлайн/нет).
        int nameX = px + pad;
        canvas.drawText(profile.getName(), nameX, cy, 0xFFFFFFFF);
        int nameW = canvas.measureTextWidth(profile.getName());
        // The suffix may be empty. Its measured width is still added at 240, so the dot sits 6px
        // after the name when there is no suffix.
        String disc = ProtocolConstants.formatDiscriminatorSuffix(profile.getDiscriminator());
        if (!disc.isEmpty()) {
            canvas.drawText(disc, nameX + nameW + 2, cy, 0xFF888888);
        }
        int discW = canvas.measureTextWidth(disc);
        int onlineIconX = nameX + nameW + discW + 6;
        int onlineIconSize = 8;
        // The 8px dot is centred on the text row with (textH - 8) / 2; it is green when online and
        // grey when offline.
        canvas.drawIcon("online_dot", onlineIconX, cy + (textH - onlineIconSize) / 2,
                onlineIconSize,
                profile.isOnline() ? 0xFF66BB6A : 0xFF888888);
        cy += textH + 4;

        String onlineLine = profile.isOnline() ? "В сети" : "Не в сети";
        canvas.drawText(onlineLine, px + pad, cy, profile.isOnline() ? 0xFF66BB6A : 0xFF888888);
        cy += textH + 4;

        // Совместимость: цветная точка + подпись соответствующего уровня.
        int dotSize = 6;
        // compatColor() and compatLabel() parse the same code, so the dot and its caption always
        // share a colour.
        int compatColor = compatColor(profile.getCompatCode());
        // The icon is drawn at dotSize + 2 = 8px, and the caption starts dotSize + 8 = 14px to the
        // right of the row start.
        canvas.drawIcon("compat_dot", px + pad, cy + (textH - dotSize) / 2,
                dotSize + 2, compatColor);
        String compatLabelText = compatLabel(profile.getCompatCode());
        canvas.drawText(compatLabelText, px + pad + dotSize + 8, cy, compatColor);
        cy += textH + 4;

        // Статус модпака — без loader/mc показываем "модпак не загружен",
        // иначе "Forge 1.20.1 (47.2.0)" и количество модов.
        boolean hasLoader = profile.getLoaderType() != null && !profile.getLoaderType().isEmpty();
        boolean hasMc = profile.getMcVersion() != null && !profile.getMcVersion().isEmpty();
        // Only when both values are missing is the placeholder drawn, and then the mod count row
        // is skipped too.
        if (!hasLoader && !hasMc) {
            canvas.drawText("Модпак не загружен", px + pad, cy, 0xFFFFD54F);
            cy += textH + 4;
        } else {
            // A single missing value becomes "?". For example, loader "X" with no game version and
            // loader version "2" gives "X ?  (2)".
            String mcLine = (hasLoader ? profile.getLoaderType() : "?") + " "
                    + (hasMc ? profile.getMcVersion() : "?");
            if (profile.getLoaderVersion() != null && !profile.getLoaderVersion().isEmpty()) {
                mcLine += "  (" + profile.getLoaderVersion() + ")";
            }
            canvas.drawText(mcLine, px + pad, cy, 0xFFAAAAAA);
            cy += textH + 4;
            // The count comes from getModCount(), not from the size of the mods list.
            String modsCountLine = "Модов: " + profile.getModCount();
            canvas.drawText(modsCountLine, px + pad, cy, 0xFFAAAAAA);
            cy += textH + 4;
        }

        // Версия мода — под модпаком.
        cy = drawModVersionBadge(canvas, px + pad, cy, textH);

        // Бейдж лицензии — только для 1 (лицензия) и 2 (пиратка).
        int licenseType = profile.getLicenseType();
        // Other values draw no row and leave cy unchanged.
        if (licenseType == 1 || licenseType == 2) {
            String licenseLabel = licenseType == 1 ? "Лицензия" : "Пиратка";
            int licenseColor = licenseType == 1 ? 0xFF66BB6A : 0xFFFFD54F;
            canvas.drawText(licenseLabel, px + pad, cy, licenseColor);
            cy += textH + 4;
        }

        // Extra gap before the button row.
        cy += 4;

        // Кнопка "Все моды" / "Скрыть моды".
        String modsBtnLabel = modsExpanded ? "Скрыть моды" : "Все моды";
        // Button width is the label plus 10px on each side. The label toggles, so the width
        // changes with modsExpanded. The button is drawn even when there are no mods, but onInput
        // only toggles a non-empty list.
        int modsLabelW = canvas.measureTextWidth(modsBtnLabel);
        modsBtnW = modsLabelW + 20;
        modsBtnH = 20;
        modsBtnX = px + pad;
        modsBtnY = cy;
        ButtonStyle.drawBackground(canvas, modsBtnX, modsBtnY, modsBtnW, modsBtnH, 0xFF3C3C3C, 0L);
        canvas.drawFrame(modsBtnX, modsBtnY, modsBtnW, modsBtnH, 0xFF555555, 1);
        canvas.drawText(modsBtnLabel,
                modsBtnX + (modsBtnW - modsLabelW) / 2,
                modsBtnY + (modsBtnH - textH) / 2, 0xFFFFFFFF);

        // Кнопка "В чём разница?" — видна если есть флаги отличий.
        List<String> diffs = profile.getDifferences();
        // A null or empty list hides the button and turns off its hit zone at 331.
        boolean hasDiffs = diffs != null && !diffs.isEmpty();
        if (hasDiffs) {
            String diffBtnLabel = "В чём разница?";
            int diffLabelW = canvas.measureTextWidth(diffBtnLabel);
            diffBtnW = diffLabelW + 20;
            diffBtnH = 20;
            // Placed 6px right of the mods button on the same row.
            diffBtnX = modsBtnX + modsBtnW + 6;
            diffBtnY = cy;
            // Если не помещается на одной строке — переносим на следующую.
            if (diffBtnX + diffBtnW > px + pw - pad) {
                // Moves to the start of the next row when the right edge would pass the card's
                // inner edge. Example: px 0, pw 184 gives a limit of 176; with the mods button at
                // x 8 and width 80, the diff button at 94 with width 100 ends at 194, so it drops
                // to x 8, y cy + 24.
                diffBtnX = px + pad;
                diffBtnY = cy + modsBtnH + 4;
            }
            ButtonStyle.drawBackground(canvas, diffBtnX, diffBtnY, diffBtnW, diffBtnH, 0xFF3C3C3C, 0L);
            canvas.drawFrame(diffBtnX, diffBtnY, diffBtnW, diffBtnH, 0xFF555555, 1);
            canvas.drawText(diffBtnLabel,
                    diffBtnX + (diffBtnW - diffLabelW) / 2,
                    diffBtnY + (diffBtnH - textH) / 2, 0xFF26C6DA);
            int bottomOfDiffRow = diffBtnY + diffBtnH;
            // cy moves below whichever row is lower, the mods row or the wrapped diff row, plus a
            // 6px gap.
            cy = Math.max(cy + modsBtnH, bottomOfDiffRow) + 6;
        } else {
            diffBtnX = -1;
            cy += modsBtnH + 6;
        }

        // Зона нижней кнопки действия + отступ от неё до конца карточки.
        // Список модов оставляет это место снизу.
        int actionBtnReservedH = 20 + pad;  // высота pad сверху, 20 сама кнопка
        // Bottom limit for the mod list, leaving room for the action button and a pad above and
        // below it. Example: py 8, ph 240, pad 8 gives 8 + 240 - 28 - 8 = 212.
        int listBottom = py + ph - actionBtnReservedH - pad;

        // Список модов (если раскрыт) — прокручиваемая область + скроллбар.
        if (modsExpanded && profile.getMods() != null) {
            int listY = cy;
            int listH = listBottom - listY;
            // When 10px or less is left, no list is drawn and the scroll geometry is zeroed, which
            // disables the scrollbar in onInput.
            if (listH > 10) {
                int listX = px + pad;
                int listW = pw - pad * 2;
                canvas.drawRoundedRect(listX, listY, listW, listH, 3, 0xFF252525);
                canvas.drawFrame(listX, listY, listW, listH, 0xFF555555, 1);
                // barrier по scissor — длинные строки не вылезают за рамку
                canvas.pushClip(listX, listY, listW, listH);
                int rowH = textH + 2;
                List<InstalledMod> mods = profile.getMods();
                int totalRows = mods.size();
                // Небольшой запас снизу (+4px), чтобы последняя строка
                // не налезла на рамку.
                int maxScroll = Math.max(0, totalRows * rowH - listH + 4);
                // Clamping here also covers a list that got shorter or a scroll value left over
                // from the wheel. Example: 20 mods with textH 9 give rowH 11 and 220px of rows;
                // with listH 100, maxScroll = 220 - 100 + 4 = 124.
                if (modsScroll > maxScroll) modsScroll = maxScroll;
                if (modsScroll < 0) modsScroll = 0;
                // Every row is drawn and shifted up by the scroll amount; the clip pushed above
                // hides the rows outside the frame.
                int mcy = listY + 2 - modsScroll;
                for (int i = 0; i < totalRows; i++) {
                    InstalledMod m = mods.get(i);
                    // Each row shows the mod id and version joined by "@".
                    String line = m.getId() + "@" + m.getVer();
                    canvas.drawText(line, listX + 6, mcy, 0xFFFFFFFF);
                    mcy += rowH;
                }
                // Must pair with the pushClip above, or later drawing would stay clipped to the
                // list.
                canvas.popClip();

                // Скроллбар — справа внутри рамки, 4px шириной.
                modsListX = listX; modsListY = listY; modsListW = listW; modsListH = listH;
                modsMaxScroll = maxScroll;
                if (maxScroll > 0) {
                    // A 4px-wide bar placed 2px inside the list's right edge.
                    int sbx = px + pw - pad - 4 - 2;  // 2px отступ от края
                    int trackY = listY + 2;
                    int trackH = listH - 4;
                    // Thumb length is in proportion to the visible share of the content, with a
                    // minimum of 10px. Example: trackH 96, listH 100 and 224px of content give 96
                    // * 100 / 224 = 42.
                    int thumbH = Math.max(10, trackH * listH / (totalRows * rowH + 4));
                    // maxScroll > 0 here, so the division is defined. Continuing the example,
                    // scroll 124 gives trackY + (96 - 42) = trackY + 54, the bottom of the track.
                    int thumbY = trackY + (trackH - thumbH) * modsScroll / maxScroll;
                    canvas.drawRect(sbx, trackY, 4, trackH, 0xFF2B2B2B); // трек
                    int thumbColor = modsDraggingThumb ? 0xFF26C6DA : 0xFF666666;
                    canvas.drawRect(sbx, thumbY, 4, thumbH, thumbColor);
                    modsSbX = sbx; modsSbY = trackY; modsSbW = 4; modsSbH = trackH;
                    modsThumbY = thumbY; modsThumbH = thumbH;
                } else {
                    // A zero thumb height turns off scrollbar clicks in onInput and makes
                    // setModsScrollFromThumbTop() do nothing.
                    modsThumbH = 0;
                }
            } else {
                modsMaxScroll = 0;
                modsThumbH = 0;
            }
        } else {
            modsMaxScroll = 0;
            modsThumbH = 0;
        }

        // Кнопка действия (по центру внизу).
        boolean isSelf = selfUserId > 0 && selfUserId == targetUserId;
        if (!isSelf) {
            String actionLabel;
            int actionBg, actionFg;
            boolean actionEnabled;
            switch (relation) {
                case FRIEND:
                    actionLabel = "Удалить из друзей";
                    actionBg = 0xFFEF5350; actionFg = 0xFFFFFFFF; actionEnabled = true;
                    break;
                case OUTGOING_PENDING:
                    actionLabel = "Запрос отправлен";
                    // Greyed out and disabled. The hit zone is still stored, but onInput's switch
                    // does nothing for this state.
                    actionBg = 0xFF555555; actionFg = 0xFFAAAAAA; actionEnabled = false;
                    break;
                case BLOCKED_BY_ME:
                    actionLabel = "Разблокировать";
                    actionBg = 0xFF555555; actionFg = 0xFFFFFFFF; actionEnabled = true;
                    break;
                case NONE:
                default:
                    actionLabel = "Добавить в друзья";
                    actionBg = 0xFF66BB6A; actionFg = 0xFFFFFFFF; actionEnabled = true;
                    break;
            }
            int actionLabelW = canvas.measureTextWidth(actionLabel);
            // Sized like the other buttons: label plus 20px, 20px tall.
            actionBtnW = actionLabelW + 20;
            actionBtnH = 20;
            actionBtnX = px + (pw - actionBtnW) / 2;
            // Sits pad pixels above the card bottom, inside the space that listBottom kept free.
            actionBtnY = py + ph - actionBtnH - pad;
            if (actionEnabled) {
                // Enabled buttons use ButtonStyle; the disabled one gets a plain rounded rectangle
                // with no hover feedback.
                ButtonStyle.drawBackground(canvas, actionBtnX, actionBtnY, actionBtnW, actionBtnH, actionBg, 0L);
            } else {
                // disabled — без hover feedback (не кликается)
                canvas.drawRoundedRect(actionBtnX, actionBtnY, actionBtnW, actionBtnH, 3, actionBg);
            }
            canvas.drawText(actionLabel,
                    actionBtnX + (actionBtnW - actionLabelW) / 2,
                    actionBtnY + (actionBtnH - textH) / 2, actionFg);
        } else {
            // -1 removes the action button's hit zone on one's own profile.
            actionBtnX = -1;
        }

        // Модалка "В чём разница".
        if (diffModalOpen) renderDiffModal(canvas, sw, sh, textH);
        else diffCloseX = -1;
    }

    /**
     * Подпись под модпаком: "Портал Друзей версия X.Y.Z".
     * Выводим только если {@code mod_version > 0}.
     *
     * @return new cursor-Y для следующей строки.
     */
    private int drawModVersionBadge(UiCanvas canvas, int x, int cy, int textH) {
        // The version is read as packed decimal fields: 10203 gives "1.2.3", and 20015 gives
        // "2.0.15".
        int modVersion = profile.getModVersion();
        // Zero or negative means no row, and the cursor is returned unchanged.
        if (modVersion <= 0) return cy;
        String ver = (modVersion / 10000) + "." + ((modVersion / 100) % 100) + "." + (modVersion % 100);
        String label = "Портал Друзей версия " + ver;
        canvas.drawText(label, x, cy, 0xFF26C6DA);
        return cy + textH + 4;
    }

    /**
     * Модалка с перечислением флагов отличий. Использует локальный
     * перенос по словам/символам, чтобы длинные строки не вылезали
     * за края модалки.
     */
    private void renderDiffModal(UiCanvas canvas, int sw, int sh, int textH) {
        // Guards against the modal being requested before any data is loaded.
        if (profile == null) return;
        List<String> diffs = profile.getDifferences();
        // A null list is treated as empty and shows the single "all match" line.
        if (diffs == null) diffs = new ArrayList<String>();
        // A second dim layer is drawn over the card, which stays visible underneath.
        canvas.drawRect(0, 0, sw, sh, 0xAA000000);
        int pad = 8;
        int lineH = textH + 4;
        String title = "В чём разница?";
        int cs = 12;
        int closeSlot = cs + 8;
        // The width starts from the title plus a 20px slot (12 + 8) for the close button, so the
        // title never runs under it.
        int maxTextW = canvas.measureTextWidth(title) + closeSlot;
        // At least one entry, so the empty case has room for its line.
        String[] prepared = new String[Math.max(1, diffs.size())];
        if (diffs.isEmpty()) {
            prepared[0] = "• Всё совпадает";
        } else {
            for (int i = 0; i < diffs.size(); i++) {
                prepared[i] = "• " + diffLabel(diffs.get(i), profile);
            }
        }
        for (String s : prepared) {
            int w = canvas.measureTextWidth(s);
            if (w > maxTextW) maxTextW = w;
        }
        int maxModalW = Math.max(160, sw - 16);
        // The width fits the widest line plus padding and is then raised to 200 unless the screen
        // cap is smaller. Example: on a 180px screen the cap is 164, so a text width of 100 gives
        // 116, which is raised to min(200, 164) = 164.
        int mw = Math.min(maxModalW, maxTextW + pad * 2);
        if (mw < 200) mw = Math.min(200, maxModalW);

        int textAreaW = mw - pad * 2;
        List<String> wrapped = new ArrayList<String>();
        for (String line : prepared) {
            wrapLine(canvas, line, textAreaW, wrapped);
        }

        // Height is padding, title, an 8px gap, the wrapped lines and an 8px bottom gap, clamped
        // between 90 and screen minus 16. Example: 3 lines with textH 9 give 16 + 9 + 8 + 39 + 8 =
        // 80, raised to 90.
        int mh = pad * 2 + textH + 8 + wrapped.size() * lineH + 8;
        int maxModalH = Math.max(90, sh - 16);
        if (mh < 90) mh = 90;
        if (mh > maxModalH) mh = maxModalH;
        int mx = (sw - mw) / 2;
        int my = (sh - mh) / 2;
        canvas.drawShadow(mx, my, mw, mh, 3);
        canvas.drawRoundedRect(mx, my, mw, mh, 3, 0xFF2B2B2B);
        canvas.drawFrame(mx, my, mw, mh, 0xFF555555, 1);
        // Кнопка закрытия.
        diffCloseX = mx + mw - cs - 4;
        diffCloseY = my + 4;
        ButtonStyle.drawBackground(canvas, diffCloseX, diffCloseY, cs, cs, 0xFF3C3C3C, 0L);
        canvas.drawIcon("close", diffCloseX + (cs - 8) / 2, diffCloseY + (cs - 8) / 2, 8, 0xFFFFFFFF);
        canvas.drawText(title, mx + pad, my + pad, 0xFF26C6DA);
        int ry = my + pad + textH + 8;
        int bottomLimit = my + mh - pad;
        // Green is used only for the "all match" line; real differences are white.
        int color = diffs.isEmpty() ? 0xFF66BB6A : 0xFFFFFFFF;
        for (String line : wrapped) {
            // Lines that do not fit under the clamped height are cut off, because the modal does
            // not scroll.
            if (ry + textH > bottomLimit) break;
            canvas.drawText(line, mx + pad, ry, color);
            ry += lineH;
        }
    }

    /**
     * Разбить {@code line} на несколько строк ≤ {@code maxW}.
     * Сначала по словам; если слово не влезает — режем по символам.
     */
    private static void wrapLine(UiCanvas canvas, String line, int maxW, List<String> out) {
        // Null or empty input still produces one blank line.
        if (line == null || line.isEmpty()) {
            out.add("");
            return;
        }
        // Fast path: a line that already fits is added unchanged.
        if (canvas.measureTextWidth(line) <= maxW) {
            out.add(line);
            return;
        }
        // Splits on single spaces. The empty tokens that repeated spaces produce are skipped at
        // 536, so runs of spaces collapse to one.
        String[] words = line.split(" ");
        StringBuilder cur = new StringBuilder();
        for (String w : words) {
            if (w.isEmpty()) continue;
            // Пробуем добавить слово с пробелом между.
            String trial = cur.length() == 0 ? w : cur.toString() + " " + w;
            if (canvas.measureTextWidth(trial) <= maxW) {
                cur.setLength(0);
                cur.append(trial);
            } else {
                // Не влезло — терминируем текущую строку.
                if (cur.length() > 0) {
                    out.add(cur.toString());
                    cur.setLength(0);
                }
                // Само слово длиннее maxW → режем по символам.
                if (canvas.measureTextWidth(w) > maxW) {
                    StringBuilder chunk = new StringBuilder();
                    for (int i = 0; i < w.length(); i++) {
                        char c = w.charAt(i);
                        String trial2 = chunk.toString() + c;
                        if (canvas.measureTextWidth(trial2) <= maxW) {
                            chunk.append(c);
                        } else {
                            out.add(chunk.toString());
                            chunk.setLength(0);
                            chunk.append(c);
                        }
                    }
                    // The last partial chunk becomes the start of the current line, so the words
                    // after it can join it.
                    if (chunk.length() > 0) cur.append(chunk);
                } else {
                    // The word fits alone and starts a new line.
                    cur.append(w);
                }
            }
        }
        // Flushes the last line being built.
        if (cur.length() > 0) out.add(cur.toString());
    }

    /** Переводит technical code в человекочитаемую строку. */
    private static String diffLabel(String code, UserProfile profile) {
        // A null code yields an empty label.
        if (code == null) return "";
        if ("LOADER_TYPE".equals(code)) {
            // The getters without "My" give the target player's values; a missing value is shown
            // as "?".
            String other = profile.getLoaderType() != null ? profile.getLoaderType() : "?";
            return "Разные Forge/Fabric/Neoforge — у игрока " + other;
        } else if ("LOADER_VERSION".equals(code)) {
            String other = profile.getLoaderVersion() != null ? profile.getLoaderVersion() : "?";
            // The viewer's own loader type, when known, names the label; otherwise a generic label
            // is used.
            String my = profile.getMyLoaderType() != null ? profile.getMyLoaderType() : "";
            String label = !my.isEmpty() ? "Разные версии " + my : "Разные версии Forge/Fabric/Neoforge";
            return label + " — у игрока " + other;
        } else if ("MC_VERSION".equals(code)) {
            String other = profile.getMcVersion() != null ? profile.getMcVersion() : "?";
            return "Разные версии Minecraft — у игрока " + other;
        } else if ("MODS".equals(code)) {
            return "Разные моды";
        } else if ("MOD_VERSIONS".equals(code)) {
            return "Разные версии модов";
        }
        // Unknown codes are shown as they are.
        return code;
    }

    /**
     * Переводит положение верхнего края ползунка в прокрутку списка модов,
     * зажимая его в пределах трека.
     */
    private void setModsScrollFromThumbTop(int thumbTopY) {
        // Only acts when the last frame drew a scrollbar with a thumb and something to scroll.
        if (modsThumbH > 0 && modsMaxScroll > 0 && modsSbH > 0) {
            // The distance the thumb top can travel; a thumb that fills the track cannot move, so
            // the method returns.
            int trackRange = modsSbH - modsThumbH;
            if (trackRange <= 0) return;
            int rel = thumbTopY - modsSbY;
            if (rel < 0) rel = 0;
            if (rel > trackRange) rel = trackRange;
            // Maps the thumb position linearly onto the scroll range. Example: trackRange 54,
            // maxScroll 124 and rel 27 give 27 * 124 / 54 = 62.
            modsScroll = rel * modsMaxScroll / trackRange;
            if (modsScroll < 0) modsScroll = 0;
            if (modsScroll > modsMaxScroll) modsScroll = modsMaxScroll;
        }
    }

    /**
     * Обработка ввода: колесо и drag скроллбара списка модов, Escape,
     * клики по кнопкам. Пока окно видно, ввод поглощается.
     */
    @Override
    protected boolean onInput(InputEvent event) {
        // Returning false while hidden lets other widgets receive the event.
        if (!visible) return false;

        // Mouse wheel — скролл списка модов. Если модалка "В чём разница"
        // открыта — scroll просто игнорируем (она статична), но не
        // пробрасываем дальше.
        if (event.getType() == InputEvent.Type.MOUSE_SCROLL && modsExpanded && !diffModalOpen) {
            // Each wheel step moves 12px; a positive delta lowers modsScroll, which moves the list
            // toward the top. The clamp uses modsMaxScroll from the last frame.
            modsScroll -= event.getScrollDelta() * 12;
            if (modsScroll > modsMaxScroll) modsScroll = modsMaxScroll;
            if (modsScroll < 0) modsScroll = 0;
            return true;
        }
        // Drag (зажатая ЛКМ + движение).
        if (event.getType() == InputEvent.Type.MOUSE_DRAG && modsDraggingThumb) {
            // The new thumb top is the pointer minus the offset saved when the drag began.
            setModsScrollFromThumbTop(event.getY() - modsDragGrabOffset);
            return true;
        }
        // A release ends the drag wherever the pointer is.
        if (event.getType() == InputEvent.Type.MOUSE_RELEASE && modsDraggingThumb) {
            modsDraggingThumb = false;
            return true;
        }
        if (event.getType() == InputEvent.Type.MOUSE_CLICK
                && modsExpanded && !diffModalOpen && modsThumbH > 0) {
            // The hit strip is the track height plus 6px left and 2px right of the bar.
            int mx = event.getX();
            int my = event.getY();
            if (mx >= modsSbX - MODS_SB_HIT && mx <= modsSbX + modsSbW + 2
                    && my >= modsSbY && my <= modsSbY + modsSbH) {
                // A press on the thumb starts a drag and records where on the thumb it was
                // grabbed.
                if (my >= modsThumbY && my <= modsThumbY + modsThumbH) {
                    modsDraggingThumb = true;
                    modsDragGrabOffset = my - modsThumbY;
                } else {
                    // A press on the track centres the thumb on the click point.
                    setModsScrollFromThumbTop(my - modsThumbH / 2);
                }
                return true;
            }
        }

        // Escape (256 или 27): сначала закрывает модалку различий, затем окно.
        if (event.getType() == InputEvent.Type.KEY_PRESS
                && (event.getKeyCode() == 256 || event.getKeyCode() == 27)) {
            // The first Escape closes only the diff modal; the next one asks the listener to close
            // the card.
            if (diffModalOpen) {
                diffModalOpen = false;
                return true;
            }
            if (listener != null) listener.onClose();
            return true;
        }
        // Every other non-click event is consumed while the card is visible.
        if (event.getType() != InputEvent.Type.MOUSE_CLICK) return true;
        int mx = event.getX();
        int my = event.getY();
        // Must match closeSize in render() and cs in renderDiffModal().
        int cs = 12;

        // While the diff modal is open, only its close button responds. All other clicks are
        // swallowed, including clicks outside the modal.
        if (diffModalOpen) {
            if (diffCloseX >= 0
                    && mx >= diffCloseX && mx <= diffCloseX + cs
                    && my >= diffCloseY && my <= diffCloseY + cs) {
                diffModalOpen = false;
            }
            return true;
        }

        // No -1 check here, because the close icon is laid out on every visible frame, even while
        // the profile loads.
        if (mx >= closeX && mx <= closeX + cs && my >= closeY && my <= closeY + cs) {
            if (listener != null) listener.onClose();
            return true;
        }
        if (modsBtnX >= 0 && mx >= modsBtnX && mx <= modsBtnX + modsBtnW
                && my >= modsBtnY && my <= modsBtnY + modsBtnH) {
            // Toggles only when there are mods to show; otherwise the click is still consumed.
            if (profile != null && profile.getMods() != null && !profile.getMods().isEmpty()) {
                modsExpanded = !modsExpanded;
            }
            return true;
        }
        if (diffBtnX >= 0 && mx >= diffBtnX && mx <= diffBtnX + diffBtnW
                && my >= diffBtnY && my <= diffBtnY + diffBtnH) {
            // Only possible after render() drew the button, since diffBtnX is -1 otherwise.
            diffModalOpen = true;
            return true;
        }
        if (actionBtnX >= 0 && mx >= actionBtnX && mx <= actionBtnX + actionBtnW
                && my >= actionBtnY && my <= actionBtnY + actionBtnH) {
            // Сообщаем listener'у и сразу обновляем relation локально.
            if (listener != null) {
                // The local transitions are FRIEND to NONE, BLOCKED_BY_ME to NONE and NONE to
                // OUTGOING_PENDING. With no listener set, the relation does not change.
                switch (relation) {
                    case FRIEND:
                        listener.onRemoveFriend(targetUserId);
                        relation = Relation.NONE;
                        break;
                    case BLOCKED_BY_ME:
                        listener.onUnblock(targetUserId);
                        relation = Relation.NONE;
                        break;
                    case NONE:
                        listener.onAddFriend(targetUserId);
                        relation = Relation.OUTGOING_PENDING;
                        break;
                    case OUTGOING_PENDING:
                    default:
                        break;
                }
            }
            return true;
        }
        // Clicks outside every button are still consumed, so nothing under the card reacts.
        return true;
    }

    /**
     * Codes not listed here fall to the default red.
     */
    private static int compatColor(String compatCode) {
        CompatCode code = CompatCode.fromString(compatCode);
        switch (code) {
            case GREEN: return 0xFF66BB6A;
            case TEAL_VERSIONS_DIFFER: return 0xFF009688;
            case CYAN_MODS_DIFFER: return 0xFF26C6DA;
            case YELLOW: return 0xFFFFD54F;
            case LOADER_VERSION_DIFFERS: return 0xFFFFA726;
            default: return 0xFFEF5350;
        }
    }

    /**
     * Uses the same cases as compatColor(), so the two switches have to be kept in step for the
     * caption and the dot to agree.
     */
    private static String compatLabel(String compatCode) {
        CompatCode code = CompatCode.fromString(compatCode);
        switch (code) {
            case GREEN: return "Совместим";
            case TEAL_VERSIONS_DIFFER: return "Частично совместим: разные версии модов";
            case CYAN_MODS_DIFFER: return "Частично совместим: разный набор модов";
            case YELLOW: return "Частично совместим: разные версии Minecraft";
            case LOADER_VERSION_DIFFERS: return "Частично совместим: разные версии загрузчика";
            default: return "Не совместим";
        }
    }
}
