package com.telnemex.core.network;

import com.google.gson.Gson;
import com.telnemex.protocol.dto.ErrorResponse;

import java.io.IOException;

/**
 * Signals that the backend requires a client update. Carries the update
 * message and download URL parsed from the error body.
 */
public class ForceUpdateException extends IOException {

    private String message;
    private String downloadUrl;

    public ForceUpdateException(String body) {
        super("Force update required");
        try {
            // A null or empty body makes Gson return null, which leaves both fields null.
            ErrorResponse err = new Gson().fromJson(body, ErrorResponse.class);
            if (err != null) {
                this.message = err.getMessage();
                this.downloadUrl = err.getDownloadUrl();
            }
        } catch (Exception e) {
            // Only a parse failure sets the fixed fallback message. Fields missing from otherwise
            // valid JSON stay null.
            this.message = "Обновите мод";
            this.downloadUrl = null;
        }
    }

    public String getUpdateMessage() { return message; }
    public String getDownloadUrl() { return downloadUrl; }
}
