/*
 * Lists every frame type tag exchanged over the socket. The message classes set their type field
 * from one of these constant names.
 */
package com.telnemex.protocol.ws;

public enum WsType {
    AUTH, HEARTBEAT, SEND_MESSAGE, TYPING, PRESENCE_UPDATE,
    FRIEND_REQUEST, FRIEND_ACCEPTED,
    MESSAGE, UNREAD_UPDATE, CONFIG_UPDATE, CONVERSATION_DELETED,
    FORCE_UPDATE, NEWS_UPDATED, DIRECTORY_UPDATED,
    FRIEND_REMOVED, FRIEND_REQUEST_CANCELLED,
    MESSAGES_READ, ERROR,
    USER_BANNED, USER_UNBANNED, REPORT_RESOLVED, MOD_UPDATE_AVAILABLE,
    WORLD_SESSION_CREATE, WORLD_SESSION_INVITE, WORLD_SESSION_ACCEPT,
    WORLD_SESSION_CONNECT, WORLD_SESSION_CLOSE, WORLD_ICE_CANDIDATE,
    WORLD_TURN_CREDENTIALS, WORLD_CONNECTION_FAILED, WORLD_FALLBACK_INITIATED,
    WORLD_RELAY_OFFER;

    /**
     * Matching ignores case, so "heartbeat" gives HEARTBEAT. Null or unknown tags return null,
     * which callers must check before switching on the result.
     */
    public static WsType fromString(String value) {
        if (value == null) return null;
        for (WsType wt : values()) {
            if (wt.name().equalsIgnoreCase(value)) return wt;
        }
        return null;
    }
}
