/*
 * Pairs each license kind with a fixed numeric code, LICENSE as 1 and PIRATE as 2.
 */
package com.telnemex.protocol.enums;

public enum LicenseType {
    LICENSE(1), PIRATE(2);

    private final int code;

    LicenseType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Scans every constant for a match. Any other code, such as 0 or 3, returns PIRATE.
     */
    public static LicenseType fromCode(int code) {
        for (LicenseType lt : values()) {
            if (lt.code == code) return lt;
        }
        return PIRATE;
    }
}
