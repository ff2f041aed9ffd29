package com.telnemex.core.identity.keystore;

/**
 * Device key store: provides a per-install keypair and a signing service.
 * The backend in use is exposed via {@link #backendName()}.
 */
public interface DeviceKeyStore {

    /**
     * @return true iff this backend can provide material on the current host.
     */
    boolean isAvailable();

    /**
     * Returns the keypair for {@code installId}.
     *
     * <p>{@link KeyMaterial#privateMaterialOrNull()} may be {@code null};
     * callers then have to use {@link #sign(String, byte[])}.
     *
     * @throws DeviceKeyStoreException on any backend error.
     */
    KeyMaterial getOrCreate(String installId) throws DeviceKeyStoreException;

    /**
     * Signs {@code data} with the device key bound to {@code installId}.
     */
    byte[] sign(String installId, byte[] data) throws DeviceKeyStoreException;

    /**
     * Deletes the keypair associated with {@code installId}.
     */
    void delete(String installId) throws DeviceKeyStoreException;

    /** @return backend identifier, e.g. {@code tpm2-windows} or {@code software-ecdsa-p256}. */
    String backendName();

    /** Payload returned by {@link #getOrCreate(String)}. */
    final class KeyMaterial {
        /**
         * Both arrays are stored by reference, without copying. privateMaterialOrNull is null when
         * the backend keeps the private key and signs only through sign.
         */
        public final byte[] publicKeyEncoded;
        public final byte[] privateMaterialOrNull;

        public KeyMaterial(byte[] publicKey, byte[] privateMaterial) {
            this.publicKeyEncoded = publicKey;
            this.privateMaterialOrNull = privateMaterial;
        }

        /**
         * Returns the same array reference as the public field, so callers that modify it change
         * the stored material.
         */
        public byte[] privateMaterialOrNull() { return privateMaterialOrNull; }
    }
}
