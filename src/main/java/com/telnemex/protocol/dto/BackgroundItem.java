/*
 * Value for one background image, created empty by the no-arg constructor or filled by the
 * three-argument one; it has getters only, so it does not change afterwards.
 */
package com.telnemex.protocol.dto;

/**
 * Portal background image. imageUrl may be relative to the API base URL.
 */
public class BackgroundItem {

    private long id;
    private String imageUrl;
    private String updatedAt;

    public BackgroundItem() {}

    public BackgroundItem(long id, String imageUrl, String updatedAt) {
        this.id = id;
        this.imageUrl = imageUrl;
        this.updatedAt = updatedAt;
    }

    public long getId() { return id; }
    public String getImageUrl() { return imageUrl; }
    public String getUpdatedAt() { return updatedAt; }
}
