/*
 * Read-only reply whose id and ts types match the id and ts fields of MessageItem; there are no
 * setters.
 */
package com.telnemex.protocol.dto;

/**
 * Reply to /v1/messages/send: the stored message id, its conversation and timestamp.
 */
public class MessageSendResponse {

    private long id;
    private long convId;
    private String ts;

    public long getId() { return id; }
    public long getConvId() { return convId; }
    public String getTs() { return ts; }
}
