/*
 * Write-only request that is filled through setters and then serialized; it has no getters.
 * modCount and loaderVersionMajor are stored as their own fields rather than derived from mods and
 * loaderVersion, so the caller sets each one along with the value it goes with.
 */
package com.telnemex.protocol.dto;

import java.util.List;

/**
 * Body of /v1/pack/update: the hashes and mod list of the installed pack.
 */
public class PackUpdateRequest {

    private String installId;
    private String packExactHash;
    private String packModsetHash;
    private String mcVersion;
    private String loaderType;
    private String loaderVersion;
    private int loaderVersionMajor;
    private int modCount;
    private List<InstalledMod> mods;

    public void setInstallId(String installId) { this.installId = installId; }
    public void setPackExactHash(String packExactHash) { this.packExactHash = packExactHash; }
    public void setPackModsetHash(String packModsetHash) { this.packModsetHash = packModsetHash; }
    public void setMcVersion(String mcVersion) { this.mcVersion = mcVersion; }
    public void setLoaderType(String loaderType) { this.loaderType = loaderType; }
    public void setLoaderVersion(String loaderVersion) { this.loaderVersion = loaderVersion; }
    public void setLoaderVersionMajor(int loaderVersionMajor) { this.loaderVersionMajor = loaderVersionMajor; }
    public void setModCount(int modCount) { this.modCount = modCount; }
    public void setMods(List<InstalledMod> mods) { this.mods = mods; }
}
