/*
 * Holds one on/off flag for push notifications, set once by the constructor.
 */
package com.telnemex.protocol.dto;

/**
 * Body of /v1/settings/push-notifications.
 */
public class SettingsPushRequest {

    private boolean enabled;

    public SettingsPushRequest(boolean enabled) {
        this.enabled = enabled;
    }
}
