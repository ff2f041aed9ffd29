package com.telnemex.core.portal;

import com.telnemex.core.bridge.UiCanvas;
import com.telnemex.core.ui.widget.ButtonStyle;
import com.telnemex.protocol.enums.ConnectionMethod;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Overlay shown in the bottom-right corner of the screen while a world
 * session is active.
 *
 * <p>In host mode it shows the online count, the list of connected friends
 * and two buttons: "End session" and "Reserve channel".
 */
public final class WorldSessionOverlay {

    /**
     * The overlay is a fixed 220 px wide; only its height varies with the guest count and mode.
     */
    private static final int OVERLAY_W = 220;
    private static final int MARGIN = 40;        // keep 40px from the screen edges
    private static final int BOTTOM_MARGIN = 8;  // gap above the bottom edge
    private static final int MAX_VISIBLE_GUESTS = 4;
    /**
     * At one tick call per 50 ms, a 3 000 ms toast lasts 60 calls.
     */
    private static final long TOAST_TTL_MS = 3_000L;
    private static final long APPEAR_MS = 280L;  // slide-in / fade-in duration

    private volatile boolean visible = false;
    private volatile boolean hostMode = false;
    private volatile long shownAtMs = 0L;             // appear animation timestamp
    private final List<GuestRow> guests = new CopyOnWriteArrayList<>();
    private final List<Toast> toasts = new CopyOnWriteArrayList<>();

    /**
     * Render writes these bounds and the hit tests read them, so a click is checked against the
     * last rendered layout. Before the first host-mode render they are all 0.
     */
    private volatile int endBtnX, endBtnY, endBtnW, endBtnH;
    private volatile long endPressedUntilMs = 0;       // End Session click flash
    // Host-only "Reserve channel" button; it stops reacting to clicks once
    // reserve is armed.
    private volatile int reserveBtnX, reserveBtnY, reserveBtnW, reserveBtnH;
    private volatile long reservePressedUntilMs = 0;
    private volatile boolean reserveArmed = false;

    /**
     * One row per userId, because addGuest never adds a duplicate id. The method field is volatile
     * because addGuest can change it on an existing row while render reads it.
     */
    public static final class GuestRow {
        public final long userId;
        public final String displayName;
        public volatile ConnectionMethod method;

        public GuestRow(long userId, String displayName, ConnectionMethod method) {
            this.userId = userId;
            this.displayName = displayName;
            this.method = method;
        }
    }

