/*
 * Carries one constructor-set field and has no getters, since it is only serialized.
 */
package com.telnemex.protocol.dto;

/**
 * Body of /v1/auth/accept_tos and /v1/auth/accept_privacy: the accepted document version.
 */
public class AuthAcceptTosRequest {

    private String version;

    public AuthAcceptTosRequest(String version) {
        this.version = version;
    }
}
