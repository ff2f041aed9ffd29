/*
 * Three plain states with no string parser, so callers compare the constants directly.
 */
package com.telnemex.protocol.enums;

public enum ConnectionState {
    CONNECTING, ONLINE, OFFLINE
}
