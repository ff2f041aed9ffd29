// Stand-in for Minecraft's SoundEvent (intermediary class_3414): names a sound by its identifier.
package net.minecraft;

public class class_3414 {
    private final class_2960 id;

    public class_3414(class_2960 id) { this.id = id; }

    public class_2960 getId() { return id; }
}
