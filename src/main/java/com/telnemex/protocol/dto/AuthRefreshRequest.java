/*
 * Request body for a token refresh. It holds the refresh token plus an optional proof, nonce and
 * timestamp, and the constructors decide which of those start filled.
 */
package com.telnemex.protocol.dto;

public class AuthRefreshRequest {

    private String refreshToken;
    private String proof;
    private String nonce;
    private long ts;

    public AuthRefreshRequest() {}

    /**
     * Leaves proof and nonce null and ts 0, so only the token is sent.
     */
    public AuthRefreshRequest(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /**
     * Fills all four fields at once, so the proof, nonce and ts that belong together are set in
     * one step.
     */
    public AuthRefreshRequest(String refreshToken, String proof, String nonce, long ts) {
        this.refreshToken = refreshToken;
        this.proof = proof;
        this.nonce = nonce;
        this.ts = ts;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getProof() {
        return proof;
    }

    public void setProof(String proof) {
        this.proof = proof;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }
}
