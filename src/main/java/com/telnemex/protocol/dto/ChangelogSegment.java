/*
 * Read-only text run with its colour; there are no setters, so a segment keeps the values it was
 * deserialized with.
 */
package com.telnemex.protocol.dto;

/**
 * One changelog run. color is a colour string for ChangelogRenderer.parseColor; null means the
 * renderer's fallback colour. text may hold line breaks.
 */
public class ChangelogSegment {

    private String text;
    private String color;

    public String getText() { return text; }
    public String getColor() { return color; }
}
