/*
 * Announces a deleted conversation by id, tagged with the CONVERSATION_DELETED constant name.
 */
package com.telnemex.protocol.ws;

public class ServerConversationDeleted {
    private String type = WsType.CONVERSATION_DELETED.name();
    private long convId;
    public String getType() { return type; }
    public long getConvId() { return convId; }
    public void setConvId(long convId) { this.convId = convId; }
}
