// Stand-in for Minecraft's Session (intermediary class_320): the player name and UUID given on the command line.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.UUID;

public class class_320 {
    private final String username;
    private final String uuid;

    public class_320(String username, String uuid) {
        this.username = username;
        this.uuid = uuid;
    }

    public String method_1676() { return username; }

    /** The UUID as the launcher passed it (with or without dashes). */
    public String method_1673() { return uuid; }

    /**
     * The profile here carries only the UUID, whereas Minecraft's Session also gives it the
     * username.
     */
    public GameProfile method_1677() {
        String s = uuid.contains("-") ? uuid : uuid.replaceFirst("(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{12})", "$1-$2-$3-$4-$5");
        return new GameProfile(UUID.fromString(s));
    }
}
