/*
 * Checked I/O exception for an error reply that keeps status and body as separate fields; the
 * message holds only the status, so a 503 reads "HTTP 503" and the body comes from getErrorBody.
 */
package com.telnemex.core.network;

import java.io.IOException;

/**
 * A reply with status 400 or above that no dedicated exception covers. Carries the status code
 * and the raw error body ("" when the server sent none).
 */
public class HttpException extends IOException {

    private final int statusCode;
    private final String errorBody;

    public HttpException(int statusCode, String errorBody) {
        super("HTTP " + statusCode);
        this.statusCode = statusCode;
        this.errorBody = errorBody;
    }

    public int getStatusCode() { return statusCode; }
    public String getErrorBody() { return errorBody; }
}
