package com.telnemex.protocol.dto;

import com.telnemex.protocol.ProtocolConstants;

/**
 * Holds one directory entry: user id, name, discriminator, license type, game version, loader type
 * and major version, a compatibility code, and online and support flags. Its display name goes
 * through ProtocolConstants.formatNick, so it is truncated and drops the suffix for low
 * discriminators.
 */
public class DirectoryItem {

    private long userId;
    private String name;
    private int discriminator;
    private int licenseType;
    private String mcVersion;
    private String loaderType;
    /**
     * Holds only the major part of the loader version, as an int.
     */
    private int loaderVersionMajor;
    private String compatCode;
    private boolean online;
    private boolean isSupport;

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

    public int getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(int licenseType) {
        this.licenseType = licenseType;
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

    public int getLoaderVersionMajor() {
        return loaderVersionMajor;
    }

    public void setLoaderVersionMajor(int loaderVersionMajor) {
        this.loaderVersionMajor = loaderVersionMajor;
    }

    public String getCompatCode() {
        return compatCode;
    }

    public void setCompatCode(String compatCode) {
        this.compatCode = compatCode;
    }

    /**
     * A support user always reports online, whatever setOnline stored.
     */
    public boolean isOnline() {
        return online || isSupport;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isSupport() {
        return isSupport;
    }

    public void setSupport(boolean support) {
        isSupport = support;
    }

    /**
     * Goes through formatNick: "Steve" with 42 gives "Steve #0042", "Steve" with 1 gives "Steve",
     * and a null name gives "".
     */
    public String getDisplayName() {
        return ProtocolConstants.formatNick(name, discriminator);
    }
}
