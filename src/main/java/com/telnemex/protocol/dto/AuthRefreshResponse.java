/*
 * Read-only pair of tokens with no setters; a token missing from the payload stays null.
 */
package com.telnemex.protocol.dto;

/**
 * Reply to /v1/auth/refresh. The refresh token is rotated along with the access token.
 */
public class AuthRefreshResponse {

    private String accessToken;
    private String refreshToken;

    public String getAccessToken() { return accessToken; }
    public String getRefreshToken() { return refreshToken; }
}
