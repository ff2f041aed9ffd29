package com.telnemex.core.portal;

import com.telnemex.core.bridge.PlatformBridge;
import com.telnemex.core.cache.LocalCache;
import com.telnemex.core.identity.DeviceProof;
import com.telnemex.core.identity.IdentityRecord;
import com.telnemex.core.identity.MachineIdentity;
import com.telnemex.core.network.BanException;
import com.telnemex.core.network.ForceUpdateException;
import com.telnemex.core.network.HttpClient;
import com.telnemex.core.network.HttpException;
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
import com.telnemex.core.ui.screen.SettingsScreen;
import com.telnemex.core.ui.screen.UpdatesScreen;
import com.telnemex.core.ui.widget.TabBar;
import com.telnemex.core.update.UpdateService;
import com.telnemex.protocol.dto.AuthRefreshRequest;
import com.telnemex.protocol.dto.AuthRefreshResponse;
import com.telnemex.protocol.dto.FriendActionRequest;
import com.telnemex.protocol.dto.FriendItem;
import com.telnemex.protocol.dto.FriendsListResponse;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PortalController {

    // ---- Platform & Network ----
    private final PlatformBridge bridge;
    private final HttpClient httpClient;
    private final LogManager logManager;
    private final WsClient wsClient;
    private final ConnectionStateMachine stateMachine;
    private final LocalCache cache;
    private final UpdateService updateService;
    private final MachineIdentity machineIdentity;

    // ---- UI ----
    private final PushNotificationManager pushManager;
    private final Router router;
    private final AnimationController animationController;
    private final TabBar tabBar;
    private final BackgroundRotator backgroundRotator;
    private volatile boolean initialized = false;
    private boolean onboardingComplete = false;
    private boolean forceUpdateRequired = false;
    private String forceUpdateMessage;
    private String forceUpdateUrl;
    private com.telnemex.protocol.dto.ConfigResponse currentConfig;
    private com.telnemex.protocol.dto.AuthRegisterResponse authResponse;
    private int selectedLicenseType = -1; // -1 = not selected yet
    private int pollAccumMs = 0;
    /** ~3 мин: полный сброс пагинации каталога */
    private int directoryFullResetAccumMs = 0;
    private boolean wasInSinglePlayer = false;
    private static final int POLL_INTERVAL_MS = 15_000;
    private static final int DIRECTORY_FULL_RESET_INTERVAL_MS = 180_000;

    private DirectoryScreen directoryScreen;
    private FriendsScreen friendsScreen;
    private MessagesScreen messagesScreen;
    private NewsScreen newsScreen;
    private SettingsScreen settingsScreen;
    private ProfileScreen profileScreen;
    private UpdatesScreen updatesScreen;
    private MajorUpdateDialog majorUpdateDialog;
    private boolean majorUpdateChecked = false;

    /** Локальные снимки отношений с пользователями. */
    private final Set<Long> friendIds = ConcurrentHashMap.newKeySet();
    private final Set<Long> outgoingIds = ConcurrentHashMap.newKeySet();
    private final Set<Long> blockedIds = ConcurrentHashMap.newKeySet();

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
}
