/*
 * Read-only entry with no setters. The id is exposed directly, while name and discriminator are
 * reached only through displayName.
 */
package com.telnemex.protocol.dto;

import com.telnemex.protocol.ProtocolConstants;

/**
 * Entry of the /v1/blocked list.
 */
public class BlockedUserItem {

    private long userId;
    private String name;
    private int discriminator;

    public long getUserId() { return userId; }

    /**
     * Built on each call through ProtocolConstants.formatNick.
     */
    public String displayName() {
        return ProtocolConstants.formatNick(name, discriminator);
    }
}
