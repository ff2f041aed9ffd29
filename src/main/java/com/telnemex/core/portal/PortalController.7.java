package com.telnemex.core.portal;
import com.telnemex.core.bridge.InputEvent;
import com.telnemex.core.bridge.PlatformBridge;
import com.telnemex.core.bridge.UiCanvas;
import com.telnemex.core.cache.LocalCache;
import com.telnemex.core.network.HttpClient;
import com.telnemex.core.network.world.WorldSessionManager;
import com.telnemex.core.state.ConnectionStateMachine;
import com.telnemex.core.ui.routing.Router;
import com.telnemex.core.ui.screen.DirectoryScreen;
import com.telnemex.core.ui.screen.FriendsScreen;
import com.telnemex.core.ui.screen.MajorUpdateDialog;
import com.telnemex.core.ui.screen.MessagesScreen;
import com.telnemex.core.ui.screen.NewsScreen;
import com.telnemex.core.ui.screen.ProfileScreen;
import com.telnemex.core.ui.screen.ReportDialogWidget;
import com.telnemex.core.ui.screen.SettingsScreen;
import com.telnemex.core.ui.screen.SupportDialogWidget;
import com.telnemex.core.ui.screen.UpdatesScreen;
import com.telnemex.core.ui.screen.WorldDiagnosticsDialog;
import com.telnemex.core.ui.widget.ButtonStyle;
import com.telnemex.core.ui.widget.TabBar;
import com.telnemex.protocol.dto.Announcement;
import java.util.Map;

public class PortalController {

    /**
     * Clamps a shade value to the byte range {@code [0, 255]}.
     */
    private static int clampShadeByte(int v) {
        if (v < 0) return 0;
        if (v > 255) return 255;
        return v;
    }


    private final PlatformBridge bridge;
    private final HttpClient httpClient;
    private final ConnectionStateMachine stateMachine;
    private final LocalCache cache;
    private final Router router;
    private final TabBar tabBar;


    /**
     * Onboarding also counts as complete when the cache says so; see the welcome check in
     * handleInput.
     */
    private boolean onboardingComplete = false;
    private boolean tosAccepted = false;
    private boolean privacyAccepted = false;

    /**
     * A non-null overlay takes every welcome input. It is cleared through the close callback it
     * was created with.
     */
    private TosScreen tosOverlay = null;
    private PrivacyScreen privacyOverlay = null;

    /**
     * Toggled by clicks on the welcome checkboxes.
     */
    private boolean welcomeTosCheckboxChecked = false;
    private boolean welcomePrivacyCheckboxChecked = false;


    private boolean forceUpdateRequired = false;

    /** While set, {@link #handleInput(InputEvent)} only exposes the «back to main menu»
     * button of the ban overlay. */
    private volatile boolean banned = false;

    /**
     * License type picked on the welcome dialog: 1 or 2 for its two buttons;
     * -1 means the player has not chosen yet.
     */
    private int selectedLicenseType = -1;

    /**
     * Set to {@code true} when the user clicks the retry button while offline.
     */
    private boolean retryRequested = false;

    /**
     * While set, input only reaches the «back to main menu» button of the
     * lost-identity overlay.
     */
    private volatile boolean lostIdentityDetected = false;
    /** Stashed so the input handler can hit-test the «back to main menu»
     *  button that the lost-identity overlay renders. */
    private int lostBackBtnX, lostBackBtnY, lostBackBtnW, lostBackBtnH;
    private long lostBackPressedAtMs = 0L;


    private DirectoryScreen directoryScreen;
    private FriendsScreen friendsScreen;
    private MessagesScreen messagesScreen;
    private NewsScreen newsScreen;
    private SettingsScreen settingsScreen;
    private ProfileScreen profileScreen;
    private ReportDialogWidget reportDialog;
    private SupportDialogWidget supportDialog;

    /** Diagnostics overlay; consumes input while visible. */
    private WorldDiagnosticsDialog diagnosticsDialog;

    /** «Updates» gallery opened from the top-bar «Updates» badge. */
    private UpdatesScreen updatesScreen;

    /** Major-update modal; consumes input while visible. */
    private MajorUpdateDialog majorUpdateDialog;

