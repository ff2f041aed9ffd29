/*
 * Draws a news entry as a framed card with an optional image on the left, a title, a one-line body
 * excerpt and a row of like and dislike counts, and maps clicks to vote or card callbacks.
 * render() records the widths of the vote controls and onInput reuses them, so hit areas track the
 * last drawn counts. setNews only stores values; they show on the next render.
 */
package com.telnemex.core.ui.widget;

import com.telnemex.core.bridge.InputEvent;
import com.telnemex.core.bridge.UiCanvas;

/** News card: image, title, body excerpt and vote counts. */
public class NewsCard extends Card {
    private long newsId;
    private String title;
    private String body;
    private String imageUrl;
    private int likes;
    private int dislikes;
    private int myVote;

    private Runnable onVoteUp;
    private Runnable onVoteDown;
    private Runnable onCardClick;

    /**
     * Width of the like control and x of the dislike control from the last render; before the
     * first frame these defaults are used for hit tests.
     */
    private int cachedUpW = 30;
    private int cachedDownX = 40;

    public NewsCard() {
        height = 60;
    }

    @Override
    public void render(UiCanvas canvas) {
        if (!visible) return;

        canvas.drawRoundedRect(x, y, width, height, 3, 0xFF3C3C3C);
        canvas.drawFrame(x, y, width, height, 0xFF555555, 1);

        int pad = 8;
        int contentX = x + pad;
        int contentY = y + pad;
        int textMaxX = x + width - pad;

        if (imageUrl != null && !imageUrl.isEmpty()) {
            // Image is a third of the card width, kept between 40 and 96px: width 300 gives 96,
            // width 90 gives 40.
            int imgW = Math.max(40, Math.min(96, width / 3));
            int imgH = height - pad * 2;
            canvas.drawImage(imageUrl, contentX, contentY, imgW, imgH);
            contentX += imgW + pad;
        }

        if (title != null) {
            canvas.drawText(title, contentX, contentY, 0xFFFFFFFF);
            contentY += canvas.measureTextHeight() + 2;
        }

        if (body != null) {
            // Allows about 3px per character: 150px of text space gives 50 characters, so an
            // 80-character body shows 47 characters plus "...". At least 24 characters are allowed
            // even on narrow cards.
            int maxLen = Math.max(24, (textMaxX - contentX) / 3);
            String truncated = body.length() > maxLen
                    ? body.substring(0, maxLen - 3) + "..."
                    : body;
            canvas.drawText(truncated, contentX, contentY, 0xFFAAAAAA);
        }

        // Vote buttons
        int voteY = y + height - 20 - 8;
        // Votes sit 28px above the bottom edge, so with the 60px default height they overlap the
        // body area below y+32.
        int voteX = x + 8;

        int iconSize = 8;
        // myVote 1 colours the like control green and -1 colours the dislike control red; any
        // other value leaves both grey.
        int upColor = (myVote == 1) ? 0xFF66BB6A : 0xFFAAAAAA;
        canvas.drawIcon("thumb_up", voteX, voteY, iconSize, upColor);
        String upText = String.valueOf(likes);
        canvas.drawText(upText, voteX + iconSize + 3, voteY, upColor);
        // Like width depends on the digits of the count, so the dislike control moves right as
        // likes grow.
        cachedUpW = iconSize + 3 + canvas.measureTextWidth(upText);
        cachedDownX = voteX + cachedUpW + 10;
        int downColor = (myVote == -1) ? 0xFFEF5350 : 0xFFAAAAAA;
        canvas.drawIcon("thumb_down", cachedDownX, voteY, iconSize, downColor);
        String downText = String.valueOf(dislikes);
        canvas.drawText(downText, cachedDownX + iconSize + 3, voteY, downColor);
    }

    @Override
    protected boolean onInput(InputEvent event) {
        if (!visible) return false;
        if (event.getType() != InputEvent.Type.MOUSE_CLICK) return false;

        int mx = event.getX(), my = event.getY();
        if (!containsPoint(mx, my)) return false;

        int voteY = y + height - 20 - 8;
        int voteX = x + 8;

        // Vote hit boxes are 14px tall from the row top; the dislike box is a fixed 30px wide.
        if (mx >= voteX && mx <= voteX + cachedUpW && my >= voteY && my <= voteY + 14) {
            if (onVoteUp != null) onVoteUp.run();
            return true;
        }
        if (mx >= cachedDownX && mx <= cachedDownX + 30 && my >= voteY && my <= voteY + 14) {
            if (onVoteDown != null) onVoteDown.run();
            return true;
        }

        if (onCardClick != null) {
            onCardClick.run();
            return true;
        }

        // Clicks inside the card are consumed even when no callback is set.
        return true;
    }

    public void setNews(long id, String title, String body, String imageUrl,
                        int likes, int dislikes, int myVote) {
        this.newsId = id;
        this.title = title;
        this.body = body;
        this.imageUrl = imageUrl;
        this.likes = likes;
        this.dislikes = dislikes;
        this.myVote = myVote;
    }

    public long getNewsId() { return newsId; }
    public void setOnVoteUp(Runnable r) { this.onVoteUp = r; }
    public void setOnVoteDown(Runnable r) { this.onVoteDown = r; }
    public void setOnCardClick(Runnable r) { this.onCardClick = r; }
}
