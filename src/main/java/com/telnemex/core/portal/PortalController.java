package com.telnemex.core.portal;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telnemex.core.bridge.InputEvent;
import com.telnemex.core.bridge.MouseState;
import com.telnemex.core.bridge.PlatformBridge;
import com.telnemex.core.bridge.UiCanvas;
import com.telnemex.core.cache.LocalCache;
import com.telnemex.core.fingerprint.PackFingerprintBuilder;
import com.telnemex.core.identity.DeviceProof;
import com.telnemex.core.identity.IdentityRecord;
import com.telnemex.core.identity.MachineIdentity;
import com.telnemex.core.network.ApiBootstrap;
import com.telnemex.core.network.BanException;
import com.telnemex.core.network.DeviceKeyRotationException;
import com.telnemex.core.network.FingerprintMatchException;
import com.telnemex.core.network.ForceUpdateException;
import com.telnemex.core.network.HttpClient;
import com.telnemex.core.network.HttpException;
import com.telnemex.core.network.LogManager;
import com.telnemex.core.network.WsClient;
import com.telnemex.core.network.world.WorldSessionManager;
import com.telnemex.core.network.world.netlog.NetLog;
import com.telnemex.core.push.PushNotificationManager;
import com.telnemex.core.state.ConnectionStateMachine;
import com.telnemex.core.ui.animation.AnimationController;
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
import com.telnemex.core.webrtc.WebRtcNativeLoader;
import com.telnemex.protocol.dto.Announcement;
import com.telnemex.protocol.dto.AuthAcceptTosRequest;
import com.telnemex.protocol.dto.AuthOnboardRequest;
import com.telnemex.protocol.dto.AuthRefreshRequest;
import com.telnemex.protocol.dto.AuthRefreshResponse;
import com.telnemex.protocol.dto.AuthRegisterChallengeRequest;
import com.telnemex.protocol.dto.AuthRegisterChallengeResponse;
import com.telnemex.protocol.dto.AuthRegisterRequest;
import com.telnemex.protocol.dto.AuthRegisterResponse;
import com.telnemex.protocol.dto.BlockRequest;
import com.telnemex.protocol.dto.ConfigResponse;
import com.telnemex.protocol.dto.ConversationItem;
import com.telnemex.protocol.dto.FingerprintV2;
import com.telnemex.protocol.dto.FriendActionRequest;
import com.telnemex.protocol.dto.FriendItem;
import com.telnemex.protocol.dto.FriendsListResponse;
import com.telnemex.protocol.dto.InstalledMod;
import com.telnemex.protocol.dto.MessageItem;
import com.telnemex.protocol.dto.MessageReadRequest;
import com.telnemex.protocol.dto.MessageSendRequest;
import com.telnemex.protocol.dto.MessageSendResponse;
import com.telnemex.protocol.dto.NewsVoteRequest;
import com.telnemex.protocol.dto.PackUpdateRequest;
import com.telnemex.protocol.dto.ReportCreateRequest;
import com.telnemex.protocol.dto.UnreadResponse;
import com.telnemex.protocol.dto.WorldSessionItem;
import com.telnemex.protocol.enums.ConnectionMethod;
import com.telnemex.protocol.enums.ConnectionState;
import com.telnemex.protocol.enums.GameStatus;
import com.telnemex.protocol.enums.LogContainer;
import com.telnemex.protocol.ws.WsEnvelope;
import com.telnemex.protocol.ws.WsType;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Central controller for the portal UI: it builds the HTTP and WebSocket clients, cache, identity
 * and screens in the constructor, and routes tab, settings and connection events between them.
 * <p>
 * Central controller for the MyFriends portal.
 * Holds the network clients, the screen references and the tab bar,
 * and reacts to WebSocket events.
 * <p>
 * Drives the portal UI: the onboarding HTTP sequence, connection retries and the per-frame render.
 * Render picks exactly one of these screens in priority order: ban, lost identity, force update,
 * connecting, welcome, main panel, offline.
 * <p>
 * PortalController — mod-side UI for the "Portal Friends" screens
 * (welcome screen with license choice and policy consent).
 */
public class PortalController {

    private final PlatformBridge bridge;
    private final HttpClient httpClient;
    private final LogManager logManager;
    private final WsClient wsClient;
    private final ConnectionStateMachine stateMachine;
    private final LocalCache cache;
    private final UpdateService updateService;
    private final MachineIdentity machineIdentity;
    private final PushNotificationManager pushManager;
    private final Router router;
    private final AnimationController animationController;
    private final TabBar tabBar;
    private final TipBanner tipBanner = new TipBanner();
    private boolean tipsEnabled = true;
    private final BackgroundRotator backgroundRotator;

    // True once initialize() has finished; until then render() shows the
    // connecting screen.
    /**
     * Volatile because initializeAsync and initialize read these on the caller's thread while the
     * init thread writes them.
     */
    private volatile boolean initialized = false;
    private volatile boolean initializing = false;

    // Onboarding state
    /**
     * Volatile because the onboarding thread clears it and the render and input thread reads it.
     * <p>
     * Volatile so a write from another thread is visible to the render pass on its next frame.
     */
    private volatile boolean onboardingInProgress = false;
    // Post-onboarding state.
    /**
     * Onboarding completion as reported by the server.
     * <p>
     * Onboarding also counts as complete when the cache says so; see the welcome check in
     * handleInput.
     */
    private boolean onboardingComplete = false;

    // Legal consent flow
    /** Legal documents acceptance. */
    private boolean tosAccepted = false;
    private boolean privacyAccepted = false;
    // ToS viewer overlay drawn over the welcome screen (null = closed).
    /**
     * A non-null overlay takes every welcome input. It is cleared through the close callback it
     * was created with.
     */
    private TosScreen tosOverlay = null;
    // Privacy Policy viewer overlay drawn over the welcome screen (null = closed).
    private PrivacyScreen privacyOverlay = null;

    // Welcome screen legal checkboxes
    // Welcome screen checkboxes; both must be checked before onboarding.
    /**
     * Toggled by clicks on the welcome checkboxes.
     */
    private boolean welcomeTosCheckboxChecked = false;
    private boolean welcomePrivacyCheckboxChecked = false;

    // Force-update gate
    // Force update blocking
    // Force update gate: when true, render() draws only the force-update screen.
    /** Force-update state */
    private boolean forceUpdateRequired = false;
    private String forceUpdateMessage;
    private String forceUpdateUrl;

    // Hardware gate
    /** Set when hardware collection failed and no install id could be derived. */
    private volatile boolean hardwareUnavailable = false;
    private volatile String hardwareUnavailableReason;

    // Log flag to avoid spamming
    /**
     * Makes sure each force-update activation logs only once; render() clears it on the first
     * frame that passes the force-update gate.
     */
    private transient boolean _forceUpdateLogged = false;

    // Server config
    // Server config cache
    // Server config; its first announcement is shown as a banner.
    private ConfigResponse currentConfig;

    // Auth response
    // Auth state
    private AuthRegisterResponse authResponse;

    // Ban state
    // Server ban state; checked first in render().
    /**
     * Ban state cached from last server response
     * <p>
     * While set, {@link #handleInput(InputEvent)} only exposes the «back to main menu»
     * button of the ban overlay.
     */
    private volatile boolean banned = false;
    private volatile String banReason;
    private volatile String banExpiresAt;

    // License choice state
    // Locally selected license type; the server value takes precedence when available
    // Selected license type; onboarding accepts 1 or 2.
    /**
     * Only 1 and 2 are treated as a choice; every other value means nothing is selected.
     * <p>
     * License type picked on the welcome dialog: 1 or 2 for its two buttons;
     * -1 means the player has not chosen yet.
     */
    private int selectedLicenseType = -1; // -1 = not yet chosen

    // Server connection error UI (retry button)
    /**
     * Cleared by retryConnection() before the retry thread starts.
     * <p>
     * Set to {@code true} when the user clicks the retry button while offline.
     */
    private boolean retryRequested = false;

    // Lost identity state
    // When set, render() shows the lost-identity screen.
    /**
     * Set when the server reports a lost identity (fingerprint match or required device key rotation).
     * <p>
     * While set, input only reaches the «back to main menu» button of the
     * lost-identity overlay.
     */
    private volatile boolean lostIdentityDetected = false;

    // Hit area of the lost-identity "back" button
    // lost-identity screen state
    /** Stashed so the input handler can hit-test the «back to main menu»
     *  button that the lost-identity overlay renders. */
    private int lostBackBtnX, lostBackBtnY, lostBackBtnW, lostBackBtnH;

    // Time of the last press on the lost-identity "back" button
    private long lostBackPressedAtMs = 0L;

    // Run by requestClose(). Null until set.
    private Runnable portalCloseCallback;

    // Unread notification counts
    // Unread badge counts
    private int unreadConversations = 0;
    private int unreadNews = 0;
    /**
     * 15_000 ms, i.e. one poll every 15 s.
     */
    private static final int POLL_INTERVAL_MS = 15_000; // 15s polling
    private int pollAccumMs = 0;

    // Interval for a full reset of the directory list (3 min)
    private static final int DIRECTORY_FULL_RESET_INTERVAL_MS = 3 * 60 * 1000;
    /** ~3 мин: полный сброс пагинации каталога */
    private int directoryFullResetAccumMs = 0;

    // Track single-player state
    private boolean wasInSinglePlayer = false;

    // Screens
    // Collected screen references for data loading
    // Content screens for tab routing, rendered according to the current route
    // (directory/friends/messages/news/settings). Null until created.
    private DirectoryScreen directoryScreen;
    private FriendsScreen friendsScreen;
    private MessagesScreen messagesScreen;
    private NewsScreen newsScreen;
    private SettingsScreen settingsScreen;
    private ProfileScreen profileScreen;

    // Dialog widgets (not full screens)
    private ReportDialogWidget reportDialog;
    private SupportDialogWidget supportDialog;
    /** Diagnostics overlay; consumes input while visible. */
    private WorldDiagnosticsDialog diagnosticsDialog;
    // Updates screen
    /** «Updates» gallery opened from the top-bar «Updates» badge. */
    private UpdatesScreen updatesScreen;
    // Major-update prompt dialog
    /** Major-update modal; consumes input while visible. */
    private MajorUpdateDialog majorUpdateDialog;
    private boolean majorUpdateChecked = false;

    // World session overlay
    /** World-session status bar with the end and reserve buttons. */
    private WorldSessionOverlay worldOverlay;
    // World invite notification
    /** Inbound world invite notification. */
    private WorldInviteNotification worldInviteNotification;
    // World session dialog
    /** World session dialog; takes every click while visible. */
    private WorldSessionDialog worldDialog;

    // Local friend cache
    // Known friend ids and ids with an outgoing friend request
    /**
     * Локальные снимки отношений с пользователями.
     * <p>
     * These sets are read and changed from the UI thread and from the request threads below, so
     * they must stay concurrent.
     */
    private final Set<Long> friendIds = ConcurrentHashMap.newKeySet();
    // Outgoing friend requests we've sent (pending)
    private final Set<Long> outgoingIds = ConcurrentHashMap.newKeySet();
    // Blocked users
    private final Set<Long> blockedIds = ConcurrentHashMap.newKeySet();

    public PortalController(PlatformBridge bridge, String serverBaseUrl) {
        this.bridge = bridge;
        // Runs before any client is built, so an invalid URL makes the constructor throw
        // IllegalArgumentException before any network client exists.
        serverBaseUrl = enforceSecureServerUrl(serverBaseUrl);

        this.httpClient = new HttpClient(serverBaseUrl);
        this.logManager = new LogManager(httpClient);
        String wsBase = serverBaseUrl
                .replace("https://", "wss://")
                .replace("http://", "ws://");
        this.wsClient = new WsClient(wsBase + "/v1/ws");
        this.stateMachine = new ConnectionStateMachine();
        this.pushManager = new PushNotificationManager();
        this.pushManager.setPlatform(bridge);
        this.router = new Router();
        this.animationController = new AnimationController();
        this.tabBar = new TabBar();
        this.backgroundRotator = new BackgroundRotator(httpClient);

        // Initialize local cache + update service
        Path gameDir = bridge.gameDir();
        this.cache = new LocalCache(gameDir);
        // Loaded before the identity is read, so values from the identity file below overwrite
        // what the cache loaded.
        this.cache.load();
        this.updateService = new UpdateService(httpClient, bridge);
        this.updateService.reconcileOnStartup();

        // Device identity
        this.machineIdentity = new MachineIdentity(gameDir);
        Path identityFile = machineIdentity.filePath();
        // Logged before loadOrCreate, so "exists" shows whether the file was there before this
        // start.
        System.err.println("[MyFriends/identity] file=" + identityFile
                + " backend=" + machineIdentity.backend()
                + " exists=" + Files.exists(identityFile));

        // Only RuntimeException is caught; the controller is still built and the cache keeps
        // whatever load() gave it.
        try {
            machineIdentity.loadOrCreate();
            IdentityRecord id = machineIdentity.getRecord();
            if (id != null) {
                cache.setInstallId(id.installId);
                // A userId of 0 counts as absent and leaves the cached user id unchanged.
                if (id.userId != 0) cache.setUserId(id.userId);
                if (id.userId != 0) WorldSessionManager.setSelfUserId(id.userId);
                // Null tokens do not clear cached tokens; only present values are copied.
                if (id.accessToken != null) cache.setAccessToken(id.accessToken);
                if (id.refreshToken != null) cache.setRefreshToken(id.refreshToken);
                System.err.println("[MyFriends/identity] loaded ok installId=" + id.installId
                        + " userId=" + id.userId + " hasAccessToken=" + (id.accessToken != null));
            }
        } catch (RuntimeException miErr) {
            // Log and continue without an identity.
            Throwable cause = miErr.getCause();
            System.err.println("MachineIdentity unavailable: "
                    + miErr.getMessage()
                    + " (backend=" + machineIdentity.backend()
                    + ", file=" + machineIdentity.filePath()
                    + (cause != null ? ", cause=" + cause.getClass().getSimpleName() + ": " + cause.getMessage() : "")
                    + ")");
        }

        // setupScreens must run after the identity block, because it reads the user id from the
        // cache once.
        setupTabBar();
        setupStateMachine();
        setupWsListeners();
        setupScreens();
    }

    /**
     * Requires TLS for every remote server. Plain http is tolerated only on
     * loopback for local development.
     *
     * Rules:
     *   - null                                              -> rejected
     *   - http:// prefix + localhost, 127.0.0.1 or [::1]    -> allowed (dev)
     *   - https:// prefix                                   -> allowed
     *   - anything else                                     -> rejected
     */
    private static String enforceSecureServerUrl(String serverBaseUrl) {
        if (serverBaseUrl == null) {
            throw new IllegalArgumentException("server URL is required");
        }
        // The returned URL keeps its original case; the lower-cased copy is only used for the
        // prefix checks.
        String trimmed = serverBaseUrl.trim();
        String lower = trimmed.toLowerCase();
        if (lower.startsWith("http://localhost")
         || lower.startsWith("http://127.0.0.1")
         || lower.startsWith("http://[::1]")) {
            return trimmed;
        }
        if (!lower.startsWith("https://")) {
            throw new IllegalArgumentException("production server URL must use https");
        }
        return trimmed;
    }

