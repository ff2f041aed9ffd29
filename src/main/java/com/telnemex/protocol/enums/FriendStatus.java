/*
 * Five relation states in one enum, with the two blocking directions kept apart.
 */
package com.telnemex.protocol.enums;

/**
 * Relation to another user as the profile window shows it. BLOCKED means this user blocked the
 * other; BLOCKED_BY_OTHER the reverse.
 */
public enum FriendStatus {
    NONE, PENDING, ACCEPTED, BLOCKED, BLOCKED_BY_OTHER
}
