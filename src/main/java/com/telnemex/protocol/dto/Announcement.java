/*
 * Read-only holder for one announcement with no setters, so its values come only from
 * deserialization; any field the payload omits stays null.
 */
package com.telnemex.protocol.dto;

import java.util.Map;

/**
 * Config announcement shown as a banner. layout maps slot names (image, title, body) to their
 * percentage geometry; without it the fixed banner layout is used.
 */
public class Announcement {

    private String title;
    private String body;
    private String imageUrl;
    private String linkUrl;
    private Map<String, Object> layout;

    public String getTitle() { return title; }
    public String getBody() { return body; }
    public String getImageUrl() { return imageUrl; }
    public String getLinkUrl() { return linkUrl; }
    public Map<String, Object> getLayout() { return layout; }
}
