/*
 * Pushes unread totals to the client, tagged with the UNREAD_UPDATE constant name.
 */
package com.telnemex.protocol.ws;

public class ServerUnreadUpdate {
    private String type = WsType.UNREAD_UPDATE.name();
    /**
     * Carries the same two counts as UnreadResponse, but without the per-conversation list.
     */
    private int conversationCount;
    private int newsCount;

    public String getType() { return type; }
    public int getConversationCount() { return conversationCount; }
    public void setConversationCount(int conversationCount) { this.conversationCount = conversationCount; }
    public int getNewsCount() { return newsCount; }
    public void setNewsCount(int newsCount) { this.newsCount = newsCount; }
}
