package com.telnemex.core.ui.screen;

import com.telnemex.core.bridge.InputEvent;
import com.telnemex.core.bridge.MouseState;
import com.telnemex.core.bridge.UiCanvas;
import com.telnemex.core.network.HttpClient;
import com.telnemex.core.ui.animation.Easing;
import com.telnemex.core.ui.widget.ButtonStyle;
import com.telnemex.core.ui.widget.Widget;
import com.telnemex.protocol.dto.NewsItem;
import com.telnemex.protocol.dto.NewsListResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Screen showing paginated news list.
 * Each news item has a hero image top-half (16:9) and a headline below.
 * Vote counters (likes/dislikes) are rendered as small colored chips.
 */
public class NewsScreen extends Widget {

    public interface NewsListener {
        void onVote(long newsId, int vote);
        void onPrevPage();
        void onNextPage();
        void onOpenLink(String url);
    }

    private final HttpClient httpClient;
    private NewsListener listener;
    /**
     * Volatile because loadPage replaces the list from a background thread while render and input
     * read it.
     */
    private volatile List<NewsItem> newsItems = new CopyOnWriteArrayList<NewsItem>();
    private volatile int currentPage = 0;
    private long myUserId;
    private final List<String> pageCursors = new ArrayList<String>();
    private volatile boolean loading = false;

    private static final int CARD_GAP = 8;
    /** Hard cap on the rendered card width — feed items max out at this width and stay centered. */
    private static final int CARD_VISUAL_W_MAX = 320;
    /** Auto-refresh interval for the first page — when the user sits on page 0,
     *  pull new items every minute so freshly-published news shows up without
     *  forcing a tab switch or pagination cycle. */
    private static final long AUTO_REFRESH_MS = 60_000L;
    /**
     * 0 means the auto-refresh timer is not yet armed.
     */
    private volatile long lastAutoRefreshAt = 0;

    // Pagination button rects (updated during render)
    private int prevBtnX, prevBtnY, prevBtnW;
    private int nextBtnX, nextBtnY, nextBtnW;
    /**
     * The pagination bar height. Together with pad it is always reserved at the bottom of the list
     * viewport.
     */
    private int navH = 18;

    // Vertical scroll inside the news list (mouse wheel)
    private int newsScrollPx = 0;
    private int newsContentH = 0;
    private int newsViewportH = 0;

    // Sticky drag state for the news scrollbar thumb — once the user grabs the
    // thumb, we keep updating scroll from the thumb top Y even if the cursor
    // wanders away horizontally.
    private boolean newsDraggingThumb = false;
    private int newsDragGrabOffset = 0;
    private int newsScrollbarX = 0, newsThumbY = 0, newsThumbH = 0;

    // Per-card like/dislike and body rects (populated during render)
    private int[] likeX = new int[32], likeY = new int[32], likeW = new int[32], likeH = new int[32];
    /**
     * The capacity of 32 also caps how many cards render() lays out and onInput() hit-tests.
     */
    private int[] dislikeX = new int[32], dislikeY = new int[32], dislikeW = new int[32], dislikeH = new int[32];
    private int[] cardBoxX = new int[32], cardBoxY = new int[32], cardBoxW = new int[32], cardBoxH = new int[32];

    // Detail modal — opened when the user clicks an item
    private NewsItem detailItem = null;
    private long detailShownAtMs;
    private static final long DETAIL_FADE_IN_MS = 160;
    private int detailCloseX, detailCloseY, detailCloseSize;
    private int detailLikeX, detailLikeY, detailLikeW, detailLikeH;
    private int detailDislikeX, detailDislikeY, detailDislikeW, detailDislikeH;
    private int detailLinkX, detailLinkY, detailLinkW, detailLinkH;
    // Vertical scrolling inside the detail card (long bodies overflow at the bottom)
    private int detailScrollPx = 0;
    private int detailContentH = 0;
    private int detailViewportH = 0;
    // Detail-card vertical scrollbar — populated during render, hit-tested in onInput()
    private int detailBarX = 0, detailBarW = 0, detailBarY = 0, detailBarH = 0;
    private int detailThumbY = 0, detailThumbH = 0;
    private boolean detailDraggingThumb = false;
    private int detailDragGrabOffset = 0;

    public NewsScreen(HttpClient httpClient, long myUserId) {
        this.httpClient = httpClient;
        this.myUserId = myUserId;
    }

    public void setMyUserId(long userId) { this.myUserId = userId; }

