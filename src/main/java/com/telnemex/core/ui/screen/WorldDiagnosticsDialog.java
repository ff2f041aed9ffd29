/*
 * Renders a modal diagnostics panel over its parent widget from a WorldSessionManager.Diagnostics
 * snapshot that may still be filling in. Each render call reads the volatile snapshot once and
 * computes the wrapped verdict text first, because its line count sets the panel height. It then
 * draws the title, seven status rows, the verdict block and two buttons, storing the button
 * rectangles in fields. onInput hit-tests clicks against those stored rectangles, so click
 * handling depends on render having laid the buttons out first. The recheck button reaches the
 * hosting screen through Callback; the close button and key code 256 only hide the widget.
 */
package com.telnemex.core.ui.screen;

import com.telnemex.core.bridge.InputEvent;
import com.telnemex.core.bridge.MouseState;
import com.telnemex.core.bridge.UiCanvas;
import com.telnemex.core.network.world.WorldSessionManager;
import com.telnemex.core.ui.animation.Easing;
import com.telnemex.core.ui.widget.Widget;

import java.util.ArrayList;
import java.util.List;

/**
 * Modal that shows what kind of traffic the player can expect to work on this
 * machine.
 *
 * <p>It does not attempt any connection itself. It only takes a
 * {@link WorldSessionManager.Diagnostics} snapshot and renders it: NAT type,
 * whether a STUN request got a reply, whether IPv6 is globally routable,
 * whether UPnP works, and whether the relay server is reachable over UDP,
 * TCP or TLS, followed by a plain-language verdict.
 *
 * <p>The hosting screen can swap the snapshot in via {@link #setDiagnostics}
 * while this widget stays visible.
 */
public class WorldDiagnosticsDialog extends Widget {

    /**
     * Invoked when the user clicks the recheck button, so the hosting screen
     * can re-run diagnostics and push fresh results via {@code
     * setDiagnostics} while this dialog stays open.
     */
    public interface Callback {
        /**
         * Only onInput calls this, and only when the current snapshot reports complete and the
         * click lands inside the recheck rectangle from the last render.
         */
        void onRecheck();
    }

    /**
     * Fixed panel width; verdict text wraps to DIALOG_W minus twice the 12-pixel padding, which is
     * 316 pixels.
     */
    private static final int DIALOG_W = 340;
    private static final int BTN_H = 20;
    /** Fade-in duration when the dialog opens. */
    private static final long FADE_IN_MS = 160L;

    /**
     * Set by open() and used as the start of the fade-in; reopening restarts the fade.
     */
    private long shownAtMs;

    /**
     * Written by open() and setDiagnostics(), read once per render and once per click into a local
     * so each pass works on one snapshot even if it is swapped meanwhile.
     */
    private volatile WorldSessionManager.Diagnostics diag;
    /**
     * May stay null; a recheck click is then still consumed but nothing is notified.
     */
    private Callback callback;

    // computed in render()
    private int dialogX, dialogY;
    /**
     * Button rectangles written by render() and read by onInput(); before the first render they
     * are all zero, so clicks hit nothing useful.
     */
    private int recheckX, recheckY, recheckW;
    private int closeX, closeY, closeW;
    /**
     * 1 means recheck and 2 means close, matching the id passed to drawActionPill; together with
     * pressedAt it drives a PRESS_FLASH_MS darkening after a click.
     */
    private int pressedButton;
    private long pressedAt;
    private static final long PRESS_FLASH_MS = 120;

    /** Per-row status: pending (spinner), good, bad, neutral. */
    private static final int STATUS_PENDING = 0;
    private static final int STATUS_GOOD = 1;
    private static final int STATUS_BAD = 2;
    /**
     * NEUTRAL marks an informative result that is neither success nor failure, drawn as a white
     * bullet.
     */
    private static final int STATUS_NEUTRAL = 3;

    /**
     * Starts hidden, so render draws nothing and onInput passes input on until open() is called.
     */
    public WorldDiagnosticsDialog() {
        this.visible = false;
    }

    public void setCallback(Callback cb) {
        this.callback = cb;
    }

