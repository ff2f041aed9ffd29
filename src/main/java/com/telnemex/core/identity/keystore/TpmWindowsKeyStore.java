package com.telnemex.core.identity.keystore;

/**
 * Windows TPM 2.0 backend.
 *
 * <p><b>Not implemented.</b> {@link #isAvailable} returns {@code false}
 * unconditionally; {@link #getOrCreate}, {@link #sign} and {@link #delete}
 * throw {@link DeviceKeyStoreException}.
 */
public final class TpmWindowsKeyStore implements DeviceKeyStore {

    /** Backend identifier for the TPM backend. */
    public static final String BACKEND_NAME = "tpm2-windows";

    /** Always {@code false}. */
    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public KeyMaterial getOrCreate(String installId) throws DeviceKeyStoreException {
        // All key operations throw, so callers must check isAvailable first; the factory does this
        // and uses the software name otherwise.
        throw new DeviceKeyStoreException("TPM backend not implemented");
    }

    @Override
    public byte[] sign(String installId, byte[] data) throws DeviceKeyStoreException {
        throw new DeviceKeyStoreException("TPM backend not implemented");
    }

    @Override
    public void delete(String installId) throws DeviceKeyStoreException {
        throw new DeviceKeyStoreException("TPM backend not implemented");
    }

    @Override
    public String backendName() {
        // Returned even though isAvailable is false. The factory reports this name only when the
        // backend is available.
        return BACKEND_NAME;
    }
}
