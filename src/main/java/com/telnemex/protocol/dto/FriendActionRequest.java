/*
 * Request body with one constructor-set user id, which is serialized and never read back.
 */
package com.telnemex.protocol.dto;

/**
 * Body of the /v1/friends/request, accept, cancel and remove calls: the other user.
 */
public class FriendActionRequest {

    private long userId;

    public FriendActionRequest(long userId) {
        this.userId = userId;
    }
}
