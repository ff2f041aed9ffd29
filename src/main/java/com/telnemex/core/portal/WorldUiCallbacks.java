/*
 * Turns session-manager callbacks into changes on the overlay, the dialog and the invite
 * notification given by the portal controller. Incoming invites appear as notifications. Accepting
 * one runs the single-player and version checks, records the session id and asks the manager to
 * accept, either directly or over the reserve method. Host events drive the overlay's guest list
 * and host mode, while guest events move the dialog through its flow and finally hand the local
 * endpoint to the bridge on a background thread. The two volatile guest fields link the accept
 * path to the error path, so a failed non-reserve attempt can offer one reserve retry.
 */
package com.telnemex.core.portal;

import com.google.gson.JsonObject;
import com.telnemex.core.bridge.PlatformBridge;
import com.telnemex.core.network.world.WorldSessionManager;
import com.telnemex.protocol.dto.WorldSessionItem;
import com.telnemex.protocol.enums.ConnectionMethod;

/**
 * Concrete {@link WorldSessionManager.Callbacks} that wires session
 * lifecycle events (host ready, guest joined, connection success / error,
 * pause, close, incoming invite) into the portal's UI state: the overlay,
 * the dialog and the invite notification.
 */
/* package */ final class WorldUiCallbacks implements WorldSessionManager.Callbacks {

    /**
     * The controller supplies the bridge, the cache, the push manager and name lookups; the other
     * three fields are the UI objects this class drives.
     */
    private final PortalController controller;
    private final WorldSessionOverlay overlay;
    private final WorldInviteNotification notification;
    private final WorldSessionDialog dialog;

    // Guest-side state, set when the user accepts an invite so the error
    // callback can offer a reserve-method retry for the same session.
    private volatile String lastGuestSessionId;
    /**
     * True while the current guest attempt already runs over reserve. It is set on accept from the
     * cache flag and by the retry runnable, and cleared on a successful connect.
     */
    private volatile boolean guestReserveAttempt = false;

    /* package */ WorldUiCallbacks(
            PortalController controller,
            WorldSessionOverlay overlay,
            WorldInviteNotification notification,
            WorldSessionDialog dialog) {
        this.controller = controller;
        this.overlay = overlay;
        this.notification = notification;
        this.dialog = dialog;

        // Wire the toast's accept / reject buttons back to the manager.
        this.notification.setCallback(new WorldInviteNotification.Callback() {
            // Checks run in a fixed order: manager present, not in single-player, version gate;
            // only then is guest state recorded and the accept sent. With no manager the accept
            // does nothing here.
            @Override public void onAccept(String sessionId, String hostName) {
                WorldSessionManager mgr = WorldSessionManager.get();
                if (mgr == null) return;
                // Can't join a friend's world while in a single-player world.
                PlatformBridge bridge = controller.getBridge();
                // A null bridge skips this check, so the accept continues.
                if (bridge != null && bridge.isInSinglePlayer()) {
                    dialog.showError(
                            "\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u0432\u044b\u0439\u0434\u0438 \u0438\u0437 \u0441\u0432\u043e\u0435\u0433\u043e \u043c\u0438\u0440\u0430 \u2014 \u043f\u043e\u0442\u043e\u043c \u0437\u0430\u0445\u043e\u0434\u0438 \u0432 \u0433\u043e\u0441\u0442\u0438. "
                                    + "\u0418\u043d\u0430\u0447\u0435 \u043f\u043e\u0440\u0442\u0430\u043b \u043d\u0435 \u043e\u0442\u043a\u0440\u043e\u0435\u0442\u0441\u044f.",
                            "\u041f\u043e\u043d\u044f\u0442\u043d\u043e");
                    return;
                }
                // Version gate: reject the invite if guest and host
                // versions don't match.
                long hostUserId = mgr.getInviteHostUserId(sessionId);
                // A null message means the versions are compatible; any non-null text is shown as
                // the error.
                String verMsg = controller.guestVersionGateMessage(hostUserId, hostName);
                if (verMsg != null) {
                    dialog.showError(verMsg, "\u041f\u043e\u043d\u044f\u0442\u043d\u043e");
                    // The invite is rejected through the manager, the same outcome the reject
                    // button gives, rather than just left open.
                    mgr.rejectInvite(sessionId);
                    return;
                }
                // Stored before acceptInvite so that a connect error raised after acceptance can
                // find the session id for the retry offer.
                lastGuestSessionId = sessionId;
                dialog.startGuestFlow(hostName);
                // With reserve-only enabled in the cache, the accept goes
                // straight to the reserve method.
                boolean reserveOnly = controller.getCache() != null
                        && controller.getCache().isReserveOnlyEnabled();
                // In reserve-only mode the flag starts true, so a failure skips the retry offer
                // and goes straight to the plain error.
                guestReserveAttempt = reserveOnly;
                mgr.acceptInvite(sessionId, reserveOnly);
            }
            @Override public void onReject(String sessionId) {
                // A missing manager makes the reject a no-op.
                WorldSessionManager mgr = WorldSessionManager.get();
                if (mgr != null) mgr.rejectInvite(sessionId);
            }
        });
    }

    // ------------------------------------------------------------------
    // Host side
    // ------------------------------------------------------------------

    @Override public void onHostStage(String stage) {
        // Host progress stages are passed through to the dialog unchanged.
        dialog.setSubStage(stage);
    }

    @Override public void onHostSessionReady(WorldSessionItem session) {
        dialog.setSubStage("invite");
        // Host mode is set before visibility, so a render between the two writes never draws the
        // overlay visible without its host buttons.
        overlay.setHostMode(true);
        overlay.setVisible(true);
        // Show the reserve button as armed if reserve-only is already on.
        if (controller.getCache() != null && controller.getCache().isReserveOnlyEnabled()) {
            // Only ever sets the flag to true; hiding the overlay clears it, so an armed state
            // from an earlier hidden session does not carry over.
            overlay.setReserveArmed(true);
        }
        // Refreshes the portal's copy of the session state so it reflects the new host session.
        controller.refreshWorldSessionStateAsync();
        System.err.println("[MyFriends/world] host session ready: " + session.getSessionId());
    }

    @Override public void onHostSessionError(String message) {
        // The raw message goes only to the log; the user sees a fixed text.
        dialog.showError("\u041d\u0435 \u043f\u043e\u043b\u0443\u0447\u0438\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u043c\u0438\u0440 \u0434\u043b\u044f \u0434\u0440\u0443\u0437\u0435\u0439. "
                + "\u041f\u0435\u0440\u0435\u0434\u043e\u0445\u043d\u0438 \u0441\u0435\u043a\u0443\u043d\u0434\u043e\u0447\u043a\u0443 \u0438 \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439 \u0435\u0449\u0451 \u0440\u0430\u0437!", "\u041f\u043e\u043d\u044f\u0442\u043d\u043e");
        System.err.println("[MyFriends/world] host session error: " + message);
    }

    @Override public void onInviteSent(long guestUserId) {
        // Names are looked up by id through the controller for the success text.
        String name = controller.resolveFriendName(guestUserId);
        dialog.showSuccess("\u041f\u0440\u0438\u0433\u043b\u0430\u0448\u0435\u043d\u0438\u0435 \u0434\u043b\u044f " + name + " \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e! "
                + "\u041a\u0430\u043a \u0442\u043e\u043b\u044c\u043a\u043e \u0434\u0440\u0443\u0433 \u043f\u0440\u0438\u043c\u0435\u0442 \u0435\u0433\u043e \u2014 \u043e\u043d \u043f\u043e\u044f\u0432\u0438\u0442\u0441\u044f \u0432 \u0442\u0432\u043e\u0451\u043c \u043c\u0438\u0440\u0435.");
    }

    @Override public void onGuestJoined(long guestUserId) {
        String name = controller.resolveFriendName(guestUserId);
        // Every joining guest is recorded as ICE_DIRECT. For an id already listed, addGuest only
        // updates its method; it also forces the overlay visible and into host mode.
        overlay.addGuest(guestUserId, name, ConnectionMethod.ICE_DIRECT);
        // Refresh the session state so the portal shows the updated
        // player count.
        controller.refreshWorldSessionStateAsync();
    }

    @Override public void onGuestLeft(long guestUserId) {
        // An id not in the list leaves the overlay unchanged.
        overlay.removeGuest(guestUserId);
        controller.refreshWorldSessionStateAsync();
    }

    // ------------------------------------------------------------------
    // Guest side
    // ------------------------------------------------------------------

    @Override public void onIncomingInvite(JsonObject relayOffer) {
        // Without a sessionId nothing is shown, since accept and reject need it; a missing
        // hostName falls back to a fixed label.
        String sessionId = relayOffer.has("sessionId")
                ? relayOffer.get("sessionId").getAsString() : null;
        String hostName = relayOffer.has("hostName")
                ? relayOffer.get("hostName").getAsString() : "\u0414\u0440\u0443\u0433";
        if (sessionId != null) {
            notification.show(sessionId, hostName);
        }
    }

    @Override public void onGuestConnecting(String hostName, String subStage) {
        // The dialog may already be in the guest flow (started on accept);
        // otherwise start it, if we know who the host is.
        boolean guestFlowActive = dialog.isVisible()
                && dialog.getState() == WorldSessionDialog.State.DETECTING_NAT;
        if (!guestFlowActive) {
            if (hostName == null || hostName.isEmpty()) {
                // No host name and no guest flow running: only log it.
                System.err.println("[MyFriends/world] guest stage outside guest flow: " + subStage);
                return;
            }
            dialog.startGuestFlow(hostName);
        }
        // Reached only once a guest flow is running, either started earlier or just above.
        dialog.setSubStage(subStage);
        System.err.println("[MyFriends/world] guest connecting: " + subStage);
    }

    @Override public void onGuestConnected(String localIp, int localPort, ConnectionMethod method) {
        // Hiding the overlay also clears its guest list, toasts and armed flag.
        overlay.setHostMode(false);
        overlay.setVisible(false);
        // Cleared so that a later session's first failure offers the reserve retry again.
        guestReserveAttempt = false;
        // Set before the watcher starts, so its first check normally already sees SUCCESS.
        dialog.showSuccess("\u041f\u043e\u0440\u0442\u0430\u043b \u043e\u0442\u043a\u0440\u044b\u0442! \u041f\u0435\u0440\u0435\u043d\u043e\u0441\u0438\u043c \u0442\u0435\u0431\u044f \u0432 \u043c\u0438\u0440 \u0434\u0440\u0443\u0433\u0430\u2026");
        // On a background thread: wait (at most 4 s) until the dialog shows
        // SUCCESS or is closed, pause so the message can be read, then
        // connect to the local endpoint.
        final WorldSessionDialog sessionDialog = dialog;
        final PortalController portalController = controller;
        Thread watcher = new Thread(new Runnable() { @Override public void run() {
            // The loop polls every 80 ms and stops early on SUCCESS or a hidden dialog; at worst
            // the connect starts after about 4000 + 80 + 450 ms.
            long safetyDeadline = System.currentTimeMillis() + 4000L;
            while (System.currentTimeMillis() < safetyDeadline) {
                boolean dialogShown = sessionDialog.isVisible();
                if (sessionDialog.getState() == WorldSessionDialog.State.SUCCESS
                        || !dialogShown) break;
                // An interrupt ends the thread without connecting.
                try { Thread.sleep(80L); } catch (InterruptedException e) { return; }
            }
            try { Thread.sleep(450L); } catch (InterruptedException e) { return; }
            // Any failure here, including a missing bridge, is caught and only logged.
            try { portalController.getBridge().connectToServer(localIp, localPort); }
            catch (Throwable t) { System.err.println("[MyFriends/world] connectToServer failed: " + t.getMessage()); }
        }});
        // Daemon, so a pending watcher does not keep the JVM running on exit.
        watcher.setDaemon(true);
        watcher.setName("MyFriends-World-Connect");
        watcher.start();
    }

    @Override public void onGuestConnectError(String hostName, String message) {
        System.err.println("[MyFriends/world] guest connect error: " + message);
        // Offer one retry over the reserve method. If the guest already
        // tried reserve, show the plain error instead.
        final String sid = lastGuestSessionId;
        // Example: a first failure after an accept with reserve-only off gives the retry dialog; a
        // failure after the retry, in reserve-only mode, or with no recorded session id gives the
        // plain error.
        if (!guestReserveAttempt && sid != null) {
            dialog.showErrorWithRetry(
                    "\u041e\u0431\u044b\u0447\u043d\u044b\u0439 \u0441\u043f\u043e\u0441\u043e\u0431 \u043d\u0435 \u0441\u0440\u0430\u0431\u043e\u0442\u0430\u043b. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0435\u043c \u0440\u0435\u0437\u0435\u0440\u0432\u043d\u044b\u0439 \u043a\u0430\u043d\u0430\u043b \u2014 "
                            + "\u043e\u043d \u043f\u043e\u043c\u0435\u0434\u043b\u0435\u043d\u043d\u0435\u0435, \u0437\u0430\u0442\u043e \u043f\u0440\u043e\u0431\u0438\u0432\u0430\u0435\u0442\u0441\u044f \u043f\u043e\u0447\u0442\u0438 \u0432\u0441\u0435\u0433\u0434\u0430.",
                    "\u041d\u0435 \u0441\u0435\u0439\u0447\u0430\u0441",
                    "\u0420\u0435\u0437\u0435\u0440\u0432\u043d\u044b\u0439 \u043a\u0430\u043d\u0430\u043b",
                    new Runnable() { @Override public void run() {
                        final WorldSessionManager mgr = WorldSessionManager.get();
                        if (mgr == null) return;
                        // Set before the retry starts, so the next error for this session takes
                        // the plain-error branch.
                        guestReserveAttempt = true;
                        // Restarting the guest flow puts the dialog back into its progress state
                        // before the reserve attempt reports stages.
                        dialog.startGuestFlow(hostName);
                        mgr.retryWithReserveMethod(sid);
                    }});
        } else {
            dialog.showError("\u041f\u043e\u0440\u0442\u0430\u043b \u043d\u0435 \u043e\u0442\u043a\u0440\u044b\u043b\u0441\u044f \u0434\u0430\u0436\u0435 \u0440\u0435\u0437\u0435\u0440\u0432\u043d\u044b\u043c \u043a\u0430\u043d\u0430\u043b\u043e\u043c. "
                    + "\u041f\u043e\u043f\u0440\u043e\u0441\u0438 \u0434\u0440\u0443\u0433\u0430 \u043f\u043e\u0437\u0432\u0430\u0442\u044c \u0441\u043d\u043e\u0432\u0430 \u0447\u0443\u0442\u044c \u043f\u043e\u0437\u0436\u0435.", "\u041f\u043e\u043d\u044f\u0442\u043d\u043e");
        }
    }

    // ------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------

    @Override public void onSessionPaused(String pausedUntilIso) {
        // A pause only logs the given time; no UI changes.
        System.err.println("[MyFriends/world] session paused until " + pausedUntilIso);
    }

    @Override public void onSessionClosed(String reason) {
        overlay.setVisible(false);
        // An error dialog stays open so its text can still be read; any other visible dialog is
        // closed.
        if (dialog.isVisible() && dialog.getState() != WorldSessionDialog.State.ERROR) {
            dialog.hide();
        }
        if (controller.getPushManager() != null) {
            // Only the exact reason "connection_lost" picks the first text; any other reason,
            // including null, gets the generic one.
            if ("connection_lost".equals(reason)) {
                controller.getPushManager().push("\u0421\u0432\u044f\u0437\u044c \u0441 \u043c\u0438\u0440\u043e\u043c \u043f\u043e\u0442\u0435\u0440\u044f\u043b\u0430\u0441\u044c.");
            } else {
                controller.getPushManager().push("\u0421\u0435\u0441\u0441\u0438\u044f \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u0430.");
            }
        }
        // Refreshes after every close so the portal stops showing the ended session.
        controller.refreshWorldSessionStateAsync();
        System.err.println("[MyFriends/world] session closed: " + reason);
    }

    @Override public void onSessionFull() {
        // A full session is reported through the error dialog with a fixed text.
        dialog.showError("\u041f\u043e\u043a\u0430 \u0447\u0442\u043e \u043c\u043e\u0436\u043d\u043e \u043f\u043e\u0437\u0432\u0430\u0442\u044c \u0434\u043e \u0442\u0440\u0451\u0445 \u0438\u0433\u0440\u043e\u043a\u043e\u0432 :(",
                "\u041f\u043e\u043d\u044f\u0442\u043d\u043e");
    }

    @Override public void onAlreadyInSession(String hostName) {
        // Reported as success, since the guest is already connected to that host.
        dialog.showSuccess("\u0422\u044b \u0443\u0436\u0435 \u0432 \u043c\u0438\u0440\u0435 \u0434\u0440\u0443\u0433\u0430 \u2014 \u043f\u043e\u0440\u0442\u0430\u043b \u0443\u0436\u0435 \u043e\u0442\u043a\u0440\u044b\u0442!");
    }

    @Override public void onInviteExpired(String hostName) {
        // An expired invite is shown as an error; the host name is not used.
        dialog.showError("\u042d\u0442\u043e \u043f\u0440\u0438\u0433\u043b\u0430\u0448\u0435\u043d\u0438\u0435 \u0443\u0441\u0442\u0430\u0440\u0435\u043b\u043e \u2014 \u043f\u043e\u043f\u0440\u043e\u0441\u0438 \u0434\u0440\u0443\u0433\u0430 \u043f\u043e\u0437\u0432\u0430\u0442\u044c \u0441\u043d\u043e\u0432\u0430.",
                "\u041f\u043e\u043d\u044f\u0442\u043d\u043e");
    }

    @Override public void onInviteRejectedDisabled() {
        // The dialog for disabled invites is built by the controller.
        controller.showWorldInvitesDisabledDialog();
    }
}
