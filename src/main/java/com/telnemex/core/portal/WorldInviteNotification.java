/*
 * Shows one pending world invite as a card that slides in at the top right, counts down to
 * auto-dismiss and reports accept or reject through a callback. show replaces any current invite
 * and sends a push message, tick lowers the remaining time, render draws the card and stores the
 * button rectangles, and handleClick tests clicks against the rectangles from the latest render.
 * Clearing always uses compareAndSet on the invite that was read, so a newer invite set in between
 * survives.
 */
package com.telnemex.core.portal;

import com.telnemex.core.bridge.PlatformBridge;
import com.telnemex.core.bridge.UiCanvas;
import com.telnemex.core.push.PushNotificationManager;
import com.telnemex.core.ui.widget.ButtonStyle;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Sliding-from-right notification card for a pending world invite.
 * Top-right rounded card with accept/reject buttons.
 * Dismissed without a callback once the timeout runs out.
 */
public final class WorldInviteNotification {

    private static final int CARD_W = 240;
    private static final int CARD_H = 56;
    /**
     * Also the denominator of the progress bar, so a full bar means the whole 30 seconds remain.
     */
    private static final long AUTO_DISMISS_MS = 30_000;
    /**
     * Slide-in length in milliseconds; the position is computed from wall-clock time, not from
     * tick.
     */
    private static final long APPEAR_MS = 250;
    private static final int MARGIN = 8;

    private final PlatformBridge bridge;
    private final PushNotificationManager pushManager;
    /**
     * Holds at most one invite; null means the card is hidden and every other method returns
     * early.
     */
    private final AtomicReference<Invite> active = new AtomicReference<>(null);
    private volatile Callback callback;

    // Button hit areas, updated in render
    private volatile int acceptX, acceptY, acceptW, acceptH;
    private volatile int rejectX, rejectY, rejectW, rejectH;
    /** Моменты, до которых кнопки подсвечиваются как «нажатые». */
    private volatile long acceptPressedUntilMs = 0;
    private volatile long rejectPressedUntilMs = 0;

    public interface Callback {
        void onAccept(String sessionId, String hostName);
        void onReject(String sessionId);
    }

    private static final class Invite {
        final String sessionId;
        final String hostName;
        final long shownAtMs;
        /**
         * Counted down only by tick, so the invite stays up indefinitely if tick is never called.
         */
        long remainingMs;
        Invite(String s, String h) {
            this.sessionId = s; this.hostName = h;
            this.shownAtMs = System.currentTimeMillis();
            this.remainingMs = AUTO_DISMISS_MS;
        }
    }

    public WorldInviteNotification(PlatformBridge bridge, PushNotificationManager pushManager) {
        this.bridge = bridge;
        this.pushManager = pushManager;
    }

    public void setCallback(Callback cb) { this.callback = cb; }

    public void show(String sessionId, String hostName) {
        active.set(new Invite(sessionId, hostName));
        acceptPressedUntilMs = 0;
        rejectPressedUntilMs = 0;
        if (pushManager != null) {
            pushManager.push(hostName + " приглашает в мир");
        }
    }

    public boolean isVisible() { return active.get() != null; }

    /** Advance auto-dismiss. */
    public void tick(int deltaMs) {
        Invite inv = active.get();
        if (inv == null) return;
        inv.remainingMs -= deltaMs;
        // With 16 ms ticks this clears after 1875 ticks; compareAndSet leaves an invite that show
        // set after the read above in place.
        if (inv.remainingMs <= 0) active.compareAndSet(inv, null);
    }

    /**
     * @return true if click was consumed by the card.
     */
    public boolean handleClick(int mouseX, int mouseY) {
        Invite inv = active.get();
        if (inv == null) return false;
        if (hit(mouseX, mouseY, acceptX, acceptY, acceptW, acceptH)) {
            acceptPressedUntilMs = ButtonStyle.flashNow();
            // Cleared before the callback runs, so a show called from inside the callback is not
            // removed.
            active.compareAndSet(inv, null);
            if (callback != null) callback.onAccept(inv.sessionId, inv.hostName);
            return true;
        }
        if (hit(mouseX, mouseY, rejectX, rejectY, rejectW, rejectH)) {
            rejectPressedUntilMs = ButtonStyle.flashNow();
            active.compareAndSet(inv, null);
            if (callback != null) callback.onReject(inv.sessionId);
            return true;
        }
        // Clicks outside the buttons are not consumed
        return false;
    }

    public void render(UiCanvas canvas, int screenW) {
        Invite inv = active.get();
        if (inv == null) return;
        // Slide-in animation
        long now = System.currentTimeMillis();
        // Example: 125 ms after show, t = 0.5, ease = 0.75 and slide = (int)(0.25 * 248) = 62
        // pixels.
        float t = clamp01((float) (now - inv.shownAtMs) / APPEAR_MS);
        float ease = 1 - (1 - t) * (1 - t); // ease-out
        int slide = (int) ((1 - ease) * (CARD_W + MARGIN));

        // At t = 0 slide is CARD_W + MARGIN, putting the card's left edge exactly at screenW, just
        // off screen.
        int x = screenW - CARD_W - MARGIN + slide;
        int y = MARGIN;

        canvas.drawRoundedRect(x, y, CARD_W, CARD_H, 4, 0xF0222A33);
        canvas.drawFrame(x, y, CARD_W, CARD_H, 0xFF5A7FA8, 1);

        canvas.drawIcon("friends", x + 6, y + 6, 10, 0xFF5A7FA8);
        canvas.drawText(inv.hostName + " приглашает в мир", x + 22, y + 6, 0xFFFFFFFF);

        int btnY = y + CARD_H - 22;
        int btnH = 14;
        // (240 - 18) / 2 = 111, so accept spans x+6..x+117 and reject x+123..x+234, leaving 6 px
        // gaps.
        int btnW = (CARD_W - 18) / 2;

        acceptX = x + 6; acceptY = btnY; acceptW = btnW; acceptH = btnH;
        ButtonStyle.draw(canvas, acceptX, acceptY, acceptW, acceptH,
                "Принять", 0xFF66BB6A, 0xFF0A2A2E, acceptPressedUntilMs);
        rejectX = x + 12 + btnW; rejectY = btnY; rejectW = btnW; rejectH = btnH;
        ButtonStyle.draw(canvas, rejectX, rejectY, rejectW, rejectH,
                "Отклонить", 0xFF3A3A3A, 0xFFCCCCCC, rejectPressedUntilMs);

        // Progress bar for auto-dismiss
        float frac = clamp01((float) inv.remainingMs / AUTO_DISMISS_MS);
        int barW = (int) ((CARD_W - 8) * frac);
        // A bar of one pixel or less is not drawn.
        if (barW > 1) {
            canvas.drawRect(x + 4, y + CARD_H - 3, barW, 1, 0xFF5A7FA8);
        }
    }

    private boolean hit(int mx, int my, int bx, int by, int bw, int bh) {
        // Both edges are inclusive, so a button of width w accepts w + 1 columns.
        return mx >= bx && mx <= bx + bw && my >= by && my <= by + bh;
    }

    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
}
