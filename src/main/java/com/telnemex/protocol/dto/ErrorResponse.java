/*
 * Read-only pair of strings with no setters; either one is null when the error body leaves it out.
 */
package com.telnemex.protocol.dto;

/**
 * Error body of a 426 reply: the update message and where to download the update.
 */
public class ErrorResponse {

    private String message;
    private String downloadUrl;

    public String getMessage() { return message; }
    public String getDownloadUrl() { return downloadUrl; }
}
