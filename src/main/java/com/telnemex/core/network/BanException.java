package com.telnemex.core.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

/**
 * Signals that the account is banned. Carries the human-readable ban reason
 * and optional expiry parsed from the backend's JSON body.
 */
public class BanException extends IOException {

    /**
     * Used when the body is absent, is not a JSON object, or has no non-empty reason.
     */
    private static final String DEFAULT_REASON = "Нарушение правил.";

    private final String reason;
    private final String expiresAt;

    /**
     * Parse {@code errorBody} and extract {@code reason} + {@code expiresAt}.
     * Defensive — if either is missing or the JSON is garbled we fall back
     * to defaults.
     */
    public BanException(String errorBody) {
        // The exception message is always "Banned". The parsed reason is available only through
        // getBanReason.
        super("Banned");
        String parsedReason = DEFAULT_REASON;
        String parsedExpiresAt = null;
        if (errorBody != null && !errorBody.isEmpty()) {
            try {
                JsonElement el =
                    new JsonParser().parse(errorBody);
                if (el != null && el.isJsonObject()) {
                    JsonObject obj = el.getAsJsonObject();
                    if (obj.has("reason") && !obj.get("reason").isJsonNull()) {
                        String r = obj.get("reason").getAsString();
                        if (r != null && !r.isEmpty()) parsedReason = r;
                    }
                    // expiresAt is kept as raw text and is never parsed as a date.
                    if (obj.has("expiresAt") && !obj.get("expiresAt").isJsonNull()) {
                        String s = obj.get("expiresAt").getAsString();
                        if (s != null && !s.isEmpty()) parsedExpiresAt = s;
                    }
                }
            } catch (Exception ignored) {
                // Bad JSON — keep defaults.
            }
        }
        this.reason = parsedReason;
        this.expiresAt = parsedExpiresAt;
    }

    /** Human-readable reason, never null. */
    public String getBanReason() {
        return reason;
    }

    /** Expiry string when the ban has one, {@code null} otherwise. */
    public String getExpiresAt() {
        return expiresAt;
    }
}
