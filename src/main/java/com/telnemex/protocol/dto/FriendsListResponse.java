/*
 * Read-only reply holding the friend list and the pending requests side by side, with no setters.
 */
package com.telnemex.protocol.dto;

import java.util.List;

/**
 * Reply to /v1/friends. Either list is null when absent.
 */
public class FriendsListResponse {

    private List<FriendItem> friends;
    private List<FriendRequestItem> requests;

    public List<FriendItem> getFriends() { return friends; }
    public List<FriendRequestItem> getRequests() { return requests; }
}
