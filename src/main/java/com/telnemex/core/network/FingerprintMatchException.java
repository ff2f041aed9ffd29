package com.telnemex.core.network;

import java.io.IOException;

/**
 * Signals <code>HTTP 409 FINGERPRINT_MATCH</code>: an existing account already
 * owns the hardware fingerprint. {@link #getErrorBody()} carries the raw
 * error body.
 */
public class FingerprintMatchException extends IOException {
    private final String errorBody;

    public FingerprintMatchException(String errorBody) {
        // The message embeds the body verbatim. getErrorBody returns the same reference so the
        // caller can parse it.
        super("HTTP 409 FINGERPRINT_MATCH: " + errorBody);
        this.errorBody = errorBody;
    }

    public String getErrorBody() { return errorBody; }
}
