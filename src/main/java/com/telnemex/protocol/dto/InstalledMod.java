/*
 * Id and version pair, created filled by the two-argument constructor or empty by the no-arg one;
 * with getters only, it does not change afterwards.
 */
package com.telnemex.protocol.dto;

/**
 * Mod entry as sent in /v1/pack/update and listed in a user profile.
 */
public class InstalledMod {

    private String id;
    private String ver;

    public InstalledMod() {}

    public InstalledMod(String id, String ver) {
        this.id = id;
        this.ver = ver;
    }

    public String getId() { return id; }
    public String getVer() { return ver; }
}
