/*
 * Draws and drives a messaging panel with two modes: a scrollable list of conversations and, once
 * one is opened, a chat view with wrapped message bubbles, a scrollbar and a multiline input.
 * render and onInput branch on inChat. A click on a card calls openChatWith, which resets the chat
 * state and starts loadChatMessages on a background thread. Scrolling near the top of the history
 * calls loadOlderMessages with the stored cursor. Background threads and outside callers change
 * the conversations and chatMessages lists under the object's monitor, and each render copies them
 * into arrays under that same lock before drawing. Sending is optimistic: submitInput inserts a
 * local message keyed by a random client id before the listener sends it, and a later server copy
 * replaces it by server id or client id.
 */
package com.telnemex.core.ui.screen;

import com.telnemex.core.bridge.InputEvent;
import com.telnemex.core.bridge.MouseState;
import com.telnemex.core.bridge.UiCanvas;
import com.telnemex.core.network.HttpClient;
import com.telnemex.core.ui.widget.ButtonStyle;
import com.telnemex.core.ui.widget.TextInput;
import com.telnemex.core.ui.widget.Widget;
import com.telnemex.protocol.ProtocolConstants;
import com.telnemex.protocol.dto.ConversationItem;
import com.telnemex.protocol.dto.ConversationsResponse;
import com.telnemex.protocol.dto.MessageItem;
import com.telnemex.protocol.dto.MessagesResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class MessagesScreen extends Widget {
    /**
     * Callbacks to the owner: onConversationClick fires at the end of openChatWith with the
     * resolved values, onSendMessage fires after the optimistic message is inserted, and onBack
     * fires from leaveChat and from removeConversationByUser.
     */
    public interface MessagesListener {
        void onConversationClick(long convId, long otherUserId, String otherName, int otherDiscriminator);
        void onSendMessage(long otherUserId, String text, String clientMsgId);
        void onBack();
    }

    private final HttpClient httpClient;
    /**
     * Compared with each message's sender id to choose bubble side, colour and read checks, and
     * with the last sender to add the "Вы:" preview prefix; a value of 0 turns that prefix off.
     */
    private volatile long myUserId;

    private MessagesListener listener;

    /**
     * Kept newest-first by sortConversations after every merge; background loads and outside
     * updates replace or reorder it while holding this object's lock.
     */
    private final List<ConversationItem> conversations = new ArrayList<>();

    private volatile boolean inChat = false;
    /**
     * Zero means the open chat has no server conversation id yet, so both loaders return at once
     * until upsertConversationPreview supplies one.
     */
    private volatile long currentConvId;
    private volatile long currentOtherUserId;
    private volatile String currentOtherName = "";
    private volatile int currentOtherDiscriminator;
    /**
     * Ordered by sortChat: ascending timestamp with pending local messages last, so index 0 is the
     * oldest and the last index is drawn at the bottom.
     */
    private final List<MessageItem> chatMessages = new ArrayList<>();
    /**
     * Paging cursor from the last server page; null or empty means no older page to request.
     */
    private String chatNextCursor;
    /**
     * Set before an older-page request starts and cleared in its finally block, so scrolling
     * cannot start a second request for the same page.
     */
    private volatile boolean chatLoadingOlder = false;

    private final TextInput chatInput = new TextInput();
    /**
     * Time of the last accepted send, used with MIN_SEND_INTERVAL_MS to drop repeated submits.
     */
    private long lastSendTs;

    // Scroll offset measured upwards from the newest message; 0 means pinned to the bottom.
    private int chatScrollPx;
    /**
     * True while the view is pinned to the newest message; ingestMessage snaps back to the bottom
     * only in this state, so reading older history is not interrupted.
     */
    private boolean chatAutoScroll = true;

    /**
     * Chat geometry cached by the last render and read by click, drag and paging logic; chatThumbH
     * of 0 means no scrollbar was drawn.
     */
    private int chatContentTotalH;
    private int chatViewportX, chatViewportY, chatViewportW, chatViewportH;
    private int chatThumbY, chatThumbH, chatScrollbarX;
    private boolean chatDraggingThumb;
    private int chatDragGrabOffset;
    private static final int CHAT_SCROLLBAR_W = 3;
    private static final int CHAT_SCROLLBAR_HIT = 6;

    /**
     * Unlike the chat offset, this one is measured downward from the top of the list, so 0 shows
     * the first card.
     */
    private int convScrollPx;
    private int convScrollbarX;
    private int convThumbY;
    private int convThumbH;
    private int convContentTotalH;
    private int convViewportH;
    private int convViewportTopY;
    private boolean convDraggingThumb;
    private int convDragGrabOffset;
    private static final int CONV_SCROLLBAR_W = 6;
    private static final int CONV_SCROLLBAR_HIT = 10;
    private static final int CONV_RIGHT_GUTTER = 10;
    private static final int CONV_BAR_GAP = 2;

    // Incremented on each full chat reload so stale responses can be discarded.
    private volatile long loadConvToken;

    private static final long MIN_SEND_INTERVAL_MS = 200;
    private static final int MAX_CHAT_WIDTH = 360;
    private static final int CONV_CARD_H = 30;
    private static final int CONV_CARD_GAP = 2;
    /**
     * Each card takes 32 px of list height including its gap; click hit-testing divides by this
     * step.
     */
    private static final int CONV_CARD_STEP = CONV_CARD_H + CONV_CARD_GAP;
    private static final int HEADER_H = 18;
    private static final int INPUT_H = 20;

    private static final int CHAT_MAX_NEWLINES = 35;
    private static final int CHAT_MIN_BUBBLE_AREA_H = 60;
    private static final int SEND_BTN_W = 22;
    private static final float BUBBLE_MAX_RATIO = 0.72f;
    private static final int BUBBLE_PAD = 4;
    private static final int BUBBLE_GAP = 6;
    private static final int BUBBLE_GAP_TIGHT = 2;
    private static final int BUBBLE_LINE_GAP = 1;
    private static final int BUBBLE_META_GAP = 2;

    /**
     * Enter in the input and a click on the send button both reach submitInput, so the two paths
     * share the trimming, length and throttling rules.
     */
    public MessagesScreen(HttpClient httpClient, long myUserId) {
        this.httpClient = httpClient;
        this.myUserId = myUserId;
        this.chatInput.setMultiline(true);
        this.chatInput.setPlaceholder("Введите сообщение...");
        this.chatInput.setOnSubmit(new Runnable() {
            @Override public void run() {
                submitInput();
            }
        });
    }

    public void setMyUserId(long myUserId) { this.myUserId = myUserId; }

    @Override
    public void render(UiCanvas canvas) {
        // Hidden screens draw nothing; the mode flag alone picks the list or the chat layout.
        if (!visible) return;
        if (inChat) {
            renderChat(canvas);
        } else {
            renderConversationList(canvas);
        }
    }

    /**
     * Copies the list under the lock so a background merge cannot change it mid-draw, clamps the
     * scroll offset, draws only cards that cross the viewport, and records scrollbar geometry for
     * handleListInput.
     */
    private void renderConversationList(UiCanvas canvas) {
        int pad = 8;
        int radius = 3;
        ConversationItem[] snapshot;
        synchronized (this) {
            snapshot = conversations.toArray(new ConversationItem[conversations.size()]);
        }
        if (snapshot.length == 0) {
            int textH = canvas.measureTextHeight();
            String l1 = "Напиши кому-нибудь!";
            String l2 = "Великая дружба начинается с обычного «Привет!»  :)";
            int l1w = canvas.measureTextWidth(l1);
            int l2w = canvas.measureTextWidth(l2);
            int totalH = textH * 2 + 4;
            // Empty state: two lines stacked with a 4 px gap and centred as a block in the panel.
            int startY = y + (height - totalH) / 2;
            canvas.drawText(l1, x + (width - l1w) / 2, startY, 0xFFFFFFFF);
            canvas.drawText(l2, x + (width - l2w) / 2, startY + textH + 4, 0xFF26C6DA);
            return;
        }

        int listX = x + pad;
        // The right gutter is kept free for the scrollbar drawn CONV_BAR_GAP px past the list.
        int listW = width - pad * 2 - CONV_RIGHT_GUTTER;
        int listTop = y + pad;
        int listH = height - pad * 2;

        int totalContentH = snapshot.length * CONV_CARD_STEP;
        // The clamp is needed because the list can shrink between frames; e.g. 10 cards give 320
        // px of content, and in a 200 px viewport maxScroll is 120.
        int maxScroll = Math.max(0, totalContentH - listH);
        if (convScrollPx > maxScroll) convScrollPx = maxScroll;
        if (convScrollPx < 0) convScrollPx = 0;

        canvas.pushClip(listX, listTop, listW, listH);

        int cy = listTop - convScrollPx;

        int textH = canvas.measureTextHeight();
        for (int i = 0; i < snapshot.length; i++) {
            ConversationItem conv = snapshot[i];
            // A null entry still takes a row, so the row index matches the index handleListInput
            // computes from the click position.
            if (conv == null) { cy += CONV_CARD_STEP; continue; }

            int cardH = CONV_CARD_H;
            // Cards wholly above or below the viewport are skipped; the clip handles the ones that
            // are only partly visible.
            if (cy + cardH < listTop || cy > listTop + listH) {
                cy += CONV_CARD_STEP;
                continue;
            }

            boolean unread = conv.getUnreadCount() > 0;
            int bg = unread ? 0xFF464646 : 0xFF3C3C3C;
            boolean hover = MouseState.isInside(listX, cy, listW, cardH);
            if (hover) {
                bg = ButtonStyle.shade(bg, 1.18f);
            }
            canvas.drawRoundedRect(listX, cy, listW, cardH, radius, bg);

            canvas.drawFrame(listX, cy, listW, cardH, 0xFF555555, 1);

            if (unread) {
                canvas.drawRect(listX, cy + 2, 2, cardH - 4, 0xFF26C6DA);
            }

            // Avatar circle is inset 4 px top and bottom (22 px on a 30 px card), with a 2 px ring
            // whose colour comes from the compatibility code.
            int avatarSize = cardH - 8;
            int avatarX = listX + 5;
            int avatarY = cy + (cardH - avatarSize) / 2;

            int avatarBg = avatarColor(conv.getOtherUserId(), conv.getOtherName());
            int compatRing = compatColorForRing(conv.getCompatCode());
            canvas.drawRoundedRect(avatarX - 2, avatarY - 2, avatarSize + 4, avatarSize + 4, (avatarSize + 4) / 2, compatRing);
            canvas.drawRoundedRect(avatarX, avatarY, avatarSize, avatarSize, avatarSize / 2, avatarBg);
            String initial = initialFor(conv.getOtherName());
            int initW = canvas.measureTextWidth(initial);
            canvas.drawText(initial, avatarX + (avatarSize - initW) / 2, avatarY + (avatarSize - textH) / 2, 0xFF0A2A2E);

            // The presence dot sits on the avatar's bottom-right corner with a 1 px border in the
            // card colour around it.
            int presenceSize = 6;
            int presenceX = avatarX + avatarSize - presenceSize + 1;
            int presenceY = avatarY + avatarSize - presenceSize + 1;
            int presenceColor = conv.isOnline() ? 0xFF66BB6A : 0xFFAAAAAA;

            canvas.drawRoundedRect(presenceX - 1, presenceY - 1, presenceSize + 2, presenceSize + 2, (presenceSize + 2) / 2, 0xFF3C3C3C);
            canvas.drawRoundedRect(presenceX, presenceY, presenceSize, presenceSize, presenceSize / 2, presenceColor);

            int badgeReserved = 0;
            // The badge caps at "99+", is at least 12 px wide, and its width plus 8 px is taken
            // from the text area so the preview never runs under it.
            if (unread) {
                String badge = conv.getUnreadCount() > 99 ? "99+" : String.valueOf(conv.getUnreadCount());
                int bw = Math.max(12, canvas.measureTextWidth(badge) + 6);
                int bh = 12;
                int bx = listX + listW - bw - 5;
                int by = cy + (cardH - bh) / 2;
                canvas.drawRoundedRect(bx, by, bw, bh, bh / 2, 0xFFEF5350);
                canvas.drawText(badge, bx + (bw - canvas.measureTextWidth(badge)) / 2,
                        by + (bh - textH) / 2 + 1, 0xFFFFFFFF);
                badgeReserved = bw + 8;
            }

            int textX = avatarX + avatarSize + 6;
            int textRight = listX + listW - badgeReserved - 6;
            int textMaxW = textRight - textX;

            String name = ProtocolConstants.truncateName(conv.getOtherName());
            String disc = ProtocolConstants.formatDiscriminatorSuffix(conv.getOtherDiscriminator());
            int nameY = cy + 4;
            canvas.drawText(name, textX, nameY, 0xFFFFFFFF);
            int nameW = canvas.measureTextWidth(name);
            if (!disc.isEmpty()) {
                canvas.drawText(disc, textX + nameW + 2, nameY, 0xFF888888);
            }

            int previewY = nameY + textH + 2;
            // No preview is drawn when the text area is 12 px or narrower.
            if (textMaxW > 12) {
                String preview = conv.getLastMessageText() != null ? conv.getLastMessageText() : "";
                preview = oneLine(preview);

                // Requires a known own id so an unknown user (0) never matches a sender id of 0.
                boolean lastIsMine = !preview.isEmpty() && myUserId != 0
                        && conv.getLastMessageSenderId() == myUserId;
                if (lastIsMine) {
                    preview = "Вы: " + preview;
                }
                preview = truncateToWidth(canvas, preview, textMaxW);
                int previewColor = unread ? 0xFFFFFFFF : 0xFFAAAAAA;
                canvas.drawText(preview, textX, previewY, previewColor);
            }

            cy += CONV_CARD_STEP;
        }

        canvas.popClip();

        // Stored for click and drag handling, which run between frames and cannot measure the
        // canvas.
        convContentTotalH = totalContentH;
        convViewportH = listH;
        convViewportTopY = listTop;

        if (totalContentH > listH) {
            int barX = listX + listW + CONV_BAR_GAP;
            // Thumb height is proportional to the visible share, with a 20 px minimum; e.g. listH
            // 200 and content 320 give 125 px, maxThumb 75, and a scroll of 60 of 120 puts the
            // thumb 37 px down. The long casts keep the products from overflowing.
            int thumbH = Math.max(20, (int) ((long) listH * listH / totalContentH));
            int maxThumb = listH - thumbH;
            int max = Math.max(1, totalContentH - listH);
            int thumbY = listTop + (int) ((long) convScrollPx * maxThumb / max);

            // The hover and click zone is wider than the drawn bar by (10 - 6) / 2 = 2 px on each
            // side.
            int hitLeft = barX - (CONV_SCROLLBAR_HIT - CONV_SCROLLBAR_W) / 2;
            int hitW = CONV_SCROLLBAR_HIT;
            boolean hovered = MouseState.isInside(hitLeft, listTop, hitW, listH);
            int thumbColor = convDraggingThumb
                    ? 0xFF00ACC1
                    : hovered ? 0xFF4DD0E1 : 0xFF26C6DA;
            canvas.drawRoundedRect(barX, listTop, CONV_SCROLLBAR_W, listH, 2, 0xFF555555);
            canvas.drawRoundedRect(barX, thumbY, CONV_SCROLLBAR_W, thumbH, 2, thumbColor);
            convScrollbarX = barX;
            convThumbY = thumbY;
            convThumbH = thumbH;
        } else {
            // Zeroed geometry tells the click handler that no scrollbar is shown.
            convScrollbarX = 0;
            convThumbY = 0;
            convThumbH = 0;
        }
    }

    /**
     * Lays out the header, then sizes the input to its content, then fills the space between them
     * with the bubble area and scrollbar, and finally draws the input and send button on top.
     */
    private void renderChat(UiCanvas canvas) {
        int pad = 8;
        int radius = 3;
        int textH = canvas.measureTextHeight();

        int backBtnSize = 16;
        ButtonStyle.drawBackground(canvas, x + pad, y, backBtnSize, backBtnSize, 0xFF3C3C3C, 0);
        canvas.drawIcon("arrow_back", x + pad + (backBtnSize - 8) / 2, y + (backBtnSize - 8) / 2, 8, 0xFFFFFFFF);

        String headerName = currentOtherName == null ? "" : currentOtherName;
        String headerDisc = ProtocolConstants.formatDiscriminatorSuffix(currentOtherDiscriminator);
        int nameW = canvas.measureTextWidth(headerName);
        int discW = canvas.measureTextWidth(headerDisc);
        int totalW = nameW + discW;
        int headerX = x + (width - totalW) / 2;
        int headerY = y + (HEADER_H - textH) / 2;
        canvas.drawText(headerName, headerX, headerY, 0xFFFFFFFF);
        canvas.drawText(headerDisc, headerX + nameW, headerY, 0xFF888888);

        int chatTop = y + HEADER_H + 2;

        int availW = width - pad * 2;
        int chatW = Math.min(availW, MAX_CHAT_WIDTH);
        int chatX = x + (width - chatW) / 2;

        int inputW = chatW - SEND_BTN_W - 4;
        // Caps the input so at least CHAT_MIN_BUBBLE_AREA_H px stay for bubbles; e.g. height 300
        // gives 300 - 18 - 4 - 60 = 218 px.
        int maxInputH = Math.max(INPUT_H, height - HEADER_H - 4 - CHAT_MIN_BUBBLE_AREA_H);
        chatInput.setMaxHeight(maxInputH);
        // The width is set before the rendered height is measured; the y position is only known
        // once that height is, and is set later.
        chatInput.setBounds(chatX, 0, inputW, INPUT_H);
        // Height grows with the text but stays between INPUT_H and maxInputH.
        int dynInputH = Math.min(maxInputH, Math.max(INPUT_H, chatInput.getRenderedHeight(canvas)));
        int inputY = y + height - dynInputH;

        int chatBottom = inputY - 4;
        int chatH = chatBottom - chatTop;
        canvas.drawRoundedRect(chatX, chatTop, chatW, chatH, radius, 0xFF202020);
        canvas.drawFrame(chatX, chatTop, chatW, chatH, 0xFF555555, 1);

        if (chatMessages.isEmpty()) {
            String empty = "Напишите первое сообщение";
            int ew = canvas.measureTextWidth(empty);
            canvas.drawText(empty, chatX + (chatW - ew) / 2, chatTop + chatH / 2 - textH / 2, 0xFFAAAAAA);
            // A zero content height makes maybeLoadOlderMessages see no scroll range while the
            // chat is empty.
            chatContentTotalH = 0;
        } else {
            int bubblesX = chatX + 4;
            int bubblesY = chatTop + 4;
            int scrollGutter = CHAT_SCROLLBAR_HIT;
            // The scrollbar gutter is taken from the bubble width so right-aligned own bubbles
            // never overlap the bar.
            int bubblesW = chatW - 8 - scrollGutter;
            int bubblesH = chatH - 8;

            chatViewportX = bubblesX;
            chatViewportY = bubblesY;
            chatViewportW = bubblesW;
            chatViewportH = bubblesH;

            // Recomputed every frame so the clamp follows new, removed or rewrapped messages;
            // chatScrollPx counts up from the bottom.
            chatContentTotalH = computeChatContentTotalH(canvas, bubblesW, textH);
            int maxScroll = Math.max(0, chatContentTotalH - bubblesH);
            if (chatScrollPx > maxScroll) chatScrollPx = maxScroll;
            if (chatScrollPx < 0) chatScrollPx = 0;

            renderBubbles(canvas, bubblesX, bubblesY, bubblesW, bubblesH, textH);

            int scrollbarX = bubblesX + bubblesW + 2;
            renderChatScrollbar(canvas, scrollbarX, bubblesY, bubblesH);
        }

        int inputX = chatX;
        chatInput.setBounds(inputX, inputY, inputW, dynInputH);
        // The input is refocused every frame while the chat is open, so typed keys always reach
        // it.
        if (!chatInput.isFocused()) chatInput.setFocused(true);
        chatInput.render(canvas);

        int sendX = chatX + chatW - SEND_BTN_W;
        ButtonStyle.drawBackground(canvas, sendX, inputY, SEND_BTN_W, dynInputH, 0xFF26C6DA, 0);
        canvas.drawIcon("arrow_send", sendX + 7, inputY + (dynInputH - 8) / 2, 8, 0xFF0A2A2E);
    }

    /**
     * Sums each message's block height exactly as renderBubbles does (padded text lines, meta gap,
     * time line, spacing gap) so the scroll range matches what is drawn. The tight rule compares
     * adjacent messages and gives the same result in either direction; this walk gives the oldest
     * message the zero gap where the render gives it to the newest.
     */
    private int computeChatContentTotalH(UiCanvas canvas, int areaW, int textH) {
        int bubbleMaxW = Math.max(40, (int)(areaW * BUBBLE_MAX_RATIO));
        int metaH = textH + 1;
        MessageItem[] snapshot;
        synchronized (this) {
            snapshot = chatMessages.toArray(new MessageItem[chatMessages.size()]);
        }
        int total = 0;
        long prevSenderId = Long.MIN_VALUE;
        String prevTsKey = null;
        for (int i = 0; i < snapshot.length; i++) {
            MessageItem msg = snapshot[i];
            if (msg == null || msg.getText() == null) continue;
            boolean tight = prevSenderId == msg.getSenderId() && sameMinuteBucket(prevTsKey, msg.getTs());
            int gap = (i == 0 ? 0 : (tight ? BUBBLE_GAP_TIGHT : BUBBLE_GAP));
            List<String> lines = wrapText(canvas, msg.getText(), bubbleMaxW - BUBBLE_PAD * 2);
            // wrapText always returns at least one line, so (size - 1) line gaps never goes
            // negative; e.g. one line at textH 9 gives a 17 px bubble and a 35 px block with a 6
            // px gap.
            int bubbleTextH = lines.size() * textH + (lines.size() - 1) * BUBBLE_LINE_GAP;
            int bubbleH = bubbleTextH + BUBBLE_PAD * 2;
            total += bubbleH + BUBBLE_META_GAP + metaH + gap;
            prevSenderId = msg.getSenderId();
            prevTsKey = msg.getTs();
        }
        return total;
    }

    // The thumb position is inverted: the bottom of the track corresponds to scroll offset 0.
    private void setChatScrollFromThumbTop(int thumbTopY) {
        // Returns without change when there is no thumb, no scroll range or no track room, which
        // also rules out division by zero below.
        if (chatThumbH <= 0 || chatViewportH <= 0) return;
        int maxScroll = Math.max(0, chatContentTotalH - chatViewportH);
        if (maxScroll == 0) return;
        int trackRange = chatViewportH - chatThumbH;
        if (trackRange <= 0) return;
        int rel = thumbTopY - chatViewportY;
        if (rel < 0) rel = 0;
        if (rel > trackRange) rel = trackRange;
        // Example: trackRange 100 and the thumb 25 px below the track top give fromBottom 75; with
        // maxScroll 400 the offset becomes 75 * 400 / 100 = 300.
        int fromBottom = trackRange - rel;
        chatScrollPx = fromBottom * maxScroll / trackRange;
        if (chatScrollPx < 0) chatScrollPx = 0;
        if (chatScrollPx > maxScroll) chatScrollPx = maxScroll;
        // Dragging to the bottom re-enables auto-scroll; dragging up may start an older-page load.
        chatAutoScroll = (chatScrollPx == 0);
        maybeLoadOlderMessages();
    }

    /**
     * Hides the thumb (chatThumbH 0) when everything fits. Otherwise the thumb position counts up
     * from the track bottom; e.g. trackH 200 and content 800 give a 50 px thumb, maxScroll 600,
     * trackRange 150, and scroll 300 puts the thumb top at y + 200 - 50 - 75.
     */
    private void renderChatScrollbar(UiCanvas canvas, int sbX, int y, int trackH) {
        if (chatContentTotalH <= trackH) {
            chatThumbH = 0;
            chatScrollbarX = sbX;
            return;
        }
        canvas.drawRect(sbX, y, CHAT_SCROLLBAR_W, trackH, 0xFF555555);
        int thumbH = Math.max(12, trackH * trackH / chatContentTotalH);
        int maxScroll = chatContentTotalH - trackH;
        int trackRange = trackH - thumbH;
        int fromBottom = trackRange * chatScrollPx / Math.max(1, maxScroll);
        int thumbY = y + trackH - thumbH - fromBottom;
        int thumbColor = chatDraggingThumb ? 0xFF4DD0E1 : 0xFF26C6DA;
        canvas.drawRect(sbX, thumbY, CHAT_SCROLLBAR_W, thumbH, thumbColor);
        chatThumbY = thumbY;
        chatThumbH = thumbH;
        chatScrollbarX = sbX;
    }

    /**
     * Walks from the newest message at the bottom edge, pushed down by chatScrollPx, upward
     * through older ones, and stops at the first block that ends above the area, since all earlier
     * ones lie higher still.
     */
    private void renderBubbles(UiCanvas canvas, int areaX, int areaY, int areaW, int areaH, int textH) {
        int bubbleMaxW = Math.max(40, (int)(areaW * BUBBLE_MAX_RATIO));
        int metaH = textH + 1;

        canvas.pushClip(areaX, areaY, areaW, areaH);

        // The loading label is drawn before the bubbles at the top of the clipped area, so bubbles
        // scrolled there draw over it.
        if (chatLoadingOlder) {
            String loadingLabel = "Загружаю старые…";
            int lw = canvas.measureTextWidth(loadingLabel);
            int bx = areaX + (areaW - lw) / 2;
            int by = areaY + 2;
            canvas.drawRoundedRect(bx - 6, by - 2, lw + 12, textH + 4, 3, 0xFF464646);
            canvas.drawText(loadingLabel, bx, by, 0xFFAAAAAA);
        }
        MessageItem[] snapshot;
        synchronized (this) {
            snapshot = chatMessages.toArray(new MessageItem[chatMessages.size()]);
        }
        // Lay out from the newest message at the bottom upwards.
        int cy = areaY + areaH + chatScrollPx;

        // Long.MIN_VALUE as the starting sender cannot equal a real sender, so the newest message
        // is never tight.
        long prevSenderId = Long.MIN_VALUE;
        String prevTsKey = null;

        for (int i = snapshot.length - 1; i >= 0; i--) {
            MessageItem msg = snapshot[i];
            if (msg == null || msg.getText() == null) continue;
            boolean isMine = msg.getSenderId() == myUserId;

            boolean tight = prevSenderId == msg.getSenderId() && sameMinuteBucket(prevTsKey, msg.getTs());
            // The newest message gets no gap; the others get a tight or normal gap from comparing
            // with the newer message handled just before, and the gap sits above the bubble inside
            // this message's block.
            int gap = (i == snapshot.length - 1 ? 0 : (tight ? BUBBLE_GAP_TIGHT : BUBBLE_GAP));

            List<String> lines = wrapText(canvas, msg.getText(), bubbleMaxW - BUBBLE_PAD * 2);
            int bubbleTextH = lines.size() * textH + (lines.size() - 1) * BUBBLE_LINE_GAP;
            int bubbleInnerH = bubbleTextH;
            int bubbleH = bubbleInnerH + BUBBLE_PAD * 2;
            int bubbleW = 0;
            // Bubble width is the widest wrapped line plus padding, capped at bubbleMaxW.
            for (String l : lines) bubbleW = Math.max(bubbleW, canvas.measureTextWidth(l));
            bubbleW += BUBBLE_PAD * 2;
            if (bubbleW > bubbleMaxW) bubbleW = bubbleMaxW;

            String timeStr = formatHHmm(msg.getTs());
            int timeW = canvas.measureTextWidth(timeStr);
            // Checks appear only on own messages that have a server id, so pending sends show just
            // a time; a non-empty readAt switches to the double check.
            boolean showCheck = (isMine && msg.getId() != 0);
            boolean isRead = (isMine && msg.getReadAt() != null && !msg.getReadAt().isEmpty());
            int metaW = timeW + (showCheck ? 10 : 0);

            int totalH = bubbleH + BUBBLE_META_GAP + metaH + gap;
            int topY = cy - totalH;

            // topY + totalH equals cy, so this stops once the block's bottom is above the visible
            // area.
            if (topY + totalH < areaY) break;

            // Own messages and their time line are right-aligned, the other side's left-aligned.
            int bubbleX = isMine ? (areaX + areaW - bubbleW) : areaX;
            int metaX = isMine ? (areaX + areaW - metaW) : areaX;

            int bubbleBg = isMine ? 0xFF26C6DA : 0xFF464646;
            int textColor = isMine ? 0xFF0A2A2E : 0xFFFFFFFF;

            int bubbleY = topY + gap;
            canvas.drawRoundedRect(bubbleX, bubbleY, bubbleW, bubbleH, 3, bubbleBg);

            int ty = bubbleY + BUBBLE_PAD;
            for (int li = 0; li < lines.size(); li++) {
                canvas.drawText(lines.get(li), bubbleX + BUBBLE_PAD, ty, textColor);
                ty += textH + BUBBLE_LINE_GAP;
            }

            int metaY = bubbleY + bubbleH + BUBBLE_META_GAP;
            int metaColor = 0xFF666666;
            canvas.drawText(timeStr, metaX, metaY, metaColor);
            if (showCheck) {
                int iconColor = isRead ? 0xFF26C6DA : 0xFFAAAAAA;
                canvas.drawIcon(isRead ? "double_check" : "check", metaX + timeW + 2, metaY, 8, iconColor);
            }

            cy = topY;
            prevSenderId = msg.getSenderId();
            prevTsKey = msg.getTs();
        }
        canvas.popClip();
    }

    @Override
    protected boolean onInput(InputEvent event) {
        if (!visible) return false;
        InputEvent.Type t = event.getType();
        boolean isKbd = t == InputEvent.Type.CHAR_TYPE || t == InputEvent.Type.KEY_PRESS || t == InputEvent.Type.KEY_RELEASE;
        if (t != InputEvent.Type.MOUSE_CLICK
                && t != InputEvent.Type.MOUSE_SCROLL
                && t != InputEvent.Type.MOUSE_DRAG
                && t != InputEvent.Type.MOUSE_RELEASE
                && !isKbd) return false;
        if (!isKbd && t != InputEvent.Type.MOUSE_DRAG
                && t != InputEvent.Type.MOUSE_RELEASE
                && !containsPoint(event.getX(), event.getY())) return false;
        if (inChat) return handleChatInput(event);
        return handleListInput(event);
    }

    /**
     * Click tests run in order: back button, scrollbar zone, then send button, so a click on an
     * overlapping spot goes to the first match.
     */
    private boolean handleChatInput(InputEvent event) {
        InputEvent.Type t = event.getType();
        int pad = 8;
        if (t == InputEvent.Type.MOUSE_CLICK) {
            int mx = event.getX(), my = event.getY();
            int backBtnSize = 16;
            if (mx >= x + pad && mx <= x + pad + backBtnSize && my >= y && my <= y + backBtnSize) {
                leaveChat();
                return true;
            }
            if (chatThumbH > 0 && chatViewportH > 0) {
                int trackX = chatScrollbarX;
                // The hit zone spans from CHAT_SCROLLBAR_HIT px left of the bar to 2 px past its
                // right edge, across the full track height.
                if (mx >= trackX - CHAT_SCROLLBAR_HIT && mx <= trackX + CHAT_SCROLLBAR_W + 2
                        && my >= chatViewportY && my <= chatViewportY + chatViewportH) {
                    if (my >= chatThumbY && my <= chatThumbY + chatThumbH) {
                        chatDraggingThumb = true;
                        // The grab offset keeps the thumb fixed relative to the pointer instead of
                        // jumping its top to the cursor.
                        chatDragGrabOffset = my - chatThumbY;
                    } else {
                        // A click on the track away from the thumb centres the thumb on the
                        // pointer.
                        setChatScrollFromThumbTop(my - chatThumbH / 2);
                    }
                    return true;
                }
            }

            // Recomputes the chat column as renderChat does; the send button's vertical extent is
            // taken from the input bounds set by the last render.
            int availW2 = width - pad * 2;
            int chatW2 = Math.min(availW2, MAX_CHAT_WIDTH);
            int chatX2 = x + (width - chatW2) / 2;
            int sendX = chatX2 + chatW2 - SEND_BTN_W;
            int sendY = chatInput.getY();
            int sendH = Math.max(INPUT_H, chatInput.getHeight());
            if (mx >= sendX && mx <= sendX + SEND_BTN_W && my >= sendY && my <= sendY + sendH) {
                submitInput();
                return true;
            }
            return false;
        }
        if (t == InputEvent.Type.MOUSE_DRAG) {
            if (chatDraggingThumb) {
                setChatScrollFromThumbTop(event.getY() - chatDragGrabOffset);
                return true;
            }
            return false;
        }
        if (t == InputEvent.Type.MOUSE_RELEASE) {
            if (chatDraggingThumb) { chatDraggingThumb = false; return true; }
            return false;
        }
        if (t == InputEvent.Type.MOUSE_SCROLL) {
            // A positive delta raises the offset and shows older messages, 12 px per unit; only
            // the lower bound is clamped here, and render clamps the upper one.
            chatScrollPx = Math.max(0, chatScrollPx + event.getScrollDelta() * 12);
            chatAutoScroll = (chatScrollPx == 0);
            maybeLoadOlderMessages();
            return true;
        }
        if (t == InputEvent.Type.KEY_PRESS) {
            int key = event.getKeyCode();
            // Escape
            if (key == 256) {
                leaveChat();
                return true;
            }
            // Every other key goes to the input, which is refocused first.
            chatInput.setFocused(true);
            chatInput.handleInput(event);
            return true;
        }
        if (t == InputEvent.Type.CHAR_TYPE) {
            chatInput.setFocused(true);
            chatInput.handleInput(event);
            return true;
        }
        return false;
    }

    /**
     * List scrolling runs opposite to the chat: the offset is from the top, so the delta is
     * subtracted. The height - 16 bound equals listH for the fixed 8 px padding.
     */
    private boolean handleListInput(InputEvent event) {
        InputEvent.Type t = event.getType();
        if (t == InputEvent.Type.MOUSE_SCROLL) {
            int maxScroll = Math.max(0, conversations.size() * CONV_CARD_STEP - (height - 16));
            convScrollPx = Math.max(0, Math.min(maxScroll, convScrollPx - event.getScrollDelta() * 12));
            return true;
        }
        if (t == InputEvent.Type.MOUSE_DRAG && convDraggingThumb) {
            int max = Math.max(1, convContentTotalH - convViewportH);
            int trackH = convViewportH - convThumbH;
            // Maps the dragged thumb top linearly onto the scroll range; e.g. trackH 75, max 120
            // and the thumb 30 px down give 30 * 120 / 75 = 48.
            int rel = event.getY() - convDragGrabOffset - convViewportTopY;
            if (rel < 0) rel = 0;
            if (rel > trackH) rel = trackH;
            convScrollPx = (int) ((long) rel * max / Math.max(1, trackH));
            return true;
        }
        if (t == InputEvent.Type.MOUSE_RELEASE && convDraggingThumb) {
            convDraggingThumb = false;
            return true;
        }
        if (t == InputEvent.Type.MOUSE_CLICK) {
            int pad = 8;
            int listX = x + pad;
            int listTop = y + pad;
            int listW = width - pad * 2 - CONV_RIGHT_GUTTER;
            int listH = height - pad * 2;
            int mx = event.getX(), my = event.getY();

            // Skipped when the last render drew no scrollbar (convScrollbarX 0).
            if (convContentTotalH > listH && convScrollbarX > 0) {
                int barLeft = convScrollbarX - (CONV_SCROLLBAR_HIT - CONV_SCROLLBAR_W) / 2;
                int barRight = convScrollbarX + CONV_SCROLLBAR_W
                        + (CONV_SCROLLBAR_HIT - CONV_SCROLLBAR_W) / 2;
                if (mx >= barLeft && mx <= barRight && my >= listTop && my <= listTop + listH) {
                    if (my >= convThumbY && my <= convThumbY + convThumbH) {
                        convDraggingThumb = true;
                        convDragGrabOffset = my - convThumbY;
                    } else {
                        int max = Math.max(1, convContentTotalH - listH);
                        int trackH = listH - convThumbH;
                        int rel = my - listTop - convThumbH / 2;
                        if (rel < 0) rel = 0;
                        if (rel > trackH) rel = trackH;
                        convScrollPx = (int) ((long) rel * max / Math.max(1, trackH));
                    }
                    return true;
                }
            }

            if (mx < listX || mx > listX + listW) return false;
            // Finds the card from the scrolled offset; e.g. a click 70 px below the list top with
            // scroll 0 gives idx 2, 6 px into the card. An offset of 31 (the 2 px gap) is
            // rejected.
            int rel = my - listTop + convScrollPx;
            int idx = rel / CONV_CARD_STEP;
            int withinCard = rel - idx * CONV_CARD_STEP;
            if (withinCard > CONV_CARD_H) return false;
            ConversationItem conv;
            synchronized (this) {
                // The bounds check and lookup run under the lock because a background merge may
                // have replaced the list since the last frame.
                if (idx < 0 || idx >= conversations.size()) return false;
                conv = conversations.get(idx);
            }
            openChatWith(conv.getOtherUserId(), conv.getOtherName(), conv.getOtherDiscriminator(), conv.getConvId());
            return true;
        }
        return false;
    }

    /**
     * Leaves the current conversation ids in place; openChatWith overwrites them on the next open.
     * onBack runs while the lock is held.
     */
    private synchronized void leaveChat() {
        inChat = false;
        chatMessages.clear();
        chatScrollPx = 0;
        chatAutoScroll = true;
        chatInput.clear();
        chatInput.setFocused(false);
        if (listener != null) listener.onBack();
    }

    /**
     * A hint of 0 makes the four-argument form look the conversation id up by user.
     */
    public void openChatWith(long otherUserId, String otherName, int otherDiscriminator) {
        openChatWith(otherUserId, otherName, otherDiscriminator, 0);
    }

    /**
     * Missing id, name or discriminator are filled from the first conversation with this user. The
     * whole chat state is reset under the lock, unread is cleared, and history loads only if a
     * conversation id is known; otherwise the chat stays empty until upsertConversationPreview
     * supplies one.
     */
    public void openChatWith(long otherUserId, String otherName, int otherDiscriminator, long convIdHint) {
        long resolvedConvId = convIdHint;
        String resolvedName = otherName;
        int resolvedDisc = otherDiscriminator;
        synchronized (this) {
            for (ConversationItem c : conversations) {
                if (c.getOtherUserId() != otherUserId) continue;
                if (resolvedConvId == 0) resolvedConvId = c.getConvId();
                if (resolvedName == null || resolvedName.isEmpty()) resolvedName = c.getOtherName();
                if (resolvedDisc == 0) resolvedDisc = c.getOtherDiscriminator();
                break;
            }
            this.currentConvId = resolvedConvId;
            this.currentOtherUserId = otherUserId;
            this.currentOtherName = resolvedName != null ? resolvedName : "";
            this.currentOtherDiscriminator = resolvedDisc;
            this.chatMessages.clear();
            this.chatNextCursor = null;
            this.chatScrollPx = 0;
            this.chatAutoScroll = true;
            this.inChat = true;
            this.chatInput.clear();
            this.chatInput.setFocused(true);
        }
        clearUnreadFor(resolvedConvId, otherUserId);
        if (resolvedConvId != 0) loadChatMessages();
        if (listener != null) {
            // The listener receives the resolved name and discriminator, not the arguments as
            // passed.
            listener.onConversationClick(resolvedConvId, otherUserId, currentOtherName, currentOtherDiscriminator);
        }
    }

    /**
     * Runs the request on a new thread; I/O failures are dropped, and a null body or list leaves
     * the current list unchanged.
     */
    public void loadConversations() {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    ConversationsResponse resp = httpClient.get("/v1/messages/conversations", ConversationsResponse.class);
                    if (resp != null && resp.getConversations() != null) {
                        applyConversations(resp.getConversations());
                    }
                } catch (IOException ignored) {}
            }
        }).start();
    }

    /**
     * Per user, the entry with the later last-message timestamp wins, with ties going to the
     * higher conversation id; the winner takes the larger unread count of the two. E.g. entries
     * with unread 2 and 5 merge into one with 5.
     */
    private synchronized void applyConversations(List<ConversationItem> incoming) {
        // Keep a single entry per user: the most recent one, with the highest unread count.
        Map<Long, ConversationItem> dedup = new LinkedHashMap<>();
        for (ConversationItem c : incoming) {
            if (c == null) continue;
            Long key = c.getOtherUserId();
            ConversationItem prev = dedup.get(key);
            if (prev == null) { dedup.put(key, c); continue; }

            int cmp = safeCompare(c.getLastMessageTs(), prev.getLastMessageTs());
            boolean replace = cmp > 0 || (cmp == 0 && c.getConvId() > prev.getConvId());
            if (replace) {
                c.setUnreadCount(Math.max(c.getUnreadCount(), prev.getUnreadCount()));
                dedup.put(key, c);
            } else {
                prev.setUnreadCount(Math.max(prev.getUnreadCount(), c.getUnreadCount()));
            }
        }

        // The old list is copied first so local entries can be re-added after the server list
        // replaces it.
        List<ConversationItem> local = new ArrayList<>(conversations);
        conversations.clear();
        conversations.addAll(dedup.values());

        // Keep local-only conversations that have no server id yet.
        for (ConversationItem l : local) {
            if (l == null) continue;
            if (l.getConvId() != 0) continue;
            if (dedup.containsKey(l.getOtherUserId())) continue;
            conversations.add(l);
        }
        sortConversations();
    }

    /**
     * Treats null as empty, so missing timestamps sort before any real one; string order matches
     * time order for timestamps in the same ISO form.
     */
    private static int safeCompare(String a, String b) {
        if (a == null) a = "";
        if (b == null) b = "";
        return a.compareTo(b);
    }

    /**
     * Requests the next older page once the offset is within 80 px of the top; e.g. with maxScroll
     * 500 a load starts at offset 420 or more.
     */
    private void maybeLoadOlderMessages() {
        if (chatLoadingOlder) return;
        if (chatNextCursor == null || chatNextCursor.isEmpty()) return;
        int maxScroll = Math.max(0, chatContentTotalH - chatViewportH);
        if (maxScroll <= 0) return;
        if (chatScrollPx >= maxScroll - 80) loadOlderMessages();
    }

    /**
     * Takes the cursor under the lock and captures the conversation and token without incrementing
     * the token, so a full reload started meanwhile makes this page's result be discarded.
     */
    public void loadOlderMessages() {
        if (currentConvId == 0) return;
        if (chatLoadingOlder) return;
        final String cursor;
        synchronized (this) {
            if (chatNextCursor == null || chatNextCursor.isEmpty()) return;
            cursor = chatNextCursor;
        }
        chatLoadingOlder = true;
        final long convSnapshot = currentConvId;
        final long token = loadConvToken;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    String path = "/v1/messages/conversations/" + convSnapshot
                            + "?limit=" + 50 + "&beforeCursor=" + URLEncoder.encode(cursor, "UTF-8");
                    MessagesResponse resp = httpClient.get(path, MessagesResponse.class);
                    // A stale response is dropped when the token or the open conversation has
                    // changed; the finally block still clears the loading flag.
                    if (token != loadConvToken || convSnapshot != currentConvId) return;
                    if (resp != null && resp.getMessages() != null) {
                        synchronized (MessagesScreen.this) {
                            HashSet<Long> knownIds = new HashSet<>();
                            for (MessageItem m : chatMessages) {
                                if (m == null) continue;
                                if (m.getId() != 0) knownIds.add(m.getId());
                            }
                            for (MessageItem m : resp.getMessages()) {
                                if (m == null) continue;
                                // Messages are dropped by server id if already present; entries
                                // with id 0 cannot be matched and are always added.
                                if (m.getId() != 0 && !knownIds.add(m.getId())) continue;
                                chatMessages.add(m);
                            }
                            sortChat();
                            chatNextCursor = resp.getNextCursor();
                        }
                    }
                } catch (IOException ignored) {
                } finally {
                    chatLoadingOlder = false;
                }
            }
        }).start();
    }

    /**
     * Increments the token so any older or newer-page request still in flight for a previous load
     * is ignored when it returns.
     */
    public void loadChatMessages() {
        if (currentConvId == 0) return;

        final long convSnapshot = currentConvId;
        final long token = ++loadConvToken;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    String path = "/v1/messages/conversations/" + convSnapshot + "?limit=" + 50;
                    MessagesResponse resp = httpClient.get(path, MessagesResponse.class);
                    if (token != loadConvToken || convSnapshot != currentConvId) return;
                    if (resp == null || resp.getMessages() == null) return;
                    synchronized (MessagesScreen.this) {
                        // Keep unsent local messages that the server has not echoed back yet.
                        List<MessageItem> pending = new ArrayList<>();
                        for (MessageItem m : chatMessages) {
                            if (m == null) continue;
                            // Pending means no server id but a client id, the same test as
                            // isPending.
                            if (m.getId() == 0 && m.getClientMsgId() != null && !m.getClientMsgId().isEmpty()) {
                                pending.add(m);
                            }
                        }
                        chatMessages.clear();
                        for (MessageItem m : resp.getMessages()) {
                            if (m != null) chatMessages.add(m);
                        }

                        // A pending message is kept only if the fetched page has no message with
                        // the same client id, so an echoed send appears once.
                        for (MessageItem p : pending) {
                            boolean dup = false;
                            for (MessageItem m : chatMessages) {
                                if (m != null && p.getClientMsgId().equals(m.getClientMsgId())) { dup = true; break; }
                            }
                            if (!dup) chatMessages.add(p);
                        }
                        sortChat();
                        chatNextCursor = resp.getNextCursor();
                    }
                } catch (IOException ignored) {}
            }
        }).start();
    }

    /**
     * Matches by server id first, copying the old client id onto the new copy when it has none, so
     * a later echo still matches. Next it matches by client id, which confirms an optimistic send.
     * Otherwise it appends and resorts.
     */
    public synchronized void ingestMessage(MessageItem msg) {
        if (msg == null) return;
        if (msg.getId() != 0) {
            for (int i = 0; i < chatMessages.size(); i++) {
                MessageItem m = chatMessages.get(i);
                if (m == null) continue;
                if (m.getId() == msg.getId()) {
                    if ((msg.getClientMsgId() == null || msg.getClientMsgId().isEmpty())
                            && m.getClientMsgId() != null) {
                        msg.setClientMsgId(m.getClientMsgId());
                    }
                    chatMessages.set(i, msg);
                    return;
                }
            }
        }
        if (msg.getClientMsgId() != null && !msg.getClientMsgId().isEmpty()) {
            for (int i = 0; i < chatMessages.size(); i++) {
                MessageItem m = chatMessages.get(i);
                if (m == null) continue;
                if (msg.getClientMsgId().equals(m.getClientMsgId())) {
                    chatMessages.set(i, msg);
                    return;
                }
            }
        }
        chatMessages.add(msg);
        sortChat();
        // Only a newly appended message pulls the view back to the bottom, and only while
        // auto-scroll is on.
        if (chatAutoScroll) chatScrollPx = 0;
    }

    /**
     * Both names are aliases for ingestMessage.
     */
    public void addOrReplaceMessage(MessageItem msg) { ingestMessage(msg); }
    public void addMessage(MessageItem msg) { ingestMessage(msg); }

    public synchronized void markMessagesRead(long convId, String readAt) {
        // A conversation id of 0 applies to the open chat; any other id must match it.
        if (convId != 0 && convId != currentConvId) return;
        // Without a read time, the current epoch milliseconds are stored so readAt becomes
        // non-empty and the double check shows.
        String ra = (readAt == null || readAt.isEmpty()) ? String.valueOf(System.currentTimeMillis()) : readAt;
        for (MessageItem m : chatMessages) {
            if (m == null) continue;
            if (m.getSenderId() != myUserId) continue;
            if (m.getReadAt() == null || m.getReadAt().isEmpty()) m.setReadAt(ra);
        }
    }

    /**
     * A last sender of 0 leaves the stored last sender unchanged.
     */
    public synchronized void upsertConversationPreview(long convId, long otherUserId, String otherName, int otherDiscriminator, String lastText, int unreadDelta, String lastTs) {
        upsertConversationPreview(convId, otherUserId, otherName, otherDiscriminator, lastText, unreadDelta, lastTs, 0L);
    }

    /**
     * First collapses duplicate entries for the user into the last one in the list, keeping the
     * highest unread count, the newer last message and any server id. It then updates the entry
     * matching the conversation or user, or creates one when both user and name are known. Finally
     * it moves the entry to the front and resorts.
     */
    public synchronized void upsertConversationPreview(long convId, long otherUserId, String otherName, int otherDiscriminator, String lastText, int unreadDelta, String lastTs, long lastSenderId) {
        // Merge duplicate entries for the same user into one.
        if (otherUserId != 0) {
            ConversationItem kept = null;
            for (int i = conversations.size() - 1; i >= 0; i--) {
                ConversationItem c = conversations.get(i);
                if (c == null) continue;
                if (c.getOtherUserId() != otherUserId) continue;
                // Walking from the end makes the last occurrence the kept entry; removing index i
                // while counting down does not disturb earlier indices.
                if (kept == null) { kept = c; continue; }

                kept.setUnreadCount(Math.max(kept.getUnreadCount(), c.getUnreadCount()));
                if (safeCompare(c.getLastMessageTs(), kept.getLastMessageTs()) > 0) {
                    kept.setLastMessageTs(c.getLastMessageTs());
                    kept.setLastMessageText(c.getLastMessageText());
                    kept.setLastMessageSenderId(c.getLastMessageSenderId());
                }
                if (kept.getConvId() == 0 && c.getConvId() != 0) kept.setConvId(c.getConvId());
                conversations.remove(i);
            }
        }
        ConversationItem target = null; int idx = -1;
        for (int i = 0; i < conversations.size(); i++) {
            ConversationItem c = conversations.get(i);
            if ((convId != 0 && c.getConvId() == convId) || (otherUserId != 0 && c.getOtherUserId() == otherUserId)) {
                target = c; idx = i; break;
            }
        }
        if (target == null) {
            if (otherUserId == 0) return;
            if (otherName == null || otherName.isEmpty()) return;
            target = new ConversationItem();
            target.setConvId(convId);
            target.setOtherUserId(otherUserId);
            target.setOtherName(otherName);
            target.setOtherDiscriminator(otherDiscriminator);
            // A new entry starts at the delta clamped to zero, so a negative delta never gives
            // negative unread.
            target.setUnreadCount(Math.max(0, unreadDelta));
        } else {
            conversations.remove(idx);

            if (convId != 0 && target.getConvId() == 0) target.setConvId(convId);
            if (otherUserId != 0 && target.getOtherUserId() == 0) target.setOtherUserId(otherUserId);
            if (otherName != null && !otherName.isEmpty()) target.setOtherName(otherName);
            if (otherDiscriminator != 0) target.setOtherDiscriminator(otherDiscriminator);

            // Unread is shifted by the delta and clamped; e.g. 3 with a delta of -5 becomes 0.
            target.setUnreadCount(Math.max(0, target.getUnreadCount() + unreadDelta));
        }
        if (lastText != null) target.setLastMessageText(lastText);
        if (lastTs != null) target.setLastMessageTs(lastTs);
        if (lastSenderId != 0L) target.setLastMessageSenderId(lastSenderId);
        conversations.add(0, target);
        sortConversations();

        // The open chat just received its server conversation id; reload it.
        if (inChat && otherUserId != 0 && otherUserId == currentOtherUserId && convId != 0 && currentConvId != convId) {
            // The id is stored before loadChatMessages runs, because the loader captures
            // currentConvId when it starts.
            currentConvId = convId;
            loadChatMessages();
        }
    }

    /**
     * Only the first matching entry is cleared.
     */
    public synchronized void clearUnreadFor(long convId, long otherUserId) {
        for (ConversationItem c : conversations) {
            if ((convId != 0 && c.getConvId() == convId) || (otherUserId != 0 && c.getOtherUserId() == otherUserId)) { c.setUnreadCount(0); return; }
        }
    }

    /**
     * Trims the text, drops empty input, cuts it to 500 characters and ignores submits within 200
     * ms of the last accepted one. It then inserts an optimistic message, updates the preview with
     * unread delta 0, clears the input, pins to the bottom and hands the text to the listener.
     */
    private void submitInput() {
        String raw = chatInput.getText();
        if (raw == null) return;
        String text = raw.trim();
        if (text.isEmpty()) return;
        if (text.length() > 500) text = text.substring(0, 500);

        long now = System.currentTimeMillis();
        if (now - lastSendTs < MIN_SEND_INTERVAL_MS) return;
        // The send time is recorded before the recipient check, so a submit with no recipient
        // still starts the 200 ms window.
        lastSendTs = now;
        if (currentOtherUserId == 0) return;

        String clientMsgId = UUID.randomUUID().toString();

        // With no server id and a fresh client id, this counts as pending, sorts last and is later
        // replaced by the server copy.
        MessageItem optimistic = new MessageItem();
        optimistic.setSenderId(myUserId);
        optimistic.setText(text);
        optimistic.setClientMsgId(clientMsgId);
        optimistic.setTs(isoNow());
        ingestMessage(optimistic);

        upsertConversationPreview(currentConvId, currentOtherUserId, currentOtherName, currentOtherDiscriminator, text, 0, optimistic.getTs(), myUserId);
        chatInput.clear();
        chatScrollPx = 0;
        chatAutoScroll = true;

        if (listener != null) {
            listener.onSendMessage(currentOtherUserId, text, clientMsgId);
        }
    }

    public long getMyUserId() { return myUserId; }
    public boolean isInChat() { return inChat; }
    public void setInChat(boolean inChat) { this.inChat = inChat; }
    public void setListener(MessagesListener listener) { this.listener = listener; }
    public long getCurrentConvId() { return currentConvId; }
    public long getCurrentOtherUserId() { return currentOtherUserId; }
    public String getCurrentOtherName() { return currentOtherName; }
    public int getCurrentOtherDiscriminator() { return currentOtherDiscriminator; }
    /**
     * Returns the backing list itself, not a copy.
     */
    public List<ConversationItem> getConversations() { return conversations; }
    public List<MessageItem> getChatMessages() { return chatMessages; }

    /**
     * Replaces the list and sorts it newest-first.
     */
    public void setConversations(List<ConversationItem> convs) {
        conversations.clear();
        if (convs != null) conversations.addAll(convs);
        sortConversations();
    }

    public void setChatMessages(List<MessageItem> msgs) {
        chatMessages.clear();
        if (msgs != null) chatMessages.addAll(msgs);
        sortChat();
    }

    /**
     * Removes every entry for the user; if their chat is open, clears all chat state and fires
     * onBack. Returns true when either removal or closing happened.
     */
    public boolean removeConversationByUser(long otherUserId) {
        if (otherUserId == 0) return false;
        boolean changed = false;
        for (int i = conversations.size() - 1; i >= 0; i--) {
            ConversationItem c = conversations.get(i);
            if (c.getOtherUserId() == otherUserId) {
                conversations.remove(i);
                changed = true;
            }
        }
        if (inChat && currentOtherUserId == otherUserId) {
            inChat = false;
            currentConvId = 0;
            currentOtherUserId = 0;
            currentOtherName = "";
            currentOtherDiscriminator = 0;
            chatMessages.clear();
            chatNextCursor = null;
            if (listener != null) listener.onBack();
            changed = true;
        }
        return changed;
    }

    public boolean isChatOpenWith(long otherUserId, long convId) {
        if (!inChat) return false;
        // A match by conversation id or by user is enough.
        if (convId != 0 && currentConvId == convId) return true;
        if (otherUserId != 0 && currentOtherUserId == otherUserId) return true;
        return false;
    }

    /**
     * Only leaves chat mode; messages, cursor and current ids remain until the next open or leave.
     */
    public synchronized void notifyChatBackgrounded() {
        if (inChat) inChat = false;
    }

    /**
     * Example order: server messages at "…10:00Z" and "…10:05Z", then a pending one at "…09:00Z",
     * which sorts last despite its earlier time; equal timestamps fall back to ascending id.
     */
    private void sortChat() {
        Collections.sort(chatMessages, new Comparator<MessageItem>() {
            @Override public int compare(MessageItem a, MessageItem b) {
                // Pending (unsent) messages always go last.
                boolean ap = isPending(a), bp = isPending(b);
                if (ap != bp) return ap ? 1 : -1;
                String ta = a == null || a.getTs() == null ? "" : a.getTs();
                String tb = b == null || b.getTs() == null ? "" : b.getTs();
                int cmp = ta.compareTo(tb);
                if (cmp != 0) return cmp;
                return Long.compare(a == null ? 0 : a.getId(), b == null ? 0 : b.getId());
            }
        });
    }

    /**
     * Pending means no server id yet but a non-empty client id.
     */
    private static boolean isPending(MessageItem m) {
        return m != null && m.getId() == 0 && m.getClientMsgId() != null && !m.getClientMsgId().isEmpty();
    }
    /**
     * Counts '\n' characters; null or empty gives 0.
     */
    private static int countNewlines(String s) {
        if (s == null || s.isEmpty()) return 0;
        int n = 0;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) == '\n') n++;
        return n;
    }

    /**
     * Only pending copies (id 0) with the client id are removed, so an already confirmed message
     * stays.
     */
    public synchronized boolean removeByClientMsgId(String clientMsgId) {
        if (clientMsgId == null || clientMsgId.isEmpty()) return false;
        boolean removed = false;
        for (int i = chatMessages.size() - 1; i >= 0; i--) {
            MessageItem m = chatMessages.get(i);
            if (m != null && clientMsgId.equals(m.getClientMsgId()) && m.getId() == 0) {
                chatMessages.remove(i);
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Newest timestamp first; null counts as empty and sinks to the end. Collections.sort is
     * stable, so ties keep their current order.
     */
    private void sortConversations() {
        Collections.sort(conversations, new Comparator<ConversationItem>() {
            @Override public int compare(ConversationItem a, ConversationItem b) {
                String ta = a.getLastMessageTs() == null ? "" : a.getLastMessageTs();
                String tb = b.getLastMessageTs() == null ? "" : b.getLastMessageTs();
                return tb.compareTo(ta);
            }
        });
    }

    /**
     * Splits on newlines with limit -1 so trailing blank lines survive, then fills each line
     * greedily with space-separated words; runs of spaces collapse. E.g. with maxW 30, "hello
     * world" gives "hello" and "world", since safeMeasure counts at least 6 px per character. The
     * result is never empty.
     */
    private List<String> wrapText(UiCanvas canvas, String text, int maxW) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        String[] paragraphs = text.split("\n", -1);
        for (String para : paragraphs) {
            if (para.isEmpty()) { out.add(""); continue; }
            String[] words = para.split(" ");
            StringBuilder cur = new StringBuilder();
            for (String w : words) {
                if (w.isEmpty()) continue;
                String candidate = cur.length() == 0 ? w : (cur + " " + w);
                if (safeMeasure(canvas, candidate) <= maxW) {
                    cur.setLength(0);
                    cur.append(candidate);
                } else {
                    if (cur.length() > 0) { out.add(cur.toString()); cur.setLength(0); }
                    // A word wider than a full line is cut into the longest prefixes that fit,
                    // found by shrinking the cut one character at a time.
                    if (safeMeasure(canvas, w) > maxW) {
                        // Hard-break words that do not fit on a line by themselves.
                        String remainder = w;
                        while (!remainder.isEmpty()) {
                            int cut = remainder.length();
                            while (cut > 0 && safeMeasure(canvas, remainder.substring(0, cut)) > maxW) cut--;
                            // Forcing at least one character per piece guarantees progress even
                            // when a single character is wider than maxW.
                            if (cut <= 0) cut = 1;
                            out.add(remainder.substring(0, cut));
                            remainder = remainder.substring(cut);
                        }
                    } else {
                        cur.append(w);
                    }
                }
            }
            if (cur.length() > 0) out.add(cur.toString());
        }
        if (out.isEmpty()) out.add("");
        return out;
    }

    /**
     * Keeps only the text after the last newline, then binary-searches for the smallest start
     * index whose suffix fits; e.g. if only the last 10 characters of a 40-character line fit, it
     * returns them.
     */
    private static String visibleTail(UiCanvas canvas, String s, int maxW) {
        if (s == null || s.isEmpty()) return "";
        int nl = s.lastIndexOf('\n');
        String line = nl >= 0 ? s.substring(nl + 1) : s;
        if (canvas.measureTextWidth(line) <= maxW) return line;
        int lo = 0, hi = line.length();
        while (lo < hi) {
            int mid = (lo + hi) / 2;
            String suffix = line.substring(mid);
            if (canvas.measureTextWidth(suffix) <= maxW) hi = mid; else lo = mid + 1;
        }
        return line.substring(Math.min(lo, line.length()));
    }

    // Never reports less than 6px per character, so wrapping stays safe if the canvas underestimates.
    private static int safeMeasure(UiCanvas canvas, String s) {
        if (s == null || s.isEmpty()) return 0;
        int w = canvas != null ? canvas.measureTextWidth(s) : 0;
        // Example: "abc" measured at 12 px is reported as 18.
        return Math.max(w, s.length() * 6);
    }

    /**
     * Drops characters from the end until prefix plus "..." fits; if nothing fits, returns "..."
     * alone.
     */
    private String truncateToWidth(UiCanvas canvas, String text, int maxW) {
        if (text == null) return "";
        if (safeMeasure(canvas, text) <= maxW) return text;
        String ell = "...";
        int ellW = safeMeasure(canvas, ell);
        int cut = text.length();
        while (cut > 0 && safeMeasure(canvas, text.substring(0, cut)) + ellW > maxW) cut--;
        return cut <= 0 ? ell : text.substring(0, cut) + ell;
    }

    /**
     * Newlines and carriage returns become spaces so a multi-line message previews on one row.
     */
    private String oneLine(String s) {
        if (s == null) return "";
        return s.replace('\n', ' ').replace('\r', ' ').trim();
    }

    private String initialFor(String name) {
        if (name == null || name.isEmpty()) return "?";
        // Uses the first code point, so a character outside the basic plane is kept whole instead
        // of split into half a surrogate pair.
        int cp = name.codePointAt(0);
        return new String(Character.toChars(Character.toUpperCase(cp)));
    }

    private int compatColorForRing(String code) {
        // Empty and unknown codes share the neutral grey ring.
        if (code == null || code.isEmpty()) return 0xFF555555;
        switch (code) {
            case "GREEN": return 0xFF66BB6A;
            case "LOADER_VERSION_DIFFERS": return 0xFFFFA726;
            case "TEAL_VERSIONS_DIFFER": return 0xFF009688;
            case "CYAN_MODS_DIFFER": return 0xFF26C6DA;
            case "YELLOW": return 0xFFFFD54F;
            case "RED": return 0xFFEF5350;
            default: return 0xFF555555;
        }
    }

    private int avatarColor(long userId, String name) {
        int[] palette = new int[] {
                0xFF5E81AC, 0xFF81A1C1, 0xFFA3BE8C, 0xFFD08770,
                0xFFB48EAD, 0xFFBF616A, 0xFFEBCB8B, 0xFF88C0D0
        };
        // The low 31 bits of the user id pick a palette entry, so a user keeps the same colour;
        // e.g. id 13 gives index 5. Only an id whose low bits are zero falls back to a hash of the
        // name.
        int hash = (int)(userId & 0x7FFFFFFF);
        if (hash == 0 && name != null) {
            for (int i = 0; i < name.length(); i++) hash = 31 * hash + name.charAt(i);
            hash &= 0x7FFFFFFF;
        }
        return palette[hash % palette.length];
    }

    private String formatHHmm(String ts) {
        // Shows the time in the device's default time zone; any parse failure gives an empty
        // string.
        if (ts == null || ts.length() < 16) return "";
        try {
            long epochMs = parseIsoUtcToEpochMs(ts);
            if (epochMs < 0) return "";
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(epochMs);
            return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        } catch (Exception e) { return ""; }
    }

    /**
     * Floors both epoch times to whole minutes; e.g. 12:00:59 and 12:01:00 are one second apart
     * but fall in different buckets.
     */
    private boolean sameMinuteBucket(String a, String b) {
        if (a == null || b == null) return false;
        long ea = parseIsoUtcToEpochMs(a);
        long eb = parseIsoUtcToEpochMs(b);
        if (ea < 0 || eb < 0) return false;
        return ea / 60000L == eb / 60000L;
    }

    // Parses "yyyy-MM-ddTHH:mm[:ss][.fff][Z|±HH:mm]"; returns -1 on failure.
    private long parseIsoUtcToEpochMs(String ts) {
        // Fields are read at fixed positions, so the string must start with the full date and the
        // hours and minutes.
        if (ts == null || ts.length() < 16) return -1;
        try {
            int year = Integer.parseInt(ts.substring(0, 4));
            int month = Integer.parseInt(ts.substring(5, 7));
            int day = Integer.parseInt(ts.substring(8, 10));
            int hour = Integer.parseInt(ts.substring(11, 13));
            int minute = Integer.parseInt(ts.substring(14, 16));
            int second = 0;
            int msFrac = 0;
            int offsetSec = 0;
            int pos = 16;
            if (pos < ts.length() && ts.charAt(pos) == ':') {
                second = Integer.parseInt(ts.substring(pos + 1, pos + 3));
                pos += 3;
            }
            if (pos < ts.length() && ts.charAt(pos) == '.') {
                int frEnd = pos + 1;
                while (frEnd < ts.length() && Character.isDigit(ts.charAt(frEnd))) frEnd++;
                String frac = ts.substring(pos + 1, frEnd);
                // The fraction is cut or padded to milliseconds; e.g. ".5" becomes 500 and
                // ".123456" becomes 123.
                if (frac.length() > 3) frac = frac.substring(0, 3);
                while (frac.length() < 3) frac = frac + "0";
                msFrac = Integer.parseInt(frac);
                pos = frEnd;
            }
            if (pos < ts.length()) {
                char c = ts.charAt(pos);
                if (c == 'Z' || c == 'z') {
                    offsetSec = 0;
                } else if ((c == '+' || c == '-') && pos + 5 < ts.length()) {
                    int sign = c == '+' ? 1 : -1;
                    int oh = Integer.parseInt(ts.substring(pos + 1, pos + 3));
                    int om = Integer.parseInt(ts.substring(pos + 4, pos + 6));
                    offsetSec = sign * (oh * 3600 + om * 60);
                }
            }

            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // clear() zeroes the milliseconds and other fields before setting; the month is
            // zero-based.
            c.clear();
            c.set(year, month - 1, day, hour, minute, second);
            long utcMs = c.getTimeInMillis() + msFrac;

            return utcMs - offsetSec * 1000L;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Produces second precision with a Z suffix, the form the parser reads back, so local
     * timestamps compare and bucket like server ones.
     */
    private String isoNow() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        return String.format("%04d-%02d-%02dT%02d:%02d:%02dZ",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }
}
