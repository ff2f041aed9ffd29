package com.telnemex.core.network;

import java.io.IOException;

/**
 * Signals <code>HTTP 401 DEVICE_KEY_ROTATION_REQUIRED</code>. Carries the raw
 * error body so the caller can drive the rotation flow.
 */
public class DeviceKeyRotationException extends IOException {

    private final String errorBody;

    public DeviceKeyRotationException(String errorBody) {
        // The body is embedded in the message exactly as given, even when null. The same reference
        // is kept for getErrorBody.
        super("HTTP 401 DEVICE_KEY_ROTATION_REQUIRED: " + errorBody);
        this.errorBody = errorBody;
    }

    public String getErrorBody() {
        return errorBody;
    }
}
