/*
 * Immutable value holding a mod id and its version string, both fixed in the constructor and
 * stored as given, null included.
 */
package com.telnemex.core.bridge;

/**
 * A mod the loader reports, as its id and version string.
 */
public class InstalledMod {

    private final String id;
    private final String version;

    public InstalledMod(String id, String version) {
        this.id = id;
        this.version = version;
    }

    public String getId() { return id; }
    public String getVersion() { return version; }
}
