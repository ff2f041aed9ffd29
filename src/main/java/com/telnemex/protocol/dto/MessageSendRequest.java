/*
 * Request body set once through the constructor with the recipient, the text and the client-side
 * id; no getters, as it is only serialized.
 */
package com.telnemex.protocol.dto;

/**
 * Body of /v1/messages/send. clientMsgId lets the sender match the server copy to its local one.
 */
public class MessageSendRequest {

    private long toUserId;
    private String text;
    private String clientMsgId;

    public MessageSendRequest(long toUserId, String text, String clientMsgId) {
        this.toUserId = toUserId;
        this.text = text;
        this.clientMsgId = clientMsgId;
    }
}