    private void setupScreens() {
        // Read once here, so later changes to the cached user id do not reach these screens.
        long myUserId = cache.getUserId();

        directoryScreen = new DirectoryScreen(httpClient, wsClient, myUserId);
        friendsScreen = new FriendsScreen(httpClient);
        messagesScreen = new MessagesScreen(httpClient, myUserId);
        newsScreen = new NewsScreen(httpClient, myUserId);
        settingsScreen = new SettingsScreen(httpClient);

        directoryScreen.setListener(new DirectoryScreen.DirectoryListener() {
            @Override public void onProfileClick(long userId) { openProfile(userId); }
            @Override public void onAddFriend(long userId) { sendFriendRequest(userId); }
            @Override public void onLoadMore(String cursor) { directoryScreen.loadDirectory(); }
            @Override public void onFilterChanged(String filter) {}
        });

        friendsScreen.setListener(new FriendsScreen.FriendsListener() {
            @Override public void onAcceptRequest(long fromUserId) { acceptFriendRequest(fromUserId); }
            @Override public void onDeclineRequest(long fromUserId) { declineFriendRequest(fromUserId); }
            @Override public void onCancelRequest(long toUserId) { cancelFriendRequest(toUserId); }
            @Override public void onRemoveFriend(long friendId) { removeFriend(friendId); }
            @Override public void onBlock(long userId) { blockUser(userId); }
            @Override public void onProfileClick(long userId) { openProfile(userId); }
            @Override public void onMessageFriend(long friendId) { openChatWithFriend(friendId); }
            @Override public void onReport(long userId, String name, int discriminator) {
                openReportDialog(userId, name, discriminator);
            }
            @Override public void onInviteToWorld(long friendId) { inviteFriendToWorld(friendId); }
            // Closes the session first, then leaves the hosted world only when the bridge reports
            // single-player.
            @Override public void onEndWorldSession() {
                WorldSessionManager mgr = WorldSessionManager.get();
                if (mgr != null) mgr.closeSession("host_explicit");
                // Leave the hosted world as well.
                if (bridge.isInSinglePlayer()) {
                    bridge.saveAndQuitToTitle();
                }
            }
        });

        reportDialog = new ReportDialogWidget();
        reportDialog.setCallback(new ReportDialogWidget.ReportCallback() {
            @Override public void onSubmit(long userId, String reason, boolean alsoBlock) {
                submitReport(userId, reason, alsoBlock);
            }
            @Override public void onCancel() {}
        });

        supportDialog = new SupportDialogWidget();
        supportDialog.setCallback(new SupportDialogWidget.SupportCallback() {
            @Override public void onSubmit(int topicId, String description) {
                submitSupportTicket(topicId, description);
            }
            @Override public void onCancel() {}
        });

        this.updatesScreen = new UpdatesScreen();
        this.majorUpdateDialog = new MajorUpdateDialog();

        // Connection diagnostics dialog; "recheck" re-runs the probe.
        this.diagnosticsDialog = new WorldDiagnosticsDialog();
        this.diagnosticsDialog.setCallback(new WorldDiagnosticsDialog.Callback() {
            @Override public void onRecheck() {
                startDiagnosticsProbe();
            }
        });

        messagesScreen.setListener(new MessagesScreen.MessagesListener() {
            @Override public void onConversationClick(long convId, long otherUserId, String otherName, int otherDiscriminator) {
                markConversationRead(convId, otherUserId);
            }
            @Override public void onSendMessage(long toUserId, String text, String clientMsgId) {
                sendMessage(toUserId, text, clientMsgId);
            }
            @Override public void onBack() {}
        });

        newsScreen.setListener(new NewsScreen.NewsListener() {
            @Override public void onVote(long newsId, int vote) { voteNews(newsId, vote); }
            @Override public void onPrevPage() { if (newsScreen != null) newsScreen.prevPage(); }
            @Override public void onNextPage() { if (newsScreen != null) newsScreen.nextPage(); }
            @Override public void onOpenLink(String url) { openExternalLink(url); }
        });

        // The saved settings are pushed into the screen before its listener is attached below.
        settingsScreen.setPushEnabled(pushManager.isEnabled());
        boolean soundEnabled = cache.isPushSoundEnabled();
        pushManager.setSoundEnabled(soundEnabled);
        settingsScreen.setPushSoundEnabled(soundEnabled);
        // Apply tips toggle on boot + wire callback.
        tipsEnabled = cache.isTipsEnabled();
        settingsScreen.setTipsEnabled(tipsEnabled);
        settingsScreen.setCheatsEnabled(cache.isCheatsEnabled());
        // Relay-only mode for world sessions.
        settingsScreen.setReserveOnlyEnabled(cache.isReserveOnlyEnabled());
        // Relay-only is applied to WorldSessionManager at start-up as well as on change, so the
        // stored choice holds from the first session.
        WorldSessionManager.setWebrtcRelayOnly(cache.isReserveOnlyEnabled());
        settingsScreen.setListener(new SettingsScreen.SettingsListener() {
            @Override public void onDiscoverableChanged(boolean discoverable) {}
            @Override public void onPushChanged(boolean enabled) { pushManager.setEnabled(enabled); }
            @Override public void onPushSoundChanged(boolean enabled) {
                pushManager.setSoundEnabled(enabled);
                cache.setPushSoundEnabled(enabled);
                cache.save();
            }
            @Override public void onTipsEnabledChanged(boolean enabled) {
                tipsEnabled = enabled;
                cache.setTipsEnabled(enabled);
                cache.save();
            }
            @Override public void onCheatsEnabledChanged(boolean enabled) {
                cache.setCheatsEnabled(enabled);
                cache.save();
            }
            @Override public void onReserveOnlyChanged(boolean enabled) {
                cache.setReserveOnlyEnabled(enabled);
                cache.save();
                WorldSessionManager.setWebrtcRelayOnly(enabled);
            }
            @Override public void onMyProfileClick() {
                // Own profile opens in the same ProfileScreen as other profiles.
                if (authResponse != null) openProfile(authResponse.getUserId());
            }
            @Override public void onSupportClick() { openSupportDialog(); }
            @Override public void onCheckConnectionClick() { openDiagnosticsDialog(); }
            @Override public void onUpdatesClick() { openUpdatesPool(); }
            @Override public void onUnblock(long userId) { unblockUser(userId); }
        });

        // Profile overlay — starts hidden.
        profileScreen = new ProfileScreen(httpClient);
        profileScreen.setVisible(false);
        profileScreen.setListener(new ProfileScreen.ProfileListener() {
            @Override public void onClose()             { if (profileScreen != null) profileScreen.setVisible(false); }
            @Override public void onAddFriend(long uid) { sendFriendRequest(uid); }
            @Override public void onRemoveFriend(long uid) { removeFriend(uid); }
            @Override public void onUnblock(long uid)   { unblockUser(uid); }
        });
    }

    private void setupTabBar() {
        // Tab indices follow this order (0 Каталог, 1 Друзья, 2 Сообщения, 3 Новости, 4
        // Настройки); the listener below depends on indices 1, 2 and 3.
        tabBar.addTab("players", "Каталог");
        tabBar.addTab("friends", "Друзья");
        tabBar.addTab("messages", "Сообщения");
        tabBar.addTab("news", "Новости");
        tabBar.addTab("settings", "Настройки");

        tabBar.setListener(new TabBar.TabSelectionListener() {
            @Override public void onTabSelected(int index) {
                router.navigate(router.routeForTab(index));
                // Index 1 is the friends tab, which shows the world session state.
                if (index == 1) {
                    refreshWorldSessionStateAsync();
                }
                // Entering the Chats tab reloads conversations and unread counts;
                // leaving it backgrounds the open chat.
                if (index == 2) {
                    if (messagesScreen != null) messagesScreen.loadConversations();
                    loadUnreadCounts();
                } else {
                    // Selecting any tab other than 2 backgrounds the chat, even if the chats tab
                    // was not open.
                    if (messagesScreen != null) messagesScreen.notifyChatBackgrounded();
                }
                // Opening the News tab marks all news as read on the server.
                if (index == 3) {
                    markAllNewsReadOnServer();
                }
            }
        });
    }

    /** Marks every currently-known unread conversation as read on the server, in bulk. */
    private void markAllConversationsReadOnServer() {
        if (messagesScreen == null) return;
        // Snapshot the conversations, clear their unread state locally, then post in the background.
        final List<ConversationItem> copy = new ArrayList<>(messagesScreen.getConversations());
        for (ConversationItem c : copy) {
            if (c != null && c.getUnreadCount() > 0) {
                messagesScreen.clearUnreadFor(c.getConvId(), c.getOtherUserId());
            }
        }
        new Thread(new Runnable() { @Override public void run() {
            for (ConversationItem c : copy) {
                // Entries with convId 0 are skipped and never posted.
                if (c != null && c.getConvId() != 0 && c.getUnreadCount() > 0) {
                    try {
                        httpClient.post("/v1/messages/read", new MessageReadRequest(c.getConvId()), Void.class);
                    } catch (IOException ignored) {}
                }
            }
        }}).start();
    }

    /**
     * Reads the single-player state, whether a world session is active and its
     * connected guests off the main thread, and passes the snapshot into FriendsScreen.
     */
    void refreshWorldSessionStateAsync() {
        // Each call starts a new thread; the session manager and the single-player check are read
        // off the calling thread.
        new Thread(new Runnable() { @Override public void run() {
            if (friendsScreen == null) return;
            boolean inSinglePlayer = bridge.isInSinglePlayer();
            boolean hasActiveSession = false;
            // Stays an empty set when there is no session manager or no connected guests.
            Set<Long> guestIds = Collections.emptySet();
            WorldSessionManager mgr = WorldSessionManager.get();
            if (mgr != null) {
                hasActiveSession = mgr.hasActiveSession();
                List<Long> guests = mgr.getConnectedGuests();
                if (guests != null && !guests.isEmpty()) {
                    guestIds = new HashSet<Long>(guests);
                }
            }
            friendsScreen.setWorldSessionState(inSinglePlayer, hasActiveSession, guestIds);
        }}).start();
    }