    /** Opens the modal bound to a diagnostics snapshot (possibly still running). */
    public void open(WorldSessionManager.Diagnostics d) {
        // Assigns the snapshot before making the widget visible, so the first visible frame
        // already has data.
        this.diag = d;
        this.visible = true;
        this.shownAtMs = System.currentTimeMillis();
    }

    /** Replaces the diagnostics snapshot while the dialog stays open. */
    public void setDiagnostics(WorldSessionManager.Diagnostics d) {
        // Leaves visibility and the fade timer alone, so a swap while open does not replay the
        // fade-in.
        this.diag = d;
    }

    public void close() {
        // Only hides the widget; the snapshot and callback are kept for a later open().
        this.visible = false;
    }

    @Override
    public void render(UiCanvas canvas) {
        // Hidden dialogs draw nothing, including the dimming backdrop.
        if (!visible) return;
        // A translucent black rect from (x,y) to (x+width, y+height) dims the
        // parent screen.
        float fade = Easing.fadeProgress(System.currentTimeMillis() - shownAtMs, FADE_IN_MS);
        // The fade factor scales the alpha of the backdrop and the panel fill and frame; text and
        // buttons are drawn at full opacity.
        canvas.drawRect(x, y, width, height, Easing.fadeAlpha(0xAA000000, fade));

        int th = canvas.measureTextHeight();
        int pad = 12;
        // Each status row is 8 pixels taller than a text line so the text can be vertically
        // centred inside it.
        int rowH = th + 8;

        WorldSessionManager.Diagnostics d = diag;
        // Verdict lines are built before anything is drawn because their count feeds verdictBlock
        // and so the panel height.
        List<String> verdictLines = buildVerdictLines(canvas, d, DIALOG_W - pad * 2);
        int verdictColor = verdictColor(d);

        int rowsBlock = 7 * (rowH + 2);
        int verdictBlock = th + 4 + verdictLines.size() * (th + 2);
        // With text height 9 and three verdict lines, rowsBlock is 7 × 19 = 133 and verdictBlock
        // is 9 + 4 + 3 × 11 = 46, giving 12+9+8+133+8+46+10+22+12 = 260 pixels.
        int dialogH = pad + th + 8 + rowsBlock + 8 + verdictBlock + 10 + 22 + pad;

        dialogX = x + (width - DIALOG_W) / 2;
        dialogY = y + (height - dialogH) / 2;
        // When the panel is taller than the area, centring gives a negative offset; this pins the
        // top 4 pixels below the area's top, and the overflow goes off the bottom instead.
        if (dialogY < y + 4) dialogY = y + 4;
        int radius = 3;

        canvas.drawRoundedRect(dialogX, dialogY, DIALOG_W, dialogH, radius, Easing.fadeAlpha(0xFF3C3C3C, fade));
        canvas.drawFrame(dialogX, dialogY, DIALOG_W, dialogH, Easing.fadeAlpha(0xFF555555, fade), 1);

        // cy is a downward cursor: each drawn element advances it by that element's height plus
        // its gap.
        int cy = dialogY + pad;
        String title = "\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043f\u0440\u044f\u043c\u043e\u0433\u043e \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f";
        int tw = canvas.measureTextWidth(title);
        // The title is centred horizontally by its measured width.
        canvas.drawText(title, dialogX + (DIALOG_W - tw) / 2, cy, 0xFFFFFFFF);
        cy += th + 8;

        // Status column right-aligned area: the glyph + result label share the
        // right edge so a 7-row grid reads as a tidy two-column list.
        int labelX = dialogX + pad;
        int statusRight = dialogX + DIALOG_W - pad;

        // The four NAT rows show the spinner until the snapshot has a non-null nat result.
        boolean natDone = d != null && d.nat != null;
        drawRow(canvas, labelX, cy, statusRight, rowH, th,
                "\u0422\u0438\u043f \u0441\u0435\u0442\u0438 (NAT)",
                natDone ? STATUS_NEUTRAL : STATUS_PENDING,
                natDone ? natTypeLabel(d.nat.natType) : null);
        cy += rowH + 2;

        // A missing STUN reply counts as a failure (orange cross), unlike the IPv6 and UPnP rows
        // below.
        drawRow(canvas, labelX, cy, statusRight, rowH, th,
                "UDP \u043d\u0430\u0440\u0443\u0436\u0443 (STUN)",
                !natDone ? STATUS_PENDING : (d.nat.stunReachable ? STATUS_GOOD : STATUS_BAD),
                !natDone ? null : (d.nat.stunReachable ? "\u0434\u0430" : "\u043d\u0435\u0442"));
        cy += rowH + 2;

        // No global IPv6 is shown as neutral rather than bad, since the absence is not treated as
        // an error.
        drawRow(canvas, labelX, cy, statusRight, rowH, th,
                "\u0413\u043b\u043e\u0431\u0430\u043b\u044c\u043d\u044b\u0439 IPv6",
                !natDone ? STATUS_PENDING : (d.nat.hasGlobalIpv6 ? STATUS_GOOD : STATUS_NEUTRAL),
                !natDone ? null : (d.nat.hasGlobalIpv6 ? "\u0435\u0441\u0442\u044c" : "\u043d\u0435\u0442"));
        cy += rowH + 2;

        drawRow(canvas, labelX, cy, statusRight, rowH, th,
                "UPnP \u043d\u0430 \u0440\u043e\u0443\u0442\u0435\u0440\u0435",
                !natDone ? STATUS_PENDING : (d.nat.upnpAvailable ? STATUS_GOOD : STATUS_NEUTRAL),
                !natDone ? null : (d.nat.upnpAvailable ? "\u0435\u0441\u0442\u044c" : "\u043d\u0435\u0442"));
        cy += rowH + 2;

        // With no snapshot the value passed is null, so drawRelayRow shows the row as pending.
        drawRelayRow(canvas, labelX, cy, statusRight, rowH, th,
                "Relay \u043f\u043e UDP", d, d == null ? null : d.turnUdp);
        cy += rowH + 2;
        drawRelayRow(canvas, labelX, cy, statusRight, rowH, th,
                "Relay \u043f\u043e TCP", d, d == null ? null : d.turnTcp);
        cy += rowH + 2;
        drawRelayRow(canvas, labelX, cy, statusRight, rowH, th,
                "Relay \u043f\u043e TLS", d, d == null ? null : d.turnTls);
        // The last row adds 8 pixels instead of 2, leaving room above the divider.
        cy += rowH + 8;

        // Divider above the verdict text block.
        canvas.drawRect(dialogX + pad, cy, DIALOG_W - pad * 2, 1, 0xFF555555);
        cy += 7;
        // Each wrapped verdict line is drawn in the colour chosen by verdictColor, one text line
        // plus 2 pixels apart.
        for (String line : verdictLines) {
            canvas.drawText(line, labelX, cy, verdictColor);
            cy += th + 2;
        }

        // Incomplete or missing snapshots disable the recheck click in onInput and give the button
        // its grey, in-progress look.
        boolean complete = d != null && d.complete;
        // Buttons are anchored to the panel's bottom edge, 22 pixels tall, above the bottom
        // padding.
        int btnY = dialogY + dialogH - pad - 22;
        // While the run is in progress the label gets animated dots, so its width and the centred
        // button positions can change from frame to frame.
        String recheckLbl = complete ? "\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u0441\u043d\u043e\u0432\u0430" : "\u041f\u0440\u043e\u0432\u0435\u0440\u044f\u0435\u043c" + dots();
        String closeLbl = "\u0417\u0430\u043a\u0440\u044b\u0442\u044c";

        int recheckBW = canvas.measureTextWidth(recheckLbl) + 24;
        int closeBW = canvas.measureTextWidth(closeLbl) + 24;
        int rowW = recheckBW + closeBW + 8;
        // The two buttons plus an 8-pixel gap are centred as one group inside the panel.
        int rx = dialogX + (DIALOG_W - rowW) / 2;
        // These rectangles are recomputed on every frame, so onInput always tests against the
        // latest layout.
        recheckX = rx;
        recheckY = btnY;
        recheckW = recheckBW;
        // Recheck is highlighted once the run is complete; close stays neutral.
        drawActionPill(canvas, rx, btnY, recheckBW, 22, recheckLbl,
                complete ? 0xFF26C6DA : 0xFF555555, 1, th);
        rx += recheckBW + 8;
        closeX = rx;
        closeY = btnY;
        closeW = closeBW;
        // The close button always uses the grey base and id 2 for press feedback.
        drawActionPill(canvas, rx, btnY, closeBW, 22, closeLbl, 0xFF555555, 2, th);
    }