    // ── World session overlay widgets ────────────────────────────────────────

    /** World-session status bar with the end and reserve buttons. */
    private WorldSessionOverlay worldOverlay;
    /** Inbound world invite notification. */
    private WorldInviteNotification worldInviteNotification;
    /** World session dialog; takes every click while visible. */
    private WorldSessionDialog worldDialog;

    // Hit boxes for the global chrome buttons

    private volatile boolean retryInProgress = false;

    private int exitBtnX, exitBtnY, exitBtnW, exitBtnH;
    private int updBtnX, updBtnY, updBtnW, updBtnH;

    /**
     * The badge is hit-tested only while this is set, so a stale box stays inert.
     */
    private boolean updBtnVisible = false;
    private long exitBtnPressedUntilMs = 0L;

    // Hit boxes for full-screen modals.

    private int fuDownloadBtnX, fuDownloadBtnY, fuDownloadBtnW, fuDownloadBtnH;
    private int fuBackBtnX, fuBackBtnY, fuBackBtnW, fuBackBtnH;
    private int offRetryBtnX, offRetryBtnY, offRetryBtnW, offRetryBtnH;
    private int banBackBtnX, banBackBtnY, banBackBtnW, banBackBtnH;
    private long banBackPressedAtMs = 0L;
    private int offBackBtnX, offBackBtnY, offBackBtnW, offBackBtnH;

    private long offRetryPressedAtMs = 0L;
    private long offBackPressedAtMs = 0L;

    // Hit boxes for the welcome dialog overlay clicks.
    private int welcomeLicBtnX, welcomeLicBtnY, welcomeLicBtnW, welcomePirBtnX, welcomePirBtnW;
    /**
     * welcomeBtnHeight is shared by the license, welcomePirBtn and continue buttons, and it also
     * marks whether the welcome layout has been stored.
     */
    private int welcomeContBtnX, welcomeContBtnY, welcomeContBtnW, welcomeBtnHeight;
    private boolean welcomeContBtnVisible;
    private int welcomeTosCheckboxX, welcomeTosCheckboxY, welcomeTosCheckboxW, welcomeTosCheckboxH;
    private int welcomeTosOpenBtnX, welcomeTosOpenBtnY, welcomeTosOpenBtnW, welcomeTosOpenBtnH;
    private int welcomePrivacyCheckboxX, welcomePrivacyCheckboxY, welcomePrivacyCheckboxW, welcomePrivacyCheckboxH;
    private int welcomePrivacyOpenBtnX, welcomePrivacyOpenBtnY, welcomePrivacyOpenBtnW, welcomePrivacyOpenBtnH;

    private long welcomePrivacyOpenPressedAtMs = 0L;
    private int welcomeBackBtnX, welcomeBackBtnY, welcomeBackBtnW, welcomeBackBtnH;
    // Per-button click timestamps of the welcome-overlay buttons, stamped on
    // click; 0 means the button has never been clicked.
    private long welcomeLicPressedAtMs = 0L,  welcomePirPressedAtMs   = 0L;

    private long welcomeOpenPressedAtMs = 0L, welcomeContPressedAtMs  = 0L;
    private long welcomeBackPressedAtMs = 0L;

    private int  bannerX, bannerY, bannerW, bannerH;
    private String bannerLinkUrl;

    private void closeTosOverlay() {
        tosOverlay = null;
    }

    private void closePrivacyOverlay() {
        privacyOverlay = null;
    }


