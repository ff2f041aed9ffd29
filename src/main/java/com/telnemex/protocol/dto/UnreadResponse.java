/*
 * Holds unread totals as a plain bean: two int counts and a list of per-conversation entries, each
 * read and written through its own accessor pair with no checks linking them.
 */
package com.telnemex.protocol.dto;

import java.util.List;

public class UnreadResponse {
    private int conversationCount;
    private int newsCount;
    /**
     * Stays null until setConversations is called, and nothing here ties its size to
     * conversationCount.
     */
    private List<UnreadConversation> conversations;

    public int getConversationCount() { return conversationCount; }
    public void setConversationCount(int conversationCount) { this.conversationCount = conversationCount; }

    public int getNewsCount() { return newsCount; }
    public void setNewsCount(int newsCount) { this.newsCount = newsCount; }

    public List<UnreadConversation> getConversations() { return conversations; }
    public void setConversations(List<UnreadConversation> conversations) { this.conversations = conversations; }
}
