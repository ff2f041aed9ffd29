package com.telnemex.protocol.dto;

import com.telnemex.protocol.ProtocolConstants;

/**
 * Holds one friend entry: identity, compatibility code, presence and last-seen time, game and
 * loader details, license type, client version, and support and world-invite flags. Like the other
 * list items, it reports support users as online and builds its display name with
 * ProtocolConstants.formatNick.
 */
public class FriendItem {

    private long userId;
    private String name;
    private int discriminator;
    private String compatCode;
    private boolean online;
    /**
     * Kept as a String, not parsed into a time type.
     */
    private String lastSeenAt;
    private String mcVersion;
    private String loaderType;
    private int licenseType;
    private int clientVersion;
    private boolean isSupport;
    /**
     * Stored as given; it is not combined with the online or support flags.
     */
    private boolean canInviteToWorld;

    public int getLicenseType() { return licenseType; }

    public void setLicenseType(int licenseType) {
        this.licenseType = licenseType;
    }

    public int getClientVersion() { return clientVersion; }

    public void setClientVersion(int clientVersion) { this.clientVersion = clientVersion; }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDiscriminator() {
        return discriminator;
    }

    public void setDiscriminator(int discriminator) {
        this.discriminator = discriminator;
    }

    public String getCompatCode() {
        return compatCode;
    }

    public void setCompatCode(String compatCode) {
        this.compatCode = compatCode;
    }

    /**
     * True for support users even when the stored online flag is false.
     */
    public boolean isOnline() {
        return online || isSupport;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public String getLastSeenAt() {
        return lastSeenAt;
    }

    public void setLastSeenAt(String lastSeenAt) {
        this.lastSeenAt = lastSeenAt;
    }

    public String getMcVersion() {
        return mcVersion;
    }

    public void setMcVersion(String mcVersion) {
        this.mcVersion = mcVersion;
    }

    public String getLoaderType() {
        return loaderType;
    }

    public void setLoaderType(String loaderType) {
        this.loaderType = loaderType;
    }

    public boolean isSupport() {
        return isSupport;
    }

    public void setSupport(boolean support) {
        isSupport = support;
    }

    public boolean isCanInviteToWorld() {
        return canInviteToWorld;
    }

    public void setCanInviteToWorld(boolean canInviteToWorld) {
        this.canInviteToWorld = canInviteToWorld;
    }

    /**
     * Truncated to 21 characters and with no suffix for a discriminator of 1 or less; "Notch" with
     * 3 gives "Notch #0003".
     */
    public String getDisplayName() {
        return ProtocolConstants.formatNick(name, discriminator);
    }
}
