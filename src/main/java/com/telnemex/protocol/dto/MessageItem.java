/*
 * Chat message whose fields nearly all have setters, so a local copy can be built before the
 * server confirms it and filled in afterwards.
 */
package com.telnemex.protocol.dto;

/**
 * Chat message. id is 0 for a message not yet confirmed by the server, matched later by
 * clientMsgId. ts and readAt are ISO timestamps; readAt is null or empty while unread.
 */
public class MessageItem {

    private long id;
    private long senderId;
    private String senderName;
    private int senderDiscriminator;
    private String text;
    private String ts;
    private String clientMsgId;
    private String readAt;

    public long getId() { return id; }
    /**
     * setId and setTs take the same types as the id and ts of MessageSendResponse, so that reply's
     * values can be copied onto the local copy, which is found again by clientMsgId.
     */
    public void setId(long id) { this.id = id; }
    public long getSenderId() { return senderId; }
    public void setSenderId(long senderId) { this.senderId = senderId; }
    public void setSenderName(String senderName) { this.senderName = senderName; }
    public void setSenderDiscriminator(int senderDiscriminator) { this.senderDiscriminator = senderDiscriminator; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getTs() { return ts; }
    public void setTs(String ts) { this.ts = ts; }
    public String getClientMsgId() { return clientMsgId; }
    public void setClientMsgId(String clientMsgId) { this.clientMsgId = clientMsgId; }
    public String getReadAt() { return readAt; }
    public void setReadAt(String readAt) { this.readAt = readAt; }
}