    /** Draws one "label .......... glyph result" row with a status-colored mark. */
    private void drawRow(UiCanvas canvas, int labelX, int rowY, int statusRight,
                         int rowH, int th, String label, int status, String statusText) {
        // Centres the text line vertically inside the row.
        int ty = rowY + (rowH - th) / 2;
        canvas.drawText(label, labelX, ty, 0xFFAAAAAA);

        String glyph;
        int color;
        // Maps the status to a glyph and colour; the default branch covers PENDING, which has no
        // glyph.
        switch (status) {
            case STATUS_GOOD:    glyph = "\u2713"; color = 0xFF66BB6A;   break;
            case STATUS_BAD:     glyph = "\u2717"; color = 0xFFFB8C00;   break;
            case STATUS_NEUTRAL: glyph = "\u2022"; color = 0xFFFFFFFF;   break;
            default:             glyph = null;      color = 0xFF26C6DA;   break;
        }

        String right;
        // Pending rows replace the glyph and result with the animated spinner text in cyan,
        // ignoring statusText.
        if (status == STATUS_PENDING) {
            right = spinner();
            color = 0xFF26C6DA;
        } else {
            // A null statusText leaves the glyph alone.
            right = statusText != null ? glyph + " " + statusText : glyph;
        }

        // Right-align by measuring text, so glyph+label group flush to statusRight.
        int rw = canvas.measureTextWidth(right);
        // Measuring first lets the result end exactly at statusRight whatever its length.
        canvas.drawText(right, statusRight - rw, ty, color);
    }

