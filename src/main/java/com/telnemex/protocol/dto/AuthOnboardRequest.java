/*
 * Request body that carries only a license type as an int, which is 0 when the no-argument
 * constructor is used.
 */
package com.telnemex.protocol.dto;

public class AuthOnboardRequest {

    private int licenseType;

    public AuthOnboardRequest() {}

    public AuthOnboardRequest(int licenseType) {
        this.licenseType = licenseType;
    }

    public int getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(int licenseType) {
        this.licenseType = licenseType;
    }
}
