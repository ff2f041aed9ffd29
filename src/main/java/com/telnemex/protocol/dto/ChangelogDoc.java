package com.telnemex.protocol.dto;

import java.util.List;

/**
 * Wraps a list of changelog segments; the list is null unless it is set.
 */
public class ChangelogDoc {

    private List<ChangelogSegment> segments;

    public List<ChangelogSegment> getSegments() {
        return segments;
    }

    public void setSegments(List<ChangelogSegment> segments) {
        this.segments = segments;
    }
}