    /**
     * Draws the announcement into the given box and stores its box and link for handleInput. The
     * banner hit box therefore reflects the most recent render.
     */
    private void renderAnnouncementBanner(UiCanvas canvas, int x, int y, int w, int h, Announcement ad) {
        canvas.drawRect(x, y, w, h, -12829636);
        canvas.drawRect(x, y + h - 1, w, 1, -11184811);

        final int textH = canvas.measureTextHeight();

        // Remember the banner box and its link (null when there is none)
        // so clicks on the banner can be hit-tested.
        this.bannerX = x;
        this.bannerY = y;
        this.bannerW = w;
        this.bannerH = h;
        // An empty link is stored as null, so later checks only need a null test.
        this.bannerLinkUrl = (ad.getLinkUrl() != null && !ad.getLinkUrl().isEmpty()) ? ad.getLinkUrl() : null;

        // Layout-driven branch: each slot is positioned within the banner box
        // by its percentage geometry. Slots without geometry or flagged
        // {@code visible: false} are not drawn.
        final Map<String, Object> layout = ad.getLayout();
        final boolean hasLayout = layout != null && !layout.isEmpty();

        if (hasLayout) {
            final int[] imgR = readAdSlot(layout, "image", x, y, w, h);
            final int[] titleR = readAdSlot(layout, "title", x, y, w, h);
            final int[] bodyR = readAdSlot(layout, "body", x, y, w, h);

            final String imgUrl = ad.getImageUrl();
            // A slot hidden with visible:false comes back zero-sized and is skipped here, just
            // like a slot with no geometry (null).
            if (imgR != null && imgR[2] > 0 && imgR[3] > 0
                    && imgUrl != null && !imgUrl.isEmpty()) {
                final String resolved = httpClient != null ? httpClient.resolveUrl(imgUrl) : imgUrl;
                canvas.drawImage(resolved, imgR[0], imgR[1], imgR[2], imgR[3]);
            }

            if (titleR != null && titleR[2] > 0 && titleR[3] > 0 && ad.getTitle() != null) {
                canvas.drawText(ad.getTitle(), titleR[0], titleR[1], -14235942);
            }

            if (bodyR != null && bodyR[2] > 0 && bodyR[3] > 0 && ad.getBody() != null) {
                canvas.drawText(ad.getBody(), bodyR[0], bodyR[1], -1);
            }

            // The link hint sits 6 px inside the top-right corner. It is drawn whenever a link
            // exists, whatever the slots hold.
            if (bannerLinkUrl != null) {
                final String hint = "»";
                final int hw = canvas.measureTextWidth(hint);
                canvas.drawText(hint, x + w - hw - 6, y + 2, -14235942);
            }
            return;
        }

        // ── Legacy / no-layout fallback ──────────────────────────────────
        int textAreaX = x, textAreaW = w;
        final String imgUrl = ad.getImageUrl();
        if (imgUrl != null && !imgUrl.isEmpty()) {
            final String resolved = httpClient != null ? httpClient.resolveUrl(imgUrl) : imgUrl;
            // Image height leaves a 2 px margin above and below. Width is twice the height, capped
            // at a third of the banner: h=40, w=300 gives 36x72, and text then starts at x+78 with
            // width 222.
            final int imgH = h - 4;
            final int imgW = Math.min(imgH * 2, w / 3);
            canvas.drawImage(resolved, x + 2, y + 2, imgW, imgH);
            textAreaX = x + imgW + 6;
            textAreaW = w - (imgW + 6);
        }

        // Room is kept at the bottom for the link row, so a body without a title is centred in the
        // space above it.
        final int linkRowH = (bannerLinkUrl != null) ? textH + 2 : 0;
        final int contentH = h - linkRowH;

        if (ad.getTitle() != null) {
            final int titleW = canvas.measureTextWidth(ad.getTitle());
            canvas.drawText(ad.getTitle(), textAreaX + (textAreaW - titleW) / 2, y + 4, -14235942);
        }
        if (ad.getBody() != null) {
            final int textW = canvas.measureTextWidth(ad.getBody());
            // With a title, the body sits one text line plus 2 px below it. Without one, it is
            // centred vertically in contentH.
            final int textY = ad.getTitle() != null ? y + 4 + textH + 2 : y + (contentH - textH) / 2;
            canvas.drawText(ad.getBody(), textAreaX + (textAreaW - textW) / 2, textY, -1);
        }

        if (bannerLinkUrl != null) {
            String display = bannerLinkUrl;
            int lw = canvas.measureTextWidth(display);
            final int maxW = textAreaW - 16;
            // Each pass drops two characters and appends an ellipsis. After the first pass the
            // ellipsis is one of the two dropped, so the text shrinks by one character per pass:
            // "abcdefgh" becomes "abcdef…", then "abcde…". The loop stops at four characters even
            // if the text is still wider than maxW.
            while (lw > maxW && display.length() > 4) {
                display = display.substring(0, display.length() - 2) + "…";
                lw = canvas.measureTextWidth(display);
            }
            final int lx = textAreaX + (textAreaW - lw) / 2;
            final int ly = y + h - textH - 2;
            canvas.drawText(display, lx, ly, -14235942);
            // The underline is the width of the shortened text and lies just below the glyph box.
            canvas.drawRect(lx, ly + textH, lw, 1, -14235942);
        }
    }