    public static final class Toast {
        public final String text;
        public long remainingMs;
        public Toast(String text, long ttlMs) {
            this.text = text;
            this.remainingMs = ttlMs;
        }
    }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean show) {
        // Start the appear animation only when the overlay goes from hidden
        // to shown.
        if (show && !visible) shownAtMs = System.currentTimeMillis();
        // Hiding is a full reset: guests, toasts, flashes, reserveArmed and hostMode are cleared.
        // The next session starts unarmed and in guest mode until setHostMode or addGuest changes
        // that.
        this.visible = show;
        if (!show) {
            guests.clear();
            toasts.clear();
            endPressedUntilMs = 0;
            reservePressedUntilMs = 0;
            reserveArmed = false;
            hostMode = false;
        }
    }

    public void setHostMode(boolean host) {
        this.hostMode = host;
    }

    public void addGuest(long userId, String displayName, ConnectionMethod method) {
        // A known userId only updates the connection method. The name stays as first given and
        // visibility is left alone.
        for (GuestRow g : guests) {
            if (g.userId == userId) {
                g.method = method;
                return;
            }
        }
        // A new userId forces the overlay open in host mode.
        guests.add(new GuestRow(userId, displayName, method));
        // Restart the appear animation if the overlay was hidden.
        if (!visible) shownAtMs = System.currentTimeMillis();
        // Auto-open overlay the moment we learn someone is in our world.
        this.visible = true;
        this.hostMode = true;
    }

    public void removeGuest(long userId) {
        // An unknown userId is a no-op. Removing from a CopyOnWriteArrayList inside its own
        // for-each is allowed because the iterator walks a snapshot.
        for (GuestRow g : guests) {
            if (g.userId == userId) {
                guests.remove(g);
                return;
            }
        }
    }

    public int guestCount() { return guests.size(); }

    /** True iff {@code userId} is currently in the host's guest panel. */
    public boolean isGuest(long userId) {
        for (GuestRow g : guests) {
            if (g.userId == userId) return true;
        }
        return false;
    }

    /** Decays toast lifetimes by one 50 ms tick and drops expired ones. */
    public void tick() {
        // Removing inside the loop is fine for the same snapshot reason as in removeGuest.
        for (Toast t : toasts) {
            t.remainingMs -= 50;
            if (t.remainingMs <= 0) toasts.remove(t);
        }
    }

    /** True if the click position falls inside the "end session" button. */
    public boolean isEndButtonClicked(int mouseX, int mouseY) {
        // Both edges are inclusive, so the hit area is one pixel wider and taller than the drawn
        // button. Outside host mode this is false whatever the stored bounds are.
        return visible && hostMode
                && mouseX >= endBtnX && mouseX <= endBtnX + endBtnW
                && mouseY >= endBtnY && mouseY <= endBtnY + endBtnH;
    }

    /** Instant flash feedback on End Session click. */
    public void flashEndButton() {
        this.endPressedUntilMs = ButtonStyle.flashNow();
    }

    /** True if the click falls inside the host-only "Reserve" button. */
    public boolean isReserveButtonClicked(int mouseX, int mouseY) {
        // Once armed, the button stays drawn but ignores clicks.
        return visible && hostMode && !reserveArmed
                && mouseX >= reserveBtnX && mouseX <= reserveBtnX + reserveBtnW
                && mouseY >= reserveBtnY && mouseY <= reserveBtnY + reserveBtnH;
    }

    /** Instant flash feedback on Reserve click. */
    public void flashReserveButton() {
        this.reservePressedUntilMs = ButtonStyle.flashNow();
    }

    /** Mirror the manager's reserve-armed flag so the button disables. */
    public void setReserveArmed(boolean armed) {
        this.reserveArmed = armed;
    }

    public void render(UiCanvas canvas, int screenW, int screenH, int portalX, int portalW) {
        if (!visible) return;

        // Appear animation: quadratic ease-out over APPEAR_MS, applied as a
        // vertical slide and an alpha fade of all colors.
        long now = System.currentTimeMillis();
        // Halfway through (140 ms), progress 0.5 gives ease 0.75, a 6 px offset and alpha 0.8125.
        // At 0 ms the overlay sits 24 px low at alpha 0.25, and a clock going backwards clamps to
        // that start.
        float progress = clamp01((now - shownAtMs) / (float) APPEAR_MS);
        float ease = progress * (2f - progress);    // quadratic ease-out
        int slideOffset = (int) ((1f - ease) * 24f); // start up to 24px lower
        float alpha = 0.25f + 0.75f * ease;

        int rows = Math.min(guests.size(), MAX_VISIBLE_GUESTS);
        // Guests past MAX_VISIBLE_GUESTS collapse into one "+N" row.
        int extra = guests.size() - rows;
        int headerH = 22;
        int rowH = 14;
        int btnH = 16;
        int pad = 10;
        int reserveH = hostMode ? btnH + 2 : 0;
        // Host mode with 6 guests gives 22 + 4*14 + 14 + 16 + 18 + 10 = 136 px. Guest mode with no
        // guests gives 22 + 16 + 10 = 48 px.
        int overlayH = headerH + (rows * rowH) + (extra > 0 ? rowH : 0) + btnH + reserveH + pad;

        // Anchor to the bottom-right corner with side and bottom margins;
        // the slide offset moves the overlay up into its final position.
        int portalRight = portalX + portalW;
        // On a 1920 px screen the default x is 1920 - 220 - 40 = 1660. A portal ending at 1700
        // asks for x = 1708, whose right edge would be 1928. The clamp below then puts it back at
        // 1660 over the portal, so staying on screen wins.
        int rightMargin = Math.max(MARGIN, portalRight + 8);
        int x = Math.max(screenW - OVERLAY_W - MARGIN, rightMargin);
        if (x + OVERLAY_W > screenW - MARGIN) x = screenW - OVERLAY_W - MARGIN; // keep it on-screen
        // The offset is added, so early in the animation the overlay can reach up to 16 px past
        // the bottom edge.
        int y = screenH - overlayH - BOTTOM_MARGIN + slideOffset;
        canvas.drawRoundedRect(x, y, OVERLAY_W, overlayH, 6, fade(0xEB14141C, alpha));
        canvas.drawFrame(x, y, OVERLAY_W, overlayH, fade(0xFF5A7FA8, alpha), 1);

        int cx = x + pad;
        int cy = y + 8;
        canvas.drawIcon("friends", cx, cy, 8, fade(0xFF5A7FA8, alpha));
        String title = "\u0421\u0435\u0441\u0441\u0438\u044f \u0430\u043a\u0442\u0438\u0432\u043d\u0430";
        canvas.drawText(title, cx + 12, cy, fade(0xFFB8D4F0, alpha));

        // Count line on the right
        String status = "\u25cf " + guests.size() + " \u043e\u043d\u043b\u0430\u0439\u043d";
        int statusW = canvas.measureTextWidth(status);
        canvas.drawText(status, x + OVERLAY_W - pad - statusW, cy, fade(0xFF7FD47F, alpha));
        cy += headerH;

        for (int i = 0; i < rows; i++) {
            GuestRow g = guests.get(i);
            String methodIcon = g.method == ConnectionMethod.TURN_RELAY ? "\u2601" : "\u26a1";
            canvas.drawText(methodIcon, cx, cy, fade(0xFFCCCCCC, alpha));
            canvas.drawText(g.displayName, cx + 14, cy, fade(0xFFDDDDDD, alpha));
            cy += rowH;
        }
        if (extra > 0) {
            canvas.drawText("+" + extra + " \u0435\u0449\u0451", cx + 14, cy, fade(0xFF999999, alpha));
            cy += rowH;
        }

        // Bounds are recomputed every frame, so the hit tests follow the current guest count.
        if (hostMode) {
            // "End Session" primary button.
            endBtnX = cx;
            endBtnY = cy + 2;
            endBtnW = OVERLAY_W - pad * 2;
            endBtnH = btnH - 2;
            ButtonStyle.draw(canvas, endBtnX, endBtnY, endBtnW, endBtnH,
                    "\u0417\u0430\u0432\u0435\u0440\u0448\u0438\u0442\u044c \u0441\u0435\u0441\u0441\u0438\u044e",
                    0xFFEF5350, 0xFF0A2A2E, endPressedUntilMs);
            // "Reserve channel" secondary button, shown as armed once
            // reserve is enabled.
            reserveBtnX = cx;
            reserveBtnY = endBtnY + endBtnH + 4;
            reserveBtnW = OVERLAY_W - pad * 2;
            reserveBtnH = btnH - 2;
            String reserveLabel = reserveArmed
                    ? "\u2713 \u0420\u0435\u0437\u0435\u0440\u0432 \u0432\u043a\u043b\u044e\u0447\u0451\u043d"
                    : "\u0420\u0435\u0437\u0435\u0440\u0432\u043d\u044b\u0439 \u043a\u0430\u043d\u0430\u043b";
            int reserveBg = reserveArmed ? 0xFF66BB6A : 0xFF26C6DA;
            ButtonStyle.draw(canvas, reserveBtnX, reserveBtnY, reserveBtnW, reserveBtnH,
                    reserveLabel, reserveBg, 0xFF0A2A2E, reservePressedUntilMs);
        } else {
            // Outside host mode the bounds collapse to a zero-size box at -1,-1.
            endBtnX = endBtnY = -1;
            endBtnW = endBtnH = 0;
            reserveBtnX = reserveBtnY = -1;
            reserveBtnW = reserveBtnH = 0;
        }
    }

    /** Clamp a float to [0, 1]. Used for animation progress. */
    private static float clamp01(float v) {
        if (v < 0f) return 0f;
        if (v > 1f) return 1f;
        return v;
    }

    /** Multiply the alpha channel of an ARGB int color by {@code factor}. */
    private static int fade(int argb, float factor) {
        // At factor 1 or above the color is returned untouched. Otherwise alpha is scaled and
        // floored at 0x20: 0xFF at 0.25 becomes 0x3F, and the floor only applies to a source alpha
        // below 0x80.
        if (factor >= 1f) return argb;
        int a = (argb >>> 24) & 0xFF;
        int na = Math.max(0x20, (int) (a * factor));  // never fully invisible
        return (na << 24) | (argb & 0xFFFFFF);
    }
}
