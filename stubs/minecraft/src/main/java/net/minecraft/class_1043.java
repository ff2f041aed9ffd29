// Stand-in for Minecraft's NativeImageBackedTexture (intermediary class_1043): a texture made from a NativeImage.
package net.minecraft;

public class class_1043 {
    private final class_1011 image;

    public class_1043(class_1011 image) { this.image = image; }

    public class_1011 getImage() { return image; }
}
