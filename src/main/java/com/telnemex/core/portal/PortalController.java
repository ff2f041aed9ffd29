package com.telnemex.core.portal;
import com.telnemex.core.bridge.PlatformBridge;
import com.telnemex.core.cache.LocalCache;
import com.telnemex.core.identity.IdentityRecord;
import com.telnemex.core.identity.MachineIdentity;
import com.telnemex.core.network.HttpClient;
import com.telnemex.core.network.LogManager;
import com.telnemex.core.network.WsClient;
import com.telnemex.core.network.world.WorldSessionManager;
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
import com.telnemex.core.ui.widget.TabBar;
import com.telnemex.core.ui.widget.TipBanner;
import com.telnemex.core.update.UpdateService;
import com.telnemex.protocol.dto.AuthRegisterResponse;
import com.telnemex.protocol.dto.ConfigResponse;
import com.telnemex.protocol.dto.ConversationItem;
import com.telnemex.protocol.dto.MessageReadRequest;
import com.telnemex.protocol.enums.ConnectionState;
import com.telnemex.protocol.ws.WsEnvelope;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Central controller for the portal UI: it builds the HTTP and WebSocket clients, cache, identity
 * and screens in the constructor, and routes tab, settings and connection events between them.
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

    /**
     * Volatile because initializeAsync and initialize read these on the caller's thread while the
     * init thread writes them.
     */
    private volatile boolean initialized = false;
    private volatile boolean initializing = false;

    // Onboarding state
    private volatile boolean onboardingInProgress = false;
    private boolean onboardingComplete = false;

    // Legal consent flow
    private boolean tosAccepted = false;
    private boolean privacyAccepted = false;
    private TosScreen tosOverlay = null;
    private PrivacyScreen privacyOverlay = null;

    // Welcome screen legal checkboxes
    private boolean welcomeTosCheckboxChecked = false;
    private boolean welcomePrivacyCheckboxChecked = false;

    // Force-update gate
    private boolean forceUpdateRequired = false;
    private String forceUpdateMessage;
    private String forceUpdateUrl;

    // Hardware gate
    private volatile boolean hardwareUnavailable = false;
    private volatile String hardwareUnavailableReason;

    // Log flag to avoid spamming
    private transient boolean _forceUpdateLogged = false;

    // Server config
    private ConfigResponse currentConfig;

    // Auth response
    private AuthRegisterResponse authResponse;

    // Ban state
    private volatile boolean banned = false;
    private volatile String banReason;
    private volatile String banExpiresAt;

    // License choice state
    private int selectedLicenseType = -1; // -1 = not yet chosen

    // Server connection error UI (retry button)
    private boolean retryRequested = false;

    // Lost identity state
    private volatile boolean lostIdentityDetected = false;

    // Hit area of the lost-identity "back" button
    private int lostBackBtnX, lostBackBtnY, lostBackBtnW, lostBackBtnH;

    // Time of the last press on the lost-identity "back" button
    private long lostBackPressedAtMs = 0L;

    private Runnable portalCloseCallback;

    // Unread notification counts
    private int unreadConversations = 0;
    private int unreadNews = 0;
    /**
     * 15_000 ms, i.e. one poll every 15 s.
     */
    private static final int POLL_INTERVAL_MS = 15_000; // 15s polling
    private int pollAccumMs = 0;

    // Interval for a full reset of the directory list (3 min)
    private static final int DIRECTORY_FULL_RESET_INTERVAL_MS = 3 * 60 * 1000;
    private int directoryFullResetAccumMs = 0;

    // Track single-player state
    private boolean wasInSinglePlayer = false;

    // Screens
    private DirectoryScreen directoryScreen;
    private FriendsScreen friendsScreen;
    private MessagesScreen messagesScreen;
    private NewsScreen newsScreen;
    private SettingsScreen settingsScreen;
    private ProfileScreen profileScreen;

    // Dialog widgets (not full screens)
    private ReportDialogWidget reportDialog;
    private SupportDialogWidget supportDialog;
    private WorldDiagnosticsDialog diagnosticsDialog;
    // Updates screen
    private UpdatesScreen updatesScreen;
    // Major-update prompt dialog
    private MajorUpdateDialog majorUpdateDialog;
    private boolean majorUpdateChecked = false;

    // World session overlay
    private WorldSessionOverlay worldOverlay;
    // World invite notification
    private WorldInviteNotification worldInviteNotification;
    // World session dialog
    private WorldSessionDialog worldDialog;

    // Local friend cache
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
        tabBar.addTab("icon_players", "Каталог");
        tabBar.addTab("icon_friends", "Друзья");
        tabBar.addTab("icon_messages", "Сообщения");
        tabBar.addTab("icon_news", "Новости");
        tabBar.addTab("icon_settings", "Настройки");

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

}