    /**
     * Opens an external URL in the player's default browser. A URL without an
     * http(s) scheme gets "https://" prepended; a failure shows a toast.
     */
    public void openExternalLink(String url) {
        if (url == null) return;
        String trimmed = url.trim();
        if (trimmed.isEmpty()) return;
        String lower = trimmed.toLowerCase();
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            trimmed = "https://" + trimmed;
        }
        try {
            bridge.openUrl(trimmed);
        } catch (Exception e) {
            // Any exception from the bridge is turned into a toast, so the caller never sees it.
            if (pushManager != null) pushManager.push("Не удалось открыть ссылку");
        }
    }

    /** POSTs /v1/news/read in the background (best-effort). */
    private void markAllNewsReadOnServer() {
        new Thread(new Runnable() { @Override public void run() {
            try {
                // Posts an empty map as the request body.
                httpClient.post("/v1/news/read", new HashMap<String, Object>(), Void.class);
            } catch (IOException ignored) {}
        }}).start();
    }

    private void setupStateMachine() {
        stateMachine.addListener(new ConnectionStateMachine.StateChangeListener() {
            @Override public void onStateChanged(ConnectionState oldState, ConnectionState newState) {
                // Only ONLINE and OFFLINE are handled; other states change nothing here.
                if (newState == ConnectionState.ONLINE) {
                    onConnected();
                } else if (newState == ConnectionState.OFFLINE) {
                    onDisconnected();
                }
            }
        });
    }

    private void setupWsListeners() {
        wsClient.addListener(new WsClient.WsMessageListener() {
            @Override public void onMessage(WsEnvelope envelope) { handleWsMessage(envelope); }
            // Socket events go through the state machine, which then calls
            // onConnected/onDisconnected through the listener in setupStateMachine.
            @Override public void onConnected() { stateMachine.transition(ConnectionState.ONLINE); }
            @Override public void onDisconnected(String reason) { stateMachine.transition(ConnectionState.OFFLINE); }
        });
    }

    // ========================================
    // Initialization
    // ========================================

    public void initializeAsync() {
        // initialize re-checks both flags on the worker thread.
        if (initialized || initializing) return;
        // Daemon thread — won't prevent JVM shutdown.
        Thread t = new Thread(new Runnable() {
            @Override public void run() { initialize(); }
        }, "MyFriends-Init");
        // A daemon thread does not keep the JVM running if the game exits during init.
        t.setDaemon(true);
        t.start();
    }

    public void initialize() {
        System.err.println("[MyFriends] PortalController.initialize() entered; already initialized=" + initialized);
        if (initialized || initializing) return;
        // Set before doInitialize, so a second call during init returns early.
        initializing = true;
        try {
            doInitialize();
        } finally {
            // Cleared even when doInitialize throws, so a later call can try again unless
            // initialized has been set.
            initializing = false;
        }
    }

    private void doInitialize() {
        // Resolve the API endpoint before the first auth request. Best-effort.
        try {
            ApiBootstrap bootstrap = new ApiBootstrap(bridge.gameDir(), httpClient.getBaseUrl());
            String resolved = bootstrap.resolveApiUrl();
            // Switches only to a non-empty URL that differs from the current one; the WebSocket
            // URL is derived from the same value so HTTP and WS use one backend.
            if (resolved != null && !resolved.isEmpty() && !resolved.equals(httpClient.getBaseUrl())) {
                System.err.println("[MyFriends/bootstrap] switching api: " + httpClient.getBaseUrl() + " -> " + resolved);
                httpClient.setBaseUrl(resolved);
                wsClient.setWsUrl(ApiBootstrap.deriveWsUrl(resolved));
            }
        } catch (Throwable t) {
            // Don't break the main app over a bootstrap failure.
            System.err.println("[MyFriends/bootstrap] resolve threw: " + t.getMessage());
        }

        // Start the WebRTC native prefetch in the background. The backend URL is set
        // first so the prefetch uses the freshly resolved one.
        try {
            WebRtcNativeLoader.get().setBackendBaseUrl(httpClient.getBaseUrl());
            WebRtcNativeLoader.get().ensureReadyAsync();
        } catch (Throwable t) {
            System.err.println("[MyFriends/webrtc] prefetch trigger threw: " + t.getMessage());
        }

        // The install id is derived from hardware by MachineIdentity. Never mint a
        // random one here; if the derivation failed, surface it to the UI.
        if (cache.getInstallId() == null || cache.getInstallId().isEmpty()) {
            String msg = "install_id is empty after MachineIdentity init; "
                       + "refusing to mint a random UUID (v3 Death-Lock+). "
                       + "HardwareInfo collection failed — check earlier "
                       + "[MyFriends/identity] log lines for the root cause.";
            System.err.println("[MyFriends] FATAL: " + msg);
            hardwareUnavailable = true;
            hardwareUnavailableReason = msg;
            stateMachine.transition(ConnectionState.OFFLINE);
            return;
        }

        stateMachine.transition(ConnectionState.CONNECTING);

        try {
            // Collect device key and fingerprint data from the stored identity record.
            String devicePub = null;
            String keyStoreBackend = null;
            FingerprintV2 fp = null;
            String installIdV2Source = null;
            String devicePrivB64 = null;
            if (machineIdentity != null
                    && machineIdentity.getRecord() != null) {
                IdentityRecord idr = machineIdentity.getRecord();
                devicePub          = idr.devicePublicKeyB64;
                devicePrivB64      = idr.devicePrivateKeyB64;
                // A record without a backend name is reported as the software ECDSA P-256 backend.
                keyStoreBackend    = idr.keyStoreBackend != null
                        ? idr.keyStoreBackend
                        : "software-ecdsa-p256";
                fp                 = idr.fingerprintV2;
                installIdV2Source  = idr.installIdV2Source;
            }

            // License type 1 when the player identity or its UUID is missing or empty, otherwise
            // 0.
            int licenseType = (bridge.playerIdentity() == null
                    || bridge.playerIdentity().getUuid() == null
                    || bridge.playerIdentity().getUuid().isEmpty()) ? 1 : 0;

            // Ask the server for a challenge; for an existing device, sign it with the
            // device key. If signing is not possible the proof stays null.
            String chNonce = null;
            long chTs = 0L;
            String chProof = null;
            AuthRegisterChallengeRequest chReq = new AuthRegisterChallengeRequest(cache.getInstallId());
            AuthRegisterChallengeResponse chResp = httpClient.post(
                    "/v1/auth/register-challenge", chReq, AuthRegisterChallengeResponse.class);
            // Proof is computed only for a device the server already knows and only when a private
            // key is stored. If signing throws, the nonce and timestamp are still sent with a null
            // proof; a null or new-device challenge sends a null nonce and timestamp 0.
            if (chResp != null && chResp.isExisting() && devicePrivB64 != null) {
                chNonce = chResp.getNonce();
                chTs    = chResp.getTs();
                try {
                    chProof = DeviceProof.sign(devicePrivB64, cache.getInstallId(), chTs, chNonce);
                } catch (RuntimeException e) {
                    System.err.println("[MyFriends/auth] DeviceProof.sign failed: " + e.getMessage());
                }
            }

            AuthRegisterRequest req = new AuthRegisterRequest();
            req.setInstallId(cache.getInstallId());
            // Must stay equal to the version checked against min_client_version and in
            // versionGateMessage.
            req.setClientVersion(10101);
            req.setMcName(bridge.playerIdentity() != null ? bridge.playerIdentity().getName() : null);
            req.setLicenseType(licenseType);
            req.setKeyStoreBackend(keyStoreBackend);
            req.setDevicePublicKey(devicePub);
            req.setFingerprint(fp);
            req.setInstallIdV2Source(installIdV2Source);
            req.setChallengeNonce(chNonce);
            req.setChallengeTs(chTs);
            req.setChallengeProof(chProof);

            AuthRegisterResponse resp = httpClient.post("/v1/auth/register", req, AuthRegisterResponse.class);

            // On first registration the server returns a one-shot recovery code;
            // keep it on the identity record.
            if (resp != null && resp.isNew()
                    && resp.getRecoveryCode() != null
                    && machineIdentity != null
                    && machineIdentity.getRecord() != null) {
                // Set on the record before machineIdentity.save() below.
                machineIdentity.getRecord().recoveryCodeOnce = resp.getRecoveryCode();
            }

            // Store auth data
            cache.setAccessToken(resp.getAccessToken());
            cache.setRefreshToken(resp.getRefreshToken());
            cache.setUserId(resp.getUserId());
            httpClient.setAccessToken(resp.getAccessToken());
            WorldSessionManager wmReg = WorldSessionManager.get();
            if (wmReg != null) wmReg.setJwt(resp.getAccessToken());
            // The self user id is set even when no WorldSessionManager instance exists; only the
            // JWT needs the instance.
            WorldSessionManager.setSelfUserId(resp.getUserId());

            authResponse = resp;

            // Start the background rotator now that the access token is set.
            backgroundRotator.start();

            // Start the log manager
            logManager.start();

            // Persist to MachineIdentity for next session
            if (machineIdentity != null && machineIdentity.getRecord() != null) {
                IdentityRecord id = machineIdentity.getRecord();
                id.userId = resp.getUserId();
                id.accessToken = resp.getAccessToken();
                id.refreshToken = resp.getRefreshToken();
                try {
                    machineIdentity.save();
                } catch (RuntimeException saveErr) {
                    // Authentication already succeeded; a failed save must not abort init.
                    System.err.println("MachineIdentity save failed: " + saveErr.getMessage());
                }
            }

            // Update userIds in screens
            if (messagesScreen != null) {
                messagesScreen.setMyUserId(resp.getUserId());
            }
            if (directoryScreen != null) {
                directoryScreen.setMyUserId(resp.getUserId());
            }
            if (newsScreen != null) {
                newsScreen.setMyUserId(resp.getUserId());
            }

            // New users always start onboarding; returning users follow the server's flag.
            boolean serverOnboarded = !resp.isNew() && resp.isOnboardingComplete();
            onboardingComplete = serverOnboarded;
            cache.setOnboardingComplete(serverOnboarded);

            // Legal documents acceptance: new users have not accepted yet.
            tosAccepted = !resp.isNew() && resp.isTosAccepted();
            privacyAccepted = !resp.isNew() && resp.isPrivacyAccepted();

            // Saved after the onboarding flag is written, so the cache holds it before config is
            // fetched.
            cache.save();

            // Fetch config
            ConfigResponse config = httpClient.get("/v1/config", ConfigResponse.class);
            currentConfig = config;
            // Apply network settings from the config.
            applyNetworkRuntimeConfig(config);
            cache.setCachedConfig(config);

            // Check min_client_version
            if (config.getMinClientVersion() > 10101) {
                forceUpdateRequired = true;
                forceUpdateMessage = config.getForceUpdateMessage();
                forceUpdateUrl = config.getForceUpdateUrl();
                return;
            }

            // Sent before the heartbeat is configured, which reads the last pack hash from the
            // cache.
            sendPackUpdate();

            // Configure and start heartbeat
            wsClient.setHeartbeatParams(
                cache.getInstallId(),
                "PLAYING",
                cache.getLastPackExactHash(),
                bridge.mcVersion(),
                bridge.loaderType().name()
            );

            // Connect WebSocket
            wsClient.connect(cache.getAccessToken());

            // Set only after the WebSocket connect call; every failure path above leaves it false.
            initialized = true;

            // Start the world-sessions subsystem.
            initWorldSessions();

            // Check for updates in the background.
            updateService.checkAsync();

        } catch (ForceUpdateException e) {
            forceUpdateRequired = true;
            forceUpdateMessage = e.getUpdateMessage();
            forceUpdateUrl = e.getDownloadUrl();
        } catch (BanException e) {
            // Server-side ban.
            applyBan(e.getBanReason(), e.getExpiresAt());
        } catch (FingerprintMatchException e) {
            // Server reports a lost identity for this hardware.
            lostIdentityDetected = true;
            System.err.println("[MyFriends] PortalController.initialize(): "
                    + "FINGERPRINT_MATCH (lost identity) → LostIdentityScreen");
        } catch (DeviceKeyRotationException e) {
            // The device key must be rotated; handled like a lost identity.
            lostIdentityDetected = true;
            System.err.println("[MyFriends] PortalController.initialize(): "
                    + "DEVICE_KEY_ROTATION_REQUIRED → LostIdentityScreen");
        } catch (IOException e) {
            // Network failure: go offline instead of staying in CONNECTING.
            System.err.println("[MyFriends] init network failure (api=" + httpClient.getBaseUrl() + "): " + e);
            stateMachine.transition(ConnectionState.OFFLINE);
        }
    }

    /**
     * Ban with no known expiry.
     */
    private void applyBan(String reason) {
        applyBan(reason, null);
    }

    private void applyBan(String reason, String expiresAt) {
        banned = true;
        // An empty or null reason falls back to a generic message, so banReason is never empty
        // once banned is set.
        banReason = (reason != null && !reason.isEmpty()) ? reason : "Нарушение правил.";
        // An empty expiry is stored as null.
        banExpiresAt = (expiresAt != null && !expiresAt.isEmpty()) ? expiresAt : null;
    }

    private void inviteFriendToWorld(long friendId) {
        if (!validateInviteTarget(friendId)) return;
        WorldSessionManager mgr = WorldSessionManager.get();
        if (mgr == null) return;

        // Arms the reserve method before either branch, so it applies to a direct invite and to a
        // new session alike.
        if (cache.isReserveOnlyEnabled()) {
            mgr.armReserveMethod();
        }

        String friendName = resolveFriendName(friendId);

        // With an active host session the friend is invited directly; otherwise a session is
        // created first and the invite waits for onHostSessionReady.
        if (mgr.hasActiveSession()) {
            if (worldDialog != null) worldDialog.startInviteFlow(friendName);
            mgr.inviteGuest(friendId);
            return;
        }

        if (worldDialog != null) worldDialog.startHostFlow(friendName);
        boolean lanOpenedByMod = false;
        int lanPort = bridge.getLanPort();
        // A port of 0 or less means no LAN port yet. The world is opened only when it is not
        // already open to LAN; otherwise the port is read again.
        if (lanPort <= 0) {
            if (!bridge.isWorldOpenToLan()) {
                lanPort = bridge.openWorldToLan(cache.isCheatsEnabled());
                // True only when this call opened the world to LAN, and passed to createSession as
                // such.
                lanOpenedByMod = lanPort > 0;
            } else {
                lanPort = bridge.getLanPort();
            }
        }
        if (lanPort <= 0) {
            System.err.println("[MyFriends/world] cannot open LAN world for invite");
            showWorldInviteError("Не получилось подготовить мир к гостям. Зайди в одиночный мир и попробуй ещё раз!");
            logClientError(LogContainer.WORLD, "world_lan_open", null);
            return;
        }
        long pendingGuest = friendId;
        // A one-element array lets the anonymous callback refer to itself, because a local
        // variable captured by an inner class must be effectively final.
        WorldSessionManager.Callbacks[] pendingRef = new WorldSessionManager.Callbacks[1];
        // One-shot callback: invites the friend once the host session is ready.
        pendingRef[0] = new WorldSessionManager.Callbacks() {
            // The callback removes itself on ready or on error, so the guest is invited at most
            // once. Any other outcome leaves it registered on the manager.
            public void onHostSessionReady(WorldSessionItem s) {
                mgr.inviteGuest(pendingGuest);
                mgr.removeCallback(pendingRef[0]);
            }
            public void onHostSessionError(String m) { mgr.removeCallback(pendingRef[0]); }
            public void onGuestConnecting(String h, String st) {}
            public void onGuestConnected(String ip, int port, ConnectionMethod m) {}
            public void onGuestConnectError(String h, String m) {}
            public void onIncomingInvite(JsonObject r) {}
            public void onGuestJoined(long gid) {}
            public void onGuestLeft(long gid) {}
            public void onSessionPaused(String u) {}
            public void onSessionClosed(String r) {}
        };
        mgr.addCallback(pendingRef[0]);
        // Refreshes the token on the manager before creating the session, since the access token
        // may have changed since registration.
        mgr.setJwt(cache.getAccessToken());
        mgr.createSession(lanPort,
                bridge.mcVersion(),
                bridge.loaderType().name(),
                selectedLicenseTypeForWorld(),
                cache.getLastPackExactHash(),
                lanOpenedByMod);
    }

    void showWorldInvitesDisabledDialog() {
        if (worldDialog != null) {
            worldDialog.showError("Этот игрок отключил возможность приглашать его", "Закрыть");
        }
    }

    private void showWorldInviteError(String message) {
        if (worldDialog != null) {
            worldDialog.showError(message, "Закрыть");
        }
    }

    /** Compares the own mod version with the peer's reported version. Returns a
     *  user-facing message when they differ; null when they match or the peer's
     *  version is unknown (0 or less). */
    String versionGateMessage(String peerName, int peerVer, boolean hosting) {
        // Must match the client version sent in the register request and compared against
        // min_client_version, and the literal "1.1.1" below must equal formatModVersion of this
        // value.
        int myVer = 10101;
        // A peer version of 0 or less means unknown and skips the gate, so friends whose version
        // was never reported can still be invited or joined.
        if (peerVer <= 0 || peerVer == myVer) return null;
        String peerStr = formatModVersion(peerVer);
        // An older peer gets the "ask them to restart" text; a newer peer means this client is
        // behind, and the tail depends on whether we host or join.
        if (peerVer < myVer) {
            // Friend lags behind — friend needs to restart MC so the mod auto-updates.
            return "У \"" + peerName + "\" Портал Друзей версии " + peerStr
                    + ", а у вас " + "1.1.1"
                    + ", попросите его перезапустить Майнкрафт, мод сам обновится.";
        }
        // Friend is newer: the own mod must update, so the player restarts MC.
        String tail = hosting
                ? "поэтому вы не можете его позвать в свой мир."
                : "поэтому вы не можете к нему подключиться.";
        return "У \"" + peerName + "\" версия Портала Друзей " + peerStr
                + ", " + tail
                + " Перезапустите Майнкрафт, чтобы мод обновился и попробуйте ещё раз!";
    }

    private static String formatModVersion(int v) {
        // Packs major.minor.patch as two decimal digits each above the major: 10101 gives "1.1.1",
        // 10203 gives "1.2.3". A minor or patch part above 99 spills into the next field.
        return (v / 10000) + "." + ((v / 100) % 100) + "." + (v % 100);
    }

    /** Look up a friend's last-known client version from the cached friend lists.
     *  Returns 0 when unknown — versionGateMessage treats 0 as "skip check". */
    int friendClientVersion(long userId) {
        // Online friends are searched before offline ones and the first match wins; 0 when the
        // screen or the friend is missing.
        if (friendsScreen == null) return 0;
        for (FriendItem x : friendsScreen.getOnlineFriends()) {
            if (x.getUserId() == userId) return x.getClientVersion();
        }
        for (FriendItem x : friendsScreen.getOfflineFriends()) {
            if (x.getUserId() == userId) return x.getClientVersion();
        }
        return 0;
    }

    /** Guest-side version gate: looks up the host's version and returns the
     *  popup text, or null when OK. */
    String guestVersionGateMessage(long hostUserId, String hostName) {
        return versionGateMessage(hostName, friendClientVersion(hostUserId), false);
    }

    /** Checks whether the friend can be invited into the own world. Returns false
     *  and shows an error when the friend is unknown, already a guest, offline,
     *  or on a different mod version, MC version or mod loader. */
    private boolean validateInviteTarget(long friendId) {
        // Returns false silently when the friends screen is missing or the friend is not in either
        // list; only the later checks show a message.
        if (friendsScreen == null) return false;
        FriendItem f = null;
        for (FriendItem x : friendsScreen.getOnlineFriends()) {
            if (x.getUserId() == friendId) { f = x; break; }
        }
        if (f == null) {
            for (FriendItem x : friendsScreen.getOfflineFriends()) {
                if (x.getUserId() == friendId) { f = x; break; }
            }
        }
        if (f == null) return false;

        // Checks run in this order and only the first failing one is shown.
        if (worldOverlay != null && worldOverlay.isGuest(friendId)) {
            showWorldInviteError("Игрок \"" + f.getDisplayName() + "\" уже в твоём мире");
            return false;
        }
        // The host must be in a singleplayer world before inviting.
        if (!bridge.isInSinglePlayer()) {
            showWorldInviteError("Для того, чтобы пригласить друга, нужно зайти в мир :)");
            return false;
        }
        if (!f.isOnline()) {
            showWorldInviteError("\"" + f.getDisplayName() + "\" не в сети");
            return false;
        }
        // Mod version gate; an unknown version (0) bypasses it.
        String verMsg = versionGateMessage(f.getDisplayName(), f.getClientVersion(), true);
        if (verMsg != null) {
            showWorldInviteError(verMsg);
            return false;
        }
        String friendMc = f.getMcVersion();
        String myMc      = bridge.mcVersion();
        // Compared case-insensitively and skipped when either side is unknown.
        if (friendMc != null && myMc != null && !friendMc.equalsIgnoreCase(myMc)) {
            showWorldInviteError("Игрок \"" + f.getDisplayName() + "\" на другой версии Minecraft ("
                    + friendMc + " ≠ " + myMc + ")");
            return false;
        }
        String friendLoader = f.getLoaderType();
        String myLoader      = bridge.loaderType().name();
        // Skipped only when the friend's loader is unknown; our own loader name is always present.
        if (friendLoader != null && !friendLoader.equalsIgnoreCase(myLoader)) {
            showWorldInviteError("Игрок \"" + f.getDisplayName() + "\" использует другой загрузчик ("
                    + friendLoader + " ≠ " + myLoader + ")");
            return false;
        }
        return true;
    }

    /** Resolve a friend's display name from the cached online/offline lists.
     *  Returns "Друг" when no name is found. */
    String resolveFriendName(long userId) {
        if (friendsScreen != null) {
            for (FriendItem x : friendsScreen.getOnlineFriends()) {
                // Entries with a null display name are passed over so a later entry for the same
                // user can still supply a name.
                if (x.getUserId() == userId && x.getDisplayName() != null) return x.getDisplayName();
            }
            for (FriendItem x : friendsScreen.getOfflineFriends()) {
                if (x.getUserId() == userId && x.getDisplayName() != null) return x.getDisplayName();
            }
        }
        return "Друг";
    }

    /**
     * The server's license type wins. Otherwise a positive local choice is used, and anything
     * else, including the unset -1 and 0, becomes 2.
     */
    private int selectedLicenseTypeForWorld() {
        if (authResponse != null && authResponse.getLicenseType() != null) return authResponse.getLicenseType();
        return selectedLicenseType > 0 ? selectedLicenseType : 2;
    }

    // ── WorldSession init ────────────────────────────────────────────────

    /**
     * Bring the gameplay-world relay/p2p layer online (NetLog).
     * A failure here must never break the portal.
     */
    private void initWorldSessions() {
        // Throwable is caught so that even errors, not just exceptions, leave the portal running
        // without world sessions.
        try {
            String relayWss = deriveRelayWss(wsClient.getWsUrl());
            // With no machine identity or record, a null key is passed to the manager.
            String privKey = null;
            IdentityRecord id = machineIdentity != null ? machineIdentity.getRecord() : null;
            if (id != null) privKey = id.devicePrivateKeyB64;

            Path worldDir = bridge.gameDir().resolve("myfriends").resolve("world");
            NetLog.init(logManager, worldDir, "1.1.1");

            WorldSessionManager mgr = WorldSessionManager.init(httpClient, wsClient, relayWss, privKey, worldDir);
            // The cached access token is given to the manager before NAT detection starts.
            mgr.setGuestJwt(cache.getAccessToken());
            mgr.detectNat();

            // Seed the Settings toggles from the world invite and discoverable settings of the auth response.
            if (settingsScreen != null && authResponse != null) {
                settingsScreen.setWorldInvitesEnabled(!authResponse.isWorldInvitesDisabled());
                settingsScreen.setDiscoverable(authResponse.isDiscoverable());
            }

            // The overlay, invite notification and dialog fields are set only if every earlier
            // step succeeded; after a failure they stay null.
            WorldSessionOverlay overlay = new WorldSessionOverlay();
            this.worldOverlay = overlay;
            this.worldInviteNotification = new WorldInviteNotification(bridge, pushManager);
            this.worldDialog = new WorldSessionDialog();
            // The callbacks are registered last, after all three UI objects exist.
            mgr.addCallback(new WorldUiCallbacks(this, overlay, worldInviteNotification, worldDialog));
        } catch (Throwable t) {
            // Survives init failures; only world sessions are skipped.
            System.err.println("[MyFriends/world] init failed: " + t.getMessage());
        }
    }

    static String deriveRelayWss(String wsUrl) {
        if (wsUrl == null || wsUrl.isEmpty()) return "";
        try {
            URI uri = new URI(wsUrl);
            String scheme = "ws".equalsIgnoreCase(uri.getScheme()) ? "ws" : "wss";
            String host = uri.getHost();
            int port = uri.getPort();
            String hostPart = host + (port != -1 ? ":" + port : "");
            return scheme + "://" + hostPart;
        } catch (Exception e) {
            // Fallback: strip /v1/ws suffix.
            return wsUrl.replace("/v1/ws", "");
        }
    }

    // ── Fingerprint upload ────────────────────────────────────────────────

    private void sendPackUpdate() {
        PackFingerprintBuilder builder = new PackFingerprintBuilder()
                .setMcVersion(bridge.mcVersion())
                .setLoaderType(bridge.loaderType().name())
                .setLoaderVersionMajor(bridge.loaderVersionMajor())
                .addMods(bridge.installedMods());
        PackFingerprintBuilder.PackFingerprint fp = builder.build();

        // Skip the cache write if the hash matches the cached one
        boolean sameAsCached = fp.getPackExactHash().equals(cache.getLastPackExactHash());

        PackUpdateRequest req = new PackUpdateRequest();
        req.setInstallId(cache.getInstallId());
        req.setPackExactHash(fp.getPackExactHash());
        req.setPackModsetHash(fp.getPackModsetHash());
        req.setMcVersion(bridge.mcVersion());
        req.setLoaderType(bridge.loaderType().name());
        req.setLoaderVersion(bridge.loaderVersion());
        req.setLoaderVersionMajor(bridge.loaderVersionMajor());
        req.setModCount(fp.getModCount());

        // Convert bridge InstalledMod -> protocol InstalledMod
        List<InstalledMod> dtoMods = new ArrayList<>();
        for (com.telnemex.core.bridge.InstalledMod mod : bridge.installedMods()) {
            dtoMods.add(new InstalledMod(mod.getId(), mod.getVersion()));
        }
        req.setMods(dtoMods);

        try {
            // The POST is sent even when the hash matches the cached one; only the cache write is
            // skipped.
            httpClient.post("/v1/pack/update", req, Void.class);
            // The hash is cached only after the POST succeeds; on IOException nothing is stored
            // and the next call writes it again.
            if (!sameAsCached) {
                cache.setLastPackExactHash(fp.getPackExactHash());
                cache.save();
            }
        } catch (IOException e) {
        }
    }

    // ── WebSocket callbacks ───────────────────────────────────────────────

    private void onConnected() {
        // Before onboarding is complete, a connection loads no screen data.
        if (!onboardingComplete) return;
        loadScreenData();
    }

    private void onDisconnected() {
    }

    private void handleWsMessage(WsEnvelope envelope) {
        // Unknown types map to null and are ignored after logging.
        WsType type = WsType.fromString(envelope.getType());
        System.err.println("[MyFriends] WS event raw='" + envelope.getType() + "' parsed=" + type);
        if (type == null) return;
        switch (type) {
            case MESSAGE:
                // The envelope's data is a JsonElement, so this calls the payload overload of
                // handleWsMessage below, not this dispatcher again.
                handleWsMessage(envelope.getData());
                break;
            case FRIEND_REQUEST:
                handleWsFriendRequest(envelope.getData());
                break;
            case FRIEND_ACCEPTED:
                handleWsFriendAccepted(envelope.getData());
                break;
            case PRESENCE_UPDATE:
                handleWsPresence(envelope.getData());
                break;
            case UNREAD_UPDATE:
                handleWsUnreadUpdate(envelope.getData());
                break;
            case CONFIG_UPDATE:
                handleWsConfigUpdate();
                break;
            case FORCE_UPDATE:
                handleWsForceUpdate(envelope.getData());
                break;
            case MOD_UPDATE_AVAILABLE:
                // The payload is not used; the update service runs its own check.
                updateService.checkAsync();
                break;
            case USER_BANNED:
                handleWsUserBanned(envelope.getData());
                break;
            case USER_UNBANNED:
                handleWsUserUnbanned();
                break;
            case REPORT_RESOLVED:
                handleWsReportResolved(envelope.getData());
                break;
            case NEWS_UPDATED:
                if (newsScreen != null) newsScreen.loadNews();
                break;
            case DIRECTORY_UPDATED:
                if (directoryScreen != null) {
                    directoryScreen.refreshDirectoryPreservingList();
                }
                break;
            case FRIEND_REMOVED:
            case FRIEND_REQUEST_CANCELLED:
                handleWsFriendsListChanged(envelope.getData());
                break;
            case MESSAGES_READ:
                handleWsMessagesRead(envelope.getData());
                break;
            case ERROR:
                handleWsError(envelope.getData());
                break;
            default:
                break;
        }
    }

    private void handleWsError(JsonElement data) {
        if (data == null || !data.isJsonObject()) return;
        try {
            JsonObject o = data.getAsJsonObject();
            String code = o.has("code") && !o.get("code").isJsonNull() ? o.get("code").getAsString() : "";
            String msg = o.has("message") && !o.get("message").isJsonNull() ? o.get("message").getAsString() : "";
            // An empty message falls back to the error code; if both are empty nothing is shown.
            if ((msg == null || msg.isEmpty())) msg = code;
            if (pushManager != null && msg != null && !msg.isEmpty()) {
                pushManager.push(msg);
            }
        } catch (Exception e) {
        }
    }

    /**
     * WS-push: messages of a conversation were read. Forwards the
     * conversation id and the {@code readAt} time to the messages screen.
     */
    private void handleWsMessagesRead(JsonElement data) {
        if (data == null || !data.isJsonObject() || messagesScreen == null) return;
        try {
            JsonObject o = data.getAsJsonObject();
            // A missing convId is passed on as 0; a JSON null there throws and the event is
            // dropped.
            long convId = o.has("convId") ? o.get("convId").getAsLong() : 0L;
            String readAt = o.has("readAt") && !o.get("readAt").isJsonNull() ? o.get("readAt").getAsString() : "";
            messagesScreen.markMessagesRead(convId, readAt);
        } catch (Exception ignored) {
        }
    }

    /**
     * WS-push: a friend was removed or a friend request was cancelled.
     * Patches the cached view; on failure the lists are reloaded.
     */
    private void handleWsFriendsListChanged(JsonElement data) {
        try {
            // A payload without userId changes nothing and triggers no reload.
            if (data != null && data.isJsonObject() && data.getAsJsonObject().has("userId")) {
                long uid = data.getAsJsonObject().get("userId").getAsLong();
                // Both sets are updated before refreshFriendStatesInUi so the UI reads the new
                // state.
                friendIds.remove(uid);
                outgoingIds.remove(uid);
                refreshFriendStatesInUi();
                if (friendsScreen != null) {
                    friendsScreen.removeFriendLocal(uid);
                    friendsScreen.optimisticRemoveRequest(uid);
                }
                if (messagesScreen != null) {
                    messagesScreen.removeConversationByUser(uid);
                }
                if (directoryScreen != null) {
                    directoryScreen.refreshDirectoryPreservingList();
                }
            }
        } catch (Exception e) {
            // Fallback: the patch failed, so the friends list and directory are reloaded.
            if (friendsScreen != null) friendsScreen.loadFriends();
            if (directoryScreen != null) directoryScreen.refreshDirectoryPreservingList();
        }
    }

    /**
     * WS-push: a new chat message arrived.
     *
     * <p>If the chat is open, the message is added to it and the conversation
     * preview is updated; a message from the other side is marked read at once.
     * Otherwise a message from someone else updates the preview with an unread
     * mark and shows a notification; our own message only updates the preview.
     * "Ours" is decided by comparing {@code senderId} to our user id.
     */
    private void handleWsMessage(JsonElement data) {
        if (data == null || !data.isJsonObject()) return;
        try {
            JsonObject o = data.getAsJsonObject();

            long id = o.has("id") ? o.get("id").getAsLong() : 0;
            long convId = o.has("convId") ? o.get("convId").getAsLong() : 0;
            long senderId = o.has("senderId") ? o.get("senderId").getAsLong() : 0;
            String senderName = o.has("senderName") && !o.get("senderName").isJsonNull()
                    ? o.get("senderName").getAsString() : "";
            int senderDisc = o.has("senderDiscriminator") && !o.get("senderDiscriminator").isJsonNull()
                    ? o.get("senderDiscriminator").getAsInt() : 0;
            String text = o.has("text") && !o.get("text").isJsonNull() ? o.get("text").getAsString() : "";
            String clientMsgId = o.has("clientMsgId") && !o.get("clientMsgId").isJsonNull()
                    ? o.get("clientMsgId").getAsString() : null;
            String ts = o.has("ts") && !o.get("ts").isJsonNull() ? o.get("ts").getAsString() : "";

            MessageItem msg = new MessageItem();
            msg.setId(id);
            msg.setSenderId(senderId);
            msg.setSenderName(senderName);
            msg.setSenderDiscriminator(senderDisc);
            msg.setText(text);
            msg.setTs(ts);
            msg.setClientMsgId(clientMsgId);

            long myId = cache.getUserId();
            boolean isMine = (senderId == myId);

            // Our own message has us as sender, so the sender id cannot name the other side; only
            // the conversation id is left to match the open chat.
            boolean chatOpen = messagesScreen != null
                    && messagesScreen.isChatOpenWith(isMine ? 0 /* sentinel: skip */ : senderId, convId);

            if (chatOpen) {
                messagesScreen.addOrReplaceMessage(msg);
                // A conversation id of 0 skips marking read, including the local unread clear.
                if (!isMine && convId != 0) {
                    // The chat is open: mark the conversation read right away.
                    markConversationRead(convId, senderId);
                }
                if (!isMine) {
                    messagesScreen.upsertConversationPreview(convId, senderId, senderName, senderDisc, text, 0,
                            ts, senderId);
                } else {
                    // For our own message the other side is taken from the chat currently open on
                    // the screen.
                    messagesScreen.upsertConversationPreview(convId, messagesScreen.getCurrentOtherUserId(),
                            messagesScreen.getCurrentOtherName(),
                            messagesScreen.getCurrentOtherDiscriminator(),
                            text, 0, ts, myId);
                }
            } else if (!isMine) {
                if (messagesScreen != null) {
                    // Unread flag 1 here, against 0 when the chat is open or the message is ours.
                    messagesScreen.upsertConversationPreview(convId, senderId, senderName, senderDisc, text, 1,
                            ts, senderId);
                }
                String pushText = (senderName.isEmpty() ? "" : senderName + ": ") + text;
                pushManager.push(pushText);
            } else {
                if (messagesScreen != null) {
                    // The other user is not known from the payload, so 0 and null are passed.
                    messagesScreen.upsertConversationPreview(convId, 0L, null, 0, text, 0, ts, myId);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clears the local unread state for the conversation and, if a convId is
     * known, sends a fire-and-forget POST /v1/messages/read for it.
     */
    private void markConversationRead(final long convId, long otherUserId) {
        // The local unread mark is cleared if either id is known; the server call needs a
        // conversation id.
        if (messagesScreen != null && (convId != 0 || otherUserId != 0)) {
            messagesScreen.clearUnreadFor(convId, otherUserId);
        }
        if (convId == 0) return;
        // The POST runs on its own thread so the caller is not blocked; a failure is ignored and
        // the local unread state stays cleared.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    httpClient.post("/v1/messages/read",
                            new MessageReadRequest(convId), Void.class);
                } catch (IOException ignored) {
                }
            }
        }).start();
    }

    private void handleWsFriendRequest(JsonElement data) {
        if (data == null || !data.isJsonObject()) return;
        try {
            JsonObject o = data.getAsJsonObject();
            // A missing direction is treated as incoming.
            String direction = o.has("direction") ? o.get("direction").getAsString() : "incoming";
            if ("incoming".equals(direction)) {
                long fromUid = o.has("fromUserId") ? o.get("fromUserId").getAsLong() : 0;
                String fromName = o.has("fromName") ? o.get("fromName").getAsString() : "";
                int disc = o.has("discriminator") ? o.get("discriminator").getAsInt() : 0;
                // A request without a sender id is not added to the list, but the notification
                // still shows if a name is present.
                if (friendsScreen != null && fromUid != 0) {
                    friendsScreen.injectIncomingRequest(fromUid, fromName, disc);
                    // The friends badge is recomputed from the screen's incoming count after the
                    // request was added.
                    applyUnreadToTabs();
                }
                if (!fromName.isEmpty()) {
                    pushManager.push(fromName + " хочет добавить вас в друзья");
                }
            } else if ("outgoing".equals(direction) && o.has("toUserId")) {
                long uid = o.get("toUserId").getAsLong();
                outgoingIds.add(uid);
                refreshFriendStatesInUi();
            }
        } catch (Exception e) {
        }
    }

    private void handleWsFriendAccepted(JsonElement data) {
        if (data == null || !data.isJsonObject()) return;
        try {
            JsonObject o = data.getAsJsonObject();
            long uid = o.has("userId") ? o.get("userId").getAsLong() : 0;
            String name = o.has("name") ? o.get("name").getAsString() : "";
            int disc = o.has("discriminator") ? o.get("discriminator").getAsInt() : 0;
            // With no user id the sets are left alone, but a present name still raises the
            // notification.
            if (uid != 0) {
                friendIds.add(uid);
                // The user moves from pending outgoing to friends.
                outgoingIds.remove(uid);
                refreshFriendStatesInUi();
                if (friendsScreen != null) {
                    friendsScreen.injectFriend(uid, name, disc, false);
                }
            }
            if (!name.isEmpty()) {
                pushManager.push(name + " теперь ваш друг");
            }
        } catch (Exception e) {
        }
    }

    private void handleWsPresence(JsonElement data) {
        if (data == null || !data.isJsonObject()) return;
        try {
            // Both userId and online are required; a partial update is ignored.
            if (!data.getAsJsonObject().has("userId") || !data.getAsJsonObject().has("online")) return;
            long uid = data.getAsJsonObject().get("userId").getAsLong();
            boolean online = data.getAsJsonObject().get("online").getAsBoolean();
            if (friendsScreen != null) {
                friendsScreen.updateFriendOnline(uid, online);
            }
            if (profileScreen != null) {
                profileScreen.setPresence(uid, online);
            }
        } catch (Exception e) {
        }
    }

    private void handleWsUnreadUpdate(JsonElement data) {
        if (data == null || !data.isJsonObject()) return;
        try {
            // Absent fields keep the previous count. If the news value fails to parse, the
            // conversation count is already updated but the badges are not refreshed.
            if (data.getAsJsonObject().has("conversations"))
                unreadConversations = data.getAsJsonObject().get("conversations").getAsInt();
            if (data.getAsJsonObject().has("news"))
                unreadNews = data.getAsJsonObject().get("news").getAsInt();
            applyUnreadToTabs();
        } catch (Exception e) {
        }
    }

    /**
     * Fetch current unread counts via HTTP and apply them to the tab badges.
     */
    private void loadUnreadCounts() {
        // Runs on its own thread; on IOException or a null response the badges keep their current
        // counts.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    UnreadResponse resp = httpClient.get("/v1/messages/unread", UnreadResponse.class);
                    if (resp != null) {
                        unreadConversations = resp.getConversationCount();
                        unreadNews = resp.getNewsCount();
                        applyUnreadToTabs();
                    }
                } catch (IOException ignored) {
                }
            }
        }).start();
    }

    private void applyUnreadToTabs() {
        if (tabBar == null) return;
        if (friendsScreen != null) {
            // Tab 1 takes its count from the friends screen, not from the server; without that
            // screen its badge is left unchanged.
            tabBar.getTabBadge(1).setCount(friendsScreen.getIncomingRequestCount());
        }
        tabBar.getTabBadge(2).setCount(unreadConversations);
        tabBar.getTabBadge(3).setCount(unreadNews);
    }

    private void handleWsConfigUpdate() {
        System.err.println("[MyFriends] WS CONFIG_UPDATE received, fetching /v1/config...");
        try {
            ConfigResponse config = httpClient.get("/v1/config", ConfigResponse.class);
            // The config is stored and applied before force-update is evaluated; if the request
            // throws, currentConfig and the cache keep their previous values.
            currentConfig = config;
            applyNetworkRuntimeConfig(config);
            cache.setCachedConfig(config);
            cache.save();
            // 10101 is the client version that minClientVersion is compared against; the check is
            // strict, so a minimum equal to it does not block.
            System.err.println("[MyFriends] /v1/config OK: minClientVersion=" + config.getMinClientVersion()
                    + " CLIENT_VERSION=" + 10101
                    + " forceUpdateRequired(before)=" + forceUpdateRequired);
            // Reconcile force-update state with the server's actual minimum,
            // even if the flag was already set by a previous signal.
            // /v1/config is the single source of truth here.
            if (config.getMinClientVersion() > 10101) {
                forceUpdateRequired = true;
                forceUpdateMessage = config.getForceUpdateMessage();
                forceUpdateUrl = config.getForceUpdateUrl();
                System.err.println("[MyFriends] force-update ENABLED via /v1/config 200");
            } else if (forceUpdateRequired) {
                // Server confirms we're up to date; clear the stale force-update state.
                forceUpdateRequired = false;
                forceUpdateMessage = null;
                forceUpdateUrl = null;
                System.err.println("[MyFriends] force-update DISABLED via /v1/config 200");
            }
        } catch (ForceUpdateException e) {
            // The server rejected this client version (426) on the config request itself.
            forceUpdateRequired = true;
            forceUpdateMessage = e.getUpdateMessage();
            forceUpdateUrl = e.getDownloadUrl();
            System.err.println("[MyFriends] force-update ENABLED via 426: msg='" + forceUpdateMessage
                    + "' url='" + forceUpdateUrl + "'");
        } catch (BanException e) {
            // The config request was refused as banned (403), so the ban is applied from that
            // response.
            applyBan(e.getBanReason(), e.getExpiresAt());
            System.err.println("[MyFriends] ban overlay via CONFIG_UPDATE->403 BANNED");
        } catch (IOException e) {
            // Other network failures leave the force-update and ban state unchanged.
            System.err.println("[MyFriends] WS CONFIG_UPDATE /v1/config IOException: "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    private void handleWsForceUpdate(JsonElement data) {
        // The flag is set before the payload is checked, so even an empty payload blocks. Absent
        // fields keep the previous message and URL.
        forceUpdateRequired = true;
        if (data == null || !data.isJsonObject()) return;
        try {
            if (data.getAsJsonObject().has("message"))
                forceUpdateMessage = data.getAsJsonObject().get("message").getAsString();
            if (data.getAsJsonObject().has("downloadUrl"))
                forceUpdateUrl = data.getAsJsonObject().get("downloadUrl").getAsString();
        } catch (Exception e) {
        }
    }

    /**
     * WS-push from the server: our account was banned. Reads the optional
     * {@code reason} and {@code expiresAt} fields and applies the ban.
     *
     * @param data raw ban envelope, may be null / non-JSON (defensive)
     */
    private void handleWsUserBanned(JsonElement data) {
        String reason = null;
        String expiresAt = null;
        if (data != null && data.isJsonObject()) {
            try {
                JsonObject o = data.getAsJsonObject();
                if (o.has("reason") && !o.get("reason").isJsonNull())
                    reason = o.get("reason").getAsString();
                if (o.has("expiresAt") && !o.get("expiresAt").isJsonNull())
                    expiresAt = o.get("expiresAt").getAsString();
            } catch (Exception ignored) {
            }
        }
        // The ban is applied even when the payload is missing or unreadable, with null reason and
        // expiry.
        applyBan(reason, expiresAt);
    }

    /**
     * WS-push from the server: one of our reports was resolved. Clears the
     * reported mark of the accused user ({@code accusedId}) locally.
     */
    private void handleWsReportResolved(JsonElement data) {
        if (data == null || !data.isJsonObject()) return;
        try {
            JsonObject o = data.getAsJsonObject();
            if (o.has("accusedId") && !o.get("accusedId").isJsonNull()) {
                long accusedId = o.get("accusedId").getAsLong();
                if (friendsScreen != null) friendsScreen.clearReported(accusedId);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * WS-push from the server: our ban was lifted. Clears the local ban state
     * and re-runs initialize() on a separate thread.
     */
    private void handleWsUserUnbanned() {
        // The ban is cleared on the WebSocket thread before the re-init thread starts.
        banned = false;
        banReason = null;
        banExpiresAt = null;

        new Thread(() -> {
            // initialized is reset on the new thread right before initialize() runs, so the
            // re-init does not block the WebSocket handler.
            initialized = false;
            initialize();
        }, "MyFriends-PostUnban-Init").start();
    }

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

    // Retry state (used on the offline panel).
    private volatile boolean retryInProgress = false;

    // ── Exit button coords, cached by render() for click detection ─────
    private int exitBtnX, exitBtnY, exitBtnW, exitBtnH;

    // ── Update badge coords (needed for click detection) ───────────────
    // bounds for the clickable update badge (updated in renderUpdateBadge)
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

    /**
     * The badge is hit-tested only while this is set, so a stale box stays inert.
     */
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
        boolean backPress = (now - banBackPressedAtMs) < PRESS_FEEDBACK_MS;
        drawWelcomeButton(canvas, bbx, bby, bbw, bbh, backLabel, 0xFF555555, 0xFFFFFFFF, backHover, backPress);
    }


    /**
     * Formats an ISO-8601 instant as "dd.MM.yyyy HH:mm" in the runtime's default zone.
     * Returns null when the value cannot be parsed.
     */
    private String formatExpiresAt(String iso) {
        try {
            // Text that Instant.parse rejects, and a null argument, both throw and end in the
            // catch below, so callers must handle a null result.
            Instant instant = Instant.parse(iso);
            // The result depends on the machine's default zone, so the same value can show
            // different hours on different machines.
            ZonedDateTime z = instant.atZone(ZoneId.systemDefault());
            // Fields are zero-padded with a four-digit year, and seconds are dropped.
            return String.format("%02d.%02d.%04d %02d:%02d",
                z.getDayOfMonth(), z.getMonthValue(), z.getYear(),
                z.getHour(), z.getMinute());
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Update badge (18x18) near the top-right corner of the panel. */
    private void renderUpdateBadge(UiCanvas canvas, int panelX, int panelY, int panelW) {
        final int size = 18;
        // The badge overhangs the panel's right edge by 3 px.
        int bx = panelX + panelW - size + 3;
        // The top is clamped to y = 2, so when panelY is below 21 the badge overlaps the panel's
        // top instead of leaving the screen.
        int by = Math.max(2, panelY - size - 1); // just above panelY
        int bg = 0xE0161616;
        int bgHover = 0xF0242424;
        int border = 0xFFE0413B;
        int arrow = 0xFFFFFFFF;
        boolean hover = MouseState.isInside(bx, by, size, size);

        canvas.drawRoundedRect(bx, by, size, size, 4, hover ? bgHover : bg);
        canvas.drawFrame(bx, by, size, size, border, 1);
        // Arrow-up glyph from primitives: shaft
        int cx = bx + size / 2;
        canvas.drawRect(cx - 1, by + 4, 2, 6, arrow);
        // Head: triangle built from five rows
        int top = by + 9;
        // Row r spans 2*(5-r) px centred on cx, so the rows are 10, 8, 6, 4 and 2 px wide from top
        // to bottom. The first row, at by+9, overlaps the shaft's last row.
        for (int r = 0; r < 5; r++) {
            int w = 5 - r;
            canvas.drawRect(cx - w, top + r, w * 2, 1, arrow);
        }

        // ── Red pulsing "new update" dot in the top-right corner of the arrow button ──
        // Pulses only when an update was just installed or has not been seen yet.
        boolean pulse = updateService != null
            && (updateService.isJustUpdated() || updateService.hasUnseenUpdate());
        if (pulse) {
            // Alpha pulses on a ~1.4s sinusoid.
            long t = System.currentTimeMillis() % 1400L;
            // t runs 0..1399, so the period is exactly 1.4 s. phase peaks at 1 when t = 350 and
            // bottoms at 0 when t = 1050.
            float phase = (float) Math.sin((t / 1400.0) * 2.0 * Math.PI) * 0.5f + 0.5f;
            // phase 1 gives 128 + 127 = 255 and phase 0 gives 128, so the dot never fades below
            // half opacity.
            int alpha = 128 + (int) (phase * 127); // 128..255
            int dsz = 7;
            // With size 18 and dsz 7 the dot runs from bx+13 to bx+20, 2 px past the badge's right
            // edge, and dy puts it 2 px above the badge.
            int dx = bx + size - dsz + 2;
            int dy = by - 2;
            // dark outline + core
            canvas.drawRect(dx - 1, dy - 1, dsz + 2, dsz + 2, 0xFF161616); // dark outline
            // alpha fills the top byte. Shifting 255 into bit 31 makes the int negative, which is
            // still a valid ARGB value.
            int dot = (alpha << 24) | 0xFF3B30;                            // bright red
            canvas.drawRect(dx, dy, dsz, dsz, dot);
        }

        // remember the badge bounds for click handling
        updBtnX = bx; updBtnY = by; updBtnW = size; updBtnH = size; updBtnVisible = true;
    }

    // ------------------------------------------------------------------
    // FORCE UPDATE SCREEN
    // ------------------------------------------------------------------

    private void renderForceUpdateScreen(UiCanvas canvas) {
        int sw = canvas.screenWidth();
        int sh = canvas.screenHeight();
        // Fullscreen dark background
        canvas.drawRect(0, 0, sw, sh, 0xFF2B2B2B);
        // "Update required" heading
        String title = "Обновление обязательно";
        int titleW = canvas.measureTextWidth(title);
        canvas.drawText(title, (sw - titleW) / 2, sh / 2 - 48, 0xFFFFFFFF);
        // Grey message
        String msg = (forceUpdateMessage != null && !forceUpdateMessage.isEmpty())
            ? forceUpdateMessage
            : "Ваша версия мода устарела. Установите новую, чтобы продолжить.";
        int textW = canvas.measureTextWidth(msg);
        canvas.drawText(msg, (sw - textW) / 2, sh / 2 - 24, 0xFFAAAAAA);
        // Buttons: "Download" (accent) + "Back to main menu" (grey)
        String dlLabel = "Скачать";
        String backLabel = "В главное меню";
        int dlTextW = canvas.measureTextWidth(dlLabel);
        int backTextW = canvas.measureTextWidth(backLabel);
        int btnPadX = 10;
        int dlBtnW = dlTextW + btnPadX * 2;
        int backBtnW = backTextW + btnPadX * 2;
        int btnH = 20;
        int gap = 8;
        // The two buttons are centred as one row. For example, labels 40 and 70 px wide give
        // buttons 60 and 90 px wide and a row of 60 + 8 + 90 = 158 px.
        int totalBtnW = dlBtnW + gap + backBtnW;
        int btnY = sh / 2;
        int dlBtnX = (sw - totalBtnW) / 2;
        int backBtnX = dlBtnX + dlBtnW + gap;
        // Save bounds for mouse handling
        fuDownloadBtnX = dlBtnX;
        fuDownloadBtnY = btnY;
        fuDownloadBtnW = dlBtnW;
        fuDownloadBtnH = btnH;
        fuBackBtnX = backBtnX;
        fuBackBtnY = btnY;
        fuBackBtnW = backBtnW;
        fuBackBtnH = btnH;
        // Download button - accent
        canvas.drawRoundedRect(dlBtnX, btnY, dlBtnW, btnH, 3, 0xFF26C6DA);
        // The label starts (20 - text height) / 2 px below the button top, which centres it
        // vertically.
        canvas.drawText(dlLabel,
            dlBtnX + (dlBtnW - canvas.measureTextWidth(dlLabel)) / 2,
            btnY + (btnH - canvas.measureTextHeight()) / 2,
            0xFF0A2A2E);
        // Back button - grey
        canvas.drawRoundedRect(backBtnX, btnY, backBtnW, btnH, 3, 0xFF555555);
        canvas.drawText(backLabel,
            backBtnX + (backBtnW - canvas.measureTextWidth(backLabel)) / 2,
            btnY + (btnH - canvas.measureTextHeight()) / 2,
            0xFFFFFFFF);
        // Hint
        String hint = "ESC — закрыть";
        int hintW = canvas.measureTextWidth(hint);
        canvas.drawText(hint, (sw - hintW) / 2, btnY + btnH + 10, 0xFFAAAAAA);
    }

    // Press-feedback timestamps for the offline buttons (timed highlighting)
    private long offRetryPressedAtMs = 0L;
    private long offBackPressedAtMs = 0L;
    /**
     * Length of the pressed highlight after a click. Every press timestamp is compared against it.
     */
    private static final long PRESS_FEEDBACK_MS = 120L;

    // ------------------------------------------------------------------
    // WELCOME / TOS SCREEN
    // ------------------------------------------------------------------
    // Row offsets of the welcome block relative to welcomeTopY(sh), and its total height.
    private static final int WELCOME_REL_TITLE = 0;
    private static final int WELCOME_REL_SUBTITLE = 16;
    private static final int WELCOME_REL_TAGLINE = 28;
    private static final int WELCOME_REL_DIVIDER_TOP = 42;
    private static final int WELCOME_REL_FEATURE_1 = 52;
    private static final int WELCOME_REL_FEATURE_2 = 64;
    private static final int WELCOME_REL_FEATURE_3 = 76;
    private static final int WELCOME_REL_FEATURE_4 = 88;
    private static final int WELCOME_REL_FEATURE_5 = 100;
    private static final int WELCOME_REL_FEATURE_6 = 112;
    private static final int WELCOME_REL_DIVIDER_BOT = 128;
    private static final int WELCOME_REL_QUESTION = 140;
    private static final int WELCOME_REL_LIC_BTN = 154;
    private static final int WELCOME_REL_NICK = 180;
    private static final int WELCOME_REL_INFO = 192;
    private static final int WELCOME_REL_TOS = 208;
    private static final int WELCOME_REL_PRIVACY = 232;
    private static final int WELCOME_REL_CONTINUE = 256;
    private static final int WELCOME_REL_BACK = 282;
    /**
     * This leaves 20 px below the back-button row at 282. welcomeTopY centres on this value, so it
     * must grow with any added row.
     */
    private static final int WELCOME_TOTAL_H = 302;

    private int welcomeTopY;
    // hit-boxes
    // Click bounds cached during draw
    // Hit boxes for the welcome dialog overlay clicks.
    private int welcomeLicBtnX, welcomeLicBtnY, welcomeLicBtnW;
    /**
     * The pirate button has no Y or height field of its own. It shares welcomeLicBtnY and
     * welcomeBtnHeight with the license button.
     */
    private int welcomePirBtnX,  welcomePirBtnW;
    /**
     * welcomeBtnHeight is shared by the license, welcomePirBtn and continue buttons, and it also
     * marks whether the welcome layout has been stored.
     */
    private int welcomeContBtnX, welcomeContBtnY, welcomeContBtnW, welcomeBtnHeight;
    private boolean welcomeContBtnVisible;
    // ToS / Privacy checkbox + open controls
    // TOS / Privacy checkbox + "Открыть" button bounds (4 clickable areas)
    private int welcomeTosCheckboxX, welcomeTosCheckboxY, welcomeTosCheckboxW, welcomeTosCheckboxH;
    private int welcomeTosOpenBtnX,  welcomeTosOpenBtnY,  welcomeTosOpenBtnW,  welcomeTosOpenBtnH;
    private int welcomePrivacyCheckboxX, welcomePrivacyCheckboxY, welcomePrivacyCheckboxW, welcomePrivacyCheckboxH;
    private int welcomePrivacyOpenBtnX,  welcomePrivacyOpenBtnY,  welcomePrivacyOpenBtnW,  welcomePrivacyOpenBtnH;

    private void renderLostIdentityScreen(UiCanvas canvas) {
        int sw = canvas.screenWidth();
        int sh = canvas.screenHeight();
        canvas.drawRect(0, 0, sw, sh, 0xFF2B2B2B);
        String title = "Локальные данные не найдены";
        int titleW = canvas.measureTextWidth(title);
        canvas.drawText(title, (sw - titleW) / 2, sh / 2 - 64, 0xFFFFFFFF);
        String l1 = "На этой машине уже есть зарегистрированный аккаунт,";
        String l2 = "но мод не нашёл необходимых файлов.";
        String l3 = "Пожалуйста, обратитесь в поддержку мода.";
        int l1W = canvas.measureTextWidth(l1);
        int l2W = canvas.measureTextWidth(l2);
        int l3W = canvas.measureTextWidth(l3);
        canvas.drawText(l1, (sw - l1W) / 2, sh / 2 - 36, 0xFFAAAAAA);
        canvas.drawText(l2, (sw - l2W) / 2, sh / 2 - 20, 0xFFAAAAAA);
        canvas.drawText(l3, (sw - l3W) / 2, sh / 2 +  4,  0xFFAAAAAA);
        // Single “Go to main menu” button
        String backLabel = "В главное меню";
        int backTextW = canvas.measureTextWidth(backLabel);
        int btnPadX = 10;
        int btnW = backTextW + btnPadX * 2;
        int btnH = 20;
        int btnY = sh / 2 + 36;
        int btnX = (sw - btnW) / 2;
        lostBackBtnX = btnX;
        lostBackBtnY = btnY;
        lostBackBtnW = btnW;
        lostBackBtnH = btnH;
        long now = System.currentTimeMillis();
        boolean backHover = MouseState.isInside(btnX, btnY, btnW, btnH);
        // Timestamps start at 0, so the difference stays huge until the first press and nothing
        // shows pressed at startup. After a press, the pressed look lasts 120 ms.
        boolean backPressed = (now - lostBackPressedAtMs) < PRESS_FEEDBACK_MS;
        drawOfflineButton(canvas, btnX, btnY, btnW, btnH, backLabel,
            0xFF555555, 0xFF353535, 0xFF202020, 0xFFFFFFFF, backHover, backPressed, false);
        String hint = "ESC — закрыть";
        canvas.drawText(hint, (sw - canvas.measureTextWidth(hint)) / 2, btnY + btnH + 10, 0xFFAAAAAA);
    }

    private void renderConnectingScreen(UiCanvas canvas) {
        int sw = canvas.screenWidth();
        int sh = canvas.screenHeight();
        // Fullscreen dark grey background.
        canvas.drawRect(0, 0, sw, sh, 0xFF2B2B2B);
        // Centered “Connecting...” label with animated dots (1→2→3) based on wall-clock time.
        int dots = (int) ((System.currentTimeMillis() / 500) % 3) + 1;
        StringBuilder titleSb = new StringBuilder("Подключение");
        for (int i = 0; i < dots; i++) titleSb.append('.');
        String title = titleSb.toString();
        int titleW = canvas.measureTextWidth(title);
        canvas.drawText(title, (sw - titleW) / 2, sh / 2 - 16, 0xFFFFFFFF);
        // Subtitle/hint below.
        String subtitle = "Первый вход занимает пару секунд.";
        int subW = canvas.measureTextWidth(subtitle);
        canvas.drawText(subtitle, (sw - subW) / 2, sh / 2 + 4, 0xFFAAAAAA);
        String hint = "ESC — закрыть";
        canvas.drawText(hint, (sw - canvas.measureTextWidth(hint)) / 2, sh / 2 + 28, 0xFFAAAAAA);
    }

    private void renderOfflineScreen(UiCanvas canvas) {
        int sw = canvas.screenWidth();
        int sh = canvas.screenHeight();
        // Fullscreen dark background (grey).
        canvas.drawRect(0, 0, sw, sh, 0xFF2B2B2B);
        // Heading.
        String title = "Технические работы";
        int titleW = canvas.measureTextWidth(title);
        canvas.drawText(title, (sw - titleW) / 2, sh / 2 - 48, 0xFFFFFFFF);
        // Subtitle.
        String subtitle = "Сервер временно недоступен. Попробуйте повторить позже.";
        int subW = canvas.measureTextWidth(subtitle);
        canvas.drawText(subtitle, (sw - subW) / 2, sh / 2 - 24, 0xFFAAAAAA);
        // Buttons row: retry label depends on retryInProgress.
        String retryLabel = retryInProgress ? "Подключение..." : "Повторить";
        String backLabel = "В главное меню";
        int retryTextW = canvas.measureTextWidth(retryLabel);
        int backTextW = canvas.measureTextWidth(backLabel);
        int gap = 8;
        int btnPadX = 10;
        int retryBtnW = retryTextW + btnPadX * 2;
        int backBtnW = backTextW + btnPadX * 2;
        int btnH = 20;
        int totalBtnW = retryBtnW + gap + backBtnW;
        int btnY = sh / 2;
        int retryBtnX = (sw - totalBtnW) / 2;
        int backBtnX = retryBtnX + retryBtnW + gap;
        offRetryBtnX = retryBtnX; offRetryBtnY = btnY; offRetryBtnW = retryBtnW; offRetryBtnH = btnH;
        offBackBtnX = backBtnX;   offBackBtnY = btnY;  offBackBtnW = backBtnW;   offBackBtnH = btnH;
        long now = System.currentTimeMillis();
        boolean retryHover = MouseState.isInside(retryBtnX, btnY, retryBtnW, btnH);
        boolean backHover = MouseState.isInside(backBtnX, btnY, backBtnW, btnH);
        boolean retryPressed = (now - offRetryPressedAtMs) < PRESS_FEEDBACK_MS;
        boolean backPressed = (now - offBackPressedAtMs) < PRESS_FEEDBACK_MS;
        // Retry button - accent; shown disabled while a retry is in progress.
        drawOfflineButton(canvas, retryBtnX, btnY, retryBtnW, btnH, retryLabel,
            0xFF26C6DA, 0xFF4DD0E1, 0xFF00ACC1, 0xFF0A2A2E,
            retryHover && !retryInProgress, retryPressed, retryInProgress);
        // Back-to-main-menu button — darkish.
        drawOfflineButton(canvas, backBtnX, btnY, backBtnW, btnH, backLabel,
            0xFF555555, 0xFF353535, 0xFF202020, 0xFFFFFFFF, backHover, backPressed, false);
        // Hint.
        String hint = "ESC — закрыть";
        canvas.drawText(hint, (sw - canvas.measureTextWidth(hint)) / 2, btnY + btnH + 10, 0xFFAAAAAA);
    }

    private void drawOfflineButton(UiCanvas canvas, int x, int y, int w, int h, String label,
                                   int idleColor, int hoverColor, int pressedColor, int textColor,
                                   boolean hover, boolean pressed, boolean disabled) {
        int fill;
        // For the fill colour, disabled takes priority over pressed, and pressed over hover.
        if (disabled) {
            fill = idleColor;
        } else if (pressed) {
            fill = pressedColor;
        } else if (hover) {
            fill = hoverColor;
        } else {
            fill = idleColor;
        }
        // Subtle focus border on hover so the button reads as clickable.
        if (hover && !disabled) {
            // This is drawn first and 1 px larger on every side, so the fill below covers all but
            // a 1 px ring.
            canvas.drawRoundedRect(x - 1, y - 1, w + 2, h + 2, 3, 0xFF26C6DA);
        }
        canvas.drawRoundedRect(x, y, w, h, 3, fill);
        // Pressed feedback: the label nudges down 1px while the press is recent.
        int textY = y + (h - canvas.measureTextHeight()) / 2 + (pressed ? 1 : 0);
        canvas.drawText(label, x + (w - canvas.measureTextWidth(label)) / 2, textY, textColor);
    }

    private long welcomePrivacyOpenPressedAtMs = 0L;
    // "В главное меню" button bounds
    private int welcomeBackBtnX, welcomeBackBtnY, welcomeBackBtnW, welcomeBackBtnH;
    // Press-feedback timestamps for the pressable buttons (timed highlighting).
    // Last-click timestamps for animation
    // Per-button click timestamps of the welcome-overlay buttons, stamped on
    // click; 0 means the button has never been clicked.
    private long welcomeLicPressedAtMs = 0L;
    private long welcomePirPressedAtMs = 0L;
    /**
     * Press timestamp for the TOS row's "Открыть" button. The privacy row keeps its own in
     * welcomePrivacyOpenPressedAtMs.
     */
    private long welcomeOpenPressedAtMs = 0L;
    private long welcomeContPressedAtMs = 0L;
    private long welcomeBackPressedAtMs = 0L;
    private int bannerX, bannerY, bannerW, bannerH;
    private String bannerLinkUrl;

    /**
     * Top origin of the welcome block, vertically centered; never above y = 4.
     */
    private int welcomeTopY(int sh) {
        // Integer division centres the block, so sh = 400 gives 49. For sh below 310 the result is
        // under 4 and gets clamped, and the 302 px block then runs past the bottom edge.
        return Math.max(4, (sh - WELCOME_TOTAL_H) / 2);
    }

    /** Small "downloading the native WebRTC library" indicator (right-aligned above the panel). */
    private void renderNativeLoaderStatus(UiCanvas canvas, int panelX, int panelY, int panelW) {
        // Any Throwable from the loader or from drawing is swallowed, so a failure only hides the
        // rest of the indicator for that frame. Text drawn before the failure stays on screen.
        try {
            WebRtcNativeLoader loader = WebRtcNativeLoader.get();
            WebRtcNativeLoader.State st = loader.state();
            boolean downloading = st == WebRtcNativeLoader.State.DOWNLOADING;
            boolean active = downloading
                || st == WebRtcNativeLoader.State.CHECKING
                || st == WebRtcNativeLoader.State.VERIFYING;
            // Only CHECKING, DOWNLOADING and VERIFYING draw anything. Every other state leaves the
            // area empty.
            if (!active) return;

            String base = "Скачиваем библиотеку для прямого подключения (нужно один раз на все версии).";
            // A percentage exists only while downloading. The value -1 selects the indeterminate
            // bar below, and so does any negative value from the loader.
            int pct = downloading ? loader.progressPercent() : -1;
            String line = pct >= 0 ? base + " " + pct + "%" : base;

            int th = canvas.measureTextHeight();
            int barH = 4;
            int gap = 3;
            int pad = 4;                     // gap between the bar and the panel

            int right = panelX + panelW;
            // The bar is right-aligned to the panel and at most 260 px wide.
            int barW = Math.min(panelW, 260);
            int barX = right - barW;
            int barY = panelY - pad - barH;   // just above panel
            int textY = barY - gap - th;      // text immediately above bar
            // Moving the bar below the text can place it over the panel.
            if (textY < 2) {                  // if no room above, put text at the top and the bar below it
                textY = 2;
                barY = textY + th + gap;
            }
            int tw = canvas.measureTextWidth(line);
            int textX = right - tw;
            // Text wider than the available space is pinned at x = 2 and can then extend past the
            // panel's right edge.
            if (textX < 2) textX = 2;

            canvas.drawText(line, textX, textY, 0xFFAAAAAA);
            canvas.drawRect(barX, barY, barW, barH, 0xFF555555);
            if (pct >= 0) {
                // For example, barW 260 at 37% fills 260 * 37 / 100 = 96 px, while 0% draws no
                // fill.
                int fw = (int) ((long) barW * pct / 100L);
                if (fw > 0) canvas.drawRect(barX, barY, fw, barH, 0xFF26C6DA);
            } else {
                // A fixed, unanimated segment one fifth of the bar and at least 8 px wide, so 52
                // px for a 260 px bar.
                int seg = Math.max(8, barW / 5);                   // indeterminate — fixed segment
                canvas.drawRect(barX, barY, seg, barH, 0xFF00ACC1);
            }
        } catch (Throwable ignored) { /* never break the shell render */ }
    }
    
    private void renderWelcomeScreen(UiCanvas canvas) {
        int sw = canvas.screenWidth();
        int sh = canvas.screenHeight();
        
        // Opaque dark background
        canvas.drawRect(0, 0, sw, sh, 0xFF2B2B2B);
        
        // Compute top Y of the layout from the screen height
        int topY = welcomeTopY(sh);
        // Keeps the top Y from the latest frame, since it changes with screen height.
        welcomeTopY = topY;
        long now = System.currentTimeMillis();
        
        // Title: "Добро пожаловать в Портал Друзей!"
        String titleA = "Добро пожаловать в ";
        String titleB = "Портал Друзей!";
        drawCenteredTwoColor(canvas, sw, topY + 0, titleA, 0xFFFFFFFF, titleB, 0xFF26C6DA);
        
        // Subtitle
        String subtitle = "Общайся, веселись и находи новых друзей — прямо в Minecraft!";
        int subW = canvas.measureTextWidth(subtitle);
        canvas.drawText(subtitle, (sw - subW) / 2, topY + 16, 0xFFAAAAAA);
        
        // "Твоя личная социальная сеть, встроенная прямо в любимую игру."
        String tagline = "Твоя личная социальная сеть, встроенная прямо в любимую игру.";
        int tagW = canvas.measureTextWidth(tagline);
        canvas.drawText(tagline, (sw - tagW) / 2, topY + 28, 0xFFAAAAAA);
        
        // Decorative divider
        String divider = "───  ✦  ───";
        int divW = canvas.measureTextWidth(divider);
        canvas.drawText(divider, (sw - divW) / 2, topY + 42, 0xFF26C6DA);
        
        // Feature bullets (6 lines with accent-colored ▸ + white text)
        String f1a = "▸ Находи игроков";
        String f1b = " по интересам и любимым модам";
        String f2a = "▸ Открытый каталог игроков";
        String f2b = ", лента новостей";
        String f3a = "▸ Общайся в личных сообщениях";
        String f3b = " и собирай список друзей";
        String f4a = "▸ Получай push-уведомления";
        String f4b = ", даже когда игра свернута";
        String f5a = "▸ Пользуйся где угодно:";
        String f5b = " в одиночной игре или на серверах";
        String f6a = "▸ ";
        String f6b = "Чтобы открыть меню мода в мире, нажми клавишу ";
        String f6c = "Ё или ~";
        
        int featuresMaxW = 0;
        // All bullet rows share the widest row's width so they left-align on one X and the block
        // is centered as a whole.
        featuresMaxW = Math.max(featuresMaxW, measureTwoColor(canvas, f1a, f1b));
        featuresMaxW = Math.max(featuresMaxW, measureTwoColor(canvas, f2a, f2b));
        featuresMaxW = Math.max(featuresMaxW, measureTwoColor(canvas, f3a, f3b));
        featuresMaxW = Math.max(featuresMaxW, measureTwoColor(canvas, f4a, f4b));
        featuresMaxW = Math.max(featuresMaxW, measureTwoColor(canvas, f5a, f5b));
        featuresMaxW = Math.max(featuresMaxW, measureThreeColor(canvas, f6a, f6b, f6c));
        
        int featuresX = (sw - featuresMaxW) / 2;
        // Rows are 12px apart. The last row sits at +112, which leaves room before the divider at
        // +128.
        int featuresY = topY + 52;
        drawTwoColorAt(canvas, featuresX, featuresY,         f1a, 0xFF26C6DA, f1b, 0xFFFFFFFF);
        drawTwoColorAt(canvas, featuresX, featuresY + 12,    f2a, 0xFF26C6DA, f2b, 0xFFFFFFFF);
        drawTwoColorAt(canvas, featuresX, featuresY + 24,    f3a, 0xFF26C6DA, f3b, 0xFFFFFFFF);
        drawTwoColorAt(canvas, featuresX, featuresY + 36,    f4a, 0xFF26C6DA, f4b, 0xFFFFFFFF);
        drawTwoColorAt(canvas, featuresX, featuresY + 48,    f5a, 0xFF26C6DA, f5b, 0xFFFFFFFF);
        drawThreeColorAt(canvas, featuresX, featuresY + 60, f6a, 0xFF26C6DA, f6b, 0xFFFFFFFF, f6c, 0xFF26C6DA);
        
        // Divider between features and license selection
        canvas.drawText(divider, (sw - divW) / 2, topY + 128, 0xFF26C6DA);
        
        // "Какой у вас Minecraft?"
        String question = "Какой у вас Minecraft?";
        int qW = canvas.measureTextWidth(question);
        canvas.drawText(question, (sw - qW) / 2, topY + 140, 0xFFFFFFFF);
        
        // Two license buttons side by side
        String licLabel = "Лицензия";
        String pirLabel = "Пиратка";
        
        int licLabelW = canvas.measureTextWidth(licLabel);
        int pirLabelW = canvas.measureTextWidth(pirLabel);
        int licBtnW = licLabelW + 20;
        int pirBtnW = pirLabelW + 20;
        int gap = 10;
        int totalBtnW = licBtnW + gap + pirBtnW;
        // Centers the whole pair with its gap. For example, labels 50 and 44 wide give buttons 70
        // and 64 and a total of 144, so on a 320px screen startX is 88 and pirX is 168.
        int startX = (sw - totalBtnW) / 2;
        int btnY = topY + 154;
        int btnH = 20;
        
        // Лицензия button (selected = accent, idle = gray)
        int licColor = (selectedLicenseType == 1) ? 0xFF26C6DA : 0xFF555555;
        int licTextColor = (selectedLicenseType == 1) ? 0xFF0A2A2E : 0xFFFFFFFF;
        boolean licHover = MouseState.isInside(startX, btnY, licBtnW, btnH);
        // The pressed look lasts 120 ms after the stored click time. Timestamps start at 0, so
        // nothing looks pressed before the first click.
        boolean licPressed = (now - welcomeLicPressedAtMs) < PRESS_FEEDBACK_MS;
        drawWelcomeButton(canvas, startX, btnY, licBtnW, btnH, licLabel, licColor, licTextColor, licHover, licPressed);
        
        // Пиратка button
        int pirX = startX + licBtnW + gap;
        int pirColor = (selectedLicenseType == 2) ? 0xFF26C6DA : 0xFF555555;
        int pirTextColor = (selectedLicenseType == 2) ? 0xFF0A2A2E : 0xFFFFFFFF;
        boolean pirHover = MouseState.isInside(pirX, btnY, pirBtnW, btnH);
        boolean pirPressed = (now - welcomePirPressedAtMs) < PRESS_FEEDBACK_MS;
        drawWelcomeButton(canvas, pirX, btnY, pirBtnW, btnH, pirLabel, pirColor, pirTextColor, pirHover, pirPressed);
        
        // Cache button bounds
        welcomeLicBtnX = startX; welcomeLicBtnY = btnY; welcomeLicBtnW = licBtnW;
        welcomePirBtnX = pirX; welcomePirBtnW = pirBtnW;
        welcomeBtnHeight = btnH;
        
        // User nick below button row
        if (authResponse != null) {
            // %04d pads the discriminator to four digits, so 7 shows as "0007". A null name would
            // be concatenated as the text "null".
            String nickLine = "Твой ник: " + authResponse.getName() + " #" + String.format("%04d", authResponse.getDiscriminator());
            int nickW = canvas.measureTextWidth(nickLine);
            canvas.drawText(nickLine, (sw - nickW) / 2, topY + 180, 0xFFFFFFFF);
        }
        
        // Policy info line
        String infoLine = "Перед началом использования нужно ознакомиться с политикой мода";
        int infoW = canvas.measureTextWidth(infoLine);
        canvas.drawText(infoLine, (sw - infoW) / 2, topY + 192, 0xFFAAAAAA);

        // ===== 2 checkbox + «Открыть» rows (TOS + Privacy) =====
        int textH = canvas.measureTextHeight();
        
        // Row 1 (TOS, y offset +208): [✓] <part A white><part B accent>   [Открыть]
        {
            String tosLabelA = "Я согласен с Условиями использования ";
            String tosLabelB = "PortalFriends";
            String openLabel  = "Открыть";
            int boxSize = 12;
            int rowGap  = 8;
            int tosLabelAW = canvas.measureTextWidth(tosLabelA);
            int tosLabelBW = canvas.measureTextWidth(tosLabelB);
            int tosLabelTotalW = tosLabelAW + tosLabelBW;
            int openLabelW = canvas.measureTextWidth(openLabel);
            int openBtnW = openLabelW + 20;
            // The row is centered as one block: 12px box, 6px gap, label, 8px gap, then the
            // button.
            int tosBlockW = boxSize + 6 + tosLabelTotalW + rowGap + openBtnW;
            int tosBlockX = (sw - tosBlockW) / 2;
            int tosRowY = topY + 208;
            // TOS checkbox
            int boxY = tosRowY + (btnH - boxSize) / 2;
            int boxColor = welcomeTosCheckboxChecked ? 0xFF26C6DA : 0xFF555555;
            canvas.drawRoundedRect(tosBlockX, boxY, boxSize, boxSize, 2, boxColor);
            canvas.drawFrame(tosBlockX, boxY, boxSize, boxSize, 0xFF555555, 1);
            // Label: white part A, accent part B
            int checkboxClickW = boxSize + 6 + tosLabelTotalW;
            int labelTextX = tosBlockX + boxSize + 6;
            int labelTextY = tosRowY + (btnH - textH) / 2;
            canvas.drawText(tosLabelA, labelTextX, labelTextY, 0xFFFFFFFF);
            canvas.drawText(tosLabelB, labelTextX + tosLabelAW, labelTextY, 0xFF26C6DA);
            welcomeTosCheckboxX = tosBlockX;
            welcomeTosCheckboxY = tosRowY;
            welcomeTosCheckboxW = checkboxClickW;
            welcomeTosCheckboxH = btnH;
            // Открыть button
            int openBtnX = tosBlockX + boxSize + 6 + tosLabelTotalW + rowGap;
            boolean openHover = MouseState.isInside(openBtnX, tosRowY, openBtnW, btnH);
            boolean openPressed = (now - welcomeOpenPressedAtMs) < PRESS_FEEDBACK_MS;
            drawWelcomeButton(canvas, openBtnX, tosRowY, openBtnW, btnH, openLabel,
                    0xFF555555, 0xFFFFFFFF, openHover, openPressed);
            welcomeTosOpenBtnX = openBtnX;
            welcomeTosOpenBtnY = tosRowY;
            welcomeTosOpenBtnW = openBtnW;
            welcomeTosOpenBtnH = btnH;
        }
        
        // Row 2 (Privacy, y offset +232): same layout
        {
            String privacyLabelA = "Я согласен с Политикой конфиденциальности ";
            String privacyLabelB = "PortalFriends";
            String openLabel = "Открыть";
            int boxSize = 12;
            int rowGap  = 8;
            int privacyLabelAW = canvas.measureTextWidth(privacyLabelA);
            int privacyLabelBW = canvas.measureTextWidth(privacyLabelB);
            int privacyLabelTotalW = privacyLabelAW + privacyLabelBW;
            int openBtnW = canvas.measureTextWidth(openLabel) + 20;
            // Same layout as the TOS row. Its longer label makes the block wider, so the two rows
            // are centered independently and their boxes do not line up.
            int privacyBlockW = boxSize + 6 + privacyLabelTotalW + rowGap + openBtnW;
            int privacyBlockX = (sw - privacyBlockW) / 2;
            int privacyRowY = topY + 232;
            // Privacy checkbox
            int boxY = privacyRowY + (btnH - boxSize) / 2;
            int boxColor = welcomePrivacyCheckboxChecked ? 0xFF26C6DA : 0xFF555555;
            canvas.drawRoundedRect(privacyBlockX, boxY, boxSize, boxSize, 2, boxColor);
            canvas.drawFrame(privacyBlockX, boxY, boxSize, boxSize, 0xFF555555, 1);
            // Label: white part A, accent part B
            int privacyCheckboxClickW = boxSize + 6 + privacyLabelTotalW;
            int privacyLabelTextX = privacyBlockX + boxSize + 6;
            int privacyLabelTextY = privacyRowY + (btnH - textH) / 2;
            canvas.drawText(privacyLabelA, privacyLabelTextX, privacyLabelTextY, 0xFFFFFFFF);
            canvas.drawText(privacyLabelB, privacyLabelTextX + privacyLabelAW, privacyLabelTextY, 0xFF26C6DA);
            welcomePrivacyCheckboxX = privacyBlockX;
            welcomePrivacyCheckboxY = privacyRowY;
            welcomePrivacyCheckboxW = privacyCheckboxClickW;
            welcomePrivacyCheckboxH = btnH;
            // Открыть button
            int privacyOpenBtnX = privacyBlockX + boxSize + 6 + privacyLabelTotalW + rowGap;
            boolean privacyOpenHover = MouseState.isInside(privacyOpenBtnX, privacyRowY, openBtnW, btnH);
            boolean privacyOpenPressed = (now - welcomePrivacyOpenPressedAtMs) < PRESS_FEEDBACK_MS;
            drawWelcomeButton(canvas, privacyOpenBtnX, privacyRowY, openBtnW, btnH, openLabel,
                    0xFF555555, 0xFFFFFFFF, privacyOpenHover, privacyOpenPressed);
            welcomePrivacyOpenBtnX = privacyOpenBtnX;
            welcomePrivacyOpenBtnY = privacyRowY;
            welcomePrivacyOpenBtnW = openBtnW;
            welcomePrivacyOpenBtnH = btnH;
        }
        
        // "Поехали!" button — shown once a license type is chosen and both checkboxes are checked
        boolean licenseSelected = (selectedLicenseType == 1 || selectedLicenseType == 2);
        boolean canContinue = licenseSelected && welcomeTosCheckboxChecked && welcomePrivacyCheckboxChecked;
        if (canContinue) {
            // Only the label changes while onboarding runs. The button is still drawn, and it
            // re-centers because the label width changes.
            String contLabel = onboardingInProgress ? "Подключение..." : "Поехали!";
            int contLabelW = canvas.measureTextWidth(contLabel);
            int contBtnW = contLabelW + 20;
            int contX = (sw - contBtnW) / 2;
            int contY = topY + 256;
            boolean contHover = MouseState.isInside(contX, contY, contBtnW, btnH);
            boolean contPressed = (now - welcomeContPressedAtMs) < PRESS_FEEDBACK_MS;
            drawWelcomeButton(canvas, contX, contY, contBtnW, btnH, contLabel, 0xFF26C6DA, 0xFF0A2A2E, contHover, contPressed);
            welcomeContBtnX = contX;
            welcomeContBtnY = contY;
            welcomeContBtnW = contBtnW;
            welcomeContBtnVisible = true;
        } else {
            // The continue bounds keep their values from the last visible frame. Hit tests must
            // check welcomeContBtnVisible before using them.
            welcomeContBtnVisible = false;
        }
        
        // "В главное меню" button (always visible)
        String backLabel = "В главное меню";
        int backLabelW = canvas.measureTextWidth(backLabel);
        int backBtnW = backLabelW + 20;
        int backX = (sw - backBtnW) / 2;
        // The lowest element. The layout therefore ends at topY + 302, which welcomeTopY(sh) has
        // to leave room for.
        int backY = topY + 282;
        boolean backHover = MouseState.isInside(backX, backY, backBtnW, btnH);
        boolean backPressed = (now - welcomeBackPressedAtMs) < PRESS_FEEDBACK_MS;
        drawWelcomeButton(canvas, backX, backY, backBtnW, btnH, backLabel, 0xFF555555, 0xFFFFFFFF, backHover, backPressed);
        welcomeBackBtnX = backX; welcomeBackBtnY = backY; welcomeBackBtnW = backBtnW; welcomeBackBtnH = btnH;
    }
    
    /** Draws a welcome-screen button with hover/pressed animation. */
    private void drawWelcomeButton(UiCanvas canvas, int x, int y, int w, int h,
            String label, int baseBg, int textColor, boolean hover, boolean pressed) {
        int bg = baseBg;
        // Pressed takes precedence over hover, so a just-clicked button darkens even while the
        // cursor is still over it.
        if (pressed) {
            bg = shadeColor(baseBg, 0.78F);
        } else if (hover) {
            bg = shadeColor(baseBg, 1.18F);
        }
        canvas.drawRoundedRect(x, y, w, h, 3, bg);
        // The outline appears only when hovering and not pressed, so the pressed look stays flat.
        if (hover && !pressed) {
            canvas.drawFrame(x, y, w, h, 0xFF0A2A2E, 1);
        }
        int textH = canvas.measureTextHeight();
        int tw = canvas.measureTextWidth(label);
        // While pressed, the label shifts down 1px as a push effect. Integer division centers it:
        // a 20px row with 9px text puts it 5px down.
        int textY = y + (h - textH) / 2 + (pressed ? 1 : 0);
        canvas.drawText(label, x + (w - tw) / 2, textY, textColor);
    }
    
    // ===== Small helpers for portal welcome layout =====
    
    private static void drawCenteredTwoColor(UiCanvas canvas, int sw, int y, String t1, int c1, String t2, int c2) {
        int w1 = canvas.measureTextWidth(t1);
        int w2 = canvas.measureTextWidth(t2);
        // Centers the two parts as one string, then draws the second part where the first ends.
        int x = (sw - (w1 + w2)) / 2;
        canvas.drawText(t1, x, y, c1);
        canvas.drawText(t2, x + w1, y, c2);
    }
    
    private static void drawCenteredThreeColor(UiCanvas canvas, int sw, int y,
            String t1, int c1, String t2, int c2, String t3, int c3) {
        int w1 = canvas.measureTextWidth(t1);
        int w2 = canvas.measureTextWidth(t2);
        int w3 = canvas.measureTextWidth(t3);
        int x = (sw - (w1 + w2 + w3)) / 2;
        canvas.drawText(t1, x, y, c1);
        canvas.drawText(t2, x + w1, y, c2);
        canvas.drawText(t3, x + w1 + w2, y, c3);
    }
    
    private static int measureTwoColor(UiCanvas canvas, String t1, String t2) {
        return canvas.measureTextWidth(t1) + canvas.measureTextWidth(t2);
    }
    
    private static int measureThreeColor(UiCanvas canvas, String t1, String t2, String t3) {
        return canvas.measureTextWidth(t1) + canvas.measureTextWidth(t2) + canvas.measureTextWidth(t3);
    }
    
    private static void drawTwoColorAt(UiCanvas canvas, int x, int y,
            String t1, int c1, String t2, int c2) {
        canvas.drawText(t1, x, y, c1);
        // Only the first part's width is needed to place the second part.
        canvas.drawText(t2, x + canvas.measureTextWidth(t1), y, c2);
    }
    
    private static void drawThreeColorAt(UiCanvas canvas, int x, int y,
            String t1, int c1, String t2, int c2, String t3, int c3) {
        int w1 = canvas.measureTextWidth(t1);
        // The third part starts after the combined width of the first two.
        int w2 = canvas.measureTextWidth(t2);
        canvas.drawText(t1, x, y, c1);
        canvas.drawText(t2, x + w1, y, c2);
        canvas.drawText(t3, x + w1 + w2, y, c3);
    }
    
    /**
     * Scales the color channels and leaves alpha as it was. The (int) cast truncates, so 0xC6
     * (198) times 0.78 gives 154 before clampShadeByte; times 1.18 it gives 233.
     */
    private static int shadeColor(int argb, float factor) {
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >>> 16) & 0xFF;
        int g = (argb >>> 8) & 0xFF;
        int b = argb & 0xFF;
        r = clampShadeByte((int) (r * factor));
        g = clampShadeByte((int) (g * factor));
        b = clampShadeByte((int) (b * factor));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Clamps a shade value to the byte range {@code [0, 255]}.
     */
    private static int clampShadeByte(int v) {
        if (v < 0) return 0;
        if (v > 255) return 255;
        return v;
    }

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

    // ---- Tick / Poll ----

    public void update(int deltaMs) {
        animationController.update(deltaMs);
        pushManager.update(deltaMs);
        backgroundRotator.update(deltaMs);

        if (!initialized) return;

        maybeShowMajorUpdate();

        boolean nowInSp = bridge.isInSinglePlayer();
        if (wasInSinglePlayer && !nowInSp) {
            com.telnemex.core.network.world.WorldSessionManager mgr =
                    com.telnemex.core.network.world.WorldSessionManager.get();
            if (mgr != null && mgr.hasActiveSession())
                mgr.closeSession("host_disconnect");
        }
        wasInSinglePlayer = nowInSp;

        pollAccumMs += deltaMs;
        if (pollAccumMs >= POLL_INTERVAL_MS) {
            pollAccumMs = 0;
            pollBackgroundRefresh();
        }

        directoryFullResetAccumMs += deltaMs;
        if (directoryFullResetAccumMs >= DIRECTORY_FULL_RESET_INTERVAL_MS) {
            directoryFullResetAccumMs = 0;
            if (directoryScreen != null && "directory".equals(router.getCurrentRoute())) {
                directoryScreen.reloadFromFirstPage();
            }
        }
    }

    private void pollBackgroundRefresh() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    com.telnemex.protocol.dto.ConfigResponse config = httpClient.get("/v1/config",
                            com.telnemex.protocol.dto.ConfigResponse.class);
                    if (config != null) {
                        currentConfig = config;
                        applyNetworkRuntimeConfig(config);
                        cache.setCachedConfig(config);
                        cache.save();
                        // Lift an active force-update once the live config allows this client build.
                        // It is never set to true here.
                        if (config.getMinClientVersion() <= 10101 && forceUpdateRequired) {
                            forceUpdateRequired = false;
                            forceUpdateMessage = null;
                            forceUpdateUrl = null;
                        }
                    }
                } catch (ForceUpdateException fue) {
                    forceUpdateRequired = true;
                    forceUpdateMessage = fue.getUpdateMessage();
                    forceUpdateUrl = fue.getDownloadUrl();
                } catch (BanException be) {
                    applyBan(be.getBanReason(), be.getExpiresAt());
                } catch (HttpException he) {
                    if (he.getStatusCode() == 401 && refreshAuthToken()) {
                        try {
                            com.telnemex.protocol.dto.ConfigResponse config = httpClient.get("/v1/config",
                                    com.telnemex.protocol.dto.ConfigResponse.class);
                            if (config != null) {
                                currentConfig = config;
                                applyNetworkRuntimeConfig(config);
                                cache.setCachedConfig(config);
                                cache.save();
                            }
                        } catch (ForceUpdateException fue2) {
                            forceUpdateRequired = true;
                            forceUpdateMessage = fue2.getUpdateMessage();
                            forceUpdateUrl = fue2.getDownloadUrl();
                        } catch (BanException be2) {
                            applyBan(be2.getBanReason(), be2.getExpiresAt());
                        } catch (IOException ignored) {}
                    }
                } catch (IOException ignored) {}
            }
        }).start();

        if (newsScreen != null && newsScreen.isOnFirstPage()) {
            newsScreen.loadNews();
        }
        if (directoryScreen != null) {
            directoryScreen.refreshDirectoryPreservingList();
        }
        if (friendsScreen != null) {
            friendsScreen.loadFriends();
        }
    }

    /**
     * Attempts to refresh the auth token using the stored refresh token.
     * Updates cache and HttpClient on success.
     * If the server rejects the refresh token, triggers a full re-register:
     * clears all tokens from the cache and the machine identity, then calls
     * initializeAsync() to obtain fresh tokens.
     * Returns true if token refresh succeeded.
     */
    private boolean refreshAuthToken() {
        String refreshToken = cache.getRefreshToken();
        if (refreshToken == null || refreshToken.isEmpty()) return false;
        try {
            IdentityRecord id = machineIdentity != null ? machineIdentity.getRecord() : null;
            AuthRefreshRequest req;
            // Refresh is device-proof bound (signed nonce) when the device key is available.
            if (id != null && id.devicePrivateKeyB64 != null && id.installId != null) {
                long ts = System.currentTimeMillis() / 1000;
                String nonce = DeviceProof.randomNonce();
                req = new AuthRefreshRequest(refreshToken,
                        DeviceProof.sign(id.devicePrivateKeyB64, id.installId, ts, nonce),
                        nonce, ts);
            } else {
                req = new AuthRefreshRequest(refreshToken);
            }
            AuthRefreshResponse resp = httpClient.post("/v1/auth/refresh", req, AuthRefreshResponse.class);
            cache.setAccessToken(resp.getAccessToken());
            cache.setRefreshToken(resp.getRefreshToken()); // store new refresh token
            httpClient.setAccessToken(resp.getAccessToken());
            wsClient.connect(resp.getAccessToken());
            WorldSessionManager wmRefresh = WorldSessionManager.get();
            if (wmRefresh != null) {
                wmRefresh.setJwt(resp.getAccessToken());
            }
            if (id != null) {
                id.accessToken = resp.getAccessToken();
                id.refreshToken = resp.getRefreshToken();
                machineIdentity.save();
            }
            return true;
        } catch (HttpException he) {
            // Server rejected the refresh token — clear tokens and re-register.
            System.err.println("[MyFriends/auth] refresh token rejected (status=" + he.getStatusCode() + "), triggering full re-register...");
            cache.setAccessToken(null);
            cache.setRefreshToken(null);
            httpClient.setAccessToken(null);
            // Clear tokens from machine identity too
            IdentityRecord id = machineIdentity != null ? machineIdentity.getRecord() : null;
            if (id != null) {
                id.accessToken = null;
                id.refreshToken = null;
                try { machineIdentity.save(); } catch (RuntimeException ignored) {}
            }
            // Re-register: reset initialized flag and kick initializeAsync()
            initialized = false;
            initializeAsync();
            return false;
        } catch (IOException | RuntimeException e) {
            // Network or other failure: tokens are kept.
            System.err.println("[MyFriends/auth] refresh failed (network): " + e.getMessage());
            return false;
        }
    }

    // ---- Close ----

    public void close() {
        wsClient.disconnect();
        cache.save();
    }

    // ---- Portal screen visibility ----

    /** Вызывается при закрытии экрана портала. */
    public void onPortalScreenClosed() {
        if (messagesScreen != null) {
            messagesScreen.notifyChatBackgrounded();
        }
    }

    // ---- Getters ----

    public PlatformBridge getBridge() { return bridge; }
    public HttpClient getHttpClient() { return httpClient; }
    public WsClient getWsClient() { return wsClient; }
    public ConnectionStateMachine getStateMachine() { return stateMachine; }
    public LocalCache getCache() { return cache; }
    public UpdateService getUpdateService() { return updateService; }

    /** Открывает страницу «Пул обновлений». */
    public void openUpdatesPool() {
        if (updatesScreen == null || updateService == null) return;
        updateService.clearJustUpdated();
        updateService.markPoolSeen();
        updateService.refreshReleasesAsync();
        updatesScreen.open(updateService);
    }

    /** Точка обновлений: есть непросмотренные релизы или только что обновились. */
    public boolean hasUpdateDot() {
        return updateService != null && (updateService.isJustUpdated() || updateService.hasUnseenUpdate());
    }

    private void maybeShowMajorUpdate() {
        if (majorUpdateChecked || updateService == null || majorUpdateDialog == null) return;
        majorUpdateChecked = true;
        com.telnemex.protocol.dto.ChangelogDoc doc = updateService.consumePendingMajorChangelog();
        if (doc != null) {
            majorUpdateDialog.open("1.1.1", doc);
        }
    }
    public PushNotificationManager getPushManager() { return pushManager; }
    public Router getRouter() { return router; }
    public TabBar getTabBar() { return tabBar; }
    public com.telnemex.protocol.dto.ConfigResponse getCurrentConfig() { return currentConfig; }

    private void applyNetworkRuntimeConfig(com.telnemex.protocol.dto.ConfigResponse config) {
        if (config != null && config.getCubicEnabled() != null) {
            com.telnemex.core.network.world.WorldSessionManager.setCubicEnabled(config.getCubicEnabled());
        }
        if (config != null && config.getPreflightEnabled() != null) {
            com.telnemex.core.network.world.WorldSessionManager.setPreflightEnabled(config.getPreflightEnabled());
        }
        if (config != null && config.getWebrtcEnabled() != null) {
            com.telnemex.core.network.world.WorldSessionManager.setWebrtcEnabled(config.getWebrtcEnabled());
        }
    }
    public DirectoryScreen getDirectoryScreen() { return directoryScreen; }
    public FriendsScreen getFriendsScreen() { return friendsScreen; }
    public MessagesScreen getMessagesScreen() { return messagesScreen; }
    public NewsScreen getNewsScreen() { return newsScreen; }
    public SettingsScreen getSettingsScreen() { return settingsScreen; }
    public boolean isForceUpdateRequired() { return forceUpdateRequired; }
    public boolean isOnboardingComplete() { return onboardingComplete; }
    public void setOnboardingComplete(boolean val) { this.onboardingComplete = val; }
    public boolean isInitialized() { return initialized; }
    public int getSelectedLicenseType() { return selectedLicenseType; }
    public void setSelectedLicenseType(int licenseType) { this.selectedLicenseType = licenseType; }

    // ---- Screen Data Loading ----

    private void loadScreenData() {
        loadUnreadCounts();
        loadRelationSets();
        if (directoryScreen != null) directoryScreen.loadDirectory();
        if (friendsScreen != null) friendsScreen.loadFriends();
        if (newsScreen != null) newsScreen.loadNews();
        if (messagesScreen != null) messagesScreen.loadConversations();
    }

    private void loadRelationSets() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    FriendsListResponse resp = httpClient.get("/v1/friends", FriendsListResponse.class);
                    if (resp == null) return;
                    friendIds.clear();
                    if (resp.getFriends() != null) {
                        for (FriendItem f : resp.getFriends()) {
                            friendIds.add(f.getUserId());
                        }
                    }
                    refreshFriendStatesInUi();
                } catch (IOException ignored) {}
            }
        }).start();
    }

    private void openProfile(long userId) {
        if (profileScreen == null) return;
        ProfileScreen.Relation rel = resolveRelation(userId);
        long selfId = cache.getUserId();
        if (selfId == 0L && authResponse != null) {
            selfId = authResponse.getUserId();
        }
        profileScreen.open(userId, selfId, rel);
    }

    private void openChatWithFriend(long friendId) {
        if (messagesScreen == null) return;
        String name = "";
        int disc = 0;
        if (friendsScreen != null) {
            for (FriendItem f : friendsScreen.getOnlineFriends()) {
                if (f.getUserId() == friendId) {
                    name = f.getName();
                    disc = f.getDiscriminator();
                    break;
                }
            }
            if (name.isEmpty()) {
                for (FriendItem f : friendsScreen.getOfflineFriends()) {
                    if (f.getUserId() == friendId) {
                        name = f.getName();
                        disc = f.getDiscriminator();
                        break;
                    }
                }
            }
        }
        messagesScreen.openChatWith(friendId, name, disc);
        router.navigate("messages");
        tabBar.setSelectedIndex(2);
    }

    private ProfileScreen.Relation resolveRelation(long userId) {
        Long key = Long.valueOf(userId);
        if (blockedIds.contains(key)) return ProfileScreen.Relation.BLOCKED_BY_ME;
        if (friendIds.contains(key)) return ProfileScreen.Relation.FRIEND;
        if (outgoingIds.contains(key)) return ProfileScreen.Relation.OUTGOING_PENDING;
        return ProfileScreen.Relation.NONE;
    }

    /** Logs a failed friend action with its context and error details. */
    private void logClientError(
            com.telnemex.protocol.enums.LogContainer container, String context, java.lang.Throwable t) {
        java.util.Map<String, Object> p = new java.util.HashMap<>();
        p.put("context", context);
        if (t != null) {
            String msg = t.getMessage();
            p.put("detail", msg != null ? msg : t.getClass().getSimpleName());
            if (t instanceof com.telnemex.core.network.HttpException) {
                p.put("status", ((com.telnemex.core.network.HttpException) t).getStatusCode());
            }
        }
        logManager.error(container, com.telnemex.protocol.enums.LogEventCode.ERROR, p);
    }

    private void sendFriendRequest(long userId) {
        final long targetId = userId;
        outgoingIds.add(targetId);
        if (directoryScreen != null) directoryScreen.markOutgoing(targetId);
        new Thread(new Runnable() {
            public void run() {
                try {
                    httpClient.post("/v1/friends/request", new FriendActionRequest(targetId), Void.class);
                    pushManager.push("Запрос в друзья отправлен");
                } catch (IOException e) {
                    // Откат отметки исходящего запроса в каталоге
                    outgoingIds.remove(targetId);
                    if (directoryScreen != null) {
                        directoryScreen.setKnownStates(friendIds, outgoingIds, blockedIds);
                    }
                    pushManager.push("Ошибка отправки запроса");
                    logClientError(com.telnemex.protocol.enums.LogContainer.FRIENDS, "friend_request", e);
                }
            }
        }).start();
    }

    private void acceptFriendRequest(long fromUserId) {
        final long targetId = fromUserId;
        // ОПТИМИЗАЦИЯ + РОЛЛБЭК: запоминаем заявку до правки, чтобы вернуть при ошибке.
        final com.telnemex.protocol.dto.FriendRequestItem snapshot =
                friendsScreen != null ? friendsScreen.optimisticAcceptRequest(targetId) : null;
        // ОПТИМИЗАЦИЯ: локально — друг с этого момента.
        friendIds.add(targetId);
        outgoingIds.remove(targetId);
        refreshFriendStatesInUi();
        applyUnreadToTabs();
        // In-flight снимается в finally в любом случае.
        new Thread(new Runnable() {
            public void run() {
                try {
                    httpClient.post("/v1/friends/accept", new FriendActionRequest(targetId), Void.class);
                } catch (IOException e) {
                    // Откат: убираем из друзей и возвращаем заявку.
                    friendIds.remove(targetId);
                    if (friendsScreen != null) {
                        friendsScreen.optimisticRemoveFriend(targetId);
                        friendsScreen.restoreRequest(snapshot);
                    }
                    refreshFriendStatesInUi();
                    pushManager.push("Ошибка принятия заявки");
                    logClientError(com.telnemex.protocol.enums.LogContainer.FRIENDS, "friend_accept", e);
                } finally {
                    if (friendsScreen != null) friendsScreen.clearInFlight(targetId, "accept");
                }
            }
        }).start();
    }

    private void declineFriendRequest(long fromUserId) {
        final long targetId = fromUserId;
        final com.telnemex.protocol.dto.FriendRequestItem snapshot =
                friendsScreen != null ? friendsScreen.optimisticRemoveRequest(targetId) : null;
        applyUnreadToTabs();
        new Thread(new Runnable() {
            public void run() {
                try {
                    httpClient.post("/v1/friends/cancel", new FriendActionRequest(targetId), Void.class);
                } catch (IOException e) {
                    if (friendsScreen != null) friendsScreen.restoreRequest(snapshot);
                    pushManager.push("Ошибка отклонения заявки");
                    logClientError(com.telnemex.protocol.enums.LogContainer.FRIENDS, "friend_decline", e);
                } finally {
                    if (friendsScreen != null) friendsScreen.clearInFlight(targetId, "decline");
                }
            }
        }).start();
    }

    private void cancelFriendRequest(long toUserId) {
        final long targetId = toUserId;
        // ОПТИМИЗАЦИЯ + РОЛЛБЭК: отмена исходящей заявки тоже через /cancel.
        final com.telnemex.protocol.dto.FriendRequestItem snapshot =
                friendsScreen != null ? friendsScreen.optimisticRemoveRequest(targetId) : null;
        final boolean wasOutgoing = outgoingIds.remove(targetId);
        // ОПТИМИЗАЦИЯ: снять «отправлено» в каталоге локально
        refreshFriendStatesInUi();
        new Thread(new Runnable() {
            public void run() {
                try {
                    httpClient.post("/v1/friends/cancel", new FriendActionRequest(targetId), Void.class);
                } catch (IOException e) {
                    if (wasOutgoing) outgoingIds.add(targetId);
                    if (friendsScreen != null) friendsScreen.restoreRequest(snapshot);
                    refreshFriendStatesInUi();
                    pushManager.push("Ошибка отмены заявки");
                    logClientError(com.telnemex.protocol.enums.LogContainer.FRIENDS, "friend_cancel", e);
                } finally {
                    if (friendsScreen != null) friendsScreen.clearInFlight(targetId, "cancel");
                }
            }
        }).start();
    }

    private void removeFriend(long friendId) {
        final long targetId = friendId;
        final com.telnemex.protocol.dto.FriendItem snapshot =
                friendsScreen != null ? friendsScreen.optimisticRemoveFriend(targetId) : null;
        final boolean wasFriend = friendIds.remove(targetId);
        refreshFriendStatesInUi();
        new Thread(new Runnable() {
            public void run() {
                try {
                    httpClient.post("/v1/friends/remove", new FriendActionRequest(targetId), Void.class);
                } catch (IOException e) {
                    if (wasFriend) friendIds.add(targetId);
                    if (friendsScreen != null) friendsScreen.restoreFriend(snapshot);
                    refreshFriendStatesInUi();
                    pushManager.push("Ошибка удаления друга");
                    logClientError(com.telnemex.protocol.enums.LogContainer.FRIENDS, "friend_remove", e);
                } finally {
                    if (friendsScreen != null) friendsScreen.clearInFlight(targetId, "remove");
                }
            }
        }).start();
    }

    private static final class SupportStatusResponse {
        boolean canSend;
        long cooldownSeconds;
        Long nextAllowedAt;
        Long lastTicketAt;
    }

    private static final class SupportTicketResponse {
        long id;
        int topic;
        String status;
        long createdAt;
        Long nextAllowedAt;
    }

    /**
     * The dialog is not opened at all for a user this screen already marks as reported; a push
     * message is shown instead.
     */
    private void openReportDialog(long userId, String name, int disc) {
        if (friendsScreen != null && friendsScreen.isAlreadyReported(userId)) {
            pushManager.push("Вы уже пожаловались на этого игрока.");
            return;
        }
        if (reportDialog != null) reportDialog.open(userId, name, disc);
    }

    /**
     * The request runs on its own thread, so the screen and dialog fields are re-checked for null
     * there, and the dialog hears the result only while it still targets this user.
     */
    private void submitReport(long userId, String reason, boolean alsoBlock) {
        new Thread(() -> {
            try {
                httpClient.post("/v1/reports",
                    new ReportCreateRequest(userId, reason), Void.class);
                if (friendsScreen != null) friendsScreen.markReported(userId);
                if (reportDialog != null && reportDialog.getTargetUserId() == userId) reportDialog.showSuccess();
                // blockUser is skipped when the user is already blocked, so its rollback flags
                // never see a no-op block.
                if (alsoBlock && !blockedIds.contains(userId)) blockUser(userId);
            } catch (HttpException he) {
                // 409 means a report already exists, so it is treated like a success: the user is
                // marked reported and the block option still applies. Only other status codes are
                // logged.
                if (he.getStatusCode() == 409) {
                    if (friendsScreen != null) friendsScreen.markReported(userId);
                    if (reportDialog != null && reportDialog.getTargetUserId() == userId) reportDialog.showError(
                        "Вы уже подавали жалобу на этого игрока. Ожидайте решения.");
                    if (alsoBlock && !blockedIds.contains(userId)) blockUser(userId);
                } else if (reportDialog != null && reportDialog.getTargetUserId() == userId) reportDialog.showError("Не удалось отправить жалобу.");
                if (he.getStatusCode() != 409) logClientError(LogContainer.SUPPORT, "report_create", he);
            } catch (IOException e) {
                if (reportDialog != null && reportDialog.getTargetUserId() == userId) reportDialog.showError("Сеть недоступна.");
                logClientError(LogContainer.SUPPORT, "report_create", e);
            }
        }).start();
    }

    private void openDiagnosticsDialog() {
        if (diagnosticsDialog == null) return;
        com.telnemex.core.network.world.WorldSessionManager mgr =
            com.telnemex.core.network.world.WorldSessionManager.get();
        // With no world session the dialog gets empty diagnostics already marked complete, so it
        // does not wait for a probe that never starts.
        if (mgr == null) {
            com.telnemex.core.network.world.WorldSessionManager.Diagnostics empty =
                new com.telnemex.core.network.world.WorldSessionManager.Diagnostics();
            empty.complete = true;
            diagnosticsDialog.open(empty);
            return;
        }
        // Диалог открывается с незаполненной диагностикой, данные собираются в фоне.
        com.telnemex.core.network.world.WorldSessionManager.Diagnostics d =
            new com.telnemex.core.network.world.WorldSessionManager.Diagnostics();
        diagnosticsDialog.open(d);
        launchDiagnosticsProbe(mgr, d);
    }

    private void startDiagnosticsProbe() {
        if (diagnosticsDialog == null) return;
        com.telnemex.core.network.world.WorldSessionManager mgr =
            com.telnemex.core.network.world.WorldSessionManager.get();
        // Unlike openDiagnosticsDialog, a missing session here leaves the current diagnostics
        // untouched.
        if (mgr == null) return;
        com.telnemex.core.network.world.WorldSessionManager.Diagnostics d =
            new com.telnemex.core.network.world.WorldSessionManager.Diagnostics();
        diagnosticsDialog.setDiagnostics(d);
        launchDiagnosticsProbe(mgr, d);
    }

    private void launchDiagnosticsProbe(final com.telnemex.core.network.world.WorldSessionManager mgr,
                                        final com.telnemex.core.network.world.WorldSessionManager.Diagnostics d) {
        // Any failure still sets complete, so the dialog stops waiting. The daemon thread does not
        // keep the JVM alive.
        Thread t = new Thread(() -> {
            try { mgr.fillDiagnostics(d); }
            catch (Throwable th) { d.complete = true; System.err.println("[MyFriends/world] diag probe failed: " + th); }
        });
        t.setDaemon(true);
        t.setName("MyFriends-Diagnostics");
        t.start();
    }

    private void openSupportDialog() {
        if (supportDialog == null) return;
        supportDialog.open();
        // The dialog opens first and the status is fetched afterwards. A cooldown is shown only if
        // the dialog is still visible when the answer arrives.
        new Thread(() -> {
            try {
                SupportStatusResponse st = httpClient.get(
                    "/v1/support/ticket/status",
                    SupportStatusResponse.class
                );
                if (st != null && !st.canSend && supportDialog != null && supportDialog.isVisible()) {
                    // A missing nextAllowedAt is passed on as 0.
                    long next = st.nextAllowedAt != null ? st.nextAllowedAt : 0L;
                    supportDialog.showCooldown(next);
                }
            } catch (IOException e) {
                logClientError(LogContainer.SUPPORT, "support_status", e);
            }
        }).start();
    }

    private void submitSupportTicket(int topic, String text) {
        new Thread(() -> {
            try {
                Map<String, Object> body = new HashMap<>();
                body.put("topic", topic);
                body.put("text", text);
                SupportTicketResponse resp = httpClient.post(
                    "/v1/support/ticket",
                    body,
                    SupportTicketResponse.class
                );
                // 0 stands for no known next allowed time.
                long next = (resp != null && resp.nextAllowedAt != null) ? resp.nextAllowedAt : 0L;
                if (supportDialog != null) supportDialog.showSuccess(next);
            } catch (HttpException he) {
                handleSupportTicketError(he);
            } catch (IOException e) {
                if (supportDialog != null) supportDialog.showError("Сеть недоступна.");
                logClientError(LogContainer.SUPPORT, "support_ticket_create", e);
            }
        }).start();
    }

    /**
     * 429 switches the dialog to its cooldown state and is not logged. Known 400 codes are found
     * by substring in the raw body; anything else gets a generic message. With no dialog nothing
     * is logged either.
     */
    private void handleSupportTicketError(HttpException he) {
        if (supportDialog == null) return;
        int code = he.getStatusCode();
        String body = he.getErrorBody();
        if (code == 429) {
            supportDialog.showCooldown(extractNextAllowedAt(body));
            return;
        }
        String msg;
        if (code == 400 && body != null && body.contains("EMPTY_TEXT")) {
            msg = "Текст заявки пуст.";
        } else if (code == 400 && body != null && body.contains("TEXT_TOO_LONG")) {
            msg = "Слишком длинный текст заявки.";
        } else if (code == 400 && body != null && body.contains("INVALID_TOPIC")) {
            msg = "Некорректная тема заявки.";
        } else {
            msg = "Не удалось отправить заявку.";
        }
        supportDialog.showError(msg);
        logClientError(LogContainer.SUPPORT, "support_ticket_create", he);
    }

    /**
     * The error body is read with the ticket response shape, only for nextAllowedAt. A null, empty
     * or unparsable body, or a missing field, gives 0. For example {"nextAllowedAt":12345} gives
     * 12345, and "oops" gives 0.
     */
    private long extractNextAllowedAt(String json) {
        if (json == null || json.isEmpty()) return 0L;
        try {
            SupportTicketResponse r = new Gson().fromJson(json, SupportTicketResponse.class);
            return (r != null && r.nextAllowedAt != null) ? r.nextAllowedAt : 0L;
        } catch (RuntimeException ignored) {
            return 0L;
        }
    }

    /**
     * The block is applied optimistically before the request. wasFriend and wasNotBlocked record
     * what this call changed, so an IOException undoes only that and restores the removed friend
     * from the snapshot.
     */
    private void blockUser(long userId) {
        final long targetId = userId;
        FriendItem snapshot = friendsScreen != null ? friendsScreen.optimisticRemoveFriend(targetId) : null;
        boolean wasFriend = friendIds.remove(targetId);
        boolean wasNotBlocked = blockedIds.add(targetId);
        refreshFriendStatesInUi();

        new Thread(() -> {
            try {
                httpClient.post("/v1/block", new BlockRequest(targetId), Void.class);
            } catch (IOException e) {
                if (wasNotBlocked) blockedIds.remove(targetId);
                if (wasFriend) friendIds.add(targetId);
                if (friendsScreen != null) friendsScreen.restoreFriend(snapshot);
                refreshFriendStatesInUi();
                pushManager.push("Ошибка блокировки");
                logClientError(LogContainer.BLOCKS, "block", e);
            } finally {
                if (friendsScreen != null) friendsScreen.clearInFlight(targetId, "block");
            }
        }).start();
    }

    /**
     * The unblock is optimistic; on failure the id is re-added only if this call removed it.
     */
    private void unblockUser(long userId) {
        final long targetId = userId;
        boolean wasBlocked = blockedIds.remove(targetId);
        refreshFriendStatesInUi();

        new Thread(() -> {
            try {
                httpClient.post("/v1/unblock", new BlockRequest(targetId), Void.class);
            } catch (IOException e) {
                if (wasBlocked) blockedIds.add(targetId);
                refreshFriendStatesInUi();
                pushManager.push("Ошибка снятия блокировки");
                logClientError(LogContainer.BLOCKS, "unblock", e);
            }
        }).start();
    }

    /**
     * Called after each change to the id sets, including rollbacks on request threads.
     */
    private void refreshFriendStatesInUi() {
        if (directoryScreen != null) {
            directoryScreen.setKnownStates(friendIds, outgoingIds, blockedIds);
        }
    }

    private void sendMessage(long toUserId, String text, String clientMsgId) {
        final long targetId = toUserId;
        final String msgText = text;
        final String cmid = clientMsgId;
        new Thread(() -> {
            try {
                MessageSendResponse resp = httpClient.post("/v1/messages/send", new MessageSendRequest(targetId, msgText, cmid), MessageSendResponse.class);
                if (resp != null && messagesScreen != null) {
                    // The server's copy is inserted only if the chat with this user and
                    // conversation is still open. It carries the client id so it can be matched
                    // with the pending local entry.
                    if (messagesScreen.isChatOpenWith(targetId, resp.getConvId())) {
                        MessageItem auth = new MessageItem();
                        auth.setId(resp.getId());
                        auth.setSenderId(messagesScreen.getMyUserId());
                        auth.setText(msgText);
                        auth.setClientMsgId(cmid);
                        auth.setTs(resp.getTs());
                        messagesScreen.addOrReplaceMessage(auth);
                    }
                    // Name and discriminator hints are given only when the open conversation is
                    // with the target; otherwise null and 0.
                    String nameHint = messagesScreen.getCurrentOtherUserId() == targetId ? messagesScreen.getCurrentOtherName() : null;
                    int discHint = messagesScreen.getCurrentOtherUserId() == targetId ? messagesScreen.getCurrentOtherDiscriminator() : 0;
                    messagesScreen.upsertConversationPreview(resp.getConvId(), targetId, nameHint, discHint, msgText, 0, resp.getTs(), messagesScreen.getMyUserId());
                }
            } catch (com.telnemex.core.network.ForceUpdateException fu) {
                pushManager.push("Обнови мод — чат недоступен");
                if (messagesScreen != null && cmid != null) messagesScreen.removeByClientMsgId(cmid);
                logClientError(LogContainer.MESSAGES, "message_send_update_required", fu);
            } catch (IOException e) {
                pushManager.push("Ошибка отправки сообщения");
                if (messagesScreen != null && cmid != null) messagesScreen.removeByClientMsgId(cmid);
                logClientError(LogContainer.MESSAGES, "message_send", e);
            }
        }).start();
    }

    private void voteNews(long newsId, int vote) {
        final long id = newsId;
        // The same vote again takes it back (0).
        final int v = newsScreen != null && newsScreen.getMyVote(id) == vote ? 0 : vote;
        // The vote is shown before the request is sent; a failed request is only logged.
        if (newsScreen != null) newsScreen.applyLocalVote(id, v);
        new Thread(() -> {
            try {
                httpClient.post("/v1/news/" + id + "/vote", new NewsVoteRequest(v), Void.class);
            } catch (IOException e) { logClientError(LogContainer.NEWS, "news_vote", e); }
        }).start();
    }

}
