/*
 * Gives the event codes one per constant, grouped on each line by area: account, friends, blocks,
 * messages, news, settings, reports, support, world sessions, relay and TURN, then the generic
 * ERROR.
 */
package com.telnemex.protocol.enums;

/** Standardized event codes for the logging pipeline. */
public enum LogEventCode {
    LOGIN, LOGOUT, REGISTER, AUTH_RECOVER, TOS_ACCEPT, ONBOARD_COMPLETE,
    FRIEND_REQUEST_SENT, FRIEND_REQUEST_CANCELLED, FRIEND_REQUEST_DECLINED, FRIEND_ADD, FRIEND_REMOVE,
    BLOCK, UNBLOCK,
    MESSAGE_SENT, CONVERSATION_DELETED,
    NEWS_VOTE,
    SETTINGS_CHANGE,
    REPORT_CREATED, REPORT_RESOLVED,
    SUPPORT_MESSAGE_SENT, SUPPORT_TICKET_CREATED,
    WORLD_INVITE, WORLD_CONNECT_SUCCESS, WORLD_CONNECT_FAIL, WORLD_SESSION_START, WORLD_SESSION_END, WORLD_METHOD,
    RELAY_CONNECT, RELAY_DISCONNECT, TURN_ALLOCATE,
    ERROR;

    /**
     * Matching ignores case, so "friend_add" yields FRIEND_ADD. Null or unknown text returns null
     * rather than ERROR, so a caller that wants a fallback must add one itself.
     */
    public static LogEventCode fromString(String value) {
        if (value == null) return null;
        for (LogEventCode c : values()) {
            if (c.name().equalsIgnoreCase(value)) return c;
        }
        return null;
    }
}
