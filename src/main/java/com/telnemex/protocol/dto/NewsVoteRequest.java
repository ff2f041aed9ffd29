/*
 * Request body with one constructor-set vote value and no getters.
 */
package com.telnemex.protocol.dto;

/**
 * Body of /v1/news/{id}/vote: 1 for like, -1 for dislike.
 */
public class NewsVoteRequest {

    private int vote;

    public NewsVoteRequest(int vote) {
        this.vote = vote;
    }
}
