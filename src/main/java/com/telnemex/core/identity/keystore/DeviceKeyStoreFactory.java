package com.telnemex.core.identity.keystore;

/**
 * Picks the best available {@link DeviceKeyStore} backend.
 *
 * <p>Probe order: TPM 2.0 (Windows) → software ECDSA fallback. Any failure
 * during detection falls through to the software backend.
 */
public final class DeviceKeyStoreFactory {

    private DeviceKeyStoreFactory() {}

    /**
     * Returns the backend name in use on this host.
     */
    public static String detectBackendName() {
        // Constructing or probing the TPM backend may throw anything. Catching Throwable means
        // detection never fails and yields the software name instead.
        try {
            DeviceKeyStore tpm = new TpmWindowsKeyStore();
            if (tpm.isAvailable()) return tpm.backendName();
        } catch (Throwable ignored) {
            // fall through to software fallback
        }
        // Also reached when the TPM backend reports unavailable, which TpmWindowsKeyStore always
        // does.
        return softwareBackendName();
    }

    /** Software fallback backendName. */
    public static String softwareBackendName() {
        return "software-ecdsa-p256";
    }
}
