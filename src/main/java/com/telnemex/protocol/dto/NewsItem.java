/*
 * News entry kept as received except for its vote state: likes, dislikes and myVote have setters,
 * so they can be changed in place without fetching the item again. Counts read 0 when omitted, and
 * the boxed myVote keeps "no vote" as null rather than a number.
 */
package com.telnemex.protocol.dto;

import java.util.Map;

/**
 * News entry. myVote is 1, -1 or null for no vote. layout maps slot names to percentage geometry.
 */
public class NewsItem {

    private long id;
    private String title;
    private String summary;
    private String body;
    private String imageUrl;
    private String linkUrl;
    private Map<String, Object> layout;
    private String createdAt;
    private int likes;
    private int dislikes;
    private Integer myVote;

    public long getId() { return id; }
    public String getTitle() { return title; }
    public String getSummary() { return summary; }
    public String getBody() { return body; }
    public String getImageUrl() { return imageUrl; }
    public String getLinkUrl() { return linkUrl; }
    public Map<String, Object> getLayout() { return layout; }
    public String getCreatedAt() { return createdAt; }
    public int getLikes() { return likes; }
    public void setLikes(int likes) { this.likes = likes; }
    public int getDislikes() { return dislikes; }
    public void setDislikes(int dislikes) { this.dislikes = dislikes; }
    public Integer getMyVote() { return myVote; }
    public void setMyVote(Integer myVote) { this.myVote = myVote; }
}