    /**
     * Draws a relay-reachability row that can also be "not tried": when the
     * run completed without TURN credentials, the relay is shown as neutral
     * rather than as a failure.
     */
    private void drawRelayRow(UiCanvas canvas, int labelX, int rowY, int statusRight,
                              int rowH, int th, String label,
                              WorldSessionManager.Diagnostics d, Boolean value) {
        // This check comes first, so a completed run without credentials shows the row as not
        // tried even when value is null.
        if (d != null && d.complete && !d.turnCredsAvailable) {
            drawRow(canvas, labelX, rowY, statusRight, rowH, th, label,
                    STATUS_NEUTRAL, "\u043d\u0435 \u043f\u0440\u043e\u0432\u0435\u0440\u0435\u043d\u043e");
            return;
        }
        // A null value on a run that is still going, or one that has credentials, is drawn as
        // pending.
        if (value == null) {
            drawRow(canvas, labelX, rowY, statusRight, rowH, th, label, STATUS_PENDING, null);
            return;
        }
        // True is shown as good and false as bad, each with its own result label.
        drawRow(canvas, labelX, rowY, statusRight, rowH, th, label,
                value ? STATUS_GOOD : STATUS_BAD,
                value ? "\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d" : "\u043d\u0435\u0442");
    }

    /**
     * Any tag other than the three known ones, including null, falls through to the last label.
     */
    private static String natTypeLabel(String natType) {
        // Machine tags -> display strings.
        if ("OPEN".equals(natType)) return "\u043e\u0442\u043a\u0440\u044b\u0442\u0430\u044f";
        if ("CONE".equals(natType)) return "cone";
        if ("SYMMETRIC".equals(natType)) return "symmetric";
        return "\u043d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u043e";
    }

    private static int verdictColor(WorldSessionManager.Diagnostics d) {
        // Until the run completes, the verdict text stays grey whatever the verdict field holds.
        if (d == null || !d.complete) return 0xFFAAAAAA;
        // Verdict 1 is green; 2 and 3 share the orange used for bad rows; unknown codes stay grey.
        switch (d.verdict) {
            case 1:
                return 0xFF66BB6A;
            case 2:
                return 0xFFFB8C00;
            case 3:
                return 0xFFFB8C00;
            default:
                return 0xFFAAAAAA;
        }
    }

