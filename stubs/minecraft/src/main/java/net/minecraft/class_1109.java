// Stand-in for Minecraft's PositionedSoundInstance (intermediary class_1109): a sound to play at a volume and pitch.
package net.minecraft;

public class class_1109 {
    private final class_3414 sound;
    private final float pitch;
    private final float volume;

    private class_1109(class_3414 sound, float pitch, float volume) {
        this.sound = sound;
        this.pitch = pitch;
        this.volume = volume;
    }

    public static class_1109 method_4757(class_3414 sound, float pitch, float volume) {
        return new class_1109(sound, pitch, volume);
    }

    public class_3414 getSound() { return sound; }
    public float getPitch() { return pitch; }
    public float getVolume() { return volume; }
}
