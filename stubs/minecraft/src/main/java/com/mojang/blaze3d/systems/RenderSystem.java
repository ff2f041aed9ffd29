// Stand-in for Mojang's RenderSystem: render state (tint, bound texture, scissor) over a Java2D frame.
package com.mojang.blaze3d.systems;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.function.Supplier;
import net.minecraft.class_2960;

public final class RenderSystem {
    private static Graphics2D graphics;
    private static int frameHeight;
    private static float[] color = {1f, 1f, 1f, 1f};
    private static class_2960 texture;
    private static boolean scissorEnabled;
    private static Rectangle scissor = new Rectangle();

    private RenderSystem() {}

    /** Java2D always blends by alpha; the blend switches have nothing to set. */
    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void defaultBlendFunc() {}

    public static void color4f(float r, float g, float b, float a) { color = new float[]{r, g, b, a}; }
    public static void setShaderColor(float r, float g, float b, float a) { color4f(r, g, b, a); }
    /** Only textured quads use a shader here, so the choice is not kept. */
    public static void setShader(Supplier<Object> shader) { shader.get(); }
    /**
     * The unit is ignored and one texture is kept for all units, unlike Minecraft's RenderSystem,
     * which stores one texture per unit.
     */
    public static void setShaderTexture(int unit, class_2960 id) { texture = id; }

    /** Starts drawing into a frame: clears state left over from the last frame. */
    public static void beginFrame(BufferedImage target) {
        if (graphics != null) graphics.dispose();
        graphics = target.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        frameHeight = target.getHeight();
        color = new float[]{1f, 1f, 1f, 1f};
        scissorEnabled = false;
    }

    /** The frame's graphics with the scissor (window pixels) as clip and the given transform. */
    public static Graphics2D graphics(AffineTransform transform) {
        graphics.setTransform(new AffineTransform());
        graphics.setClip(scissorEnabled ? scissor : null);
        graphics.setTransform(transform);
        return graphics;
    }

    public static float[] getShaderColor() { return color; }
    public static class_2960 getShaderTexture() { return texture; }

    public static void enableScissor(boolean enabled) { scissorEnabled = enabled; }

    /** GL scissor box: origin at the bottom-left of the window. */
    public static void scissorBox(int x, int y, int w, int h) { scissor = new Rectangle(x, frameHeight - y - h, w, h); }
}