    @Override
    public void render(UiCanvas canvas) {
        if (!visible) return;
        final int pad = 8;
        final int radius = 3;

        // Auto-refresh first page every minute when the user sits there.
        maybeAutoRefresh();

        if (newsItems.isEmpty()) {
            final int iconSizeBig = 24;
            int emptyIconY = y + height / 2 - iconSizeBig - 6;
            canvas.drawIcon("news", x + (width - iconSizeBig) / 2, emptyIconY, iconSizeBig, -5592406);
            String emptyMsg = "Пока что здесь пусто, но скоро всё изменится!";
            int tw = canvas.measureTextWidth(emptyMsg);
            canvas.drawText(emptyMsg, x + (width - tw) / 2, y + height / 2 + 6, -5592406);
            return;
        }

        final int textH = canvas.measureTextHeight();
        final int iconSize = 8;

        // The nav height is reserved even when the pagination bar is hidden, so the list viewport
        // does not change size between pages.
        final int navReserve = navH + pad;

        int availH = height - navReserve;
        this.newsViewportH = availH;

        // Compose card with image, title, content preview, votes.
        // Visual width is capped to CARD_VISUAL_W_MAX and centered inside the
        // available list area — wider feeds keep clean reading columns instead
        // of stretching headlines across the whole window.
        int cardW = width - pad * 2;
        int cardVisualW = Math.min(cardW, CARD_VISUAL_W_MAX);
        // Hero image takes 16:9 of the inner width so it stays inside the card padding
        int heroH = (cardVisualW - 8) * 9 / 16;
        int titleH = textH + 4;
        int summaryLineH = textH + 2;
        int summaryH = summaryLineH;
        // Compact footer: one row that holds both date and vote pills. Equal vertical
        // padding around the votes so they look centered, not pinned to the bottom.
        int footerH = textH + 8;
        int innerTopPad = 5;
        int innerBottomPad = 5;
        int gapHeroTitle = 5;
        int gapTitleSummary = 2;
        int gapSummaryFooter = 5;
        // Example with textH 9: 5 + 175 + 5 + 13 + 2 + 11 + 5 + 17 + 5 = 238 px per card.
        int cardH = innerTopPad + heroH + gapHeroTitle + titleH + gapTitleSummary
                + summaryH + gapSummaryFooter + footerH + innerBottomPad;

        // Cards past the capacity of the hit-rect arrays (32) are neither counted in the content
        // height, drawn nor clickable.
        int cardsCount = Math.min(newsItems.size(), likeX.length);
        // Example: 5 cards of height 238 with CARD_GAP 8 give 5*238 + 4*8 = 1222 px. Zero cards
        // give 0.
        newsContentH = (cardsCount > 0) ? cardsCount * cardH + (cardsCount - 1) * CARD_GAP : 0;
        // The offset is re-clamped every frame, because a refresh can shrink the list below the
        // current scroll position.
        int maxScroll = Math.max(0, newsContentH - availH);
        if (newsScrollPx > maxScroll) newsScrollPx = maxScroll;
        if (newsScrollPx < 0) newsScrollPx = 0;

        // Clip the loop so off-screen cards don't render
        canvas.pushClip(x, y, width, availH);
        int cy = y - newsScrollPx;

        // Initialize click rects to -1 (off-screen) for invisible cards
        for (int i = 0; i < likeX.length; i++) { likeX[i] = -1; dislikeX[i] = -1; cardBoxW[i] = 0; }

        final List<NewsItem> items = newsItems;
        for (int i = 0; i < items.size() && i < likeX.length; i++) {
            // Cull fully-offscreen cards to save work
            if (cy + cardH < y || cy > y + availH) {
                cy += cardH + CARD_GAP;
                continue;
            }

            NewsItem item = items.get(i);
            // Center the card horizontally inside the available list area.
            int cardX = x + pad + (cardW - cardVisualW) / 2;
            int cardDrawW = cardVisualW;
            boolean hovered = MouseState.isInside(cardX, cy, cardDrawW, cardH);

            canvas.drawShadow(cardX, cy, cardDrawW, cardH, 2);
            canvas.drawRoundedRect(cardX, cy, cardDrawW, cardH, radius, -12829636);
            canvas.drawFrame(cardX, cy, cardDrawW, cardH,
                    hovered ? -14235942 : -11184811, 1);

            // Hero image — 16:9 of the inner width, inset by 4 px from the card edges
            // so the cover doesn't touch the rounded border.
            int heroHPad = 4;
            int heroDrawW = cardDrawW - heroHPad * 2;
            int heroDrawH = heroH;
            int heroX = cardX + (cardDrawW - heroDrawW) / 2;
            int heroY = cy + innerTopPad;
            String imgUrl = item.getImageUrl();
            canvas.drawRect(heroX, heroY, heroDrawW, heroDrawH, -12171706); // theme-neutral header tile
            if (imgUrl != null && !imgUrl.isEmpty() && httpClient != null) {
                canvas.drawImage(httpClient.resolveUrl(imgUrl), heroX, heroY, heroDrawW, heroDrawH);
            }
            canvas.drawFrame(heroX, heroY, heroDrawW, heroDrawH, -11184811, 1);

            // "Open" chevron — bottom-right corner of the hero, highlighted on hover.
            int heroBtnSize = 14;
            int heroBtnX = heroX + heroDrawW - heroBtnSize - 4;
            int heroBtnY = heroY + heroDrawH - heroBtnSize - 4;
            canvas.drawRoundedRect(heroBtnX, heroBtnY, heroBtnSize, heroBtnSize, heroBtnSize / 2,
                    hovered ? -14235942 : -12829636);
            canvas.drawFrame(heroBtnX, heroBtnY, heroBtnSize, heroBtnSize, -14235942, 1);
            int chevIconSize = 8;
            canvas.drawIcon("arrow_right",
                    heroBtnX + (heroBtnSize - chevIconSize) / 2,
                    heroBtnY + (heroBtnSize - chevIconSize) / 2,
                    chevIconSize,
                    hovered ? -16111058 : -14235942);

            // Title
            int textX = cardX + innerTopPad;
            int textMaxW = cardDrawW - innerTopPad * 2;
            int titleY = heroY + heroDrawH + gapHeroTitle;
            if (item.getTitle() != null) {
                String t = fit(canvas, item.getTitle(), textMaxW);
                canvas.drawText(t, textX, titleY, hovered ? -14235942 : -1);
            }

            // Content/summary preview — one line, ellipsized when it doesn't fit.
            int summaryY = titleY + titleH + gapTitleSummary;
            String teaser = teaserText(item);
            if (teaser != null && !teaser.isEmpty()) {
                String[] lines = wrap(canvas, teaser, textMaxW, 1);
                if (lines.length > 0) {
                    canvas.drawText(lines[0], textX, summaryY, -5592406);
                }
            }

            // ── Single footer row: date on the left, vote pills on the right ──
            int footerY = cy + cardH - footerH - innerBottomPad / 2;
            String dateStr = formatDate(item.getCreatedAt());
            if (dateStr != null) {
                canvas.drawText(dateStr, textX, footerY + (footerH - textH) / 2, -5592406);
            }

            boolean votedUp = item.getMyVote() != null && item.getMyVote() == 1;
            boolean votedDown = item.getMyVote() != null && item.getMyVote() == -1;

            // Vote pills sit on the right, sized to fit inline.
            int votePillH = footerH;
            String likeLbl = "Нравится " + item.getLikes();
            String dwLbl = "Не нравится " + item.getDislikes();
            int likePillW = canvas.measureTextWidth(likeLbl) + 14;
            int dwPillW = canvas.measureTextWidth(dwLbl) + 14;
            // The dislike pill is flush with the card's right inner edge, and the like pill sits 6
            // px to its left. Both widths follow the live counter text.
            int dwPillX = cardX + cardDrawW - innerTopPad - dwPillW;
            int likePillX = dwPillX - 6 - likePillW;

            // Like button
            int c = -10044566;
            drawVotePill(canvas, likeLbl, likePillX, footerY, likePillW, votePillH, votedUp, c);
            likeX[i] = likePillX; likeY[i] = footerY; likeW[i] = likePillW; likeH[i] = votePillH;

            // Dislike button
            c = -1092784;
            drawVotePill(canvas, dwLbl, dwPillX, footerY, dwPillW, votePillH, votedDown, c);
            dislikeX[i] = dwPillX; dislikeY[i] = footerY; dislikeW[i] = dwPillW; dislikeH[i] = votePillH;

            // Card box hit-rect (clipped to viewport so off-screen portions don't capture clicks)
            int visibleTop = Math.max(cy, y);
            int visibleBottom = Math.min(cy + cardH, y + availH);
            if (visibleBottom > visibleTop) {
                cardBoxX[i] = cardX; cardBoxY[i] = visibleTop; cardBoxW[i] = cardDrawW; cardBoxH[i] = visibleBottom - visibleTop;
            } else {
                cardBoxW[i] = 0;
            }

            cy += cardH + CARD_GAP;
        }

        canvas.popClip();

        // Scrollbar overlay on the right edge of the news list
        if (newsContentH > availH) {
            int scrollTrackH = availH;
            // The thumb is proportional to the visible fraction and never shorter than 8 px.
            // Example: viewport 300, content 1222 gives 300*300/1222 = 73.
            newsThumbH = Math.max(8, availH * availH / newsContentH);
            float ratio = maxScroll > 0 ? (float) newsScrollPx / maxScroll : 0f;
            // The thumb travels over the track minus its own height, so at maxScroll its bottom
            // meets the track bottom.
            newsThumbY = y + (int) (ratio * (scrollTrackH - newsThumbH));
            newsScrollbarX = x + width - 4;
            canvas.drawRect(newsScrollbarX, y, 4, scrollTrackH, -11184811);
            canvas.drawRect(newsScrollbarX, newsThumbY, 4, newsThumbH, -5592406);
        } else {
            newsThumbH = 0;
        }

        // ── Bottom pagination bar (hide when both buttons would be disabled) ──
        boolean hasNext = hasNextPage();
        boolean hasPrev = currentPage > 0;
        // With no page to move to, the bar is not drawn and its rects are zeroed. The detail
        // overlay must still be drawn before this early return.
        if (!hasPrev && !hasNext) {
            prevBtnW = 0; prevBtnY = 0; prevBtnX = 0;
            nextBtnW = 0; nextBtnY = 0; nextBtnX = 0;
            // Detail card overlay still drawn on top
            if (detailItem != null) renderDetailCard(canvas, textH, iconSize);
            return;
        }
        int navY = y + height - navH;

        String prevLabel = "Назад";
        String nextLabel = "Вперёд";
        prevBtnW = canvas.measureTextWidth(prevLabel) + iconSize + 14;
        int nextBtnWidth = canvas.measureTextWidth(nextLabel) + iconSize + 14;
        String pageLabel = "стр. " + (currentPage + 1);
        int pageLabelW = canvas.measureTextWidth(pageLabel);
        int totalNavW = prevBtnW + 10 + pageLabelW + 10 + nextBtnWidth;
        int navStartX = x + (width - totalNavW) / 2;

        prevBtnX = navStartX;
        prevBtnY = navY;
        int prevBg = hasPrev ? -12829636 : -11184811;
        int prevFg = hasPrev ? -1 : -10066330;
        if (hasPrev) {
            ButtonStyle.drawBackground(canvas, prevBtnX, navY, prevBtnW, navH, prevBg, 0L);
            canvas.drawIcon("arrow_left", prevBtnX + 4, navY + (navH - iconSize) / 2, iconSize, prevFg);
            canvas.drawText(prevLabel, prevBtnX + iconSize + 8, navY + (navH - textH) / 2, prevFg);
        } else {
            canvas.drawRoundedRect(prevBtnX, navY, prevBtnW, navH, radius, prevBg);
            canvas.drawIcon("arrow_left", prevBtnX + 4, navY + (navH - iconSize) / 2, iconSize, prevFg);
            canvas.drawText(prevLabel, prevBtnX + iconSize + 8, navY + (navH - textH) / 2, prevFg);
        }

        int pageX = prevBtnX + prevBtnW + 10;
        canvas.drawText(pageLabel, pageX, navY + (navH - textH) / 2, -5592406);

        nextBtnX = pageX + pageLabelW + 10;
        nextBtnY = navY;
        nextBtnW = nextBtnWidth;
        int nextBg = hasNext ? -12829636 : -11184811;
        int nextFg = hasNext ? -1 : -10066330;
        if (hasNext) {
            ButtonStyle.drawBackground(canvas, nextBtnX, navY, nextBtnW, navH, nextBg, 0L);
        } else {
            canvas.drawRoundedRect(nextBtnX, navY, nextBtnW, navH, radius, nextBg);
        }
        canvas.drawText(nextLabel, nextBtnX + 6, navY + (navH - textH) / 2, nextFg);
        canvas.drawIcon("arrow_right", nextBtnX + nextBtnW - iconSize - 4, navY + (navH - iconSize) / 2, iconSize, nextFg);

        // Detail card overlay (drawn last so it sits above everything)
        if (detailItem != null) renderDetailCard(canvas, textH, iconSize);
    }

