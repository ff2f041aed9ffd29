package com.telnemex.core.ui.screen;

import com.telnemex.core.bridge.InputEvent;
import com.telnemex.core.bridge.MouseState;
import com.telnemex.core.bridge.UiCanvas;
import com.telnemex.core.network.HttpClient;
import com.telnemex.core.ui.widget.ButtonStyle;
import com.telnemex.core.ui.widget.Widget;
import com.telnemex.protocol.ProtocolConstants;
import com.telnemex.protocol.dto.FriendItem;
import com.telnemex.protocol.dto.FriendRequestItem;
import com.telnemex.protocol.dto.FriendsListResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Friends list view.
 *
 * <p>Shows three sections (pending requests, online friends, offline
 * friends) as card rows. Each friend row carries a compat dot, the name
 * with discriminator, an online dot and two labeled pills: "Написать"
 * and "Действия". The latter opens a popup menu drawn in
 * {@link #renderOverlay} with report / remove / block and world-session
 * items.
 *
 * <p>Destructive actions need a second click within
 * {@link #CONFIRM_WINDOW_MS}; confirmed actions are held in an in-flight
 * set until {@link #clearInFlight} / {@link #clearAllInFlight} releases
 * them, so repeated clicks cannot fire the same action twice.
 */
public class FriendsScreen extends Widget {

    private final HttpClient httpClient;
    private FriendsListener listener;

    /**
     * World-session info pushed in via {@link #setWorldSessionState}.
     *
     * <p>{@code worldHasActiveSession} drives the "Завершить сессию" menu
     * item; {@code worldGuestsInSession} holds the user ids already inside
     * the session and drives the "Уже в сессии" label.
     *
     * <p>The setter may run on a different thread than rendering, so the
     * flags are volatile and the guest set is a concurrent set that can be
     * read while it is being replaced.
     */
    private volatile boolean worldInSinglePlayer = false;
    private volatile boolean worldHasActiveSession = false;
    private final Set<Long> worldGuestsInSession =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * The update is not atomic as a whole. Between the clear and the addAll, a concurrent render
     * can see the guest set empty or partly filled.
     */
    public void setWorldSessionState(boolean inSinglePlayer,
                                     boolean hasActiveSession,
                                     Set<Long> guestUserIds) {
        this.worldInSinglePlayer = inSinglePlayer;
        this.worldHasActiveSession = hasActiveSession;
        // A null guestUserIds leaves the set empty.
        this.worldGuestsInSession.clear();
        if (guestUserIds != null) {
            this.worldGuestsInSession.addAll(guestUserIds);
        }
    }

    /** The "Пригласить в мир" item is offered for any user found in the
     *  online or offline friend lists. */
    private boolean canShowInviteToWorld(long uid) {
        FriendItem f = findFriend(uid);
        if (f == null) return false;
        return true;
    }

    // Online + offline are held separately so we can group them with section
    // headers.
    private List<FriendItem> onlineFriends = new CopyOnWriteArrayList<>();
    private List<FriendItem> offlineFriends = new CopyOnWriteArrayList<>();
    private List<FriendRequestItem> requests = new CopyOnWriteArrayList<>();

    private int scrollOffset = 0;
    private int contentHeight = 0;

    // Action popup menu state. Clicking "Действия" on a friend row opens the
    // menu anchored under that button; each menu item routes back through
    // the listener with its own action.
    private long actionMenuUserId = 0L;
    private int actionMenuAnchorX = 0, actionMenuAnchorY = 0, actionMenuW = 0;
    private final List<ActionMenuHit> actionMenuHits = new ArrayList<>();
    /** Hit-boxes of the "Действия" pills, one per rendered friend row.
     *  Cleared at render-time and populated alongside friendRowHits. */
    private final List<Hitbox> friendActionsHits = new ArrayList<>();

    /** True while the action popup is open. */
    public boolean isOverlayActive() {
        // The popup is open exactly when a non-zero user id is stored.
        return actionMenuUserId != 0L;
    }

    // Themed scrollbar geometry
    private int scrollbarThumbY = 0;
    private int scrollbarThumbH = 0;
    private boolean draggingScrollbar = false;
    private int dragGrabOffset = 0;
    private static final int SCROLLBAR_W = 6;
    private static final int SCROLLBAR_HIT = 10;

    // Layout constants — captured here so render statements stay readable.
    private static final int CARD_H = 26;
    private static final int BTN_SIZE = 18;  // icon-only button square

    // Hit-boxes
    private final List<Hitbox> requestRowHits = new ArrayList<>();
    private final List<Hitbox> requestAcceptHits = new ArrayList<>();
    private final List<Hitbox> requestDeclineHits = new ArrayList<>();
    private final List<Hitbox> friendRowHits = new ArrayList<>();
    private final List<Hitbox> friendMsgHits = new ArrayList<>();
    private final List<Hitbox> friendRemoveHits = new ArrayList<>();
    private final List<Hitbox> friendBlockHits = new ArrayList<>();
    private final List<Hitbox> friendReportHits = new ArrayList<>();

    // Per-session report marker — re-clicking ⋯ → Пожаловаться on an
    // already-reported friend shows "Жалоба подана" instead of re-firing a
    // duplicate report. Stores the reported timestamp (ms) so the marker
    // auto-expires after REPORT_TTL_MS.
    private final Map<Long, Long> alreadyReported = new ConcurrentHashMap<>();
    private static final long REPORT_TTL_MS = 30L * 60L * 1000L;

    // Confirm-armed timestamps for destructive actions (Удалить /
    // Заблокировать / Отменить). Key combines action name + user id so a
    // single click on "Отменить" doesn't also arm "Удалить". Value is the
    // time in ms when the first click landed.
    private final Map<String, Long> armedAt = new ConcurrentHashMap<>();
    /** Confirm window for destructive actions. */
    public static final long CONFIRM_WINDOW_MS = 3000L;

    /**
     * In-flight gate. Format: {@code action:userId} where action is one of
     * accept/decline/cancel/remove/block. Added when a confirmed click fires
     * the listener callback; removed via {@link #clearInFlight} or
     * {@link #clearAllInFlight}, or when the callback throws.
     *
     * <p>Prevents repeated clicks from firing the same action again while
     * the first one is still pending.
     */
    private final Set<String> inFlight = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Public action constants — used both internally and by callers. */
    public static final String ACTION_ACCEPT = "accept";
    public static final String ACTION_DECLINE = "decline";
    public static final String ACTION_CANCEL = "cancel";
    public static final String ACTION_REMOVE = "remove";
    public static final String ACTION_BLOCK = "block";
    public static final String ACTION_REPORT = "report";

    public FriendsScreen(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    @Override
    public void render(UiCanvas canvas) {
        if (!visible) return;

        // Hit lists are rebuilt every frame. onInput always tests against the geometry of the last
        // rendered frame.
        pruneExpiredArmed();
        requestRowHits.clear();
        requestAcceptHits.clear();
        requestDeclineHits.clear();
        friendRowHits.clear();
        friendMsgHits.clear();
        friendRemoveHits.clear();
        friendBlockHits.clear();
        friendReportHits.clear();
        friendActionsHits.clear();

        int pad = 8;
        int radius = 3;
        int textH = canvas.measureTextHeight();
        // Reserve gutter for the scrollbar so no row text is ever clipped
        // by the themed scrollbar drawn at the panel's right edge.
        int contentRightPad = pad + SCROLLBAR_W + 2;
        int rowW = width - pad - contentRightPad;
        // contentHeight is only set at the end of render, so this clamp uses the previous frame's
        // value. It lags one frame after the lists change size.
        int maxScroll = Math.max(0, contentHeight - height);
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
        if (scrollOffset < 0) scrollOffset = 0;
        int startCy = y - scrollOffset;
        int cy = startCy;

        canvas.pushClip(x, y, width, height);

        // ── Pending requests ───────────────────────────────────────────
        if (!requests.isEmpty()) {
            canvas.drawText("Запросы:", x + pad, cy, 0xFF26C6DA);
            cy += CARD_H;
            // At most 50 request rows are laid out; the rest add no height and get no hit-boxes.
            // The friend sections have no such cap.
            int shown = 0;
            for (FriendRequestItem req : requests) {
                if (shown++ >= 50) break;
                renderRequestRow(canvas, req, x + pad, cy, rowW, textH, radius);
                cy += CARD_H;
            }
            cy += 4;
        }

        // ── Online friends ─────────────────────────────────────────────
        if (!onlineFriends.isEmpty()) {
            canvas.drawText("В сети:", x + pad, cy, 0xFF66BB6A);
            cy += CARD_H;
            for (FriendItem f : onlineFriends) {
                renderFriendRow(canvas, f, x + pad, cy, rowW, textH, radius);
                cy += CARD_H;
            }
            cy += 4;
        }

        // ── Offline friends ────────────────────────────────────────────
        if (!offlineFriends.isEmpty()) {
            canvas.drawText("Не в сети:", x + pad, cy, 0xFFAAAAAA);
            cy += CARD_H;
            for (FriendItem f : offlineFriends) {
                renderFriendRow(canvas, f, x + pad, cy, rowW, textH, radius);
                cy += CARD_H;
            }
        }

        canvas.popClip();
        // Height of everything laid out, including section headers and the 4 px gaps. Rows culled
        // in the row renderers still count, because cy advances for them.
        contentHeight = cy - startCy;

        // Themed scrollbar — only when the content overflows the panel.
        if (contentHeight > height) {
            int barX = x + width - SCROLLBAR_W - 2;
            int trackH = height;
            // Thumb height is proportional to visible over total height, with a 20 px minimum. For
            // example, height 200 and content 800 give 200*200/800 = 50. The long cast keeps
            // height*height from overflowing int.
            int thumbH = Math.max(20, (int) ((long) height * height / contentHeight));
            int maxThumb = trackH - thumbH;
            int max = Math.max(1, contentHeight - height);
            // The thumb travels maxThumb px over max px of scroll. With height 200, content 800
            // and thumb 50: maxThumb is 150 and max is 600, so scrollOffset 300 puts the thumb 75
            // px down. max is at least 1 so the division never hits zero.
            int thumbY = y + (int) ((long) scrollOffset * maxThumb / max);
            int hitLeft = barX - 2;
            int hitW = SCROLLBAR_W + 4;
            boolean hovered = MouseState.isInside(hitLeft, y, hitW, trackH);
            // Faint track + thumb that brightens on hover and drag.
            int thumbColor = draggingScrollbar ? 0xFF00ACC1
                    : hovered ? 0xFF4DD0E1
                    : 0xFF26C6DA;
            int trackColor = 0xFF555555;
            canvas.drawRoundedRect(barX, y, SCROLLBAR_W, trackH, 2, trackColor);
            canvas.drawRoundedRect(barX, thumbY, SCROLLBAR_W, thumbH, 2, thumbColor);
            // Stored for onInput, which tests clicks against this exact thumb span. Zero height in
            // the else branch means no thumb can be grabbed.
            scrollbarThumbY = thumbY;
            scrollbarThumbH = thumbH;
        } else {
            scrollbarThumbY = 0;
            scrollbarThumbH = 0;
        }

        // ── Empty state ────────────────────────────────────────────────
        if (requests.isEmpty() && onlineFriends.isEmpty() && offlineFriends.isEmpty()) {
            String emptyMsg = "Хм, может пора кого-нибудь добавить в друзья?";
            int tw = canvas.measureTextWidth(emptyMsg);
            canvas.drawText(emptyMsg, x + (width - tw) / 2, y + height / 2, 0xFFAAAAAA);
        }
    }

    /** Pill geometry — compact 16 px tall, 10 px icons. */
    private static final int PILL_H = 16;
    private static final int PILL_ICON = 10;
    private static final int BTN_GAP = 4;

    /** Width of a labeled pill button: 5 px left inset + icon + 4 px gap +
     *  label width + 6 px right padding. */
    private int pillWidth(UiCanvas canvas, String label) {
        // Example: a label 40 px wide gives 5 + 10 + 4 + 40 + 6 = 65 px. drawLabeledBtn uses the
        // same 5 px inset and 4 px gap, so both must change together.
        return 5 + PILL_ICON + 4 + canvas.measureTextWidth(label) + 6;
    }

    /** Minimum pill width for the narrow-row fallback path — enough room
     *  for the icon and a lone "…". Derived from {@link #pillWidth}. */
    private int pillMinWidth(UiCanvas canvas) {
        return pillWidth(canvas, "…");
    }

    /** Truncate {@code label} with a trailing {@code …} so the pill width
     *  calculation ({@link #pillWidth}) fits inside {@code maxW}. Walks
     *  the label one char at a time; returns the empty string when even
     *  a single character plus the ellipsis doesn't fit. */
    private String truncateLabel(UiCanvas canvas, String label, int maxW) {
        if (pillWidth(canvas, label) <= maxW) return label;
        String ell = "…";
        // Drops one character per step from the end and returns the first form whose whole pill
        // fits. len >= 1 keeps at least one character before the ellipsis.
        for (int len = label.length() - 1; len >= 1; len--) {
            String s = label.substring(0, len) + ell;
            if (pillWidth(canvas, s) <= maxW) return s;
        }
        // An empty result makes drawLabeledBtn centre the icon alone in the pill.
        return "";
    }

    // Square icon-only button helper; currently has no caller.
    @SuppressWarnings("unused")
    private void drawIconBtn(UiCanvas canvas, int bx, int by, int sq, String icon, int bg, int fg, int radius) {
        ButtonStyle.drawBackground(canvas, bx, by, sq, sq, bg, 0L);
        int iconSize = 10;
        canvas.drawIcon(icon, bx + (sq - iconSize) / 2, by + (sq - iconSize) / 2, iconSize, fg);
    }

    /**
     * Render a labeled action pill — icon + 4 px gap + label in
     * {@code fg} colour, over a {@code bg} surface. Without a label the
     * icon is centred in the pill.
     */
    private void drawLabeledBtn(UiCanvas canvas, int bx, int by, int bw, String icon, String label,
                                 int bg, int fg, int radius, int textH) {
        ButtonStyle.drawBackground(canvas, bx, by, bw, PILL_H, bg, 0L);
        // This branch covers labels that truncateLabel reduced to "".
        if (label == null || label.isEmpty()) {
            canvas.drawIcon(icon, bx + (bw - PILL_ICON) / 2, by + (PILL_H - PILL_ICON) / 2, PILL_ICON, fg);
            return;
        }
        canvas.drawIcon(icon, bx + 5, by + (PILL_H - PILL_ICON) / 2, PILL_ICON, fg);
        canvas.drawText(label, bx + 5 + PILL_ICON + 4, by + (PILL_H - textH) / 2, fg);
    }

    /** Pending-request row: compat dot + name + discriminator + online dot.
     *  Incoming requests get Принять / Отклонить pills; outgoing ones show
     *  "Отправлено" and an Отменить pill. */
    private void renderRequestRow(UiCanvas canvas, FriendRequestItem req, int rx, int ry, int rw, int textH, int radius) {
        // Rows wholly outside the viewport are neither drawn nor given hit-boxes, so they cannot
        // be clicked while scrolled away.
        if (ry + CARD_H < y || ry > y + height) return;

        // Anything other than "outgoing", including null, is treated as an incoming request.
        boolean outgoing = "outgoing".equals(req.getDirection());
        int rowH = CARD_H - 2;

        // Flat card with subtle border.
        canvas.drawRoundedRect(rx, ry, rw, rowH, radius, 0xFF3C3C3C);
        canvas.drawFrame(rx, ry, rw, rowH, 0xFF555555, 1);

        int dotSize = 6;
        int dotX = rx + 6;
        int dotY = ry + (rowH - dotSize) / 2;
        canvas.drawIcon("compat_dot", dotX - 1, dotY - 1, dotSize + 2, compatColor(req.getCompatCode()));
        int nameX = dotX + dotSize + 6;
        int nameY = ry + (rowH - textH) / 2;
        String reqName = req.getName() != null ? req.getName() : "";
        canvas.drawText(reqName, nameX, nameY, 0xFFFFFFFF);
        int nameW = canvas.measureTextWidth(reqName);
        String disc = ProtocolConstants.formatDiscriminatorSuffix(req.getDiscriminator());
        if (!disc.isEmpty()) {
            canvas.drawText(disc, nameX + nameW + 2, nameY, 0xFF888888);
        }
        if (req.isOnline()) {
            int discW = canvas.measureTextWidth(disc);
            canvas.drawIcon("online_dot", nameX + nameW + discW + 6,
                    ry + (rowH - 8) / 2, 8, 0xFF66BB6A);
        }

        // Right side — labeled pills (icon + word). Outgoing rows show a muted
        // "Отправлено" text and a single cancel pill; incoming rows show
        // Принять + Отклонить side-by-side.
        int pillY = ry + (rowH - PILL_H) / 2;
        int rightEdge = rx + rw - 6;
        if (outgoing) {
            String sent = "Отправлено";
            String cancelLbl = "Отменить";
            int cancelW = pillWidth(canvas, cancelLbl);
            int cancelX = rightEdge - cancelW;
            drawLabeledBtn(canvas, cancelX, pillY, cancelW, "close", cancelLbl,
                    destructiveBg(ACTION_CANCEL, req.getUserId(), 0xFFEF5350), 0xFFFFFFFF, radius, textH);
            int sentW = canvas.measureTextWidth(sent);
            int sentX = cancelX - sentW - 8;
            canvas.drawText(sent, sentX, nameY, 0xFFAAAAAA);
            // The cancel pill shares the decline hit list. onInput tells cancel and decline apart
            // by the request's direction.
            requestDeclineHits.add(new Hitbox(cancelX, pillY, cancelW, PILL_H, req.getUserId()));
            // The row hit-box ends where the "Отправлено" text starts, so clicking that text does
            // not open the profile.
            requestRowHits.add(new Hitbox(rx, ry, sentX - rx, rowH, req.getUserId()));
        } else {
            // Decline pill sits at the row's right inset, accept pill
            // BTN_GAP to its left.
            String acceptLbl = "Принять";
            String declineLbl = "Отклонить";
            int declineW = pillWidth(canvas, declineLbl);
            int acceptW = pillWidth(canvas, acceptLbl);
            int declineX = rightEdge - declineW;
            int acceptX = declineX - acceptW - BTN_GAP;
            drawLabeledBtn(canvas, acceptX, pillY, acceptW, "check", acceptLbl,
                    0xFF66BB6A, 0xFF0A2A2E, radius, textH);
            drawLabeledBtn(canvas, declineX, pillY, declineW, "close", declineLbl,
                    destructiveBg(ACTION_DECLINE, req.getUserId(), 0xFFEF5350), 0xFFFFFFFF, radius, textH);
            requestAcceptHits.add(new Hitbox(acceptX, pillY, acceptW, PILL_H, req.getUserId()));
            requestDeclineHits.add(new Hitbox(declineX, pillY, declineW, PILL_H, req.getUserId()));
            // The row hit-box stops BTN_GAP short of the accept pill, leaving a dead gap between
            // the two.
            requestRowHits.add(new Hitbox(rx, ry, acceptX - rx - BTN_GAP, rowH, req.getUserId()));
        }
    }

    /**
     * Friend row with an explicit primary action + actions menu:
     * <pre>
     *   [compat dot] [name #tag] [online dot]            [Написать] [Действия]
     * </pre>
     * "Действия" opens the popup with the secondary actions
     * (Пожаловаться / Удалить / Заблокировать).
     */
    private void renderFriendRow(UiCanvas canvas, FriendItem f, int rx, int ry, int rw, int textH, int radius) {
        // Same culling as request rows: off-screen friend rows get no hit-boxes.
        if (ry + CARD_H < y || ry > y + height) return;

        int rowH = CARD_H - 2;
        boolean online = f.isOnline();

        // Card surface — flat fill + 1-px border.
        canvas.drawRoundedRect(rx, ry, rw, rowH, radius, 0xFF3C3C3C);
        canvas.drawFrame(rx, ry, rw, rowH, 0xFF555555, 1);

        // Compat dot
        int dotSize = 6;
        int dotX = rx + 6;
        int dotY = ry + (rowH - dotSize) / 2;
        canvas.drawIcon("compat_dot", dotX - 1, dotY - 1, dotSize + 2,
                compatColor(f.getCompatCode()));

        // Name + discriminator (single line)
        int nameX = dotX + dotSize + 6;
        int nameY = ry + (rowH - textH) / 2;
        String fName = f.getName() != null ? f.getName() : "";
        int nameColor = 0xFFFFFFFF;
        canvas.drawText(fName, nameX, nameY, nameColor);
        int nameW = canvas.measureTextWidth(fName);
        String disc = ProtocolConstants.formatDiscriminatorSuffix(f.getDiscriminator());
        if (!disc.isEmpty()) canvas.drawText(disc, nameX + nameW + 2, nameY, 0xFF888888);
        int discW = canvas.measureTextWidth(disc);

        // Online status — small 8 px green dot after the name.
        if (online) {
            canvas.drawIcon("online_dot", nameX + nameW + discW + 6,
                    ry + (rowH - 8) / 2, 8, 0xFF66BB6A);
        }

        // Action cluster — "Написать" + "Действия", meeting at the row's
        // right inset. On narrow rows both pills shrink to a shared budget
        // and their labels are truncated with an ellipsis.
        int pillY = ry + (rowH - PILL_H) / 2;
        int rightEdge = rx + rw - 6;
        String msgLbl = "Написать";
        String actionsLbl = "Действия";

        int msgW = pillWidth(canvas, msgLbl);
        int actionsW = pillWidth(canvas, actionsLbl);
        // Keep a gap between the name line and the pills so they never
        // visually merge.
        int leftEdgeForName = nameX + nameW + canvas.measureTextWidth(disc)
                + (online ? 12 : 0);
        int availableForPills = rightEdge - leftEdgeForName - 8;
        int totalPillsW = msgW + actionsW + BTN_GAP;
        // Example: with 120 px available and two 70 px pills, 70 + 70 + 4 = 144 > 120. Each pill
        // then gets max(pillMinWidth, (120 - 4) / 2 = 58), and its label is cut to fit 58.
        if (totalPillsW > availableForPills) {
            // Shared width for both pills, never below the minimum pill.
            int budget = Math.max(pillMinWidth(canvas),
                    (availableForPills - BTN_GAP) / 2);
            msgLbl = truncateLabel(canvas, msgLbl, budget);
            actionsLbl = truncateLabel(canvas, actionsLbl, budget);
            msgW = budget;
            actionsW = budget;
        }
        int actionsX = rightEdge - actionsW;
        int msgX = actionsX - msgW - BTN_GAP;

        drawLabeledBtn(canvas, msgX, pillY, msgW, "message", msgLbl,
                0xFF66BB6A, 0xFF0A2A2E, radius, textH);
        // "Действия" is highlighted while its menu is open.
        int actionsBg = actionMenuUserId == f.getUserId()
                ? 0xFF26C6DA : 0xFFFFA726;
        drawLabeledBtn(canvas, actionsX, pillY, actionsW, "more_vert", actionsLbl,
                actionsBg, 0xFF0A2A2E, radius, textH);

        friendMsgHits.add(new Hitbox(msgX, pillY, msgW, PILL_H, f.getUserId()));
        friendActionsHits.add(new Hitbox(actionsX, pillY, actionsW, PILL_H, f.getUserId()));
        // Row-click target — everything LEFT of the leftmost pill.
        int leftMostBtnX = msgX;
        // Measured to BTN_GAP before the message pill, so the row target never overlaps a pill
        // hit-box.
        friendRowHits.add(new Hitbox(rx, ry, leftMostBtnX - rx - BTN_GAP, rowH, f.getUserId()));
    }

    /**
     * Render an icon-only button at the given position.
     *
     * <p>The button is a BTN_SIZE square; the 8 px white icon sits inset
     * by 5 px from the top-left corner.
     */
    private void drawIconBtn(UiCanvas canvas, int bx, int by, String icon, int bg, int radius) {
        ButtonStyle.drawBackground(canvas, bx, by, BTN_SIZE, BTN_SIZE, bg, 0L);
        int icPad = 5;
        canvas.drawIcon(icon, bx + icPad, by + icPad, BTN_SIZE - 2 * icPad, 0xFFFFFFFF);
    }

    /**
     * Pick the destructive button's background based on whether the
     * confirm window for {@code (action,userId)} is currently armed.
     */
    private int destructiveBg(String action, long userId, int defaultBg) {
        return isArmed(action, userId) ? 0xFFEF5350 : defaultBg;
    }

    /* ── interaction ────────────────────────────────────────────── */

    @Override
    protected boolean onInput(InputEvent event) {
        if (!visible) return false;

        // Wheel scroll, ~20 px per detent, clamped to the content height.
        if (event.getType() == InputEvent.Type.MOUSE_SCROLL) {
            // Wheel events outside the panel are left unconsumed for other widgets.
            if (!containsPoint(event.getX(), event.getY())) return false;
            double delta = event.getScrollDelta();
            // A positive wheel delta scrolls up; a delta of 1.0 moves 20 px. The clamp uses the
            // last frame's contentHeight.
            scrollOffset -= (int) (delta * 20);
            int maxScroll = Math.max(0, contentHeight - height);
            if (scrollOffset > maxScroll) scrollOffset = maxScroll;
            if (scrollOffset < 0) scrollOffset = 0;
            return true;
        }

        // Dragging only moves the view after a thumb grab in onInput. If content no longer
        // overflows, the event falls through unconsumed.
        if (event.getType() == InputEvent.Type.MOUSE_DRAG && draggingScrollbar) {
            if (contentHeight > height) {
                int max = Math.max(1, contentHeight - height);
                int trackH = height - scrollbarThumbH;
                // Subtracting dragGrabOffset keeps the grabbed point of the thumb under the
                // cursor, instead of snapping the thumb's top to it.
                int rel = event.getY() - dragGrabOffset - y;
                if (rel < 0) rel = 0;
                if (rel > trackH) rel = trackH;
                // Inverse of the render mapping: rel 75 on a 150 px track with max 600 gives
                // scrollOffset 300.
                scrollOffset = (int) ((long) rel * max / Math.max(1, trackH));
                return true;
            }
        }
        if (event.getType() == InputEvent.Type.MOUSE_RELEASE) {
            // A release is consumed only when it ends a drag.
            if (draggingScrollbar) { draggingScrollbar = false; return true; }
            return false;
        }
        if (event.getType() != InputEvent.Type.MOUSE_CLICK) return false;
        if (!containsPoint(event.getX(), event.getY())) return false;

        int mx = event.getX(), my = event.getY();

        // Popup open: items inside dispatch their action; a click anywhere
        // else inside the panel just closes the popup.
        if (actionMenuUserId != 0L) {
            for (ActionMenuHit h : actionMenuHits) {
                if (!h.contains(mx, my)) continue;
                final long uid = actionMenuUserId;
                final String action = h.action;
                // Invite and end-session bypass both the confirm window and the in-flight gate, so
                // every click calls the listener.
                if ("invite_world".equals(action)) {
                    if (listener != null) listener.onInviteToWorld(uid);
                    actionMenuUserId = 0L;
                    return true;
                }
                if ("end_session".equals(action)) {
                    if (listener != null) listener.onEndWorldSession();
                    actionMenuUserId = 0L;
                    return true;
                }
                if ("menu_report".equals(action)) {
                    // Already reported within REPORT_TTL_MS: the menu closes without calling
                    // onReport.
                    if (isReportedFresh(uid)) {
                        // Already reported: the click is consumed without
                        // sending another report.
                    } else {
                        FriendItem target = findFriend(uid);
                        // If the friend is no longer in either list, the report still goes out
                        // with name "" and discriminator 0.
                        String name = target != null ? target.getName() : "";
                        int disc = target != null ? target.getDiscriminator() : 0;
                        if (listener != null) listener.onReport(uid, name, disc);
                    }
                    actionMenuUserId = 0L;
                    return true;
                }
                if (ACTION_REMOVE.equals(action)) {
                    final long fid = uid;
                    requireDoubleConfirm(ACTION_REMOVE, fid, new Runnable() {
                        @Override public void run() {
                            if (listener != null) listener.onRemoveFriend(fid);
                        }
                    });
                    // While the first click has only armed the item, the popup stays open so the
                    // second click can land on the same "Подтвердить?" row. Once the action fires,
                    // or is dropped as in-flight, isArmed is false and the menu closes.
                    if (!isArmed(ACTION_REMOVE, fid)) actionMenuUserId = 0L;
                    return true;
                }
                if (ACTION_BLOCK.equals(action)) {
                    final long fid = uid;
                    requireDoubleConfirm(ACTION_BLOCK, fid, new Runnable() {
                        @Override public void run() {
                            if (listener != null) listener.onBlock(fid);
                        }
                    });
                    if (!isArmed(ACTION_BLOCK, fid)) actionMenuUserId = 0L;
                    return true;
                }
            }
            // Click landed outside any popup hit-box → close.
            actionMenuUserId = 0L;
            return true;
        }

        // Themed scrollbar: grab the thumb to drag, click the track to jump.
        if (contentHeight > height) {
            int barX = x + width - SCROLLBAR_W - 2;
            int hitLeft = barX - 2;
            int hitRight = barX + SCROLLBAR_W + 2;
            // The hit zone is 2 px wider than the bar on each side, and all edges are inclusive.
            if (mx >= hitLeft && mx <= hitRight && my >= y && my <= y + height) {
                if (my >= scrollbarThumbY && my <= scrollbarThumbY + scrollbarThumbH) {
                    draggingScrollbar = true;
                    dragGrabOffset = my - scrollbarThumbY;
                } else {
                    int max = Math.max(1, contentHeight - height);
                    int trackH = height - scrollbarThumbH;
                    // A track click centres the thumb on the click point. With a 50 px thumb, the
                    // thumb's top lands 25 px above the click.
                    int rel = my - y - (scrollbarThumbH / 2);
                    if (rel < 0) rel = 0;
                    if (rel > trackH) rel = trackH;
                    scrollOffset = (int) ((long) rel * max / Math.max(1, trackH));
                }
                return true;
            }
        }

        // Per-request accept / decline / cancel.
        for (Hitbox h : requestAcceptHits) {
            if (!h.contains(mx, my)) continue;
            // Single-fire through the in-flight gate so a double click
            // cannot accept twice.
            triggerOnce(ACTION_ACCEPT, h.userId, new Runnable() {
                private final long hboxUserId = h.userId;
                @Override public void run() {
                    if (listener != null) listener.onAcceptRequest(hboxUserId);
                }
            });
            return true;
        }
        for (Hitbox h : requestDeclineHits) {
            if (!h.contains(mx, my)) continue;
            FriendRequestItem matching = findRequest(h.userId);
            // A request missing from the list is treated as incoming and takes the single-fire
            // decline path.
            boolean outgoing = matching != null && "outgoing".equals(matching.getDirection());
            final long uid = h.userId;
            if (outgoing) {
                // Cancelling an outgoing request needs a confirming second click.
                requireDoubleConfirm(ACTION_CANCEL, uid, new Runnable() {
                    @Override public void run() {
                        if (listener != null) listener.onCancelRequest(uid);
                    }
                });
            } else {
                triggerOnce(ACTION_DECLINE, uid, new Runnable() {
                    @Override public void run() {
                        if (listener != null) listener.onDeclineRequest(uid);
                    }
                });
            }
            return true;
        }

        // Per-friend message / actions menu opener.
        for (Hitbox h : friendMsgHits) {
            if (h.contains(mx, my)) {
                if (listener != null) listener.onMessageFriend(h.userId);
                return true;
            }
        }
        for (Hitbox hb : friendActionsHits) {
            if (!hb.contains(mx, my)) continue;
            // A non-zero id marks the popup as open. Because 0 means closed, a row with user id 0
            // cannot open the menu.
            actionMenuUserId = hb.userId;
            actionMenuAnchorX = hb.x;
            actionMenuAnchorY = hb.y + hb.h + 2;
            // The menu is at least 120 px wide and is anchored 2 px below the pill.
            actionMenuW = Math.max(120, hb.w);
            return true;
        }
        for (Hitbox h : requestRowHits) {
            if (h.contains(mx, my)) {
                if (listener != null) listener.onProfileClick(h.userId);
                return true;
            }
        }
        for (Hitbox h : friendRowHits) {
            if (h.contains(mx, my)) {
                if (listener != null) listener.onProfileClick(h.userId);
                return true;
            }
        }
        // Every click inside the panel is consumed, including ones on gaps between rows.
        return true;
    }

    /**
     * Overlay layer for the action popup, drawn separately from
     * {@link #render} so it is not limited by the panel clip.
     *
     * <p>No-op when no popup is open; {@link #isOverlayActive} mirrors this
     * state.
     */
    @Override
    public void renderOverlay(UiCanvas canvas) {
        if (!visible) return;
        if (actionMenuUserId == 0L) return;
        // Popup hit-boxes exist only while the overlay draws, and are rebuilt each frame to match
        // the current labels.
        actionMenuHits.clear();
        int textH = canvas.measureTextHeight();
        int radius = 3;
        int rowH = 20;
        int pad = 6;
        // Labels reflect the current confirm state so the second click is
        // unambiguous: "Подтвердить?" replaces the destructive label until
        // {@link #CONFIRM_WINDOW_MS} elapses.
        final long uid = actionMenuUserId;
        String reportLbl = isReportedFresh(uid) ? "Жалоба подана" : "Пожаловаться";
        String removeLbl = isArmed(ACTION_REMOVE, uid)
                ? "Подтвердить?" : "Удалить";
        String blockLbl = isArmed(ACTION_BLOCK, uid)
                ? "Подтвердить?" : "Заблокировать";
        // World-session items:
        //   • active session            → "Завершить сессию"
        //   • target is a known friend  → "Пригласить в мир"
        //   • otherwise, already a guest → "Уже в сессии" label
        boolean showEndSession = worldHasActiveSession;
        // A friend found in either list always gets the invite row. That row wins over "Уже в
        // сессии" in the if/else below.
        boolean showInvite = canShowInviteToWorld(uid);
        // The guest label needs an active session as well as membership of the guest set.
        boolean alreadyInSession = worldHasActiveSession
                && worldGuestsInSession.contains(uid);
        // Must match the world branches drawn below, so menuH equals the drawn height.
        int worldRows = (showEndSession ? 1 : 0)
                + ((showInvite || alreadyInSession) ? 1 : 0);
        int maxTextW = Math.max(canvas.measureTextWidth(reportLbl),
                Math.max(canvas.measureTextWidth(removeLbl),
                         canvas.measureTextWidth(blockLbl)));
        if (showEndSession)
            maxTextW = Math.max(maxTextW,
                    canvas.measureTextWidth("Завершить сессию"));
        if (showInvite)
            maxTextW = Math.max(maxTextW,
                    canvas.measureTextWidth("Пригласить в мир"));
        // The menu is at least actionMenuW wide, and wide enough for the longest label plus
        // padding.
        int menuW = Math.max(actionMenuW, maxTextW + pad * 2 + 8);
        // Three fixed items plus up to two world rows at 20 px each, plus padding top and bottom.
        // With both world rows: 20 * 5 + 12 = 112.
        int menuH = rowH * (3 + worldRows) + pad * 2;
        // The right edge sits at actionMenuAnchorX + actionMenuW, and the menu grows leftward. It
        // is kept 2 px inside the panel's left edge.
        int menuX = actionMenuAnchorX + actionMenuW - menuW;
        if (menuX < x + 2) menuX = x + 2;
        int menuY = actionMenuAnchorY;
        // If the menu would overflow the panel's bottom edge, flip it ABOVE
        // the action button.
        if (menuY + menuH > y + height - 2) {
            // actionMenuAnchorY is the pill top + 16 + 2, so this puts the menu's bottom 2 px
            // above the pill's top. The top edge is not checked after the flip.
            menuY = actionMenuAnchorY - menuH - 16 - 4;
        }
        canvas.drawRoundedRect(menuX, menuY, menuW, menuH, radius, 0xFF3C3C3C);
        canvas.drawFrame(menuX, menuY, menuW, menuH, 0xFF555555, 1);

        int itemY = menuY + pad;
        // End-session item, in a warning colour.
        if (showEndSession) {
            ButtonStyle.draw(canvas, menuX + pad, itemY,
                    menuW - pad * 2, 16,
                    "Завершить сессию", 0xFFFB8C00, 0xFF0A2A2E, 0L);
            actionMenuHits.add(new ActionMenuHit(menuX + pad, itemY,
                    menuW - pad * 2, 16, "end_session"));
            itemY += rowH;
        }
        // Invite item: icon + label centred horizontally in the pill.
        if (showInvite) {
            int bw = menuW - pad * 2;
            String inviteLabel = "Пригласить в мир";
            // 14 = 10 px icon + 4 px gap, so icon and label are centred as one block.
            int contentW = 14 + canvas.measureTextWidth(inviteLabel);
            int startX = menuX + pad + (bw - contentW) / 2;
            ButtonStyle.drawBackground(canvas, menuX + pad, itemY, bw, 16, 0xFF26C6DA, 0L);
            canvas.drawIcon("friends", startX, itemY + 3, 10, 0xFF0A2A2E);
            canvas.drawText(inviteLabel, startX + 14, itemY + (16 - textH) / 2, 0xFF0A2A2E);
            actionMenuHits.add(new ActionMenuHit(menuX + pad, itemY,
                    menuW - pad * 2, 16, "invite_world"));
            itemY += rowH;
        } else if (alreadyInSession) {
            // The guest label gets no hit-box, so a click on it takes the popup-close path.
            drawLabeledBtn(canvas, menuX + pad, itemY,
                    menuW - pad * 2, "check", "Уже в сессии",
                    0xFF555555, 0xFF0A2A2E, radius, textH);
            itemY += rowH;
        }

        // Report item — greyed out once a report has been submitted.
        int reportBg = isReportedFresh(uid) ? 0xFF555555 : 0xFFEF5350;
        drawLabeledBtn(canvas, menuX + pad, itemY,
                menuW - pad * 2, "report", reportLbl,
                reportBg, 0xFF0A2A2E, radius, textH);
        actionMenuHits.add(new ActionMenuHit(menuX + pad, itemY,
                menuW - pad * 2, 16, "menu_report"));
        itemY += rowH;

        // Destructive items flip their background when armed (first click);
        // the second click inside the window commits.
        int removeBg = destructiveBg(ACTION_REMOVE, uid,
                0xFFFB8C00);
        drawLabeledBtn(canvas, menuX + pad, itemY,
                menuW - pad * 2, "close", removeLbl,
                removeBg, 0xFF0A2A2E, radius, textH);
        actionMenuHits.add(new ActionMenuHit(menuX + pad, itemY,
                menuW - pad * 2, 16, "remove"));
        itemY += rowH;
        int blockBg = destructiveBg(ACTION_BLOCK, uid,
                0xFF8B1A3B);
        drawLabeledBtn(canvas, menuX + pad, itemY,
                menuW - pad * 2, "block", blockLbl,
                blockBg, 0xFF0A2A2E, radius, textH);
        actionMenuHits.add(new ActionMenuHit(menuX + pad, itemY,
                menuW - pad * 2, 16, "block"));
    }

    /* ─── confirm window (Удалить / Заблокировать / Отменить) ──── */

    /**
     * Drive a destructive action through the confirm window:
     * <ul>
     *   <li>First call — record timestamp; the button shows the armed
     *       state.</li>
     *   <li>Second call within {@link #CONFIRM_WINDOW_MS} — consumes the
     *       timestamp, marks the in-flight gate, and runs
     *       {@code onConfirm}.</li>
     *   <li>Outside the window — replaces the timestamp and behaves like
     *       a first click.</li>
     *   <li>Already in-flight — silently drop the click.</li>
     * </ul>
     *
     * <p>The in-flight gate stays held after {@code onConfirm} runs until
     * {@link #clearInFlight(long, String)} or {@link #clearAllInFlight}
     * releases it; it is released immediately only if {@code onConfirm}
     * throws.
     */
    private void requireDoubleConfirm(String action, long userId, Runnable onConfirm) {
        // Key format is "action:userId", for example "remove:42". clearInFlight and
        // clearAllInFlight build the same string, so the format has to stay in step across all
        // three places.
        String key = action + ":" + userId;
        // A pending confirmed action swallows further clicks without re-arming. isArmed therefore
        // stays false, and the popup caller closes the menu.
        if (inFlight.contains(key)) return;
        long now = System.currentTimeMillis();
        Long armed = armedAt.get(key);
        // The window is inclusive: a second click exactly 3000 ms after the first still confirms.
        // isArmed uses the same test, and pruneExpiredArmed only drops entries strictly older than
        // that.
        if (armed != null && now - armed <= CONFIRM_WINDOW_MS) {
            // The timestamp is consumed before the callback runs, so isArmed turns false again.
            // This is what lets the popup close after a confirmed remove or block.
            armedAt.remove(key);
            // The gate is set before the callback, so a click re-entering from inside it is
            // already dropped.
            inFlight.add(key);
            try {
                onConfirm.run();
            } catch (RuntimeException e) {
                // Only a RuntimeException releases the gate here. The key is removed and the
                // exception rethrown, so the button works again.
                inFlight.remove(key);
                throw e;
            }
            return;
        }
        // A first click, or one after the window expired, arms the key with the current time.
        armedAt.put(key, now);
    }

    /**
     * Single-fire helper for buttons with no 2-step arm (Accept / Decline).
     * Routes the click through the in-flight gate; the gate stays held until
     * {@link #clearInFlight} releases it, or is released at once if
     * {@code onRun} throws.
     */
    private void triggerOnce(String action, long userId, Runnable onRun) {
        String key = action + ":" + userId;
        if (inFlight.contains(key)) return;
        // The gate stays held after a normal return. The listener side must call clearInFlight or
        // clearAllInFlight once the request settles, or this button stays inert for that user.
        inFlight.add(key);
        try {
            onRun.run();
        } catch (RuntimeException e) {
            inFlight.remove(key);
            throw e;
        }
        // gate stays held — see method docstring.
    }

    /**
     * Clear the in-flight gate for {@code (userId, action)}. The action
     * value must match one of the public ACTION_* constants above; a null
     * action is ignored.
     */
    public void clearInFlight(long userId, String action) {
        // The key is built like requireDoubleConfirm's: clearInFlight(42, ACTION_REMOVE) clears
        // "remove:42".
        if (action == null) return;
        inFlight.remove(action + ":" + userId);
    }

    /**
     * Bulk-clear in-flight gates for a user across every action type so the
     * next click goes through fresh.
     */
    public void clearAllInFlight(long userId) {
        // Report is not gated, so it has no key to clear.
        inFlight.remove(ACTION_ACCEPT + ":" + userId);
        inFlight.remove(ACTION_DECLINE + ":" + userId);
        inFlight.remove(ACTION_CANCEL + ":" + userId);
        inFlight.remove(ACTION_REMOVE + ":" + userId);
        inFlight.remove(ACTION_BLOCK + ":" + userId);
    }

    private boolean isArmed(String action, long userId) {
        Long t = armedAt.get(action + ":" + userId);
        if (t == null) return false;
        return System.currentTimeMillis() - t <= CONFIRM_WINDOW_MS;
    }

    /** Drop armedAt entries whose confirm window has elapsed — bounds the
     *  map and restores buttons to their baseline state. Called once per
     *  render frame. */
    private void pruneExpiredArmed() {
        if (armedAt.isEmpty()) return;
        long now = System.currentTimeMillis();
        List<String> toRemove = new ArrayList<>();
        // Keys are collected first and removed after the loop.
        for (Map.Entry<String, Long> e : armedAt.entrySet()) {
            // Only entries strictly older than the window are removed, matching the inclusive test
            // in isArmed.
            if (now - e.getValue() > CONFIRM_WINDOW_MS) toRemove.add(e.getKey());
        }
        for (String k : toRemove) armedAt.remove(k);
    }

    private FriendRequestItem findRequest(long userId) {
        for (FriendRequestItem r : requests) if (r.getUserId() == userId) return r;
        return null;
    }

    private FriendItem findFriend(long userId) {
        for (FriendItem f : onlineFriends) if (f.getUserId() == userId) return f;
        for (FriendItem f : offlineFriends) if (f.getUserId() == userId) return f;
        return null;
    }

    /** Flag a reported user; the menu shows "Жалоба подана" until
     *  {@link #REPORT_TTL_MS} elapses. */
    public void markReported(long userId) {
        alreadyReported.put(userId, System.currentTimeMillis());
    }

    /** True if a report has been submitted for {@code userId} within
     *  {@link #REPORT_TTL_MS}. */
    public boolean isAlreadyReported(long userId) {
        return isReportedFresh(userId);
    }

    /** Report-marker freshness — markers older than {@link #REPORT_TTL_MS}
     *  are dropped. */
    private boolean isReportedFresh(long userId) {
        Long ts = alreadyReported.get(userId);
        if (ts == null) return false;
        long age = System.currentTimeMillis() - ts;
        // The TTL is 30 * 60 * 1000 = 1,800,000 ms. A marker exactly that old counts as expired.
        if (age >= REPORT_TTL_MS) {
            // The two-argument remove drops the entry only if it still holds ts, so a newer
            // markReported that landed meanwhile is kept.
            alreadyReported.remove(userId, ts);
            return false;
        }
        return true;
    }

    /** Roll back a {@link #markReported} call so the menu offers
     *  "Пожаловаться" again. */
    public void clearReported(long userId) {
        alreadyReported.remove(userId);
    }

    /** Count of incoming (non-outgoing) requests. */
    public int getIncomingRequestCount() {
        int n = 0;
        for (FriendRequestItem req : requests) {
            // Null or any direction other than "outgoing" counts as incoming, as in
            // renderRequestRow.
            if (!"outgoing".equals(req.getDirection())) n++;
        }
        return n;
    }

    /**
     * Load the friends list from the server on a new background thread and
     * split it into online/offline lists for the grouped renderer.
     */
    public void loadFriends() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each call starts its own thread. Overlapping loads each assign the lists,
                    // and the last one to finish wins.
                    FriendsListResponse resp = httpClient.get(
                            "/v1/friends", FriendsListResponse.class);
                    // A null response, like an IOException, leaves the current lists untouched.
                    // Other exceptions are not caught here.
                    if (resp != null) {
                        List<FriendItem> online = new ArrayList<>();
                        List<FriendItem> offline = new ArrayList<>();
                        List<FriendRequestItem> reqs = new ArrayList<>();
                        if (resp.getFriends() != null) {
                            for (FriendItem f : resp.getFriends()) {
                                if (f.isOnline()) online.add(f); else offline.add(f);
                            }
                        }
                        if (resp.getRequests() != null) {
                            for (FriendRequestItem r : resp.getRequests()) reqs.add(r);
                        }
                        // The lists are swapped by reference, so a render already iterating an old
                        // list finishes on that list.
                        onlineFriends = new CopyOnWriteArrayList<>(online);
                        offlineFriends = new CopyOnWriteArrayList<>(offline);
                        requests = new CopyOnWriteArrayList<>(reqs);
                    }
                } catch (IOException ignored) {
                    // Lists keep their previous contents.
                }
            }
        }).start();
    }

    /**
     * Move {@code userId} across the online/offline split when its state
     * changes. Unknown ids are ignored.
     */
    public void updateFriendOnline(long userId, boolean online) {
        // Find in either list — the friend may have just come back online
        // (currently in offlineFriends) or just gone offline
        // (currently in onlineFriends).
        FriendItem moved = null;
        // onlineFriends is searched first, and the first match wins.
        for (int i = 0; i < onlineFriends.size(); i++) {
            if (onlineFriends.get(i).getUserId() == userId) {
                moved = onlineFriends.remove(i);
                break;
            }
        }
        if (moved == null) {
            for (int i = 0; i < offlineFriends.size(); i++) {
                if (offlineFriends.get(i).getUserId() == userId) {
                    moved = offlineFriends.remove(i);
                    break;
                }
            }
        }
        if (moved == null) {
            // Friend is not in our cached list.
            return;
        }
        // The same object is mutated and moved to index 0 of its new section.
        moved.setOnline(online);
        if (online) {
            onlineFriends.add(0, moved); // jump to top of online section
        } else {
            offlineFriends.add(0, moved);
        }
    }

    /**
     * Eagerly remove a pending friend request locally so the row vanishes
     * right away.
     *
     * <p>Returns the removed item so the caller can restore it via
     * {@link #restoreRequest}, or null when no request matches.
     */
    public FriendRequestItem optimisticRemoveRequest(long userId) {
        for (int i = 0; i < requests.size(); i++) {
            if (requests.get(i).getUserId() == userId) {
                return requests.remove(i);
            }
        }
        return null;
    }

    /** Put {@code req} back at the top of {@link #requests} if it is
     *  non-null and no request for the same user is present. Undoes an
     *  optimistic removal. */
    public void restoreRequest(FriendRequestItem req) {
        if (req == null) return;
        // Avoid duplicates if a parallel loadFriends already re-added it.
        for (FriendRequestItem r : requests) {
            // Duplicates are checked by user id only; a request already in the list wins over req.
            if (r.getUserId() == req.getUserId()) return;
        }
        // Restored at index 0, not at its old position.
        requests.add(0, req);
    }

    /**
     * Promote a pending friend request into the friends list
     * optimistically.
     *
     * <p>Removes the request via {@link #optimisticRemoveRequest} and
     * inserts a new row at the top of {@link #onlineFriends} or
     * {@link #offlineFriends} based on the request's online flag. Returns
     * the removed request (for restore-on-failure), or null when none
     * matched.
     */
    public FriendRequestItem optimisticAcceptRequest(long userId) {
        FriendRequestItem req = optimisticRemoveRequest(userId);
        if (req == null) return null;
        FriendItem f = new FriendItem();
        f.setUserId(req.getUserId());
        f.setName(req.getName());
        f.setDiscriminator(req.getDiscriminator());
        f.setOnline(req.isOnline());
        f.setCompatCode(req.getCompatCode());
        // The section comes from the request's online flag at accept time.
        if (f.isOnline()) {
            onlineFriends.add(0, f);
        } else {
            offlineFriends.add(0, f);
        }
        return req;
    }

    /**
     * Eagerly remove an existing friend locally. Same pattern as
     * {@link #optimisticRemoveRequest} but on the friends list (online +
     * offline). Returns the removed {@link FriendItem} so the caller can
     * {@link #restoreFriend} on failure.
     */
    public FriendItem optimisticRemoveFriend(long userId) {
        for (int i = 0; i < onlineFriends.size(); i++) {
            if (onlineFriends.get(i).getUserId() == userId) {
                return onlineFriends.remove(i);
            }
        }
        for (int i = 0; i < offlineFriends.size(); i++) {
            if (offlineFriends.get(i).getUserId() == userId) {
                return offlineFriends.remove(i);
            }
        }
        return null;
    }

    /** Re-add an optimistically-removed {@link FriendItem} at the top of
     *  its section. */
    public void restoreFriend(FriendItem f) {
        if (f == null) return;
        // The section is read from f.isOnline() now, which updateFriendOnline may have changed
        // since the removal.
        if (f.isOnline()) {
            onlineFriends.add(0, f);
        } else {
            offlineFriends.add(0, f);
        }
    }

    /**
     * Push an incoming friend request into the local list right away,
     * synthesised from the bare profile fields.
     *
     * <p>Idempotent: if a request for {@code fromUserId} already exists,
     * its name + discriminator are refreshed (when given) and it is marked
     * incoming instead of adding a duplicate.
     */
    public void injectIncomingRequest(long fromUserId, String name, int discriminator) {
        // A user id of 0 is rejected; 0 is also the "closed" value of actionMenuUserId.
        if (fromUserId == 0L) return;
        for (FriendRequestItem r : requests) {
            if (r.getUserId() == fromUserId) {
                // Refresh the profile fields if new values were sent.
                if (name != null && !name.isEmpty()) r.setName(name);
                // A null or empty name and a zero discriminator keep the stored values.
                if (discriminator != 0) r.setDiscriminator(discriminator);
                // An existing outgoing request for this user becomes an incoming one.
                r.setDirection("incoming");
                return;
            }
        }
        FriendRequestItem req = new FriendRequestItem();
        req.setUserId(fromUserId);
        req.setName(name != null ? name : "");
        req.setDiscriminator(discriminator);
        req.setDirection("incoming");
        // Insert at the top so the eye lands on the freshest request.
        requests.add(0, req);
    }

    /**
     * Add a friend to the local online/offline list right away.
     *
     * <p>If a friend-row for {@code userId} already exists in either list,
     * nothing changes. Otherwise any pending request for that user is
     * dropped and the new row is inserted at the top of its section.
     */
    public void injectFriend(long userId, String name, int discriminator, boolean online) {
        if (userId == 0L) return;
        // An existing row in either section makes the whole call a no-op, so any pending request
        // is kept too.
        for (FriendItem f : onlineFriends) {
            if (f.getUserId() == userId) return;
        }
        for (FriendItem f : offlineFriends) {
            if (f.getUserId() == userId) return;
        }
        // Drop from pending list — the request became a friendship.
        for (int i = 0; i < requests.size(); i++) {
            if (requests.get(i).getUserId() == userId) {
                requests.remove(i);
                break;
            }
        }
        FriendItem f = new FriendItem();
        f.setUserId(userId);
        f.setName(name != null ? name : "");
        f.setDiscriminator(discriminator);
        f.setOnline(online);
        if (online) {
            onlineFriends.add(0, f);
        } else {
            offlineFriends.add(0, f);
        }
    }

    /** Remove a friend from the local lists. Returns true if the entry was
     *  found and removed. */
    public boolean removeFriendLocal(long userId) {
        for (int i = 0; i < onlineFriends.size(); i++) {
            if (onlineFriends.get(i).getUserId() == userId) {
                onlineFriends.remove(i);
                return true;
            }
        }
        for (int i = 0; i < offlineFriends.size(); i++) {
            if (offlineFriends.get(i).getUserId() == userId) {
                offlineFriends.remove(i);
                return true;
            }
        }
        return false;
    }

    private int compatColor(String code) {
        // Null and any unlisted code both map to red.
        if (code == null) return 0xFFEF5350;
        switch (code) {
            case "GREEN":                  return 0xFF66BB6A; // green
            case "TEAL_VERSIONS_DIFFER":   return 0xFF009688; // teal
            case "YELLOW":                 return 0xFFFFD54F; // yellow
            case "LOADER_VERSION_DIFFERS": return 0xFFFFA726; // amber
            case "CYAN_MODS_DIFFER":       return 0xFF26C6DA; // cyan
            default:                       return 0xFFEF5350; // red
        }
    }

    /** Fully replace the three lists; null arguments become empty lists. */
    public void setFriends(List<FriendItem> online, List<FriendItem> offline, List<FriendRequestItem> reqs) {
        // The lists are stored as passed, so the caller and this screen share them. A null
        // argument becomes a plain ArrayList, not a CopyOnWriteArrayList.
        this.onlineFriends = online != null ? online : new ArrayList<>();
        this.offlineFriends = offline != null ? offline : new ArrayList<>();
        this.requests = reqs != null ? reqs : new ArrayList<>();
    }

    public void setListener(FriendsListener listener) {
        this.listener = listener;
    }

    /**
     * These getters return the live lists, so callers see later changes and can make their own.
     */
    public List<FriendItem> getOnlineFriends() { return onlineFriends; }
    public List<FriendItem> getOfflineFriends() { return offlineFriends; }
    public List<FriendRequestItem> getRequests() { return requests; }

    /* ── internal types ────────────────────────────────────────── */

    private static class Hitbox {
        final int x, y, w, h;
        final long userId;
        Hitbox(int x, int y, int w, int h, long userId) {
            this.x = x; this.y = y; this.w = w; this.h = h; this.userId = userId;
        }
        boolean contains(int px, int py) {
            // Both edges are inclusive, so a box covers w + 1 by h + 1 pixels.
            return px >= x && px <= x + w && py >= y && py <= y + h;
        }
    }

    private static class ActionMenuHit {
        final int x, y, w, h;
        final String action;
        ActionMenuHit(int x, int y, int w, int h, String action) {
            this.x = x; this.y = y; this.w = w; this.h = h; this.action = action;
        }
        boolean contains(int px, int py) {
            return px >= x && px <= x + w && py >= y && py <= y + h;
        }
    }

    /**
     * Callback interface for friend list actions.
     */
    public interface FriendsListener {
        void onAcceptRequest(long fromUserId);
        void onDeclineRequest(long fromUserId);
        void onCancelRequest(long toUserId);
        void onRemoveFriend(long friendId);
        void onBlock(long targetId);
        void onProfileClick(long friendId);
        /** Callback for "Написать". */
        void onMessageFriend(long friendId);
        /** "Пожаловаться" from the actions menu, with the friend's name and
         *  discriminator. */
        void onReport(long friendId, String friendName, int friendDiscriminator);
        /**
         * «Пригласить в мир» picked in the per-friend actions menu.
         * Default no-op.
         */
        default void onInviteToWorld(long friendId) { /* default no-op */ }

        /**
         * «Завершить сессию» picked in the actions menu. Default no-op.
         */
        default void onEndWorldSession() { /* default no-op */ }
    }
}
