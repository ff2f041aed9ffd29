package com.telnemex.core.portal;
import com.google.gson.JsonObject;
import com.telnemex.core.bridge.PlatformBridge;
import com.telnemex.core.cache.LocalCache;
import com.telnemex.core.identity.DeviceProof;
import com.telnemex.core.identity.IdentityRecord;
import com.telnemex.core.identity.MachineIdentity;
import com.telnemex.core.network.ApiBootstrap;
import com.telnemex.core.network.BanException;
import com.telnemex.core.network.DeviceKeyRotationException;
import com.telnemex.core.network.FingerprintMatchException;
import com.telnemex.core.network.ForceUpdateException;
import com.telnemex.core.network.HttpClient;
import com.telnemex.core.network.LogManager;
import com.telnemex.core.network.WsClient;
import com.telnemex.core.network.world.WorldSessionManager;
import com.telnemex.core.state.ConnectionStateMachine;
import com.telnemex.core.ui.screen.DirectoryScreen;
import com.telnemex.core.ui.screen.FriendsScreen;
import com.telnemex.core.ui.screen.MessagesScreen;
import com.telnemex.core.ui.screen.NewsScreen;
import com.telnemex.core.update.UpdateService;
import com.telnemex.core.webrtc.WebRtcNativeLoader;
import com.telnemex.protocol.dto.AuthRegisterChallengeRequest;
import com.telnemex.protocol.dto.AuthRegisterChallengeResponse;
import com.telnemex.protocol.dto.AuthRegisterRequest;
import com.telnemex.protocol.dto.AuthRegisterResponse;
import com.telnemex.protocol.dto.ConfigResponse;
import com.telnemex.protocol.dto.FingerprintV2;
import com.telnemex.protocol.dto.FriendItem;
import com.telnemex.protocol.dto.WorldSessionItem;
import com.telnemex.protocol.enums.ConnectionMethod;
import com.telnemex.protocol.enums.ConnectionState;
import com.telnemex.protocol.enums.LogContainer;

import java.io.IOException;

public class PortalController {

    private final PlatformBridge bridge;
    private final HttpClient httpClient;
    private final LogManager logManager;
    private final WsClient wsClient;
    private final ConnectionStateMachine stateMachine;
    private final LocalCache cache;
    private final UpdateService updateService;
    private final MachineIdentity machineIdentity;
    private final BackgroundRotator backgroundRotator;
    private volatile boolean initialized = false;
    /** Onboarding completion as reported by the server. */
    private boolean onboardingComplete = false;
    /** Legal documents acceptance. */
    private boolean tosAccepted = false;
    private boolean privacyAccepted = false;
    /** Force-update state */
    private boolean forceUpdateRequired = false;
    private String forceUpdateMessage;
    private String forceUpdateUrl;
    /** Set when hardware collection failed and no install id could be derived. */
    private volatile boolean hardwareUnavailable = false;
    private volatile String hardwareUnavailableReason;
    private ConfigResponse currentConfig;

    private AuthRegisterResponse authResponse;
    /** Ban state cached from last server response */
    private volatile boolean banned = false;
    private volatile String banReason;
    private volatile String banExpiresAt;
    /** Set when the server reports a lost identity (fingerprint match or required device key rotation). */
    private volatile boolean lostIdentityDetected = false;

    private DirectoryScreen directoryScreen;
    private FriendsScreen friendsScreen;
    private MessagesScreen messagesScreen;
    private NewsScreen newsScreen;

    private WorldSessionOverlay worldOverlay;
    private WorldSessionDialog worldDialog;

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

}
