/*
 * Describes one hosted world session as a mutable bean that mixes host identity, game setup,
 * network endpoints and lifecycle text. Fields are independent: setters store values as given,
 * without validation or cross-checks. The one derived value is the host display name, which
 * combines hostName and hostDiscriminator through ProtocolConstants.formatNick.
 * ServerWorldRelayOffer builds its display name the same way, so both show a host identically.
 */
package com.telnemex.protocol.dto;

import com.telnemex.protocol.ProtocolConstants;

public class WorldSessionItem {
    private String sessionId;
    /**
     * Primitive, so an item that is never filled in reports host 0 rather than an absent host.
     */
    private long hostUserId;
    private String hostName;
    private int hostDiscriminator;
    private String mcVersion;
    /**
     * Stored as raw text. LoaderType.fromString turns null or unknown text into FORGE, so a
     * missing value and a real FORGE look the same after parsing.
     */
    private String loaderType;
    /**
     * An int code. LicenseType.fromCode maps 1 and 2, and maps any other value, including the
     * default 0, to PIRATE.
     */
    private int licenseType;
    private String packExactHash;
    private String externalIp;
    /**
     * Separate from lanPort. Both default to 0 when unset, and no range check is made here.
     */
    private int externalPort;
    private int lanPort;
    private String hostPubKeyPem;
    /**
     * The status, createdAt, pausedUntil and closeReason fields are kept as unparsed strings. Any
     * date or state meaning is read by whatever consumes them.
     */
    private String status;
    private String createdAt;
    private String pausedUntil;
    private String closeReason;
    /**
     * Defaults to false, so it reads as not joined unless a setter marks it otherwise.
     */
    private boolean alreadyInSession;

    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }
    public long getHostUserId() { return hostUserId; }
    public void setHostUserId(long hostUserId) { this.hostUserId = hostUserId; }
    public String getHostName() { return hostName; }
    public void setHostName(String hostName) { this.hostName = hostName; }
    public int getHostDiscriminator() { return hostDiscriminator; }
    public void setHostDiscriminator(int hostDiscriminator) { this.hostDiscriminator = hostDiscriminator; }
    public String getMcVersion() { return mcVersion; }
    public void setMcVersion(String mcVersion) { this.mcVersion = mcVersion; }
    public String getLoaderType() { return loaderType; }
    public void setLoaderType(String loaderType) { this.loaderType = loaderType; }
    public int getLicenseType() { return licenseType; }
    public void setLicenseType(int licenseType) { this.licenseType = licenseType; }
    public String getPackExactHash() { return packExactHash; }
    public void setPackExactHash(String packExactHash) { this.packExactHash = packExactHash; }
    public String getExternalIp() { return externalIp; }
    public void setExternalIp(String externalIp) { this.externalIp = externalIp; }
    public int getExternalPort() { return externalPort; }
    public void setExternalPort(int externalPort) { this.externalPort = externalPort; }
    public int getLanPort() { return lanPort; }
    public void setLanPort(int lanPort) { this.lanPort = lanPort; }
    public String getHostPubKeyPem() { return hostPubKeyPem; }
    public void setHostPubKeyPem(String hostPubKeyPem) { this.hostPubKeyPem = hostPubKeyPem; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getCreatedAt() { return createdAt; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
    public String getPausedUntil() { return pausedUntil; }
    public void setPausedUntil(String pausedUntil) { this.pausedUntil = pausedUntil; }
    public String getCloseReason() { return closeReason; }
    public void setCloseReason(String closeReason) { this.closeReason = closeReason; }
    public boolean isAlreadyInSession() { return alreadyInSession; }
    public void setAlreadyInSession(boolean alreadyInSession) { this.alreadyInSession = alreadyInSession; }

    /**
     * Built on each call from the current name and discriminator, so later setter calls show up at
     * once. Null handling is left to formatNick.
     */
    public String getHostDisplayName() {
        return ProtocolConstants.formatNick(hostName, hostDiscriminator);
    }
}
