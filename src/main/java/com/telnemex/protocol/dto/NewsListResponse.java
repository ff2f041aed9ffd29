/*
 * Read-only page of news items plus the cursor for the following page, with no setters.
 */
package com.telnemex.protocol.dto;

import java.util.List;

/**
 * One page of /v1/news. nextCursor is null or empty on the last page.
 */
public class NewsListResponse {

    private List<NewsItem> items;
    private String nextCursor;

    public List<NewsItem> getItems() { return items; }
    public String getNextCursor() { return nextCursor; }
}