    /**
     * Reads a per-slot {@code {x,y,w,h,visible}} block from the supplied
     * advertisement layout map and projects its percentage values onto
     * the supplied banner box. Returns {@code null} when the slot has no
     * geometry recorded, a zero-sized rectangle when the slot carries
     * {@code visible:false}, and {@code [x, y, w, h]} otherwise.
     */
    private int[] readAdSlot(Map<String, Object> layout, String name,
                             int cx, int cy, int cw, int ch) {
        // Percentages are taken relative to the banner box. For example, cw=300 with x=10 and w=50
        // gives rx=cx+30 and rw=150.
        final Object obj = layout.get(name);
        if (!(obj instanceof Map)) return null;
        final Map<?, ?> slot = (Map<?, ?>) obj;
        final Object vis = slot.get("visible");
        // Only a Boolean false hides the slot. A missing or non-Boolean visible value leaves it
        // shown.
        if (vis instanceof Boolean && !((Boolean) vis)) return new int[]{cx, cy, 0, 0};

        // Missing or unreadable coordinates default to the full box: origin 0,0 and size 100%.
        // Positions are not clamped, so a slot may extend past the banner.
        final double xp = numAtAd(slot, "x", 0.0);
        final double yp = numAtAd(slot, "y", 0.0);
        final double wp = numAtAd(slot, "w", 100.0);
        final double hp = numAtAd(slot, "h", 100.0);
        // Project percentages onto the banner box; negative sizes collapse to zero.
        final int rx = cx + (int) Math.round(cw * xp / 100.0);
        final int ry = cy + (int) Math.round(ch * yp / 100.0);
        final int rw = Math.max(0, (int) Math.round(cw * wp / 100.0));
        final int rh = Math.max(0, (int) Math.round(ch * hp / 100.0));
        return new int[]{rx, ry, rw, rh};
    }

    /**
     * Accepts a Number or a numeric String. Any other type, or an unparseable string, gives def.
     */
    private double numAtAd(Map<?, ?> m, String key, double def) {
        final Object o = m.get(key);
        if (o instanceof Number) return ((Number) o).doubleValue();
        if (o instanceof String) {
            try { return Double.parseDouble((String) o); } catch (NumberFormatException e) { return def; }
        }
        return def;
    }

