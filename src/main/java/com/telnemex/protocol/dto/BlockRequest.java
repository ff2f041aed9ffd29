/*
 * Request body with one constructor-set id and no getters; it is only serialized.
 */
package com.telnemex.protocol.dto;

/**
 * Body of /v1/block and /v1/unblock.
 */
public class BlockRequest {

    private long userId;

    public BlockRequest(long userId) {
        this.userId = userId;
    }
}
