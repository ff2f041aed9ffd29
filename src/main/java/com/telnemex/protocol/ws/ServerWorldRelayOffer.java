/*
 * Offers a relay route into a hosted world, tagged with the WORLD_RELAY_OFFER constant name. The
 * host fields match those of WorldSessionItem, which adds an expiry and a signed metadata string.
 * All values are stored as given. The display name is derived on each call from hostName and
 * hostDiscriminator through the shared formatter.
 */
package com.telnemex.protocol.ws;

import com.telnemex.protocol.ProtocolConstants;

public class ServerWorldRelayOffer {
    /**
     * Fixed from WsType.WORLD_RELAY_OFFER.name(), and no setter is declared.
     */
    private String type = WsType.WORLD_RELAY_OFFER.name();
    private String sessionId;
    private long hostUserId;
    private String hostName;
    private int hostDiscriminator;
    private String mcVersion;
    private String loaderType;
    /**
     * Int code. LicenseType.fromCode maps any value other than 1 or 2 to PIRATE.
     */
    private int licenseType;
    /**
     * Kept as an unparsed string, so this class does no expiry comparison.
     */
    private String expiresAt;
    /**
     * An opaque string that this class neither decodes nor verifies.
     */
    private String signedMetadata;

    public String getType() { return type; }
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
    public String getExpiresAt() { return expiresAt; }
    public void setExpiresAt(String expiresAt) { this.expiresAt = expiresAt; }
    public String getSignedMetadata() { return signedMetadata; }
    public void setSignedMetadata(String signedMetadata) { this.signedMetadata = signedMetadata; }

    /**
     * Uses the same formatter call as WorldSessionItem, so host names render identically in both.
     */
    public String getHostDisplayName() {
        return ProtocolConstants.formatNick(hostName, hostDiscriminator);
    }
}
