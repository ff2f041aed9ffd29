package com.telnemex.core.portal;

import com.google.gson.Gson;
import com.telnemex.core.network.HttpClient;
import com.telnemex.core.network.HttpException;
import com.telnemex.core.push.PushNotificationManager;
import com.telnemex.core.ui.screen.DirectoryScreen;
import com.telnemex.core.ui.screen.FriendsScreen;
import com.telnemex.core.ui.screen.MessagesScreen;
import com.telnemex.core.ui.screen.NewsScreen;
import com.telnemex.core.ui.screen.ReportDialogWidget;
import com.telnemex.core.ui.screen.SupportDialogWidget;
import com.telnemex.core.ui.screen.WorldDiagnosticsDialog;
import com.telnemex.protocol.dto.BlockRequest;
import com.telnemex.protocol.dto.FriendItem;
import com.telnemex.protocol.dto.MessageItem;
import com.telnemex.protocol.dto.MessageSendRequest;
import com.telnemex.protocol.dto.MessageSendResponse;
import com.telnemex.protocol.dto.NewsVoteRequest;
import com.telnemex.protocol.dto.ReportCreateRequest;
import com.telnemex.protocol.enums.LogContainer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PortalController {

    private final HttpClient httpClient;
    private final PushNotificationManager pushManager;

    private FriendsScreen friendsScreen;
    private MessagesScreen messagesScreen;
    private NewsScreen newsScreen;
    private DirectoryScreen directoryScreen;
    private ReportDialogWidget reportDialog;
    private SupportDialogWidget supportDialog;
    private WorldDiagnosticsDialog diagnosticsDialog;
    /**
     * These sets are read and changed from the UI thread and from the request threads below, so
     * they must stay concurrent.
     */
    private final Set<Long> friendIds = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final Set<Long> outgoingIds = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final Set<Long> blockedIds = java.util.concurrent.ConcurrentHashMap.newKeySet();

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
     * there.
     */
    private void submitReport(long userId, String reason, boolean alsoBlock) {
        new Thread(() -> {
            try {
                httpClient.post("/v1/reports",
                    new ReportCreateRequest(userId, reason), Void.class);
                if (friendsScreen != null) friendsScreen.markReported(userId);
                if (reportDialog != null) reportDialog.showSuccess();
                // blockUser is skipped when the user is already blocked, so its rollback flags
                // never see a no-op block.
                if (alsoBlock && !blockedIds.contains(userId)) blockUser(userId);
            } catch (HttpException he) {
                // 409 means a report already exists, so it is treated like a success: the user is
                // marked reported and the block option still applies. Only other status codes are
                // logged.
                if (he.getStatusCode() == 409) {
                    if (friendsScreen != null) friendsScreen.markReported(userId);
                    if (reportDialog != null) reportDialog.showError(
                        "Вы уже подавали жалобу на этого игрока. Ожидайте решения.");
                    if (alsoBlock && !blockedIds.contains(userId)) blockUser(userId);
                } else if (reportDialog != null) reportDialog.showError("Не удалось отправить жалобу.");
                if (he.getStatusCode() != 409) logClientError(LogContainer.SUPPORT, "report_create", he);
            } catch (IOException e) {
                if (reportDialog != null) reportDialog.showError("Сеть недоступна.");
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
        final int v = vote;
        // The vote is shown before the request is sent; a failed request is only logged.
        if (newsScreen != null) newsScreen.applyLocalVote(id, v);
        new Thread(() -> {
            try {
                httpClient.post("/v1/news/" + id + "/vote", new NewsVoteRequest(v), Void.class);
            } catch (IOException e) { logClientError(LogContainer.NEWS, "news_vote", e); }
        }).start();
    }

}
