/*
 * Request body with one constructor-set field and no getters, since it is only serialized.
 */
package com.telnemex.protocol.dto;

/**
 * Body of /v1/auth/register-challenge: the install id the challenge is asked for.
 */
public class AuthRegisterChallengeRequest {

    private String installId;

    public AuthRegisterChallengeRequest(String installId) {
        this.installId = installId;
    }
}
