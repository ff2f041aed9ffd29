// Stand-in for Minecraft's Window (intermediary class_1041): an off-screen framebuffer with Minecraft's GUI scale.
package net.minecraft;

import java.awt.image.BufferedImage;

public class class_1041 {
    private final BufferedImage framebuffer;
    private final int scale;

    /** guiScale 0 picks the largest scale that leaves at least 320x240 GUI pixels, as the game's "Auto". */
    public class_1041(int width, int height, int guiScale) {
        framebuffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int i = 1;
        while (i != guiScale && i < width && i < height && width / (i + 1) >= 320 && height / (i + 1) >= 240) i++;
        scale = i;
    }

    public double method_4495() { return scale; }
    public int method_4489() { return framebuffer.getWidth(); }
    public int method_4506() { return framebuffer.getHeight(); }
    public int method_4486() { return (int) Math.ceil(framebuffer.getWidth() / (double) scale); }
    public int method_4502() { return (int) Math.ceil(framebuffer.getHeight() / (double) scale); }
    /**
     * A fixed handle of 1 here, not a GLFW window pointer as in the game.
     */
    public long method_4490() { return 1L; }

    public BufferedImage getFramebuffer() { return framebuffer; }
}
