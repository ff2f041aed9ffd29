package com.telnemex.protocol.enums;

/** World connection method negotiated between two peers. */
public enum ConnectionMethod {
    /** Direct P2P connection established via ICE. */
    ICE_DIRECT,
    /** Traffic routed through a TURN relay. */
    TURN_RELAY;

    /**
     * Unlike most enums here, this returns null for null or unknown input. Callers must handle
     * that case.
     */
    public static ConnectionMethod fromString(String value) {
        if (value == null) return null;
        for (ConnectionMethod cm : values()) {
            if (cm.name().equalsIgnoreCase(value)) return cm;
        }
        return null;
    }
}