    private List<String> buildVerdictLines(UiCanvas canvas,
                                           WorldSessionManager.Diagnostics d, int maxW) {
        StringBuilder sb = new StringBuilder();
        // A null or incomplete snapshot yields only the in-progress sentence with animated dots.
        if (d == null || !d.complete) {
            // Mid-run: a single in-progress message with animated dots.
            sb.append("\u041f\u0440\u043e\u0432\u0435\u0440\u044f\u0435\u043c \u0442\u0432\u043e\u044e \u0441\u0435\u0442\u044c").append(dots()).append(" \u042d\u0442\u043e \u0437\u0430\u043d\u0438\u043c\u0430\u0435\u0442 \u043d\u0435\u0441\u043a\u043e\u043b\u044c\u043a\u043e \u0441\u0435\u043a\u0443\u043d\u0434.");
            return wrap(canvas, sb.toString(), maxW);
        }

        // Lead with the verdict: the plain-language answer to "can I be reached".
        // Verdict codes: 1 = direct likely, 2 = symmetric NAT, 3 = UDP blocked.
        switch (d.verdict) {
            case 1:
                sb.append("\u041f\u0440\u044f\u043c\u043e\u0435 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435, \u0441\u043a\u043e\u0440\u0435\u0435 \u0432\u0441\u0435\u0433\u043e, \u0441\u0440\u0430\u0431\u043e\u0442\u0430\u0435\u0442. ");
                // When a global IPv6 address exists, a different second sentence is used instead
                // of the IPv4 NAT one.
                if (d.nat != null && d.nat.hasGlobalIpv6) {
                    sb.append("\u0423 \u0442\u0435\u0431\u044f \u0435\u0441\u0442\u044c \u0433\u043b\u043e\u0431\u0430\u043b\u044c\u043d\u044b\u0439 IPv6 \u2014 \u043f\u0440\u044f\u043c\u043e\u0435 \u043f\u043e\u0439\u0434\u0451\u0442 \u043f\u043e \u043d\u0435\u043c\u0443, \u0438 \u0442\u0438\u043f IPv4-NAT \u043f\u0440\u0438 \u044d\u0442\u043e\u043c \u043d\u0435 \u0432\u0430\u0436\u0435\u043d.");
                } else {
                    sb.append("\u0422\u0432\u043e\u044f \u0441\u0435\u0442\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u0430 \u2014 \u0434\u0440\u0443\u0437\u044c\u044f \u0441\u043c\u043e\u0433\u0443\u0442 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0430\u0442\u044c\u0441\u044f \u043a \u0442\u0435\u0431\u0435 \u043d\u0430\u043f\u0440\u044f\u043c\u0443\u044e.");
                }
                break;
            case 2:
                sb.append("\u041f\u0440\u044f\u043c\u043e\u0435 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u043c\u0430\u043b\u043e\u0432\u0435\u0440\u043e\u044f\u0442\u043d\u043e. ").append("\u0422\u0432\u043e\u0439 \u0440\u043e\u0443\u0442\u0435\u0440 \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0435\u0442 \u0441\u0438\u043c\u043c\u0435\u0442\u0440\u0438\u0447\u043d\u044b\u0439 NAT, \u043f\u043e\u044d\u0442\u043e\u043c\u0443 \u0438\u0433\u0440\u0430 \u043f\u043e\u0439\u0434\u0451\u0442 \u0447\u0435\u0440\u0435\u0437 \u0437\u0430\u0449\u0438\u0449\u0451\u043d\u043d\u044b\u0439 relay-\u0441\u0435\u0440\u0432\u0435\u0440.");
                break;
            case 3:
                sb.append("\u0422\u0432\u043e\u044f \u0441\u0435\u0442\u044c, \u043f\u043e\u0445\u043e\u0436\u0435, \u0440\u0435\u0436\u0435\u0442 UDP. ");
                sb.append("\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u043f\u043e\u0439\u0434\u0451\u0442 \u0447\u0435\u0440\u0435\u0437 \u0437\u0430\u0449\u0438\u0449\u0451\u043d\u043d\u044b\u0439 relay \u043f\u043e TCP/TLS \u2014 \u044d\u0442\u043e \u043d\u0430\u0434\u0451\u0436\u043d\u043e \u0440\u0430\u0431\u043e\u0442\u0430\u0435\u0442 \u0434\u0430\u0436\u0435 \u0432 \u0441\u0442\u0440\u043e\u0433\u0438\u0445 \u0441\u0435\u0442\u044f\u0445.");
                break;
            default:
                sb.append("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0442\u043e\u0447\u043d\u043e \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0438\u0442\u044c \u0442\u0438\u043f \u0441\u0435\u0442\u0438. ");
                sb.append("\u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439 \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u0435\u0449\u0451 \u0440\u0430\u0437 \u2014 \u0435\u0441\u043b\u0438 \u043f\u0440\u044f\u043c\u043e\u0435 \u043d\u0435 \u0441\u0440\u0430\u0431\u043e\u0442\u0430\u0435\u0442, \u0432\u0441\u0435\u0433\u0434\u0430 \u0435\u0441\u0442\u044c \u0440\u0435\u0437\u0435\u0440\u0432\u043d\u044b\u0439 relay.");
                break;
        }

        // UPnP advice follows the verdict.
        if (d.nat != null) {
            if (d.nat.upnpAvailable) {
                sb.append(" UPnP \u0432\u043a\u043b\u044e\u0447\u0451\u043d \u2014 \u043f\u043e\u0440\u0442 \u043f\u0440\u043e\u0431\u0440\u0430\u0441\u044b\u0432\u0430\u0435\u0442\u0441\u044f \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438.");
            } else {
                sb.append(" UPnP \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d; \u0434\u043b\u044f \u043f\u0440\u0438\u0451\u043c\u0430 \u0433\u043e\u0441\u0442\u0435\u0439 \u043d\u0430\u043f\u0440\u044f\u043c\u0443\u044e \u043c\u043e\u0436\u0435\u0442 \u043f\u043e\u0442\u0440\u0435\u0431\u043e\u0432\u0430\u0442\u044c\u0441\u044f \u0440\u0443\u0447\u043d\u043e\u0439 \u043f\u0440\u043e\u0431\u0440\u043e\u0441 \u043f\u043e\u0440\u0442\u0430.");
            }
        }
        // Relay status: reachable over any transport, or unreachable despite credentials.
        boolean relayOk = (d.turnUdp != null && d.turnUdp) || (d.turnTcp != null && d.turnTcp) || (d.turnTls != null && d.turnTls);
        if (relayOk) {
            sb.append(" \u2713 \u0420\u0435\u0437\u0435\u0440\u0432\u043d\u044b\u0439 \u043a\u0430\u043d\u0430\u043b (relay) \u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d \u2014 \u0438\u0433\u0440\u0430 \u0441\u043e\u0441\u0442\u043e\u0438\u0442\u0441\u044f \u0432 \u043b\u044e\u0431\u043e\u043c \u0441\u043b\u0443\u0447\u0430\u0435.");
        } else if (d.turnCredsAvailable) {
            sb.append(" \u2717 \u0420\u0435\u0437\u0435\u0440\u0432\u043d\u044b\u0439 relay \u0441\u0435\u0439\u0447\u0430\u0441 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d \u2014 \u043f\u0440\u043e\u0432\u0435\u0440\u044c \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442 \u0438 \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439 \u0441\u043d\u043e\u0432\u0430.");
        }

        return wrap(canvas, sb.toString(), maxW);
    }

