/*
 * Holds one conversation summary: the other participant's id, name and discriminator, the last
 * message's text, timestamp and sender, an unread count, a compatibility code and online and
 * support flags. Two methods derive values instead of returning fields. isOnline folds in the
 * support flag, and getOtherDisplayName builds its own name string instead of using
 * ProtocolConstants.formatNick.
 */
package com.telnemex.protocol.dto;

public class ConversationItem {

    private long convId;
    private long otherUserId;
    private String otherName;
    private int otherDiscriminator;
    private String lastMessageText;
    /**
     * Kept as a String, not parsed into a time type.
     */
    private String lastMessageTs;
    private long lastMessageSenderId;
    private int unreadCount;
    private String compatCode;
    private boolean online;
    private boolean isSupport;

    public long getConvId() {
        return convId;
    }

    public void setConvId(long convId) {
        this.convId = convId;
    }

    public long getOtherUserId() {
        return otherUserId;
    }

    public void setOtherUserId(long otherUserId) {
        this.otherUserId = otherUserId;
    }

    public String getOtherName() {
        return otherName;
    }

    public void setOtherName(String otherName) {
        this.otherName = otherName;
    }

    public int getOtherDiscriminator() {
        return otherDiscriminator;
    }

    public void setOtherDiscriminator(int otherDiscriminator) {
        this.otherDiscriminator = otherDiscriminator;
    }

    public String getLastMessageText() {
        return lastMessageText;
    }

    public void setLastMessageText(String lastMessageText) {
        this.lastMessageText = lastMessageText;
    }

    public String getLastMessageTs() {
        return lastMessageTs;
    }

    public void setLastMessageTs(String lastMessageTs) {
        this.lastMessageTs = lastMessageTs;
    }

    public long getLastMessageSenderId() {
        return lastMessageSenderId;
    }

    public void setLastMessageSenderId(long lastMessageSenderId) {
        this.lastMessageSenderId = lastMessageSenderId;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public String getCompatCode() {
        return compatCode;
    }

    public void setCompatCode(String compatCode) {
        this.compatCode = compatCode;
    }

    /**
     * A support conversation always reports online, whatever value setOnline stored. Support true
     * with online false still gives true.
     */
    public boolean isOnline() {
        return online || isSupport;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isSupport() {
        return isSupport;
    }

    public void setSupport(boolean support) {
        isSupport = support;
    }

    /**
     * Unlike formatNick, this always adds the suffix and never truncates. "Alex" with 7 gives
     * "Alex #0007", discriminator 1 gives "Alex #0001", and a null name becomes "null #0007"
     * through string concatenation.
     */
    public String getOtherDisplayName() {
        return otherName + " #" + String.format("%04d", otherDiscriminator);
    }
}
