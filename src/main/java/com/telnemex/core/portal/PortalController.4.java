package com.telnemex.core.portal;
import com.telnemex.core.bridge.MouseState;
import com.telnemex.core.bridge.PlatformBridge;
import com.telnemex.core.bridge.UiCanvas;
import com.telnemex.core.cache.LocalCache;
import com.telnemex.core.network.HttpClient;
import com.telnemex.core.network.WsClient;
import com.telnemex.core.push.PushNotificationManager;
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
import com.telnemex.core.ui.widget.TipBanner;
import com.telnemex.core.update.UpdateService;
import com.telnemex.protocol.dto.Announcement;
import com.telnemex.protocol.dto.AuthAcceptTosRequest;
import com.telnemex.protocol.dto.AuthOnboardRequest;
import com.telnemex.protocol.dto.ConfigResponse;
import com.telnemex.protocol.enums.ConnectionState;
import com.telnemex.protocol.enums.GameStatus;

import java.io.IOException;

/**
 * Drives the portal UI: the onboarding HTTP sequence, connection retries and the per-frame render.
 * Render picks exactly one of these screens in priority order: ban, lost identity, force update,
 * connecting, welcome, main panel, offline.
 */
public class PortalController {

    private final PlatformBridge bridge;
    private final HttpClient httpClient;
    private final WsClient wsClient;
    private final ConnectionStateMachine stateMachine;
    private final LocalCache cache;
    private final UpdateService updateService;
    private final PushNotificationManager pushManager;
    private final Router router;
    private final TabBar tabBar;
    private final TipBanner tipBanner = new TipBanner();
    private boolean tipsEnabled = true;
    private final BackgroundRotator backgroundRotator;

    // True once initialize() has finished; until then render() shows the
    // connecting screen.
    private volatile boolean initialized = false;
    /**
     * Volatile because the onboarding thread clears it and the render and input thread reads it.
     */
    private volatile boolean onboardingInProgress = false;

    // Post-onboarding state.
    private boolean onboardingComplete = false;
    private boolean tosAccepted = false;
    private boolean privacyAccepted = false;

    // ToS viewer overlay drawn over the welcome screen (null = closed).
    private TosScreen tosOverlay = null;
    // Privacy Policy viewer overlay drawn over the welcome screen (null = closed).
    private PrivacyScreen privacyOverlay = null;

    // Welcome screen checkboxes; both must be checked before onboarding.
    private boolean welcomeTosCheckboxChecked = false;
    private boolean welcomePrivacyCheckboxChecked = false;

    // Force update gate: when true, render() draws only the force-update screen.
    private boolean forceUpdateRequired = false;
    private String forceUpdateMessage;
    private String forceUpdateUrl;
    /**
     * Makes sure each force-update activation logs only once; render() clears it on the first
     * frame that passes the force-update gate.
     */
    private transient boolean _forceUpdateLogged = false;

    // Server config; its first announcement is shown as a banner.
    private ConfigResponse currentConfig;

    // Server ban state; checked first in render().
    private volatile boolean banned = false;
    private volatile String banReason;
    private volatile String banExpiresAt;

    // Selected license type; onboarding accepts 1 or 2.
    private int selectedLicenseType = -1;   // -1 = not yet selected

    /**
     * Cleared by retryConnection() before the retry thread starts.
     */
    private boolean retryRequested = false;

    // When set, render() shows the lost-identity screen.
    private volatile boolean lostIdentityDetected = false;

    // Run by requestClose(). Null until set.
    private Runnable portalCloseCallback;

    // Content screens for tab routing, rendered according to the current route
    // (directory/friends/messages/news/settings). Null until created.
    private DirectoryScreen directoryScreen;
    private FriendsScreen friendsScreen;
    private MessagesScreen messagesScreen;
    private NewsScreen newsScreen;
    private SettingsScreen settingsScreen;
    private ProfileScreen profileScreen;
    private ReportDialogWidget reportDialog;
    private SupportDialogWidget supportDialog;
    private WorldSessionOverlay worldOverlay;
    private WorldInviteNotification worldInviteNotification;
    private WorldSessionDialog worldDialog;
    private WorldDiagnosticsDialog diagnosticsDialog;
    private UpdatesScreen updatesScreen;
    private MajorUpdateDialog majorUpdateDialog;

