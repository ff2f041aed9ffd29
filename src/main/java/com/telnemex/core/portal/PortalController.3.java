package com.telnemex.core.portal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telnemex.core.bridge.PlatformBridge;
import com.telnemex.core.cache.LocalCache;
import com.telnemex.core.fingerprint.PackFingerprintBuilder;
import com.telnemex.core.identity.IdentityRecord;
import com.telnemex.core.identity.MachineIdentity;
import com.telnemex.core.network.BanException;
import com.telnemex.core.network.ForceUpdateException;
import com.telnemex.core.network.HttpClient;
import com.telnemex.core.network.LogManager;
import com.telnemex.core.network.WsClient;
import com.telnemex.core.network.world.WorldSessionManager;
import com.telnemex.core.network.world.netlog.NetLog;
import com.telnemex.core.push.PushNotificationManager;
import com.telnemex.core.ui.screen.DirectoryScreen;
import com.telnemex.core.ui.screen.FriendsScreen;
import com.telnemex.core.ui.screen.MessagesScreen;
import com.telnemex.core.ui.screen.NewsScreen;
import com.telnemex.core.ui.screen.ProfileScreen;
import com.telnemex.core.ui.screen.SettingsScreen;
import com.telnemex.core.ui.widget.TabBar;
import com.telnemex.core.update.UpdateService;
import com.telnemex.protocol.dto.AuthRegisterResponse;
import com.telnemex.protocol.dto.ConfigResponse;
import com.telnemex.protocol.dto.InstalledMod;
import com.telnemex.protocol.dto.MessageItem;
import com.telnemex.protocol.dto.MessageReadRequest;
import com.telnemex.protocol.dto.PackUpdateRequest;
import com.telnemex.protocol.dto.UnreadResponse;
import com.telnemex.protocol.ws.WsEnvelope;
import com.telnemex.protocol.ws.WsType;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Central controller for the MyFriends portal.
 * Holds the network clients, the screen references and the tab bar,
 * and reacts to WebSocket events.
 */
public class PortalController {

    private final PlatformBridge bridge;
    private final HttpClient httpClient;
    private final LogManager logManager;
    private final WsClient wsClient;
    private final LocalCache cache;
    private final UpdateService updateService;
    private final MachineIdentity machineIdentity;
    private final PushNotificationManager pushManager;

    private final TabBar tabBar;
    private volatile boolean initialized = false;

    // ── Onboarding state ──
    private boolean onboardingComplete = false;

    // Force update blocking
    private boolean forceUpdateRequired = false;
    private String forceUpdateMessage;
    private String forceUpdateUrl;

    // Server config cache
    private ConfigResponse currentConfig;

    // Auth state
    private AuthRegisterResponse authResponse;

    // ── Ban state ──
    private volatile boolean banned = false;
    private volatile String banReason;
    private volatile String banExpiresAt;


    // Locally selected license type; the server value takes precedence when available
    private int selectedLicenseType = -1;

    // Unread badge counts
    private int unreadConversations = 0;
    private int unreadNews = 0;

    // Collected screen references for data loading
    private DirectoryScreen directoryScreen;
    private FriendsScreen friendsScreen;
    private MessagesScreen messagesScreen;
    private NewsScreen newsScreen;
    private SettingsScreen settingsScreen;
    private ProfileScreen profileScreen;

    // ── Gameplay world UI ──
    private WorldSessionOverlay worldOverlay;
    private WorldInviteNotification worldInviteNotification;
    private WorldSessionDialog worldDialog;

    // Known friend ids and ids with an outgoing friend request
    private final Set<Long> friendIds = ConcurrentHashMap.newKeySet();
    private final Set<Long> outgoingIds = ConcurrentHashMap.newKeySet();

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

            // Seed the Settings toggle from the world invite setting of the auth response.
            if (settingsScreen != null && authResponse != null) {
                settingsScreen.setWorldInvitesEnabled(!authResponse.isWorldInvitesDisabled());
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


}
