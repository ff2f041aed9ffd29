/*
 * Read-only description of an offered build with no setters; any field the payload omits stays
 * null or 0. An omitted versionCode reads 0, below any packed version such as 10200, while
 * versionName and releaseType are kept as free text.
 */
package com.telnemex.protocol.dto;

/**
 * Reply to /v1/mod-update: the latest mod build the server offers.
 *
 * <p>versionCode is packed like ProtocolConstants.CLIENT_VERSION (1.2.0 = 10200); downloadUrl may
 * be relative to the API base (/downloads/...); sha256 is the jar's hex digest, null when not
 * given; changelog may be null.
 */
public class ModUpdateInfo {

    private int versionCode;
    private String versionName;
    private String releaseType;
    private String downloadUrl;
    private String sha256;
    private ChangelogDoc changelog;

    public int getVersionCode() { return versionCode; }
    public String getVersionName() { return versionName; }
    public String getReleaseType() { return releaseType; }
    public String getDownloadUrl() { return downloadUrl; }
    public String getSha256() { return sha256; }
    public ChangelogDoc getChangelog() { return changelog; }
}
