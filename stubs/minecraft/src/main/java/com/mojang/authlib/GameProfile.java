// Stand-in for Mojang authlib's GameProfile: a player's UUID.
package com.mojang.authlib;

import java.util.UUID;

public class GameProfile {
    private final UUID id;

    /**
     * Unlike authlib's constructor, this one takes no name.
     */
    public GameProfile(UUID id) { this.id = id; }

    public UUID getId() { return id; }
}
