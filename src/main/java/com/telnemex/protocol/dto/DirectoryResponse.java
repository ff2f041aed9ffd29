/*
 * Read-only page holding items, the cursor for the next page and a separate hasMore flag, which
 * reads false when the payload omits it.
 */
package com.telnemex.protocol.dto;

import java.util.List;

/**
 * One page of /v1/directory. nextCursor is null or empty on the last page.
 */
public class DirectoryResponse {

    private List<DirectoryItem> items;
    private String nextCursor;
    private boolean hasMore;

    public List<DirectoryItem> getItems() { return items; }
    public String getNextCursor() { return nextCursor; }
    public boolean isHasMore() { return hasMore; }
}
