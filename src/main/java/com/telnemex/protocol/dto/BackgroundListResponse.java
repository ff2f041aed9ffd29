/*
 * Read-only reply with no setters; rotateSeconds reads 0 when omitted.
 */
package com.telnemex.protocol.dto;

import java.util.List;

/**
 * Reply to /v1/backgrounds/list. items is null when absent.
 */
public class BackgroundListResponse {

    private int rotateSeconds;
    private List<BackgroundItem> items;

    public int getRotateSeconds() { return rotateSeconds; }
    public List<BackgroundItem> getItems() { return items; }
}
