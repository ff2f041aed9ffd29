/*
 * Pending-request entry that can be changed: identity and direction have setters, so the entry can
 * be built or adjusted locally. compatCode and online come only from the payload. online reads
 * false and direction null when omitted.
 */
package com.telnemex.protocol.dto;

/**
 * Pending friend request. direction is "incoming" or "outgoing", seen from this user.
 */
public class FriendRequestItem {

    private long userId;
    private String name;
    private int discriminator;
    private String direction;
    private String compatCode;
    private boolean online;

    public long getUserId() { return userId; }
    public void setUserId(long userId) { this.userId = userId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getDiscriminator() { return discriminator; }
    public void setDiscriminator(int discriminator) { this.discriminator = discriminator; }
    public String getDirection() { return direction; }
    public void setDirection(String direction) { this.direction = direction; }
    public String getCompatCode() { return compatCode; }
    public boolean isOnline() { return online; }
}
