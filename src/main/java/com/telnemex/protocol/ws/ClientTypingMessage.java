/*
 * Typing notice aimed at a single user, tagged with the TYPING constant name.
 */
package com.telnemex.protocol.ws;

public class ClientTypingMessage {
    private String type = WsType.TYPING.name();
    private long toUserId;

    /**
     * Declaring the one-argument constructor drops Java's implicit no-arg one, so it is written
     * out here.
     */
    public ClientTypingMessage() {}
    public ClientTypingMessage(long toUserId) { this.toUserId = toUserId; }

    public String getType() { return type; }
    public long getToUserId() { return toUserId; }
    public void setToUserId(long toUserId) { this.toUserId = toUserId; }
}
