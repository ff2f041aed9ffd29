package com.telnemex.protocol.dto;

/**
 * Request body holding a single discoverable flag, which is false when the no-argument constructor
 * is used.
 */
public class SettingsDiscoverableRequest {

    private boolean discoverable;

    public SettingsDiscoverableRequest() {}

    public SettingsDiscoverableRequest(boolean discoverable) {
        this.discoverable = discoverable;
    }

    public boolean isDiscoverable() {
        return discoverable;
    }

    public void setDiscoverable(boolean discoverable) {
        this.discoverable = discoverable;
    }
}
