// Stand-in for Minecraft's DrawableHelper (intermediary class_332): filled rectangles and textured quads in Java2D.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;

public class class_332 {

    public static void method_25294(class_4587 pose, int x1, int y1, int x2, int y2, int color) {
        Graphics2D g = RenderSystem.graphics(pose.peek());
        g.setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public static void method_25290(class_4587 pose, int x, int y, float u, float v, int width, int height, int texW, int texH) {
        method_25293(pose, x, y, width, height, u, v, width, height, texW, texH);
    }

    /** Draws the region (u, v, regionW, regionH) of a texW x texH texture into (x, y, w, h), tinted by the shader color. */
    public static void method_25293(class_4587 pose, int x, int y, int w, int h, float u, float v, int regionW, int regionH, int texW, int texH) {
        BufferedImage img = class_310.method_1551().method_1531().getImage(RenderSystem.getShaderTexture());
        float[] c = RenderSystem.getShaderColor();
        if (c[0] < 1f || c[1] < 1f || c[2] < 1f) {
            img = new RescaleOp(new float[]{c[0], c[1], c[2], 1f}, new float[4], null).filter(img, null);
        }
        double fx = img.getWidth() / (double) texW, fy = img.getHeight() / (double) texH;
        Graphics2D g = RenderSystem.graphics(pose.peek());
        Composite old = g.getComposite();
        if (c[3] < 1f) g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0f, c[3])));
        g.drawImage(img, x, y, x + w, y + h, (int) Math.round(u * fx), (int) Math.round(v * fy),
            (int) Math.round((u + regionW) * fx), (int) Math.round((v + regionH) * fy), null);
        g.setComposite(old);
    }
}
