/*
 * Draws a 200×32 menu button from one texture. Its shader colour and one-pixel vertical offset are
 * chosen from the button's state flags and the mouse, and a translucent tint pass is added on
 * hover.
 */
package com.telnemex.fabric1182;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_2585;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_4587;
import net.minecraft.class_757;

/**
 * Menu portal button rendered from our own {@code menu_button.png} (200×32).
 *
 * Inactive buttons are drawn dimmed, pressed ones darker and shifted down by 1px; on hover a
 * translucent warm-yellow tint is drawn over the texture.
 */
public class PortalMenuButton1182Fabric extends class_4185 {

    private static final class_2960 TEX = new class_2960("myfriends", "textures/gui/menu_button.png");

    public static final int W = 200;
    public static final int H = 32;

    public PortalMenuButton1182Fabric(int x, int y, class_4185.class_4241 onPress) {
        super(x, y, W, H, class_2585.field_24366, onPress);
    }

    @Override
    public void method_25359(class_4587 pose, int mouseX, int mouseY, float partialTicks) {
        // When field_22764 is false, the method returns before any render state is touched.
        if (!this.field_22764) return;

        boolean hovered = this.method_25367();
        // Pressed never applies to a button the mouse is not over.
        boolean pressed = hovered && class_310.method_1551().field_1729.method_1608();

        float r = 1f;
        float g = 1f;
        float b = 1f;
        float a = 1f;
        int dy = 0;
        // The inactive branch wins over pressed: with field_22763 false, the button draws at 0.5
        // grey and 0.6 alpha even while hovered and held.
        if (!this.field_22763) {
            r = g = b = 0.5f;
            a = 0.6f;
        } else if (pressed) {
            r = g = b = 0.85f;
            dy = 1;
        }

        RenderSystem.setShader(class_757::method_34542);
        RenderSystem.setShaderTexture(0, TEX);
        RenderSystem.setShaderColor(r, g, b, a);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // The region and the texture size are both W×H, so the whole image is drawn once at 1:1;
        // dy lowers it by one pixel when pressed.
        class_332.method_25290(pose, this.field_22760, this.field_22761 + dy, 0, 0, W, H, W, H);

        // Hover tint (light amber), kept subtle.
        if (hovered && this.field_22763 && !pressed) {
            // The tint is drawn at the unshifted y, which matches the base pass because this
            // branch excludes the pressed case.
            RenderSystem.setShaderColor(1.0f, 0.85f, 0.40f, 0.20f);
            class_332.method_25290(pose, this.field_22760, this.field_22761, 0, 0, W, H, W, H);
        }

        // RenderSystem colour and blend state are global, so without this reset later draws would
        // inherit the dim or the tint.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }
}
