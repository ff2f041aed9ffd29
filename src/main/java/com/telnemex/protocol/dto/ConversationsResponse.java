package com.telnemex.protocol.dto;

import java.util.List;

/**
 * Wraps the list of conversation summaries; the list is null unless it is set.
 */
public class ConversationsResponse {

    private List<ConversationItem> conversations;

    public List<ConversationItem> getConversations() {
        return conversations;
    }

    public void setConversations(List<ConversationItem> conversations) {
        this.conversations = conversations;
    }
}
