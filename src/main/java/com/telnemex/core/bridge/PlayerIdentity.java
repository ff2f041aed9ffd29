/*
 * Immutable value pairing the session player's uuid with a name; the constructor stores both as
 * given, without checks or normalization.
 */
package com.telnemex.core.bridge;

/**
 * The game session's player. uuid is null or empty when the session has none.
 */
public class PlayerIdentity {

    private final String uuid;
    private final String name;

    public PlayerIdentity(String uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public String getUuid() { return uuid; }
    public String getName() { return name; }
}
