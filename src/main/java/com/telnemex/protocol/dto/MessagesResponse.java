/*
 * Read-only page of messages plus the cursor for the next older page, with no setters.
 */
package com.telnemex.protocol.dto;

import java.util.List;

/**
 * One page of a conversation. nextCursor is null or empty when no older page exists.
 */
public class MessagesResponse {

    private List<MessageItem> messages;
    private String nextCursor;

    public List<MessageItem> getMessages() { return messages; }
    public String getNextCursor() { return nextCursor; }
}