    private void renderDetailCard(UiCanvas canvas, int textH, int iconSize) {
        final int radius = 3;

        // Background behind the modal
        canvas.drawRect(x, y, width, height, -13948117);

        // Card max size — slightly wider than the feed cards (320) so long headlines fit.
        final int modalVisualW = 360;
        // The card is at most 360 px wide and keeps 20 px of margin on each side in narrow
        // windows.
        int modalMaxW = Math.min(width - 40, modalVisualW);
        int modalMaxH = height - 4;
        int modalX = x + (width - modalMaxW) / 2;
        int modalY = y + (height - modalMaxH) / 2;

        // Fade the card and its border in after the modal opens.
        float fade = Easing.fadeProgress(
                System.currentTimeMillis() - detailShownAtMs, DETAIL_FADE_IN_MS);
        canvas.drawRoundedRect(modalX, modalY, modalMaxW, modalMaxH, radius,
                Easing.fadeAlpha(-12829636, fade));
        canvas.drawFrame(modalX, modalY, modalMaxW, modalMaxH,
                Easing.fadeAlpha(-14235942, fade), 1);

        // Close button — compact 12×12 in the top-right corner
        detailCloseSize = 12;
        detailCloseX = modalX + modalMaxW - detailCloseSize - 4;
        detailCloseY = modalY + 4;

        // ── Body region (title + image + content) sized against available space,
        //    rendered into a clipped scroll buffer. The votes row is drawn AFTER the
        //    body region as a separate fixed element so it never gets cut off. ──────
        int padInner = 10;
        int contentX = modalX + padInner;
        int contentW = modalMaxW - padInner * 2;

        // Reserve fixed space at the bottom for the votes row (single line + padding)
        int voteRowH = textH + 20; // pill height (textH+10) + 10 inner padding total
        int bottomReserve = voteRowH + padInner;
        int viewportY = modalY + padInner;
        int viewportBottomY = modalY + modalMaxH - bottomReserve;
        int viewportH = viewportBottomY - viewportY;
        detailViewportH = viewportH;

        canvas.pushClip(contentX, viewportY, contentW, viewportH);

        // With a layout map, the slots are placed as percentages of the viewport and the content
        // does not scroll. Without one, everything flows top-down and scrolls.
        boolean hasLayout = detailItem.getLayout() != null && !detailItem.getLayout().isEmpty();
        if (hasLayout) {
            // Slot layout set per news item. No internal scrolling — slots are
            // absolutely positioned — so the modal scroller stays disabled for these news.
            int[] imgR = readSlot(detailItem, "image", contentX, viewportY, contentW, viewportH);
            int[] titleR = readSlot(detailItem, "title", contentX, viewportY, contentW, viewportH);
            int[] bodyR = readSlot(detailItem, "body", contentX, viewportY, contentW, viewportH);

            String imgUrlL = detailItem.getImageUrl();
            if (imgR != null && imgR[2] > 0 && imgR[3] > 0
                    && imgUrlL != null && !imgUrlL.isEmpty() && httpClient != null) {
                canvas.drawImage(httpClient.resolveUrl(imgUrlL), imgR[0], imgR[1], imgR[2], imgR[3]);
            }
            if (titleR != null && titleR[2] > 0 && titleR[3] > 0 && detailItem.getTitle() != null) {
                // The line budget comes from the slot height. Example: a 60 px slot with textH 9
                // fits 60 / 11 = 5 lines, and at least 1 is always allowed.
                int maxLines = Math.max(1, titleR[3] / (textH + 2));
                String[] titleLines = wrap(canvas, detailItem.getTitle(), titleR[2], maxLines);
                int ty = titleR[1];
                for (String tl : titleLines) {
                    // Stops before a line whose bottom would cross the slot, even if wrap()
                    // returned more lines.
                    if (ty + textH > titleR[1] + titleR[3]) break; // hard-clip to slot bounds
                    canvas.drawText(tl, titleR[0], ty, -14235942);
                    ty += textH + 2;
                }
            }
            if (bodyR != null && bodyR[2] > 0 && bodyR[3] > 0 && detailItem.getBody() != null) {
                int maxLines = Math.max(1, bodyR[3] / (textH + 2));
                // In slot mode all whitespace, including newlines, collapses to single spaces, so
                // paragraphs run together into one wrapped block.
                String body = detailItem.getBody().replaceAll("\\s+", " ").trim();
                String[] lines = wrap(canvas, body, bodyR[2], maxLines);
                int by = bodyR[1];
                for (String ln : lines) {
                    if (by + textH > bodyR[1] + bodyR[3]) break;
                    canvas.drawText(ln, bodyR[0], by, -1);
                    by += textH + 2;
                }
            }
            // Content height is pinned to the viewport and scroll to 0, so the scrollbar stays
            // hidden and wheel input does nothing for slot layouts.
            detailContentH = viewportH;
            detailScrollPx = 0;
        } else {
            // ── Default flow layout with full text — scrollable when long ──
            int cursorY = viewportY - detailScrollPx;

            // Hero image (visual; 16:9 of inner card width)
            String imgUrl = detailItem.getImageUrl();
            if (imgUrl != null && !imgUrl.isEmpty() && httpClient != null) {
                // The image is at most 312 px wide (320 - 8), matching the hero width of a
                // full-size feed card, and keeps a 16:9 height.
                int imgW = Math.min(contentW, 320) - 8;
                int imgH = imgW * 9 / 16;
                int imgX = contentX + (contentW - imgW) / 2;
                canvas.drawRect(imgX, cursorY, imgW, imgH, -12171706);
                canvas.drawImage(httpClient.resolveUrl(imgUrl), imgX, cursorY, imgW, imgH);
                canvas.drawFrame(imgX, cursorY, imgW, imgH, -11184811, 1);
                cursorY += imgH + 8;
            }

            // Title — wraps up to 3 lines, full string
            if (detailItem.getTitle() != null) {
                String[] titleLines = wrap(canvas, detailItem.getTitle(), contentW, 3);
                for (String tl : titleLines) {
                    canvas.drawText(tl, contentX, cursorY, -14235942);
                    cursorY += textH + 2;
                }
                String dateLine = formatDate(detailItem.getCreatedAt());
                if (dateLine != null) {
                    canvas.drawText(dateLine, contentX, cursorY, -5592406);
                    cursorY += textH + 2;
                }
                canvas.drawRect(contentX, cursorY, contentW, 1, -11184811);
                cursorY += 6;
            }

            // Summary — full text in a muted color
            String summaryStr = detailItem.getSummary();
            if (summaryStr != null && !summaryStr.trim().isEmpty()) {
                String[] sumLines = wrapAll(canvas, summaryStr.trim(), contentW - 8);
                for (String ln : sumLines) {
                    canvas.drawText(ln, contentX, cursorY, -5592406);
                    cursorY += textH + 2;
                }
                cursorY += 6;
            }

            // Body — full text split on newlines; empty lines add half a line of spacing.
            int bodyW = contentW - 8;
            if (detailItem.getBody() != null) {
                String body = detailItem.getBody();
                String[] paragraphs = body.split("\n");
                for (String para : paragraphs) {
                    // Only an exactly empty line adds half-line spacing. A whitespace-only line
                    // goes through wrapAll instead.
                    if (para.isEmpty()) { cursorY += textH / 2; continue; }
                    String[] lines = wrapAll(canvas, para.trim(), bodyW);
                    for (String ln : lines) {
                        canvas.drawText(ln, contentX, cursorY, -1);
                        cursorY += textH + 2;
                    }
                    cursorY += 3;
                }
            }

            // Compute total content height — used both for the no-scroll short-circuit
            // (when content fits) and for sizing the scrollbar thumb when it doesn't.
            int contentBottom = cursorY + detailScrollPx;
            detailContentH = contentBottom - viewportY;
        }

        canvas.popClip();

        // ── Vertical scrollbar overlay (only when content overflows) ────────
        if (detailContentH > viewportH) {
            int barW = 5;
            int barX = contentX + contentW - barW;
            // Track behind the thumb so the scrollbar stays visible against the card bg
            canvas.drawRoundedRect(barX, viewportY, barW, viewportH, barW / 2, -12171706);
            // The thumb is at least 16 px. The floor of 1 on the divisor below keeps the offset
            // defined when maxScroll is 0.
            int thumbH = Math.max(16, viewportH * viewportH / detailContentH);
            int maxScroll = detailContentH - viewportH;
            int thumbOff = (viewportH - thumbH) * detailScrollPx / Math.max(1, maxScroll);
            canvas.drawRoundedRect(barX, viewportY + thumbOff, barW, thumbH, barW / 2, -14235942);
            // Remember hit-test geometry for onInput() (drag / click-to-jump / track click).
            detailBarX = barX;
            detailBarW = barW;
            detailBarY = viewportY;
            detailBarH = viewportH;
            detailThumbY = viewportY + thumbOff;
            detailThumbH = thumbH;
        } else {
            detailBarW = 0;
            detailThumbH = 0;
            // Clearing the drag flag ensures a drag cannot continue once the content stops
            // overflowing, for example after a refresh.
            detailDraggingThumb = false;
        }

        // ── Action row at the bottom of the card (always visible) ───────────
        int voteY = modalY + modalMaxH - voteRowH - padInner / 2;
        int pillH = textH + 10;
        boolean votedUp = detailItem.getMyVote() != null && detailItem.getMyVote() == 1;
        boolean votedDown = detailItem.getMyVote() != null && detailItem.getMyVote() == -1;

        // Build the cluster — "Нравится / Не нравится" + "Перейти »" (когда он
        // есть) — и центрируем по ширине модалки, чтобы он не прилипал к левому
        // краю.
        String likeLabel = "Нравится " + detailItem.getLikes();
        String dwLabel = "Не нравится " + detailItem.getDislikes();
        int likeButtonW = canvas.measureTextWidth(likeLabel) + 18;
        int dwButtonW = canvas.measureTextWidth(dwLabel) + 18;
        boolean hasLink = detailItem.getLinkUrl() != null && !detailItem.getLinkUrl().isEmpty();
        String linkLabel = "Перейти »";
        int linkLabelW = hasLink ? canvas.measureTextWidth(linkLabel) : 0;
        int linkButtonW = hasLink ? linkLabelW + 18 : 0;
        int votesBlockW = likeButtonW + 8 + dwButtonW;
        int rowTotalW = hasLink ? votesBlockW + 12 + linkButtonW : votesBlockW;
        // The whole like/dislike/link cluster is centred. Its width changes with the counters and
        // with whether a link exists.
        int startX = modalX + (modalMaxW - rowTotalW) / 2;

        // Like — primary green ONLY when voted; otherwise the outline keeps it muted.
        detailLikeX = startX; detailLikeY = voteY; detailLikeW = likeButtonW; detailLikeH = pillH;
        int likeBg = votedUp ? -10044566 : -12171706;
        int likeFg = votedUp ? -16111058 : -10044566;
        int likeBorder = votedUp ? -10044566 : -11184811;
        ButtonStyle.drawBackground(canvas, detailLikeX, detailLikeY, detailLikeW, detailLikeH, likeBg, 0L);
        canvas.drawFrame(detailLikeX, detailLikeY, detailLikeW, detailLikeH, likeBorder, 1);
        canvas.drawText(likeLabel, detailLikeX + 9, detailLikeY + (detailLikeH - textH) / 2, likeFg);

        // Dislike — same logic, danger red.
        detailDislikeX = detailLikeX + detailLikeW + 8; detailDislikeY = voteY; detailDislikeW = dwButtonW; detailDislikeH = pillH;
        int dwBg = votedDown ? -1092784 : -12171706;
        int dwFg = votedDown ? -16111058 : -1092784;
        int dwBorder = votedDown ? -1092784 : -11184811;
        ButtonStyle.drawBackground(canvas, detailDislikeX, detailDislikeY, detailDislikeW, detailDislikeH, dwBg, 0L);
        canvas.drawFrame(detailDislikeX, detailDislikeY, detailDislikeW, detailDislikeH, dwBorder, 1);
        canvas.drawText(dwLabel, detailDislikeX + 9, detailDislikeY + (detailDislikeH - textH) / 2, dwFg);

        // Link — accent pill, only when the item has a URL; a click goes to
        // listener.onOpenLink.
        if (hasLink) {
            detailLinkX = detailDislikeX + detailDislikeW + 12; detailLinkY = voteY; detailLinkW = linkButtonW; detailLinkH = pillH;
            canvas.drawRoundedRect(detailLinkX, detailLinkY, detailLinkW, detailLinkH, detailLinkH / 2, -14235942);
            canvas.drawFrame(detailLinkX, detailLinkY, detailLinkW, detailLinkH, -14235942, 1);
            canvas.drawText(linkLabel, detailLinkX + 9, detailLinkY + (detailLinkH - textH) / 2, -16111058);
        } else {
            detailLinkW = 0;
        }

        // Close X — drawn LAST so it sits above the scrollbar track when content overflows
        ButtonStyle.drawBackground(canvas, detailCloseX, detailCloseY, detailCloseSize, detailCloseSize, -12829636, 0L);
        canvas.drawIcon("close", detailCloseX + (detailCloseSize - 8) / 2, detailCloseY + (detailCloseSize - 8) / 2, 8, -1);
    }