    /**
     * Routes input events to the active overlay/screen.
     * @return {@code true} if the event was consumed, {@code false} otherwise
     */
    public boolean handleInput(InputEvent event) {
        // 1. BAN BLOCK
        if (banned) {
            // The blocks run in a fixed order: ban, forced update, lost identity, offline,
            // welcome, then the portal. Each one returns before the next, so a higher block hides
            // everything below it, and reordering them changes which overlay wins.
            if (event.getType() == InputEvent.Type.MOUSE_CLICK) {
                final int mx = event.getX(), my = event.getY();
                // Hit tests here and below use <= on both edges, so a box W wide accepts W+1 pixel
                // columns.
                if (mx >= banBackBtnX && mx <= banBackBtnX + banBackBtnW
                        && my >= banBackBtnY && my <= banBackBtnY + banBackBtnH) {
                    banBackPressedAtMs = System.currentTimeMillis();
                    requestClose();
                    return true;
                }
            }
            // Unlike the later blocks, this one lets no key through; every event is consumed.
            return true;
        }

        // 2. FORCE UPDATE BLOCK
        if (forceUpdateRequired) {
            // Key codes 256 and 27 are returned unconsumed so the host still receives them. Every
            // other key, and any click outside the two buttons, is swallowed.
            if (event.getType() == InputEvent.Type.KEY_PRESS && (event.getKeyCode() == 256 || event.getKeyCode() == 27)) return false;
            if (event.getType() == InputEvent.Type.MOUSE_CLICK) {
                final int mx = event.getX(), my = event.getY();
                if (mx >= fuDownloadBtnX && mx <= fuDownloadBtnX + fuDownloadBtnW && my >= fuDownloadBtnY && my <= fuDownloadBtnY + fuDownloadBtnH) { openUpdateUrl(); return true; }
                if (mx >= fuBackBtnX && mx <= fuBackBtnX + fuBackBtnW && my >= fuBackBtnY && my <= fuBackBtnY + fuBackBtnH) { requestClose();   return true; }
            }
            return true;
        }

        // 3. IDENTITY LOST BLOCK
        if (lostIdentityDetected) {
            if (event.getType() == InputEvent.Type.KEY_PRESS && (event.getKeyCode() == 256 || event.getKeyCode() == 27)) return false;
            if (event.getType() == InputEvent.Type.MOUSE_CLICK) {
                final int mx = event.getX(), my = event.getY();
                if (mx >= lostBackBtnX && mx <= lostBackBtnX + lostBackBtnW
                        && my >= lostBackBtnY && my <= lostBackBtnY + lostBackBtnH) {
                    lostBackPressedAtMs = System.currentTimeMillis();
                    requestClose();
                    return true;
                }
            }
            return true;
        }

        // 4. OFFLINE BLOCK (also while a retry is in progress)
        if (stateMachine.isOffline() || retryInProgress) {
            if (event.getType() == InputEvent.Type.KEY_PRESS && (event.getKeyCode() == 256 || event.getKeyCode() == 27)) return false;
            if (event.getType() == InputEvent.Type.MOUSE_CLICK) {
                final int mx = event.getX(), my = event.getY();
                // Besides retrying, a click marks retryRequested and stamps the press time.
                if (mx >= offRetryBtnX && mx <= offRetryBtnX + offRetryBtnW && my >= offRetryBtnY && my <= offRetryBtnY + offRetryBtnH) { offRetryPressedAtMs = System.currentTimeMillis(); retryRequested = true; retryConnection(); return true; }
                if (mx >= offBackBtnX  && mx <= offBackBtnX + offBackBtnW  && my >= offBackBtnY  && my <= offBackBtnY + offBackBtnH)  { offBackPressedAtMs  = System.currentTimeMillis(); requestClose();   return true; }
            }
            return true;
        }

        // 5. Consolidated Welcome + ToS + Privacy UI interceptor.
        final boolean welcomeNeeded = (!onboardingComplete && !cache.isOnboardingComplete())
                || !tosAccepted || !privacyAccepted;
        // ToS and privacy acceptance are required even after onboarding is complete, from either
        // the field or the cache. Any missing one keeps the whole portal behind this block.
        if (welcomeNeeded) {
            // The ToS overlay is checked before the privacy one, and its result is returned as-is.
            // While either is open, no welcome button sees the event.
            if (tosOverlay != null) return tosOverlay.handleInput(event);
            if (privacyOverlay != null) return privacyOverlay.handleInput(event);

            if (event.getType() == InputEvent.Type.MOUSE_CLICK) {
                final int mx = event.getX(), my = event.getY();
                // A height of zero means the welcome layout has not stored its boxes yet, so the
                // click is swallowed rather than tested against zero boxes.
                if (welcomeBtnHeight <= 0) return true;
                if (mx >= welcomeLicBtnX && mx <= welcomeLicBtnX + welcomeLicBtnW && my >= welcomeLicBtnY && my <= welcomeLicBtnY + welcomeBtnHeight) { welcomeLicPressedAtMs = System.currentTimeMillis(); selectedLicenseType = 1; return true; }
                // This shares the row of the license button (welcomeLicBtnY and welcomeBtnHeight);
                // only the x range differs.
                if (mx >= welcomePirBtnX && mx <= welcomePirBtnX + welcomePirBtnW && my >= welcomeLicBtnY && my <= welcomeLicBtnY + welcomeBtnHeight) { welcomePirPressedAtMs = System.currentTimeMillis(); selectedLicenseType = 2; return true; }

                // A zero width skips the test, so a control that has not been laid out cannot
                // catch clicks at the origin.
                if (welcomeTosCheckboxW > 0 && mx >= welcomeTosCheckboxX && mx <= welcomeTosCheckboxX + welcomeTosCheckboxW && my >= welcomeTosCheckboxY && my <= welcomeTosCheckboxY + welcomeTosCheckboxH) { welcomeTosCheckboxChecked = !welcomeTosCheckboxChecked; return true; }
                if (welcomeTosOpenBtnW > 0 && mx >= welcomeTosOpenBtnX && mx <= welcomeTosOpenBtnX + welcomeTosOpenBtnW && my >= welcomeTosOpenBtnY && my <= welcomeTosOpenBtnY + welcomeTosOpenBtnH) { welcomeOpenPressedAtMs = System.currentTimeMillis(); tosOverlay = new TosScreen("2.2", this::closeTosOverlay); return true; }

                if (welcomePrivacyCheckboxW > 0 && mx >= welcomePrivacyCheckboxX && mx <= welcomePrivacyCheckboxX + welcomePrivacyCheckboxW && my >= welcomePrivacyCheckboxY && my <= welcomePrivacyCheckboxY + welcomePrivacyCheckboxH) { welcomePrivacyCheckboxChecked = !welcomePrivacyCheckboxChecked; return true; }
                if (welcomePrivacyOpenBtnW > 0 && mx >= welcomePrivacyOpenBtnX && mx <= welcomePrivacyOpenBtnX + welcomePrivacyOpenBtnW && my >= welcomePrivacyOpenBtnY && my <= welcomePrivacyOpenBtnY + welcomePrivacyOpenBtnH) { welcomePrivacyOpenPressedAtMs = System.currentTimeMillis(); privacyOverlay = new PrivacyScreen("2.2", this::closePrivacyOverlay); return true; }

                if (welcomeBackBtnW > 0 && mx >= welcomeBackBtnX && mx <= welcomeBackBtnX + welcomeBackBtnW && my >= welcomeBackBtnY && my <= welcomeBackBtnY + welcomeBackBtnH) { welcomeBackPressedAtMs = System.currentTimeMillis(); System.err.println("[MyFriends] Welcome: «back to main menu» clicked (no ToS accept)."); requestClose(); return true; }
                // Continue reacts only while welcomeContBtnVisible is set. Other clicks on the
                // dialog fall through to the final return and are consumed.
                if (welcomeContBtnVisible && mx >= welcomeContBtnX && mx <= welcomeContBtnX + welcomeContBtnW && my >= welcomeContBtnY && my <= welcomeContBtnY + welcomeBtnHeight) { welcomeContPressedAtMs = System.currentTimeMillis(); completeOnboardingAsync(); return true; }
            }
            return true;
        }

        // 6. MAIN PORTAL INTERACTIONS

        if (event.getType() == InputEvent.Type.MOUSE_CLICK) {

            // The world dialog takes every click, even one that misses all of its controls. The
            // invite notification below consumes a click only when its own handleClick reports a
            // hit.
            if (worldDialog != null && worldDialog.isVisible()) {
                worldDialog.handleClick(event.getX(), event.getY());
                return true;
            }
            if (worldInviteNotification != null && worldInviteNotification.isVisible()
                    && worldInviteNotification.handleClick(event.getX(), event.getY())) {
                return true;
            }
            if (worldOverlay != null && worldOverlay.isVisible()
                    && worldOverlay.isEndButtonClicked(event.getX(), event.getY())) {
                worldOverlay.flashEndButton();
                final WorldSessionManager mgr = WorldSessionManager.get();
                // The session is closed before the save-and-quit, and closeSession always gets the
                // reason "host_explicit". Without a manager, single player still quits.
                if (mgr != null) mgr.closeSession("host_explicit");
                if (bridge.isInSinglePlayer()) bridge.saveAndQuitToTitle();
                return true;
            }
            if (worldOverlay != null && worldOverlay.isVisible()
                    && worldOverlay.isReserveButtonClicked(event.getX(), event.getY())) {
                worldOverlay.flashReserveButton();
                final WorldSessionManager mgr = WorldSessionManager.get();
                // The overlay is shown as armed only when a manager existed to arm.
                if (mgr != null) {
                    mgr.armReserveMethod();
                    worldOverlay.setReserveArmed(true);
                }
                return true;
            }
        }

        // Report overlay
        if (reportDialog != null && reportDialog.isVisible()) { reportDialog.handleInput(event); return true; }

        // Support dialog: separate modal.
        if (supportDialog != null && supportDialog.isVisible()) { supportDialog.handleInput(event); return true; }

        // Diagnostics overlay: separate modal.
        if (diagnosticsDialog != null && diagnosticsDialog.isVisible()) { diagnosticsDialog.handleInput(event); return true; }

        // Major-update modal.
        if (majorUpdateDialog != null && majorUpdateDialog.isVisible()) { majorUpdateDialog.handleInput(event); return true; }

        // «Updates» gallery overlay: consumes input while open.
        if (updatesScreen != null && updatesScreen.isVisible()) { updatesScreen.handleInput(event); return true; }

        // Top-bar «Updates» badge opens the updates gallery.
        if (updBtnVisible && event.getType() == InputEvent.Type.MOUSE_CLICK
                && event.getX() >= updBtnX && event.getX() <= updBtnX + updBtnW
                && event.getY() >= updBtnY && event.getY() <= updBtnY + updBtnH) { openUpdatesPool(); return true; }

        if (profileScreen != null && profileScreen.isVisible()) { profileScreen.handleInput(event); return true; }

        // An open overlay of the active tab gets clicks before the chrome.
        if (event.getType() == InputEvent.Type.MOUSE_CLICK) {
            // The overlay of the active tab beats the exit button and the tab bar, and its result
            // is returned even when it is false.
            final String routeNow = router.getCurrentRoute();
            if ("directory".equals(routeNow) && directoryScreen != null
                    && directoryScreen.isOverlayActive()) {
                return directoryScreen.handleInput(event);
            }
            if ("friends".equals(routeNow) && friendsScreen != null
                    && friendsScreen.isOverlayActive()) {
                return friendsScreen.handleInput(event);
            }
        }

        boolean handled = false;
        // exitBtnW is zero until the exit button has been laid out, which keeps clicks near the
        // origin from closing the portal.
        if (event.getType() == InputEvent.Type.MOUSE_CLICK && exitBtnW > 0
                && event.getX() >= exitBtnX && event.getX() <= exitBtnX + exitBtnW
                && event.getY() >= exitBtnY && event.getY() <= exitBtnY + exitBtnH) {
            exitBtnPressedUntilMs = ButtonStyle.flashNow();
            bridge.requestClosePortal();
            return true;
        }

        if (tabBar.handleInput(event)) {
            handled = true;
        }

        // The banner link is tested only when the tab bar did not take the event, and before the
        // active screen gets it.
        if (!handled) {
            // Link-banner click: open its link.
            if (event.getType() == InputEvent.Type.MOUSE_CLICK && bannerLinkUrl != null && bannerW > 0) {
                // The banner box is set on each render, and bannerW > 0 above ensures a banner has
                // been drawn.
                final int mx = event.getX(), my = event.getY();
                if (mx >= bannerX && mx <= bannerX + bannerW && my >= bannerY && my <= bannerY + bannerH) {
                    openExternalLink(bannerLinkUrl);
                    return true;
                }
            }

            final String route = router.getCurrentRoute();
            if ("directory".equals(route) && directoryScreen != null) {
                handled = directoryScreen.handleInput(event);
            } else if ("friends".equals(route) && friendsScreen != null) {
                handled = friendsScreen.handleInput(event);
            } else if ("messages".equals(route) && messagesScreen != null) {
                handled = messagesScreen.handleInput(event);
            } else if ("news".equals(route) && newsScreen != null) {
                handled = newsScreen.handleInput(event);
            } else if ("settings".equals(route) && settingsScreen != null) {
                handled = settingsScreen.handleInput(event);
            }
        }
        // If the route matches no screen, or the screen is null, the event is reported as not
        // consumed.
        return handled;
    }

    // Proxies

    private int canvasMeasureText(String text) {
        return bridge.measureTextWidth(text);
    }
}
