package com.telnemex.protocol.dto;

/**
 * Holds the unread count for one conversation and the other participant's name and discriminator.
 * No display-name helper is given here, so callers must join name and discriminator themselves,
 * for example with ProtocolConstants.formatNick.
 */
public class UnreadConversation {

    private long convId;
    private String otherName;
    private int otherDiscriminator;
    /**
     * The number of unread messages in this conversation; it is 0 unless set.
     */
    private int count;

    public long getConvId() {
        return convId;
    }

    public void setConvId(long convId) {
        this.convId = convId;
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

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
