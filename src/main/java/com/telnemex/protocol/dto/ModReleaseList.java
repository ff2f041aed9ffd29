package com.telnemex.protocol.dto;

import java.util.List;

/**
 * Holds a list of mod releases, each described by a nested Entry. The list is kept in the order it
 * was set, with no sorting or filtering here.
 */
public class ModReleaseList {

    private List<Entry> releases;

    public List<Entry> getReleases() {
        return releases;
    }

    public void setReleases(List<Entry> releases) {
        this.releases = releases;
    }

    /**
     * One release: a numeric version code, a version name, a release-type string, a publish time
     * as a String, and an optional ChangelogDoc.
     */
    public static class Entry {

        /**
         * An int version code. The class does not check it against versionName.
         */
        private int versionCode;
        private String versionName;
        private String releaseType;
        private String publishedAt;
        private ChangelogDoc changelog;

        public int getVersionCode() {
            return versionCode;
        }

        public void setVersionCode(int versionCode) {
            this.versionCode = versionCode;
        }

        public String getVersionName() {
            return versionName;
        }

        public void setVersionName(String versionName) {
            this.versionName = versionName;
        }

        public String getReleaseType() {
            return releaseType;
        }

        public void setReleaseType(String releaseType) {
            this.releaseType = releaseType;
        }

        public String getPublishedAt() {
            return publishedAt;
        }

        public void setPublishedAt(String publishedAt) {
            this.publishedAt = publishedAt;
        }

        public ChangelogDoc getChangelog() {
            return changelog;
        }

        /**
         * The changelog may stay null when a release has none.
         */
        public void setChangelog(ChangelogDoc changelog) {
            this.changelog = changelog;
        }
    }
}