    private void openDetail(NewsItem item) {
        detailItem = item;
        detailScrollPx = 0;
        // The fade-in timestamp for the card and its border; it restarts on every open.
        detailShownAtMs = System.currentTimeMillis();
    }

    /**
     * Compact one-line preview shown on the feed card. Prefers the summary;
     * falls back to the body, cut to 160 characters with a trailing ellipsis.
     */
    private String teaserText(NewsItem item) {
        if (item == null) return null;
        String s = item.getSummary();
        if (s != null) {
            s = s.replaceAll("\\s+", " ").trim();
            if (!s.isEmpty()) return s;
        }
        String body = item.getBody();
        if (body == null) return null;
        body = body.replaceAll("\\s+", " ").trim();
        // Example: a 300-character body becomes its first 160 characters plus "…". Collapsed
        // whitespace counts toward the limit.
        if (body.length() <= 160) return body;
        return body.substring(0, 160) + "…";
    }

    /**
     * Parse an ISO timestamp into a short Russian date label suitable for
     * news-card footers. Year is appended only when it differs from the current
     * calendar year. Returns null on parse trouble.
     */
    private String formatDate(String createdAt) {
        // Reads fixed positions: 0–3 year, 5–6 month, 8–9 day. The separators are not checked.
        // Parsing to int drops leading zeros in the day.
        if (createdAt == null || createdAt.length() < 10) return null;
        try {
            int year = Integer.parseInt(createdAt.substring(0, 4));
            int month = Integer.parseInt(createdAt.substring(5, 7));
            int day = Integer.parseInt(createdAt.substring(8, 10));
            // Index 0 is empty so the parsed month number can index the array directly.
            String[] months = {"", "янв", "фев", "мар", "апр", "мая", "июн",
                    "июл", "авг", "сен", "окт", "ноя", "дек"};
            if (month < 1 || month > 12) return null;
            Calendar cal = Calendar.getInstance();
            int currentYear = cal.get(Calendar.YEAR);
            // The year is compared with the device's current calendar year in its default time
            // zone.
            if (year == currentYear) return day + " " + months[month];
            return day + " " + months[month] + " " + year;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void drawVotePill(UiCanvas canvas, String label, int px, int py, int pw, int ph, boolean active, int activeColor) {
        int bg = active ? activeColor : -12171706;
        int fg = active ? -16111058 : activeColor;
        int border = active ? activeColor : -11184811;
        // Same outlined pill style as the detail modal so feed cards and modal read
        // as one design system.
        ButtonStyle.drawBackground(canvas, px, py, pw, ph, bg, 0L);
        canvas.drawFrame(px, py, pw, ph, border, 1);
        int textH = canvas.measureTextHeight();
        canvas.drawText(label, px + 7, py + (ph - textH) / 2, fg);
    }

    /**
     * Re-fetch the first page on a small timer while the user is sitting on it,
     * so newly-published news appears in-feed without a tab switch.
     *
     * <p>Auto-refresh keeps {@link #newsScrollPx} so the user keeps their
     * reading position.
     */
    private void maybeAutoRefresh() {
        if (loading) return;
        // Only page 0 refreshes. Later pages are reached through cursors and stay as fetched.
        if (currentPage != 0) return; // alternate pages are paginated — no auto-refresh
        long now = System.currentTimeMillis();
        // The first call only arms the timer. The first refresh therefore fires one
        // AUTO_REFRESH_MS after page 0 is first rendered, not on first render.
        if (lastAutoRefreshAt == 0) {
            lastAutoRefreshAt = now;
            return;
        }
        if (now - lastAutoRefreshAt < AUTO_REFRESH_MS) return;
        lastAutoRefreshAt = now;
        loadPage(0, true);
    }

    /**
     * Convert a layout slot from {@code item.getLayout()} into pixel rect inside the
     * given container. Returns {@code {x, y, w, h}} (zero-sized when hidden) or
     * {@code null} if the slot is absent or not a Map.
     */
    private int[] readSlot(NewsItem item, String name, int containerX, int containerY, int containerW, int containerH) {
        if (item == null || item.getLayout() == null) return null;
        Object obj = item.getLayout().get(name);
        if (!(obj instanceof Map)) return null;
        Map<?, ?> slot = (Map<?, ?>) obj;
        Object vis = slot.get("visible");
        // A hidden slot keeps its position but has zero size. Callers skip any slot whose width or
        // height is not positive.
        if (vis instanceof Boolean && !((Boolean) vis)) return new int[]{containerX, containerY, 0, 0};
        // Values are percentages of the container. A missing x/y means 0, and a missing w/h means
        // 100, which fills the container.
        double xp = numAt(slot, "x", 0);
        double yp = numAt(slot, "y", 0);
        double wp = numAt(slot, "w", 100);
        double hp = numAt(slot, "h", 100);
        // Example: containerW 340 with x = 10 and w = 50 gives rx = containerX + 34 and rw = 170.
        int rx = containerX + (int) Math.round(containerW * xp / 100.0);
        int ry = containerY + (int) Math.round(containerH * yp / 100.0);
        // Negative percentages give zero size instead of a negative width or height.
        int rw = Math.max(0, (int) Math.round(containerW * wp / 100.0));
        int rh = Math.max(0, (int) Math.round(containerH * hp / 100.0));
        return new int[]{rx, ry, rw, rh};
    }

    private double numAt(Map<?, ?> m, String key, double def) {
        Object o = m.get(key);
        // Accepts numeric values or numeric strings. Anything unparseable falls back to the
        // default.
        if (o instanceof Number) return ((Number) o).doubleValue();
        if (o instanceof String) {
            try { return Double.parseDouble((String) o); } catch (NumberFormatException e) { return def; }
        }
        return def;
    }

    private void closeDetail() {
        detailItem = null;
        detailScrollPx = 0;
    }

    /**
     * If the detail modal is currently open, refresh its bound {@link #detailItem}
     * with the latest copy from {@link #newsItems} so the modal's like/dislike
     * counters stay current.
     */
    public void refreshDetailIfOpen() {
        if (detailItem == null) return;
        long id = detailItem.getId();
        for (NewsItem it : newsItems) {
            // The open item is replaced by the fresh object with the same id. If the new list
            // lacks that id, the old copy stays.
            if (it.getId() == id) { detailItem = it; return; }
        }
    }

    // ── Text helpers ──────────────────────────────────────────────────────────

    private String fit(UiCanvas canvas, String text, int maxW) {
        if (text == null) return "";
        if (canvas.measureTextWidth(text) <= maxW) return text;
        // The binary search finds the longest prefix that still fits with "..." appended. If even
        // "..." alone is too wide, cut becomes 0 and only "..." is returned.
        int lo = 0, hi = text.length();
        while (lo < hi) {
            int mid = (lo + hi) / 2;
            if (canvas.measureTextWidth(text.substring(0, mid) + "...") <= maxW) lo = mid + 1;
            else hi = mid;
        }
        int cut = Math.max(0, lo - 1);
        return text.substring(0, cut) + "...";
    }

    /** Word-wrap text into at most {@code maxLines} lines, ellipsizing the last line. */
    private String[] wrap(UiCanvas canvas, String text, int maxW, int maxLines) {
        List<String> out = new ArrayList<String>();
        String[] words = text.split(" ");
        StringBuilder cur = new StringBuilder();
        for (String w : words) {
            // Once on the last allowed line, the remaining words are collected onto it. The first
            // word that overflows ends wrapping, with fit() ellipsizing the line. With maxLines 1
            // this branch runs from the first word.
            if (out.size() == maxLines - 1) {
                // Last allowed line — accumulate remaining words onto one ellipsized line
                String probe = cur.length() == 0 ? w : cur.toString() + " " + w;
                if (canvas.measureTextWidth(probe) > maxW) {
                    String rest = cur.toString() + " " + w;
                    out.add(fit(canvas, rest.trim(), maxW));
                    cur.setLength(0);
                    return out.toArray(new String[0]);
                } else {
                    cur.setLength(0);
                    cur.append(probe);
                }
                continue;
            }
            String probe = cur.length() == 0 ? w : cur.toString() + " " + w;
            if (canvas.measureTextWidth(probe) <= maxW) {
                cur.setLength(0);
                cur.append(probe);
            } else {
                // A single word wider than maxW is placed alone on its own line without being cut.
                if (cur.length() > 0) { out.add(cur.toString()); cur.setLength(0); }
                cur.append(w);
            }
        }
        // A trailing partial line is added only if the line budget is not yet used up.
        if (cur.length() > 0 && out.size() < maxLines) out.add(cur.toString());
        return out.toArray(new String[0]);
    }

    /**
     * Word-wrap text into an unlimited set of lines — used in the detail modal
     * which scrolls vertically when content overflows. Splits oversized words
     * on character boundaries so no text is ever silently dropped.
     */
    private String[] wrapAll(UiCanvas canvas, String text, int maxW) {
        List<String> out = new ArrayList<String>();
        if (text == null) return new String[0];
        String[] words = text.split(" ");
        StringBuilder cur = new StringBuilder();
        for (String word : words) {
            String w = word;
            // A word wider than the line is split char-by-char; each full chunk
            // becomes its own line and the remainder is placed like a normal word.
            while (canvas.measureTextWidth(w) > maxW) {
                int cut = w.length();
                while (cut > 0 && canvas.measureTextWidth(w.substring(0, cut)) > maxW) cut--;
                // At least one character is taken per pass, so a glyph wider than maxW cannot
                // stall the loop.
                if (cut <= 0) cut = 1;
                if (cur.length() > 0) { out.add(cur.toString()); cur.setLength(0); }
                out.add(w.substring(0, cut));
                w = w.substring(cut);
            }
            // Try fitting word into current line
            String probe = cur.length() == 0 ? w : cur.toString() + " " + w;
            if (canvas.measureTextWidth(probe) <= maxW) {
                cur.setLength(0);
                cur.append(probe);
            } else {
                if (cur.length() > 0) { out.add(cur.toString()); cur.setLength(0); }
                cur.append(w);
            }
        }
        if (cur.length() > 0) out.add(cur.toString());
        return out.toArray(new String[0]);
    }

    @Override
    protected boolean onInput(InputEvent event) {
        if (!visible) return false;
        InputEvent.Type type = event.getType();

        // Detail modal absorbs ALL input while open; only modal-relevant events
        // are processed.
        if (detailItem != null) {
            if (type == InputEvent.Type.MOUSE_DRAG) {
                if (detailDraggingThumb) {
                    setDetailScrollFromThumbTop(event.getY() - detailDragGrabOffset);
                }
                return true;
            }
            if (type == InputEvent.Type.MOUSE_RELEASE) {
                detailDraggingThumb = false;
                return true;
            }
            if (type == InputEvent.Type.MOUSE_SCROLL) {
                if (detailContentH > detailViewportH) {
                    int maxScroll = detailContentH - detailViewportH;
                    // Each wheel notch moves 14 px in the modal, clamped to [0, contentH -
                    // viewportH].
                    detailScrollPx = Math.max(0, Math.min(maxScroll, detailScrollPx - event.getScrollDelta() * 14));
                }
                return true;
            }
            if (type == InputEvent.Type.KEY_PRESS
                    && (event.getKeyCode() == 256 || event.getKeyCode() == 256 || event.getKeyCode() == 1)) {
                closeDetail();
                return true;
            }
            // Only clicks go on to hit-testing. Any other event type is swallowed.
            if (type != InputEvent.Type.MOUSE_CLICK) return true;
            int mx = event.getX(), my = event.getY();
            if (mx >= detailCloseX && mx <= detailCloseX + detailCloseSize
                    && my >= detailCloseY && my <= detailCloseY + detailCloseSize) {
                closeDetail();
                return true;
            }
            // Scrollbar thumb / track
            if (detailBarW > 0 && detailThumbH > 0) {
                int hitPad = 6;
                // The bar's hit area is widened by 6 px on each side, because the 5 px bar is hard
                // to hit.
                if (mx >= detailBarX - hitPad && mx <= detailBarX + detailBarW + hitPad
                        && my >= detailBarY && my <= detailBarY + detailBarH) {
                    if (my >= detailThumbY && my <= detailThumbY + detailThumbH) {
                        detailDraggingThumb = true;
                        // Storing where inside the thumb it was grabbed keeps the thumb from
                        // jumping under the cursor during the drag.
                        detailDragGrabOffset = my - detailThumbY;
                    } else {
                        // A track click centres the thumb on the click point.
                        setDetailScrollFromThumbTop(my - detailThumbH / 2);
                    }
                    return true;
                }
            }
            if (detailLikeW > 0 && mx >= detailLikeX && mx <= detailLikeX + detailLikeW
                    && my >= detailLikeY && my <= detailLikeY + detailLikeH) {
                // Always sends +1. Turning a vote off or adjusting counters is left to the
                // listener and applyLocalVote.
                if (listener != null) listener.onVote(detailItem.getId(), 1);
                return true;
            }
            if (detailDislikeW > 0 && mx >= detailDislikeX && mx <= detailDislikeX + detailDislikeW
                    && my >= detailDislikeY && my <= detailDislikeY + detailDislikeH) {
                if (listener != null) listener.onVote(detailItem.getId(), -1);
                return true;
            }
            // detailLinkW is zeroed whenever the item has no link, so a rect from a previously
            // shown item cannot fire.
            if (detailLinkW > 0 && mx >= detailLinkX && mx <= detailLinkX + detailLinkW
                    && my >= detailLinkY && my <= detailLinkY + detailLinkH) {
                if (listener != null && detailItem != null && detailItem.getLinkUrl() != null) {
                    listener.onOpenLink(detailItem.getLinkUrl());
                }
                return true;
            }
            // Swallow all other clicks while the modal is open — don't let them leak to feed
            return true;
        }

        // News-list scrollbar drag (sticky)
        if (type == InputEvent.Type.MOUSE_DRAG) {
            // Drag and release are consumed only while the news thumb is held. Otherwise they pass
            // on to other widgets.
            if (newsDraggingThumb) {
                setNewsScrollFromThumbTop(event.getY() - newsDragGrabOffset);
                return true;
            }
            return false;
        }
        if (type == InputEvent.Type.MOUSE_RELEASE) {
            if (newsDraggingThumb) { newsDraggingThumb = false; return true; }
            return false;
        }

        // Mouse-wheel scroll inside the news list
        if (type == InputEvent.Type.MOUSE_SCROLL && containsPoint(event.getX(), event.getY())) {
            int maxScroll = Math.max(0, newsContentH - newsViewportH);
            if (maxScroll > 0) {
                newsScrollPx -= event.getScrollDelta() * 18;
                if (newsScrollPx < 0) newsScrollPx = 0;
                if (newsScrollPx > maxScroll) newsScrollPx = maxScroll;
            }
            return true;
        }

        if (type != InputEvent.Type.MOUSE_CLICK) return false;
        if (!containsPoint(event.getX(), event.getY())) return false;
        int mx = event.getX(), my = event.getY();

        // News-list scrollbar — press to start drag, click on track to jump
        if (newsThumbH > 0 && newsViewportH > 0) {
            int hitPad = 6;
            if (mx >= newsScrollbarX - hitPad && mx <= newsScrollbarX + 4 + hitPad
                    && my >= y && my <= y + newsViewportH) {
                if (my >= newsThumbY && my <= newsThumbY + newsThumbH) {
                    newsDraggingThumb = true;
                    newsDragGrabOffset = my - newsThumbY;
                } else {
                    setNewsScrollFromThumbTop(my - newsThumbH / 2);
                }
                return true;
            }
        }

        // Previous page (only if active)
        if (currentPage > 0 && mx >= prevBtnX && mx <= prevBtnX + prevBtnW && my >= prevBtnY && my <= prevBtnY + navH) {
            if (listener != null) listener.onPrevPage();
            return true;
        }
        boolean hasNext = hasNextPage();
        if (hasNext && mx >= nextBtnX && mx <= nextBtnX + nextBtnW && my >= nextBtnY && my <= nextBtnY + navH) {
            if (listener != null) listener.onNextPage();
            return true;
        }

        // Per-item: priority — vote buttons (most specific), then card body (opens detail)
        final List<NewsItem> items = newsItems;
        for (int i = 0; i < items.size() && i < likeX.length; i++) {
            if (likeX[i] >= 0 && mx >= likeX[i] && mx <= likeX[i] + likeW[i] && my >= likeY[i] && my <= likeY[i] + likeH[i]) {
                if (listener != null) listener.onVote(items.get(i).getId(), 1);
                return true;
            }
            if (dislikeX[i] >= 0 && mx >= dislikeX[i] && mx <= dislikeX[i] + dislikeW[i] && my >= dislikeY[i] && my <= dislikeY[i] + dislikeH[i]) {
                if (listener != null) listener.onVote(items.get(i).getId(), -1);
                return true;
            }
            if (cardBoxW[i] > 0 && mx >= cardBoxX[i] && mx <= cardBoxX[i] + cardBoxW[i] && my >= cardBoxY[i] && my <= cardBoxY[i] + cardBoxH[i]) {
                openDetail(items.get(i));
                return true;
            }
        }
        // Every click inside the screen bounds is consumed, even one that hits nothing.
        return true;
    }

    /** Map a thumb-top Y inside the news list to a news-content scroll offset. */
    private void setNewsScrollFromThumbTop(int thumbTop) {
        int maxScroll = Math.max(0, newsContentH - newsViewportH);
        // The track range is floored at 1 so a thumb as tall as the viewport cannot divide by
        // zero.
        int trackRange = Math.max(1, newsViewportH - newsThumbH);
        int rel = thumbTop - y;
        if (rel < 0) rel = 0;
        if (rel > trackRange) rel = trackRange;
        // Widened to long so rel * maxScroll cannot overflow int. Example: rel 100, maxScroll 922,
        // trackRange 227 give 406.
        newsScrollPx = (int) ((long) rel * maxScroll / trackRange);
        if (newsScrollPx < 0) newsScrollPx = 0;
        if (newsScrollPx > maxScroll) newsScrollPx = maxScroll;
    }

    /** Same shape as {@link #setNewsScrollFromThumbTop} but for the detail-modal bar. */
    private void setDetailScrollFromThumbTop(int thumbTop) {
        int maxScroll = Math.max(0, detailContentH - detailViewportH);
        // Uses the bar geometry stored by the last renderDetailCard call.
        int trackRange = Math.max(1, detailBarH - detailThumbH);
        int rel = thumbTop - detailBarY;
        if (rel < 0) rel = 0;
        if (rel > trackRange) rel = trackRange;
        detailScrollPx = (int) ((long) rel * maxScroll / trackRange);
        if (detailScrollPx < 0) detailScrollPx = 0;
        if (detailScrollPx > maxScroll) detailScrollPx = maxScroll;
    }

    // ── Network ──────────────────────────────────────────────────────────────

    /**
     * Reset to page 1 and load the first page. Safe to call again after voting
     * or returning to the screen — re-fetches the first page and its cursors.
     */
    public void loadNews() {
        currentPage = 0;
        pageCursors.clear();
        // Slot 0 is always "", so page 0 is requested without afterCursor. Slot N holds the cursor
        // that fetches page N.
        pageCursors.add("");
        loading = false;
        // Passes preserveScroll=true, so reloading after a vote does not jump the list back to the
        // top.
        loadPage(0, true); // keeps the current scroll offset
    }

    /**
     * Whether a next page exists. A partially filled page is the last one;
     * otherwise a recorded non-empty cursor for the next page decides, and when
     * none is recorded yet a full page of 5 items counts as having a next page.
     */
    private boolean hasNextPage() {
        // A partially filled page is the last one.
        int size = newsItems.size();
        // 5 is the page size requested by loadPage (limit=5). A page with 1–4 items is the last
        // one, regardless of any recorded cursor.
        if (size > 0 && size < 5) return false;
        // Cursor known for the next page → has next
        int nextIdx = currentPage + 1;
        // A recorded slot for the next page decides. An empty string there means the end was
        // reached; a non-empty string is the afterCursor to send.
        if (nextIdx < pageCursors.size()) {
            String c = pageCursors.get(nextIdx);
            return c != null && !c.isEmpty();
        }
        // No cursor recorded yet (we know current page is full IF size==5).
        return size == 5;
    }

    public boolean nextPage() {
        if (loading) return false;
        if (!hasNextPage()) return false;
        loadPage(currentPage + 1);
        return true;
    }

    public boolean prevPage() {
        if (loading) return false;
        if (currentPage <= 0) return false;
        loadPage(currentPage - 1);
        return true;
    }

    /**
     * Apply a vote locally without waiting for the network round-trip.
     * {@code vote} is 1 (like), -1 (dislike), 0 (toggle off / unvote).
     *
     * <p>Updates both the feed item with the matching {@code newsId} and the
     * detail-modal {@link #detailItem} when it points to the same news, so the
     * counter on the card and inside the open modal move in lockstep with the
     * user's click.
     */
    public void applyLocalVote(long newsId, int vote) {
        for (NewsItem item : newsItems) {
            if (item.getId() == newsId) {
                applyVoteToItem(item, vote);
                break;
            }
        }
        // detailItem may be a separate object from the feed entry with the same id, so it is
        // updated on its own. If it is the same object, the early return in applyVoteToItem
        // prevents double-counting.
        if (detailItem != null && detailItem.getId() == newsId) {
            applyVoteToItem(detailItem, vote);
        }
    }

    /** The user's current vote on a loaded news item: 1, -1, or 0 when none. */
    public int getMyVote(long newsId) {
        NewsItem item = detailItem != null && detailItem.getId() == newsId ? detailItem : null;
        for (NewsItem it : newsItems) if (item == null && it.getId() == newsId) item = it;
        return item == null || item.getMyVote() == null ? 0 : item.getMyVote();
    }

    /**
     * Mutate a single {@link NewsItem} so it reflects a freshly-cast vote.
     * Subtracts the user's prior contribution (if any) from the matching counter
     * before adding the new value, so re-voting the same way becomes a no-op
     * and switching vote direction (like ↔ dislike) doesn't double-count.
     */
    private void applyVoteToItem(NewsItem item, int vote) {
        if (item == null) return;
        Integer oldVoteObj = item.getMyVote();
        int oldVote = (oldVoteObj == null) ? 0 : oldVoteObj;
        // Re-casting the current vote changes nothing. A null myVote counts as 0.
        if (oldVote == vote) return;
        // Drop previous contribution
        if (oldVote == 1) {
            // The counter is floored at 0, so a locally known vote that the server counts differ
            // on cannot drive it negative.
            item.setLikes(Math.max(0, item.getLikes() - 1));
        } else if (oldVote == -1) {
            item.setDislikes(Math.max(0, item.getDislikes() - 1));
        }
        // Add new contribution
        if (vote == 1) {
            item.setLikes(item.getLikes() + 1);
            item.setMyVote(1);
        } else if (vote == -1) {
            item.setDislikes(item.getDislikes() + 1);
            item.setMyVote(-1);
        } else {
            // Any value other than 1 or -1 clears the user's vote.
            item.setMyVote(null);
        }
    }

    private void loadPage(final int pageIdx) {
        loadPage(pageIdx, false);
    }

    /**
     * Fetch a page from the backend on a background thread. When
     * {@code preserveScroll} is true (auto-refresh, {@link #loadNews}) the
     * current scroll offset is kept; otherwise the list scrolls back to the top.
     */
    private void loadPage(final int pageIdx, final boolean preserveScroll) {
        // A page index with no recorded cursor falls back to "", which sends the request without
        // afterCursor, the same query as the first page.
        final String cursor = pageIdx < pageCursors.size() ? pageCursors.get(pageIdx) : "";
        // Set on the calling thread before the worker starts, so nextPage(), prevPage() and
        // maybeAutoRefresh() see it immediately.
        loading = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = "/v1/news?limit=5";
                    if (cursor != null && !cursor.isEmpty()) path += "&afterCursor=" + URLEncoder.encode(cursor, "UTF-8");
                    NewsListResponse resp = httpClient.get(path, NewsListResponse.class);
                    if (resp == null) return;

                    List<NewsItem> items = resp.getItems();
                    if (items == null) items = Collections.emptyList();

                    // An empty page past the first means there is no next page:
                    // keep the user on the current page instead of navigating
                    // them into an empty one.
                    if (items.isEmpty() && pageIdx > 0) {
                        if (pageIdx < pageCursors.size()) pageCursors.set(pageIdx, "");
                        // Trim future cursors so Next button hides immediately
                        while (pageCursors.size() > pageIdx + 1) pageCursors.remove(pageCursors.size() - 1);
                        return;
                    }

                    // The field is swapped to a fresh list instead of being mutated. Code that
                    // already holds the old reference keeps iterating a complete list while this
                    // background thread publishes the new one.
                    newsItems = new CopyOnWriteArrayList<NewsItem>(items);
                    // currentPage moves only after a non-empty response. A failed or empty fetch
                    // leaves the user on the page they were viewing.
                    currentPage = pageIdx;
                    if (!preserveScroll) newsScrollPx = 0;

                    // If the detail modal is currently showing one of these items, swap
                    // in the fresh copy so counts and content match the feed.
                    refreshDetailIfOpen();

                    // Record cursor for the next page. If the backend didn't return a
                    // continuation cursor, we've reached the end — blank out future slots
                    // so hasNextPage() correctly disables the Next button.
                    int nextIdx = pageIdx + 1;
                    // A non-blank cursor is stored at pageIdx + 1, padding the list with "" as
                    // needed. A blank or missing cursor stores "" there and drops every later
                    // slot, so stale cursors from an earlier pass cannot re-enable Next.
                    String nc = resp.getNextCursor();
                    if (nc != null && !nc.isEmpty()) {
                        while (pageCursors.size() <= nextIdx) pageCursors.add("");
                        pageCursors.set(nextIdx, nc);
                    } else {
                        while (pageCursors.size() <= nextIdx) pageCursors.add("");
                        pageCursors.set(nextIdx, ""); // explicit no-next
                        // Drop any stale entries past this page so Next disables
                        while (pageCursors.size() > nextIdx + 1) pageCursors.remove(pageCursors.size() - 1);
                    }
                } catch (IOException e) {
                    // Silent — UI keeps showing whatever was loaded before
                } finally {
                    // Runs on every exit path, including the early returns for a null response and
                    // an empty page, so the loading flag never stays set.
                    loading = false;
                }
            }
        }).start();
    }

    public void setNewsItems(List<NewsItem> items) {
        // A defensive copy; null becomes an empty list.
        this.newsItems = items != null ? new CopyOnWriteArrayList<NewsItem>(items) : new CopyOnWriteArrayList<NewsItem>();
    }

    public void setListener(NewsListener listener) { this.listener = listener; }
    public int getCurrentPage() { return currentPage; }
    /**
     * Only sets the index. Cursors and items are unchanged, so hasNextPage() uses whatever cursor
     * slots already exist.
     */
    public void setCurrentPage(int page) { this.currentPage = page; }
    public boolean isOnFirstPage() { return currentPage == 0; }
}
