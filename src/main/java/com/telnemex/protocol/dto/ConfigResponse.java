package com.telnemex.protocol.dto;

import java.util.List;

/**
 * Client configuration response that holds version numbers, force-update text and link,
 * announcements, and three feature flags. The flags use the Boolean wrapper instead of boolean, so
 * each can be true, false or null when absent. The int fields cannot tell "absent" apart from 0.
 */
public class ConfigResponse {

    private int configVersion;
    private int newsVersion;
    /**
     * A plain int, so a missing value reads as 0.
     */
    private int minClientVersion;
    private String forceUpdateMessage;
    private String forceUpdateUrl;
    private List<Announcement> announcements;
    /**
     * Three-state flag: null means no value was set, which is distinct from false. Unboxing a null
     * into boolean throws NullPointerException, so check for null before using it as a condition.
     */
    private Boolean cubicEnabled;
    /**
     * Same three-state rule as cubicEnabled.
     */
    private Boolean preflightEnabled;
    /**
     * Same three-state rule as cubicEnabled.
     */
    private Boolean webrtcEnabled;

    public int getConfigVersion() {
        return configVersion;
    }

    public void setConfigVersion(int configVersion) {
        this.configVersion = configVersion;
    }

    public int getNewsVersion() {
        return newsVersion;
    }

    public void setNewsVersion(int newsVersion) {
        this.newsVersion = newsVersion;
    }

    public int getMinClientVersion() {
        return minClientVersion;
    }

    public void setMinClientVersion(int minClientVersion) {
        this.minClientVersion = minClientVersion;
    }

    public String getForceUpdateMessage() {
        return forceUpdateMessage;
    }

    public void setForceUpdateMessage(String forceUpdateMessage) {
        this.forceUpdateMessage = forceUpdateMessage;
    }

    public String getForceUpdateUrl() {
        return forceUpdateUrl;
    }

    public void setForceUpdateUrl(String forceUpdateUrl) {
        this.forceUpdateUrl = forceUpdateUrl;
    }

    public List<Announcement> getAnnouncements() {
        return announcements;
    }

    public void setAnnouncements(List<Announcement> announcements) {
        this.announcements = announcements;
    }

    public Boolean getCubicEnabled() {
        return cubicEnabled;
    }

    public void setCubicEnabled(Boolean cubicEnabled) {
        this.cubicEnabled = cubicEnabled;
    }

    public Boolean getPreflightEnabled() {
        return preflightEnabled;
    }

    public void setPreflightEnabled(Boolean preflightEnabled) {
        this.preflightEnabled = preflightEnabled;
    }

    public Boolean getWebrtcEnabled() {
        return webrtcEnabled;
    }

    public void setWebrtcEnabled(Boolean webrtcEnabled) {
        this.webrtcEnabled = webrtcEnabled;
    }
}
