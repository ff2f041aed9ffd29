/*
 * Registration request bean that gathers an install id, client version, name, license type, key
 * store backend, device public key, a nested FingerprintV2, a challenge nonce, timestamp and
 * proof, and an install-id source label. It only stores values: nothing is checked or derived, and
 * every field keeps its default (null, or 0 for the ints and the long) until its setter is called.
 */
package com.telnemex.protocol.dto;

public class AuthRegisterRequest {

    private String installId;
    private int clientVersion;
    private String mcName;
    private int licenseType;
    private String keyStoreBackend;
    private String devicePublicKey;
    /**
     * Nested object that holds its own fields; it stays null unless setFingerprint is called.
     */
    private FingerprintV2 fingerprint;
    /**
     * The challenge nonce, challengeTs and challengeProof are three separate fields. The class
     * does not tie them together, so a caller that sets one must set the others itself.
     */
    private String challengeNonce;
    /**
     * A long that is 0 when unset, not null.
     */
    private long challengeTs;
    private String challengeProof;
    private String installIdV2Source;

    public String getInstallId() {
        return installId;
    }

    public void setInstallId(String installId) {
        this.installId = installId;
    }

    public int getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(int clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getMcName() {
        return mcName;
    }

    public void setMcName(String mcName) {
        this.mcName = mcName;
    }

    public int getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(int licenseType) {
        this.licenseType = licenseType;
    }

    public String getKeyStoreBackend() {
        return keyStoreBackend;
    }

    public void setKeyStoreBackend(String keyStoreBackend) {
        this.keyStoreBackend = keyStoreBackend;
    }

    public String getDevicePublicKey() {
        return devicePublicKey;
    }

    public void setDevicePublicKey(String devicePublicKey) {
        this.devicePublicKey = devicePublicKey;
    }

    public FingerprintV2 getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(FingerprintV2 fingerprint) {
        this.fingerprint = fingerprint;
    }

    public String getChallengeNonce() {
        return challengeNonce;
    }

    public void setChallengeNonce(String challengeNonce) {
        this.challengeNonce = challengeNonce;
    }

    public long getChallengeTs() {
        return challengeTs;
    }

    public void setChallengeTs(long challengeTs) {
        this.challengeTs = challengeTs;
    }

    public String getChallengeProof() {
        return challengeProof;
    }

    public void setChallengeProof(String challengeProof) {
        this.challengeProof = challengeProof;
    }

    public String getInstallIdV2Source() {
        return installIdV2Source;
    }

    public void setInstallIdV2Source(String installIdV2Source) {
        this.installIdV2Source = installIdV2Source;
    }
}
