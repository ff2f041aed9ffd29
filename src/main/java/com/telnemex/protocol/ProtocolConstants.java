/*
 * Holds the shared protocol limits, page sizes, timings and version values, and builds the
 * nickname text that the item classes show. formatNick is the single entry point for display
 * names: it joins truncateName and formatDiscriminatorSuffix, so a change to either rule changes
 * every name shown through getDisplayName.
 */
package com.telnemex.protocol;

public final class ProtocolConstants {

    private ProtocolConstants() {}

    public static final int PROTOCOL_VERSION = 1;
    /**
     * Matches the encoding in VersionUtil.semverToInt: 1*10000 + 1*100 + 1 = 10101, which is
     * "1.1.1".
     */
    public static final int CLIENT_VERSION = 10101;
    public static final String CLIENT_VERSION_NAME = "1.1.1";

    public static final int MAX_MESSAGE_LENGTH = 500;
    public static final int MAX_FRIENDS = 200;
    public static final int MAX_BLOCKED = 500;
    public static final int MAX_FRIEND_REQUESTS_PER_3H = 35;

    public static final int DIRECTORY_PAGE_SIZE = 10;
    public static final int NEWS_PAGE_SIZE = 5;
    public static final int MESSAGES_PAGE_SIZE = 50;

    public static final int CACHED_MESSAGES_PER_CONV = 50;
    public static final int CACHED_NEWS_COUNT = 5;

    public static final int PUSH_MAX_SHOWN = 3;
    public static final int PUSH_DISPLAY_SECONDS = 2;
    public static final int PUSH_MAX_TEXT_LENGTH = 30;

    public static final String TOS_VERSION = "2.2";

    public static final int AD_BANNER_HEIGHT = 40;
    public static final int NEWS_IMAGE_SIZE = 64;

    public static final int MAX_DISPLAY_NAME_LENGTH = 21;

    public static final int DISCRIMINATOR_MIN = 1;
    public static final int DISCRIMINATOR_MAX = 9999;

    public static final int WS_HEARTBEAT_INTERVAL_MS = 45000;
    public static final int WS_HEARTBEAT_TIMEOUT_MS = 30000;
    public static final int WS_RECONNECT_MIN_MS = 2000;
    public static final int WS_RECONNECT_MAX_MS = 60000;

    public static final int ACCESS_TOKEN_TTL_SECONDS = 3600;
    /**
     * 2592000 seconds is 30 days of 86400 seconds each.
     */
    public static final int REFRESH_TOKEN_TTL_SECONDS = 2592000;

    public static final int INACTIVE_AFTER_DAYS = 30;
    public static final int DELETE_AFTER_INACTIVE_MONTHS = 6;

    public static final int RATE_LIMIT_DIRECTORY_PER_MIN = 30;
    public static final int RATE_LIMIT_SEND_MESSAGE_PER_MIN = 30;
    public static final int RATE_LIMIT_PACK_UPDATE_PER_HOUR = 6;

    /**
     * 2 * 1024 * 1024 bytes.
     */
    public static final int MAX_UPLOAD_SIZE_BYTES = 2_097_152;

    /**
     * Returns "" for null. A name longer than 21 characters keeps its first 19 and gets "..", so
     * the result is exactly 21 long; a 25-character name gives 19 characters plus "..".
     */
    public static String truncateName(String name) {
        if (name == null) return "";
        if (name.length() > MAX_DISPLAY_NAME_LENGTH) {
            return name.substring(0, MAX_DISPLAY_NAME_LENGTH - 2) + "..";
        }
        return name;
    }

    /**
     * Any value of 1 or less, including 0 and negatives, gets no suffix. Otherwise the value is
     * zero-padded to four digits (42 gives " #0042"), and values above 9999 print all their
     * digits.
     */
    public static String formatDiscriminatorSuffix(int discriminator) {
        if (discriminator <= 1) return "";
        return " #" + String.format("%04d", discriminator);
    }

    public static String formatNick(String name, int discriminator) {
        return truncateName(name) + formatDiscriminatorSuffix(discriminator);
    }
}
