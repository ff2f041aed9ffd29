package com.telnemex.protocol.dto;

/**
 * Body of /v1/reports: the reported user and the reason text.
 */
public class ReportCreateRequest {

    private long accusedId;
    private String reason;

    public ReportCreateRequest(long accusedId, String reason) {
        this.accusedId = accusedId;
        this.reason = reason;
    }
}