    /**
     * Pending-row text: a fixed word followed by the same time-based dots used elsewhere.
     */
    private static String spinner() {
        return "\u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430" + dots();
    }

    /** Cheap, allocation-free ellipsis animated off wall-clock time. */
    private static String dots() {
        // The dot count cycles 0 to 3 every 400 ms: at 1000 ms, 1000 / 400 = 2 and 2 % 4 = 2,
        // giving two dots.
        int n = (int) ((System.currentTimeMillis() / 400L) % 4L);
        switch (n) {
            case 1: return ".";
            case 2: return "..";
            case 3: return "...";
            default: return "";
        }
    }

    /**
     * Greedy word wrap that splits on single spaces and measures each candidate line with the
     * canvas font.
     */
    private List<String> wrap(UiCanvas canvas, String text, int maxW) {
        List<String> lines = new ArrayList<String>();
        // Null text gives an empty list; empty text also ends with no lines, since the final check
        // drops an empty buffer.
        if (text == null) return lines;
        String[] words = text.split(" ");
        StringBuilder cur = new StringBuilder();
        for (String w : words) {
            String tentative = cur.length() == 0 ? w : cur + " " + w;
            // The cur.length() > 0 guard means a single word wider than maxW is still placed alone
            // on its own line instead of looping.
            if (canvas.measureTextWidth(tentative) > maxW && cur.length() > 0) {
                lines.add(cur.toString());
                cur = new StringBuilder(w);
            } else {
                cur = new StringBuilder(tentative);
            }
        }
        // Flushes the last partial line, which the loop never emits itself.
        if (cur.length() > 0) lines.add(cur.toString());
        return lines;
    }

