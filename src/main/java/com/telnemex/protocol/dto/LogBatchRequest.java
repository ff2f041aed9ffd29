/*
 * Request body that keeps the list it is given by reference, without copying; no getters, as it is
 * only serialized.
 */
package com.telnemex.protocol.dto;

import java.util.List;

/**
 * Body of /v1/logs: the entries flushed together.
 */
public class LogBatchRequest {

    private List<LogEntry> entries;

    public LogBatchRequest(List<LogEntry> entries) {
        this.entries = entries;
    }
}
