package com.telnemex.core.identity;

/** Per-OS secret store. Keys are opaque strings; values are
 *  arbitrary bytes. The implementation depends on the OS.
 */
public interface SecretStore {

    /** Persist {@code value} under {@code key}. */
    void put(String key, byte[] value);

    /** Return the bytes previously stored under {@code key}, or
     *  {@code null} when absent. */
    byte[] get(String key);

    /** Best-effort removal of the value stored under {@code key}. */
    void wipe(String key);

    /** Short identifier of the backend. */
    String backendName();
}
