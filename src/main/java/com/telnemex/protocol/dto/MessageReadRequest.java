package com.telnemex.protocol.dto;

/**
 * Request body that names one conversation by id; with the no-argument constructor the id is 0.
 */
public class MessageReadRequest {

    private long convId;

    public MessageReadRequest() {}

    public MessageReadRequest(long convId) {
        this.convId = convId;
    }

    public long getConvId() {
        return convId;
    }

    public void setConvId(long convId) {
        this.convId = convId;
    }
}
