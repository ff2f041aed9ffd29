/*
 * Read-only reply with no setters. When fields are omitted, existing reads false, nonce null and
 * ts 0, so a missing flag looks the same as an unknown install.
 */
package com.telnemex.protocol.dto;

/**
 * Reply to /v1/auth/register-challenge. nonce and ts are signed with the device key only when
 * existing is true, i.e. the server already knows the install.
 */
public class AuthRegisterChallengeResponse {

    private boolean existing;
    private String nonce;
    private long ts;

    public boolean isExisting() { return existing; }
    public String getNonce() { return nonce; }
    public long getTs() { return ts; }
}
