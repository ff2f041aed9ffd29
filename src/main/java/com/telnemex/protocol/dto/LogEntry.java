/*
 * Write-only log record with setters and no getters, so it is filled field by field and then
 * serialized. params is an open map of extra values, kept by reference as passed to setParams.
 */
package com.telnemex.protocol.dto;

import java.util.Map;

/**
 * One client log event. ts is epoch milliseconds; container, eventCode and level are enum names.
 */
public class LogEntry {

    private long ts;
    private String container;
    private String eventCode;
    private Map<String, Object> params;
    private String level;

    public void setTs(long ts) { this.ts = ts; }
    public void setContainer(String container) { this.container = container; }
    public void setEventCode(String eventCode) { this.eventCode = eventCode; }
    public void setParams(Map<String, Object> params) { this.params = params; }
    public void setLevel(String level) { this.level = level; }
}