    /**
     * Async wrapper — runs completeOnboarding() on a daemon thread so the
     * render thread isn't blocked by the HTTP calls.
     *
     * Guarded by onboardingInProgress so repeated button-press callbacks
     * can't spawn parallel onboarding attempts.
     */
    public void completeOnboardingAsync() {
        // Set before the thread starts and cleared in its finally block, so a failed or throwing
        // attempt lets the button start a new one.
        if (onboardingInProgress) return;
        // Require a license choice and both checkboxes.
        if (selectedLicenseType != 1 && selectedLicenseType != 2) return;
        if (!welcomeTosCheckboxChecked) return;
        if (!welcomePrivacyCheckboxChecked) return;
        onboardingInProgress = true;
        Thread t = new Thread(new Runnable() {
            public void run() {
                // The finally block also runs when completeOnboarding() throws an unchecked
                // exception, so the guard is never left stuck on.
                try { completeOnboarding(); } finally { onboardingInProgress = false; }
            }
        }, "MyFriends-Onboard");
        // Daemon, so a hanging HTTP call does not keep the JVM alive at exit.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Called when the user confirms the welcome screen:
     *   1. POST /v1/auth/accept_tos     (if ToS not yet accepted)
     *   2. POST /v1/auth/accept_privacy (if Privacy Policy not yet accepted)
     *   3. POST /v1/auth/onboard        (sends license type, if onboarding not complete)
     *   4. Sends the pack update, connects the WS and loads screen data
     *
     * Any failure leaves the user on the welcome screen so they can retry.
     */
    public void completeOnboarding() {
        // Repeats the wrapper's checks because this method is public and can be called directly on
        // any thread.
        if (selectedLicenseType != 1 && selectedLicenseType != 2) return;
        if (!welcomeTosCheckboxChecked) return;

        try {
            // ── Step 1: Accept ToS (only once) ───────────────────────
            if (!tosAccepted) {
                httpClient.post("/v1/auth/accept_tos",
                        new AuthAcceptTosRequest("2.2"),
                        Void.class);
                // Each flag is set only after its post returns. An IOException in a later step
                // leaves the earlier steps marked done, so the next attempt resends only what has
                // not succeeded.
                tosAccepted = true;
                System.err.println("[MyFriends] Tos accepted on server (version=2.2)");
            }

            // ── Step 1b: Accept Privacy Policy (only once) ────────────
            if (!privacyAccepted) {
                // Reuse AuthAcceptTosRequest — same {version} body shape.
                httpClient.post("/v1/auth/accept_privacy",
                        new AuthAcceptTosRequest("2.2"),
                        Void.class);
                privacyAccepted = true;
                System.err.println("[MyFriends] Privacy Policy accepted on server (version=2.2)");
            }

            // ── Step 2: Onboard with the selected license type (only once) ─
            if (!onboardingComplete) {
                httpClient.post("/v1/auth/onboard",
                        new AuthOnboardRequest(selectedLicenseType),
                        Void.class);
                // Written to the cache so the welcome gate in render() stays closed after a
                // restart. This method only persists onboarding, not ToS or privacy acceptance.
                onboardingComplete = true;
                cache.setOnboardingComplete(true);
                cache.save();
            }

            // ── Step 3: Send pack snapshot + connect WS ──────────────
            sendPackUpdate();
            // Heartbeat parameters are set before connect(); the status sent is always the fixed
            // string "PLAYING".
            wsClient.setHeartbeatParams(
                    cache.getInstallId(),
                    "PLAYING",
                    cache.getLastPackExactHash(),
                    bridge.mcVersion(),
                    bridge.loaderType().name());
            wsClient.connect(cache.getAccessToken());

            // Load data for the main UI screens
            loadScreenData();

        } catch (IOException e) {
            // Onboarding failed — user stays on welcome screen.
        }
    }

    // ── Retry connection ───────────────────────────────────────────────
    //
    // Re-runs initialize() on a background thread. Only one retry at a time.

    private volatile boolean retryInProgress = false;

    // ── Exit button coords, cached by render() for click detection ─────
    private int exitBtnX, exitBtnY, exitBtnW, exitBtnH;

    // ── Update badge coords (needed for click detection) ───────────────
    private int updBtnX, updBtnY, updBtnW, updBtnH;

    /**
     * While this flag is set, render() shows the offline screen, not the connecting screen.
     */
    public void retryConnection() {
        if (retryInProgress) return;
        retryInProgress = true;
        retryRequested = false;
        // Reset init and force-update state so initialize() runs again
        // from scratch.
        initialized = false;
        forceUpdateRequired = false;
        forceUpdateMessage = null;
        forceUpdateUrl = null;
        stateMachine.transition(ConnectionState.CONNECTING);
        new Thread(new Runnable() {
            public void run() {
                try {
                    initialize();
                    // After a successful init go online unless already
                    // offline; after a failed one go offline unless the
                    // force-update screen is required.
                    if (initialized) {
                        // An offline state entered during initialize() is kept, not overwritten
                        // with ONLINE.
                        if (!stateMachine.isOffline()) {
                            stateMachine.transition(ConnectionState.ONLINE);
                        }
                    } else if (!forceUpdateRequired) {
                        stateMachine.forceOffline();
                    }
                } finally {
                    // Cleared in finally, so an exception from initialize() still allows the next
                    // retry.
                    retryInProgress = false;
                }
            }
        }, "MyFriends-Retry").start();
    }

    /**
     * Registers the callback run by requestClose().
     */
    public void setPortalCloseCallback(Runnable cb) {
        this.portalCloseCallback = cb;
    }

    /**
     * Runs the portal-close callback if set. Exceptions are caught but
     * not propagated.
     */
    public void requestClose() {
        // The field is read once, so the null check and the call use the same callback.
        Runnable cb = this.portalCloseCallback;
        if (cb != null) {
            // Catches Throwable, so nothing the callback throws, Errors included, reaches the
            // caller.
            try { cb.run(); } catch (Throwable t) { /* suppress */ }
        }
    }

    // ── Offline mode ───────────────────────────────────────────────────

    /**
     * Transitions the state machine to OFFLINE, causing render() to show
     * the offline screen on the next frame.
     */
    public void enterOfflineMode() {
        stateMachine.transition(ConnectionState.OFFLINE);
    }

    // ── Force-update gate ──────────────────────────────────────────────

    /**
     * Opens the force-update download URL in the browser. Does nothing
     * if the URL is unset or empty; failures to open are ignored.
     */
    public void openUpdateUrl() {
        if (forceUpdateUrl != null && !forceUpdateUrl.isEmpty()) {
            try { bridge.openUrl(forceUpdateUrl); } catch (Exception e) { /* ignored */ }
        }
    }

    // ── Render ──────────────────────────────────────────────────────────

    public void render(UiCanvas canvas) {
        // Reset update badge visibility every frame.
        updBtnVisible = false;

        // ── Server ban (highest priority) ───────────────────────────
        if (banned) {
            renderBanScreen(canvas);
            return;
        }

        // ── Lost identity ────────────────────────────────────────────
        if (lostIdentityDetected) {
            renderLostIdentityScreen(canvas);
            return;
        }

        // ── Force update ─────────────────────────────────────────────
        // Checked before the offline screen: the update is required
        // regardless of network state.
        if (forceUpdateRequired) {
            if (!_forceUpdateLogged) {
                System.err.println("[MyFriends] rendering force-update screen now; msg='" + forceUpdateMessage + "'");
                _forceUpdateLogged = true;
            }
            renderForceUpdateScreen(canvas);
            return;
        }
        // Reset one-shot log flag for next force-update activation
        _forceUpdateLogged = false;

        // ── Connection gate ────────────────────────────────────────────
        // While not offline and not retrying, show the connecting screen
        // until initialized, then the welcome screen or the main UI.
        // Otherwise show the offline screen.
        if (!stateMachine.isOffline() && !retryInProgress) {

            if (!initialized) {
                renderConnectingScreen(canvas);
                return;
            }

            // Show the welcome screen while onboarding isn't complete
            // (neither in memory nor in the cache), or ToS or Privacy
            // Policy aren't accepted.
            boolean welcomeNeeded = (!onboardingComplete && !cache.isOnboardingComplete())
                    || !tosAccepted
                    || !privacyAccepted;

            if (welcomeNeeded) {
                renderWelcomeScreen(canvas);
                // ToS overlay renders on top of the welcome screen.
                if (tosOverlay != null) tosOverlay.render(canvas);
                // Privacy Policy overlay renders on top of the welcome screen too.
                if (privacyOverlay != null) privacyOverlay.render(canvas);
                return;
            }

            int sw = canvas.screenWidth();
            int sh = canvas.screenHeight();

            // ── Background rotator (main menu only) ──────────────────
            // Dim the screen when no background image is visible.
            boolean inMainMenu = bridge.gameStatus() == GameStatus.MAIN_MENU;
            if (inMainMenu) {
                backgroundRotator.render(canvas);
                if (!backgroundRotator.isBackgroundVisible()) {
                    canvas.drawRect(0, 0, sw, sh, 0xAA000000);
                }
            }

            // ── Centered panel, at most 560×340 ───────────────────────
            int panelW = Math.min(sw - 16, 560);
            int panelH = Math.min(sh - 16, 340);
            int panelX = (sw - panelW) / 2;
            int panelY = (sh - panelH) / 2;

            // Drop shadow — skipped in the main menu while a background
            // image is visible.
            if (!(inMainMenu && backgroundRotator.isBackgroundVisible())) {
                canvas.drawShadow(panelX, panelY, panelW, panelH, 3);
            }

            // Panel background + 1px border
            canvas.drawRoundedRect(panelX, panelY, panelW, panelH, 3, 0xFF2B2B2B);
            canvas.drawFrame(panelX, panelY, panelW, panelH, 0xFF555555, 1);

            // Native loader status line
            renderNativeLoaderStatus(canvas, panelX, panelY, panelW);

            // Update badge on Friends tab with incoming request count
            if (friendsScreen != null) {
                tabBar.getTabBadge(1).setCount(friendsScreen.getIncomingRequestCount());
            }

            // Header: [tab bar] + [exit button (×)] on a dark background,
            // with a thin border separating it from the content below.
            int HEADER_H = 24;
            int tabContentH = 22;
            int exitLabelW = canvas.measureTextWidth("×");
            int exitBtnW0 = exitLabelW + 20;
            int exitBtnPad = 4;
            // Right-aligned with a 4px inset. For example, panelX=220, panelW=560 and a 6px glyph
            // give exitBtnW0=26 and exitBtnX0=750, so tabbarW=528.
            int exitBtnX0 = panelX + panelW - exitBtnW0 - exitBtnPad;
            int exitBtnY0 = panelY;

            // Tab bar fills from left edge to exit button (no divider between tabs and ×)
            int tabbarW = (exitBtnX0 - panelX) - 2;
            // Clamps the width for panels too narrow to fit the exit button.
            if (tabbarW < 0) tabbarW = 0;

            // Draw header background (full width)
            canvas.drawRect(panelX, panelY, panelW, HEADER_H, 0xFF202020);
            // Bottom separator below header (dark gray, 1px)
            canvas.drawRect(panelX, panelY + HEADER_H - 1, panelW, 1, 0xFF555555);

            // Tab bar (left portion)
            tabBar.setX(panelX);
            tabBar.setY(panelY);
            tabBar.setWidth(tabbarW);
            tabBar.render(canvas);

            // Exit button (right portion, styled same as tabs — no white border)
            boolean exitHover = MouseState.isInside(exitBtnX0, exitBtnY0, exitBtnW0, tabContentH);
            if (exitHover) {
                canvas.drawRect(exitBtnX0, exitBtnY0, exitBtnW0, tabContentH, ButtonStyle.shade(0xFF202020, 1.18F));
                // The 2px hover underline at HEADER_H-2 covers the 1px header separator drawn at
                // HEADER_H-1.
                canvas.drawRect(exitBtnX0, panelY + HEADER_H - 2, exitBtnW0, 2, ButtonStyle.shade(0xFF26C6DA, 0.55f));
            }
            int exitTextW = canvas.measureTextWidth("×");
            canvas.drawText("×",
                    exitBtnX0 + (exitBtnW0 - exitTextW) / 2,
                    panelY + (HEADER_H - canvas.measureTextHeight()) / 2,
                    exitHover ? 0xFFFFFFFF : 0xFFAAAAAA);

            // Exit button click detection — cache coords for mouse event handler
            exitBtnX = exitBtnX0;
            exitBtnY = exitBtnY0;
            exitBtnW = exitBtnW0;
            exitBtnH = tabContentH;

            // ── Update badge ────────────────────────────────────────────
            renderUpdateBadge(canvas, panelX, panelY, panelW);

            // Content area (below header)
            int contentY = panelY + HEADER_H;

            // ── Announcements banner (below header) ─────────────────────
            // 40px tall, showing the first announcement from the config.
            int bannerH = 0;
            if (currentConfig != null && currentConfig.getAnnouncements() != null
                    && !currentConfig.getAnnouncements().isEmpty()) {
                bannerH = 40;
                renderAnnouncementBanner(canvas, panelX, contentY, panelW, bannerH,
                        (Announcement) currentConfig.getAnnouncements().get(0));
            }
            contentY += bannerH;

            // Tip banner — dropped when the content area would be shorter
            // than 100px with it.
            int tipBannerH = 0;
            int tipGap = 0;
            // Measures the room left if the 22px tip and its 3px gap were added. For example,
            // panelH=340 with no announcement gives 340-24-6-22-3=285. panelH=150 with a 40px
            // announcement gives 55, so the tip is dropped.
            int availH = (panelY + panelH - contentY - 6 - 22) - 3;
            if (tipsEnabled && !tipBanner.isEmpty() && availH >= 100) {
                tipBannerH = 22;
                tipGap = 3;
            }
            int contentH = (panelY + panelH - contentY - 6 - tipBannerH - tipGap);
            int contentX = panelX + 6;
            int contentW = panelW - 12;

            renderContentArea(canvas, contentX, contentY + 4, contentW, contentH);

            // Tip banner below content
            if (tipBannerH > 0) {
                // Pins the tip 3px above the panel's bottom edge.
                int tipY = panelY + panelH - tipBannerH - 3;
                tipBanner.render(canvas, panelX + 6, tipY, panelW - 12, tipBannerH);
            }

            // Content area overlays (only the active tab's overlay)
            renderActiveScreenOverlay(canvas);

            // Profile popup overlay
            if (profileScreen != null && profileScreen.isVisible()) {
                // Center the profile popup on screen
                int profileW2 = Math.min(280, sw - 24);
                int profileH2 = Math.min(260, sh - 24);
                int profileX2 = (sw - profileW2) / 2;
                int profileY2 = (sh - profileH2) / 2;
                profileScreen.setBounds(profileX2, profileY2, profileW2, profileH2);
                // Each popup pushes and pops its own offset, so drawing after it returns to the
                // previous z level.
                canvas.pushZOffset(300);
                profileScreen.render(canvas);
                canvas.popZOffset();
            }

            // Report dialog overlay
            if (reportDialog != null && reportDialog.isVisible()) {
                reportDialog.setBounds(0, 0, sw, sh);
                canvas.pushZOffset(300);
                reportDialog.render(canvas);
                canvas.popZOffset();
            }

            // Support dialog overlay
            if (supportDialog != null && supportDialog.isVisible()) {
                supportDialog.setBounds(0, 0, sw, sh);
                canvas.pushZOffset(300);
                supportDialog.render(canvas);
                canvas.popZOffset();
            }

            // World Diagnostics overlay
            if (diagnosticsDialog != null && diagnosticsDialog.isVisible()) {
                diagnosticsDialog.setBounds(0, 0, sw, sh);
                canvas.pushZOffset(300);
                diagnosticsDialog.render(canvas);
                canvas.popZOffset();
            }

            // Updates screen overlay
            if (updatesScreen != null && updatesScreen.isVisible()) {
                updatesScreen.setBounds(0, 0, sw, sh);
                canvas.pushZOffset(300);
                updatesScreen.render(canvas);
                canvas.popZOffset();
            }

            // Major update dialog overlay
            if (majorUpdateDialog != null && majorUpdateDialog.isVisible()) {
                majorUpdateDialog.setBounds(0, 0, sw, sh);
                canvas.pushZOffset(300);
                majorUpdateDialog.render(canvas);
                canvas.popZOffset();
            }

            // ── Update restart banner ───────────────────────────────────
            // Shown when an update is staged, while the updates screen and
            // the major update dialog are closed. Visual only, no button.
            if (updateService != null && updateService.isUpdateStaged()
                    && (updatesScreen == null || !updatesScreen.isVisible())
                    && (majorUpdateDialog == null || !majorUpdateDialog.isVisible())) {
                // A null version name selects the message variant that has no version in it.
                String stagedVer = updateService.getStagedVersionName();
                String restartMsg = stagedVer != null
                        ? "\u041f\u043e\u0440\u0442\u0430\u043b \u0414\u0440\u0443\u0437\u0435\u0439 \u043e\u0431\u043d\u043e\u0432\u0438\u043b\u0441\u044f \u0434\u043e " + stagedVer + "! \u041f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u0442\u0438 \u041c\u0430\u0439\u043d\u043a\u0440\u0430\u0444\u0442"
                        : "\u041f\u043e\u0440\u0442\u0430\u043b \u0414\u0440\u0443\u0437\u0435\u0439 \u043e\u0431\u043d\u043e\u0432\u0438\u043b\u0441\u044f! \u041f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u0442\u0438 \u041c\u0430\u0439\u043d\u043a\u0440\u0430\u0444\u0442";

                int tbw = canvas.measureTextWidth(restartMsg);
                int tbx = (sw - tbw) / 2;
                // Positioned from the top of the screen, not the panel, so it appears over the
                // header area.
                int tby = 6;
                canvas.drawRect(tbx - 8, tby - 3, tbw + 16, canvas.measureTextHeight() + 6, 0xCC161616);
                canvas.drawText(restartMsg, tbx, tby, 0xFFFB8C00);
            }

            // ── World overlay ─────────────────────────────────────────
            // Rendered above the portal panel (zOffset=300).
            if (worldOverlay != null && worldOverlay.isVisible()) {
                canvas.pushZOffset(300);
                // Ticked from render(), so the overlay advances once per drawn frame and not at
                // all while it is hidden.
                worldOverlay.tick();
                // Position relative to the portal panel's screen X.
                int portalPanelX = (sw - panelW) / 2;
                worldOverlay.render(canvas, sw, sh, portalPanelX, panelW);
                canvas.popZOffset();
            }

            // ── World invite notification widget ─────────────────────
            // Renders at zOffset=300 above everything else.
            if (worldInviteNotification != null && worldInviteNotification.isVisible()) {
                canvas.pushZOffset(300);
                // The same fixed step is passed on every frame, independent of real frame timing.
                worldInviteNotification.tick(33);
                worldInviteNotification.render(canvas, sw);
                canvas.popZOffset();
            }

            // ── World session dialog (full-screen overlay) ───────────
            // Renders at zOffset=300 above everything else.
            if (worldDialog != null && worldDialog.isVisible()) {
                canvas.pushZOffset(300);
                worldDialog.render(canvas, sw, sh);
                canvas.popZOffset();
            }

            // Toast notifications (rendered on top)
            pushManager.render(canvas, canvas.screenWidth());

            return;
        }

        // ── Offline screen ─────────────────────────────────────────────
        renderOfflineScreen(canvas);
    }

    // ── Content area (changes per tab) ──────────────────────────────────

    /**
     * Renders the screen for the current route of {@link Router#getCurrentRoute()}
     * within the given bounds. Nothing is drawn if that screen is not set.
     */
    private void renderContentArea(UiCanvas canvas, int x, int y, int w, int h) {
        String route = router.getCurrentRoute();

        // An unknown route, or a screen that is still null, leaves the content area blank.
        if ("directory".equals(route) && directoryScreen != null) {
            directoryScreen.setBounds(x, y, w, h);
            directoryScreen.render(canvas);
        } else if ("friends".equals(route) && friendsScreen != null) {
            friendsScreen.setBounds(x, y, w, h);
            friendsScreen.render(canvas);
        } else if ("messages".equals(route) && messagesScreen != null) {
            messagesScreen.setBounds(x, y, w, h);
            messagesScreen.render(canvas);
        } else if ("news".equals(route) && newsScreen != null) {
            newsScreen.setBounds(x, y, w, h);
            newsScreen.render(canvas);
        } else if ("settings".equals(route) && settingsScreen != null) {
            settingsScreen.setBounds(x, y, w, h);
            settingsScreen.render(canvas);
        }
    }

    // ── Active screen overlay ────────────────────────────────────────────

    /**
     * Renders overlay content for the currently active tab. Called AFTER
     * {@link #renderContentArea} so overlays appear on top of the tab content.
     */
    private void renderActiveScreenOverlay(UiCanvas canvas) {
        // Uses the same route lookup as renderContentArea(), so an overlay is drawn only for the
        // screen shown this frame.
        String route = router.getCurrentRoute();

        if ("directory".equals(route) && directoryScreen != null) {
            directoryScreen.renderOverlay(canvas);
        } else if ("friends".equals(route) && friendsScreen != null) {
            friendsScreen.renderOverlay(canvas);
        } else if ("messages".equals(route) && messagesScreen != null) {
            messagesScreen.renderOverlay(canvas);
        } else if ("news".equals(route) && newsScreen != null) {
            newsScreen.renderOverlay(canvas);
        } else if ("settings".equals(route) && settingsScreen != null) {
            settingsScreen.renderOverlay(canvas);
        }
    }

    private boolean updBtnVisible = false;
    private long exitBtnPressedUntilMs = 0L;

    // Force-update screen button coords
    private int fuDownloadBtnX, fuDownloadBtnY, fuDownloadBtnW, fuDownloadBtnH;
    private int fuBackBtnX, fuBackBtnY, fuBackBtnW, fuBackBtnH;

    // Offline screen retry button coords
    private int offRetryBtnX, offRetryBtnY, offRetryBtnW, offRetryBtnH;

    // Ban screen back-button coords and press timestamp
    private int banBackBtnX, banBackBtnY, banBackBtnW, banBackBtnH;
    private long banBackPressedAtMs = 0L;

    // Offline screen back-button coords
    private int offBackBtnX, offBackBtnY, offBackBtnW, offBackBtnH;

    // ── Ban screen ────────────────────────────────────────────────────────
    //
    // Full-screen panel with the ban reason, the unban date if any, a hint
    // and a "back to main menu" button.

    private void renderBanScreen(UiCanvas canvas) {
        int sw = canvas.screenWidth();
        int sh = canvas.screenHeight();

        // Full-screen backdrop
        canvas.drawRect(0, 0, sw, sh, 0xFF2B2B2B);

        // Центр: title
        String title = "Вы заблокированы";
        int titleW = canvas.measureTextWidth(title);
        canvas.drawText(title, (sw - titleW) / 2, sh / 2 - 64, 0xFFEF5350);

        // Центр: "Причина:" label
        String reasonLabel = "Причина:";
        int labelW = canvas.measureTextWidth(reasonLabel);
        int lineH = canvas.measureTextHeight();
        int y = sh / 2 - 36;
        canvas.drawText(reasonLabel, (sw - labelW) / 2, y, 0xFFAAAAAA);
        y += lineH + 4;

        // Центр: reason text
        String reason = (banReason != null && !banReason.isEmpty())
                ? banReason : "Нарушение правил.";
        // One centered line per line break in the reason
        String[] reasonLines = reason.replace("\r\n", "\n").split("\n", -1);
        for (String line : reasonLines) {
            int lw = canvas.measureTextWidth(line);
            canvas.drawText(line, (sw - lw) / 2, y, 0xFFFFFFFF);
            y += lineH + 2;
        }
        y += 6;

        // Центр: unban date (if temporary)
        if (banExpiresAt != null && !banExpiresAt.isEmpty()) {
            String formatted = formatExpiresAt(banExpiresAt);
            // A date that formatExpiresAt() returns as null is omitted, and the lines below move
            // up.
            if (formatted != null) {
                String unbanLabel = "Разбан " + formatted;
                int uw = canvas.measureTextWidth(unbanLabel);
                canvas.drawText(unbanLabel, (sw - uw) / 2, y, 0xFF26C6DA);
                y += lineH + 4;
            }
        }

        // Центр: hint
        String hint = "Окно исчезнет автоматически после разбана.";
        int hw = canvas.measureTextWidth(hint);
        // The hint's position depends on how many reason lines were drawn.
        canvas.drawText(hint, (sw - hw) / 2, y + 4, 0xFFAAAAAA);

        // Центр: "В главное меню" button
        String backLabel = "В главное меню";
        int bbw = 20 + canvas.measureTextWidth(backLabel);
        int bbh = 20;
        int bbx = (sw - bbw) / 2;
        // The button sits at a fixed offset from the screen center, whatever the length of the
        // text above it.
        int bby = sh / 2 + 40;
        // Cached every frame for click hit-testing.
        banBackBtnX = bbx; banBackBtnY = bby; banBackBtnW = bbw; banBackBtnH = bbh;

        long now = System.currentTimeMillis();
        boolean backHover = MouseState.isInside(bbx, bby, bbw, bbh);
        // Shows the pressed look for 120 ms after banBackPressedAtMs. The initial 0 means it
        // starts unpressed.
        boolean backPress = (now - banBackPressedAtMs) < 120L;
        drawWelcomeButton(canvas, bbx, bby, bbw, bbh, backLabel, 0xFF555555, 0xFFFFFFFF, backHover, backPress);
    }

}
