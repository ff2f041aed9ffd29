/*
 * Invites one guest user into a world session, tagged with the WORLD_SESSION_INVITE constant name.
 * It carries a signature string that is stored here and not checked.
 */
package com.telnemex.protocol.ws;

public class ClientWorldSessionInvite {
    private String type = WsType.WORLD_SESSION_INVITE.name();
    private String sessionId;
    /**
     * Primitive long, so an unset guest reads as 0.
     */
    private long guestUserId;
    private String signature;

    public String getType() { return type; }
    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }
    public long getGuestUserId() { return guestUserId; }
    public void setGuestUserId(long guestUserId) { this.guestUserId = guestUserId; }
    public String getSignature() { return signature; }
    public void setSignature(String signature) { this.signature = signature; }
}
