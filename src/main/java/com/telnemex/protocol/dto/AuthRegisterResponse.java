/*
 * Read-only registration reply carrying the session's identity, its tokens and the account flags,
 * with no setters. Absent primitive fields read as 0 or false, with one exception: discoverable
 * starts as true. licenseType is a boxed Integer so that absence stays distinct from a value of 0.
 */
package com.telnemex.protocol.dto;

/**
 * Reply to /v1/auth/register. isNew marks a first registration, which alone carries the
 * one-shot recoveryCode. licenseType stays null when the server leaves it out.
 */
public class AuthRegisterResponse {

    private long userId;
    private String name;
    private int discriminator;
    private String accessToken;
    private String refreshToken;
    private boolean isNew;
    private String recoveryCode;
    private boolean onboardingComplete;
    private boolean tosAccepted;
    private boolean privacyAccepted;
    private boolean worldInvitesDisabled;
    /**
     * Initialised to true, so an instance made by the default constructor reports discoverable
     * unless the payload sets it false.
     */
    private boolean discoverable = true;
    private Integer licenseType;

    public long getUserId() { return userId; }
    public String getName() { return name; }
    public int getDiscriminator() { return discriminator; }
    public String getAccessToken() { return accessToken; }
    public String getRefreshToken() { return refreshToken; }
    public boolean isNew() { return isNew; }
    public String getRecoveryCode() { return recoveryCode; }
    public boolean isOnboardingComplete() { return onboardingComplete; }
    public boolean isTosAccepted() { return tosAccepted; }
    public boolean isPrivacyAccepted() { return privacyAccepted; }
    public boolean isWorldInvitesDisabled() { return worldInvitesDisabled; }
    public boolean isDiscoverable() { return discoverable; }
    public Integer getLicenseType() { return licenseType; }
}