    /** Draws a solid action pill (recheck/close) with hover and press shading. */
    private void drawActionPill(UiCanvas canvas, int bx, int by, int bw, int bh,
                                String label, int baseBg, int id, int th) {
        int radius = 3;
        // Hover is taken from the global mouse state at draw time, not from input events.
        boolean hover = MouseState.isInside(bx, by, bw, bh);
        long now = System.currentTimeMillis();
        // The press flash lasts PRESS_FLASH_MS after the click recorded by onInput, and only for
        // the button whose id matches.
        boolean pressed = pressedButton == id && now - pressedAt < PRESS_FLASH_MS;

        int bg = baseBg;
        // Press darkening takes priority over hover lightening; the hover frame below is still
        // drawn while pressed.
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
        canvas.drawText(label, bx + (bw - tw) / 2, by + (bh - th) / 2, 0xFF0A2A2E);
    }

    /**
     * Scales the RGB channels and keeps alpha: 0xFF555555 at 1.18 gives 85 × 1.18 = 100, or
     * 0xFF646464, while 0xDA at 1.18 gives 257 and is clamped to 255.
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

    /**
     * Keeps a scaled channel within 0–255 so it cannot spill into the neighbouring channel when
     * shifted back.
     */
    private static int clamp(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }

    @Override
    protected boolean onInput(InputEvent event) {
        // A hidden dialog returns false so input reaches other widgets.
        if (!visible) return false;
        // Key code 256 closes the dialog and consumes the key.
        if (event.getType() == InputEvent.Type.KEY_PRESS && event.getKeyCode() == 256) {
            close();
            return true;
        }
        if (event.getType() == InputEvent.Type.MOUSE_CLICK) {
            int mx = event.getX();
            int my = event.getY();
            WorldSessionManager.Diagnostics d = diag;
            boolean complete = d != null && d.complete;
            // Clicks on recheck are ignored until the run completes; the event then falls through
            // to the close test and the final return.
            if (complete && hit(mx, my, recheckX, recheckY, recheckW, 22)) {
                pressedButton = 1;
                pressedAt = System.currentTimeMillis();
                if (callback != null) callback.onRecheck();
                return true;
            }
            // Close works at any time, whether or not the run has completed.
            if (hit(mx, my, closeX, closeY, closeW, 22)) {
                pressedButton = 2;
                pressedAt = System.currentTimeMillis();
                close();
                return true;
            }
        }
        // Any other event while visible is consumed, so the parent screen gets no input while the
        // modal is shown.
        return true;
    }

    private boolean hit(int px, int py, int bx, int by, int bw, int bh) {
        // Edges are inclusive on both sides, so the hit area is one pixel wider and taller than
        // the drawn button.
        return px >= bx && px <= bx + bw && py >= by && py <= by + bh;
    }
}
