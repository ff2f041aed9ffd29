package com.telnemex.protocol.dto;

import java.util.Collections;
import java.util.List;

/**
 * Holds the three filter option lists for the directory. Each list has a raw getter that may
 * return null and a safe* accessor that never does.
 */
public class DirectoryFacetsResponse {

    private List<String> mcVersions;
    private List<String> loaderTypes;
    private List<String> loaderVersions;

    public List<String> getMcVersions() {
        return mcVersions;
    }

    public void setMcVersions(List<String> mcVersions) {
        this.mcVersions = mcVersions;
    }

    public List<String> getLoaderTypes() {
        return loaderTypes;
    }

    public void setLoaderTypes(List<String> loaderTypes) {
        this.loaderTypes = loaderTypes;
    }

    public List<String> getLoaderVersions() {
        return loaderVersions;
    }

    public void setLoaderVersions(List<String> loaderVersions) {
        this.loaderVersions = loaderVersions;
    }

    /**
     * Returns the stored list, or Collections.emptyList() when it is null. That empty list is
     * immutable, so calling add on it throws UnsupportedOperationException. The other two safe*
     * methods follow the same rule.
     */
    public List<String> safeMcVersions() {
        return mcVersions != null ? mcVersions : Collections.<String>emptyList();
    }

    public List<String> safeLoaderTypes() {
        return loaderTypes != null ? loaderTypes : Collections.<String>emptyList();
    }

    public List<String> safeLoaderVersions() {
        return loaderVersions != null ? loaderVersions : Collections.<String>emptyList();
    }
}
