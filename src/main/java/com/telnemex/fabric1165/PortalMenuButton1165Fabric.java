/*
 * Draws a fixed 200×32 button from a single texture. The tint comes from field_22763 and from
 * whether the left mouse button is held while the cursor is over the button, and a translucent
 * orange pass is added on plain hover. method_25359 tests hover against field_22760/field_22761
 * and field_22758/field_22759. isLeftMouseDown polls GLFW directly, so the pressed look follows
 * the live button state on every frame.
 */
package com.telnemex.fabric1165;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_2585;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_4587;

import org.lwjgl.glfw.GLFW;

/**
 * 1.16.5 Fabric ネイティブの Portal ボタン.
 *
 * 画像は {@code assets/myfriends/textures/gui/menu_button.png} の 1 枚のみ使用。
 *
 * 状態別 tint:
 *   - enabled (hover / default): 1.0 透過なし
 *   - disabled: alpha 0.6、色 0.5 grayscale
 *   - pressed: alpha 1.0 で明度 0.85 + y+1 offset
 */
public class PortalMenuButton1165Fabric extends class_4185 {

    private static final class_2960 TEX = new class_2960("myfriends", "textures/gui/menu_button.png");
    public static final int W = 200;
    public static final int H = 32;

    public PortalMenuButton1165Fabric(int x, int y, class_4185.class_4241 onPress) {
        super(x, y, W, H, class_2585.field_24366, onPress);
    }

    @Override
    public void method_25359(class_4587 pose, int mouseX, int mouseY, float partialTicks) {
        // Returns before any GL state is touched, so the colour and blend reset at the end only
        // runs after something was drawn.
        if (!field_22764) return;
        boolean hovered = mouseX >= field_22760 && mouseY >= field_22761
                && mouseX < field_22760 + field_22758 && mouseY < field_22761 + field_22759;
        // Pressed needs both hover and a held left button, so dragging off the button while
        // holding it brings back the normal look.
        boolean pressed = hovered && isLeftMouseDown();

        // tint 算出
        float r = 1f, g = 1f, b = 1f, a = 1f;
        // dy shifts only the base blit one pixel down; the glow pass never runs while pressed, so
        // it needs no offset.
        int dy = 0;
        if (!field_22763) {
            // disabled: 暗く薄く
            r = 0.5f; g = 0.5f; b = 0.5f; a = 0.6f;
        } else if (pressed) {
            // pressed: 明度 0.85 + 1px 下へ
            r = 0.85f; g = 0.85f; b = 0.85f; a = 1f; dy = 1;
        }

        // PNG blit (tint は RenderSystem.color4f で乗算)
        class_310.method_1551().method_1531().method_22813(TEX);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.color4f(r, g, b, a);
        class_332.method_25290(pose, field_22760, field_22761 + dy, 0, 0, field_22758, field_22759, field_22758, field_22759);

        // hover-glow overlay (オレンジ半透明)
        if (hovered && field_22763 && !pressed) {
            RenderSystem.color4f(1.0f, 0.85f, 0.40f, 0.20f);
            class_332.method_25290(pose, field_22760, field_22761, 0, 0, field_22758, field_22759, field_22758, field_22759);
        }
        // The colour goes back to opaque white and blending is turned off, so later draws in the
        // same frame are not tinted by the last color4f call.
        RenderSystem.color4f(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    private static boolean isLeftMouseDown() {
        long handle = class_310.method_1551().method_22683().method_4490();
        return GLFW.glfwGetMouseButton(handle, 0) == 1;  // GLFW_PRESS = 1
    }
}
