/*
 * Read-only profile of another user, with one exception: setOnline lets presence change in place.
 * Primitive fields read 0 or false when the payload omits them.
 */
package com.telnemex.protocol.dto;

import java.util.List;

/**
 * Reply to /v1/users/{uid}/profile. differences holds codes (LOADER_TYPE, LOADER_VERSION,
 * MC_VERSION, MODS, MOD_VERSIONS) for what sets this user's setup apart from the caller's, whose
 * own loader type comes back as myLoaderType. modVersion is packed as major*10000+minor*100+patch.
 */
public class UserProfile {

    private long userId;
    private String name;
    private int discriminator;
    private boolean online;
    private String compatCode;
    private String mcVersion;
    private String loaderType;
    private String loaderVersion;
    private String myLoaderType;
    /**
     * A plain int, so a missing value reads 0, unlike the nullable Integer in
     * AuthRegisterResponse.
     */
    private int licenseType;
    private int modCount;
    /**
     * Example of the packing: version 1.2.3 gives 1*10000 + 2*100 + 3 = 10203; a missing value
     * reads 0.
     */
    private int modVersion;
    private List<InstalledMod> mods;
    /**
     * Codes are plain strings, not an enum, so an unrecognised code passes through unchanged.
     */
    private List<String> differences;

    public long getUserId() { return userId; }
    public String getName() { return name; }
    public int getDiscriminator() { return discriminator; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public String getCompatCode() { return compatCode; }
    public String getMcVersion() { return mcVersion; }
    public String getLoaderType() { return loaderType; }
    public String getLoaderVersion() { return loaderVersion; }
    public String getMyLoaderType() { return myLoaderType; }
    public int getLicenseType() { return licenseType; }
    public int getModCount() { return modCount; }
    public int getModVersion() { return modVersion; }
    public List<InstalledMod> getMods() { return mods; }
    public List<String> getDifferences() { return differences; }
}
