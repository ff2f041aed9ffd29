package com.telnemex.core.identity.keystore;

/** Exception raised by any {@link DeviceKeyStore} backend. */
public class DeviceKeyStoreException extends Exception {
    private static final long serialVersionUID = 1L;
    public DeviceKeyStoreException(String message) { super(message); }
    /**
     * Wraps an underlying backend failure and keeps it as the cause for callers to inspect.
     */
    public DeviceKeyStoreException(String message, Throwable cause) { super(message, cause); }
}
