/*
 * Mutable request bean that holds an install id, a recovery code, a new device public key, a key
 * store backend name and a client version. With no constructor of its own, every String starts as
 * null and the version as 0 until its setter is called.
 */
package com.telnemex.protocol.dto;

public class AuthRecoverRequest {

    private String installId;
    private String recoveryCode;
    private String newDevicePublicKey;
    private String keyStoreBackend;
    /**
     * Stays 0 unless setClientVersion is called.
     */
    private int clientVersion;

    public String getInstallId() {
        return installId;
    }

    public void setInstallId(String installId) {
        this.installId = installId;
    }

    public String getRecoveryCode() {
        return recoveryCode;
    }

    public void setRecoveryCode(String recoveryCode) {
        this.recoveryCode = recoveryCode;
    }

    public String getNewDevicePublicKey() {
        return newDevicePublicKey;
    }

    public void setNewDevicePublicKey(String newDevicePublicKey) {
        this.newDevicePublicKey = newDevicePublicKey;
    }

    public String getKeyStoreBackend() {
        return keyStoreBackend;
    }

    public void setKeyStoreBackend(String keyStoreBackend) {
        this.keyStoreBackend = keyStoreBackend;
    }

    public int getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(int clientVersion) {
        this.clientVersion = clientVersion;
    }
}
