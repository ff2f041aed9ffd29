// Stand-in for Minecraft's TextRenderer (intermediary class_327): Java2D monospace text with Minecraft's drop shadow.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;

public class class_327 {
    private static final Font FONT = new Font(Font.MONOSPACED, Font.PLAIN, 10);
    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);
    /** Line height in GUI pixels. */
    public final int field_2000 = 9;

    public int method_1727(String text) {
        return text.isEmpty() ? 0 : (int) Math.ceil(FONT.getStringBounds(text, FRC).getWidth());
    }

    /** Draws text with its shadow one pixel down-right; the top of the line is at y. */
    public int method_1729(class_4587 pose, String text, float x, float y, int color) {
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        Graphics2D g = RenderSystem.graphics(pose.peek());
        g.setFont(FONT);
        g.setColor(new Color((color & 0xFCFCFC) >> 2 | color & 0xFF000000, true));
        g.drawString(text, x + 1, y + 9);
        g.setColor(new Color(color, true));
        g.drawString(text, x, y + 8);
        return (int) x + method_1727(text) + 1;
    }
}
