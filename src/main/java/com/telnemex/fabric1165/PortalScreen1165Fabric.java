/*
 * Hosts a PortalController inside a class_437 screen. On each frame, method_25394 derives a
 * controller-side logical size from the physical window through PortalScale, rescales the pose and
 * the canvas scissor to match, and renders the controller through one UiCanvasFabric1165. Mouse
 * positions from the game are multiplied by the mouseScale stored during the last render and
 * wrapped as InputEvent values. Events the controller reports as handled stop there; the rest fall
 * through to the superclass. Ticks call controller.update(50), and closing runs through
 * method_25419, which notifies the controller and then passes null to method_1507.
 */
package com.telnemex.fabric1165;

import com.telnemex.core.bridge.InputEvent;
import com.telnemex.core.bridge.MouseState;
import com.telnemex.core.bridge.PortalScale;
import com.telnemex.core.portal.PortalController;

import net.minecraft.class_1041;
import net.minecraft.class_2585;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_4587;

/**
 * 1.16.5 Fabric ネイティブ Screen.
 *
 * <p>既存の {@link PortalController} を 1.16.5 class_437 に橋渡しする。
 */
public class PortalScreen1165Fabric extends class_437 {

    private final PortalController controller;
    /**
     * A single canvas is reused across frames; render sets its pose, size and scissor scale again
     * every time before drawing.
     */
    private final UiCanvasFabric1165 canvas = new UiCanvasFabric1165();
    /** Minecraft logical → controller logical の mouse 座標係数。 */
    private double mouseScale = 1.0;

    public PortalScreen1165Fabric(PortalController controller) {
        super(new class_2585("MyFriends Portal"));
        this.controller = controller;
        // portal close callback を close screen に繋ぐ (MC メインスレッド経由で safe)
        final class_310 mcRef = class_310.method_1551();
        // The callback does not switch screens inline: method_1507(null) is queued through
        // mcRef.execute, and mcRef is captured once at construction.
        controller.setPortalCloseCallback(new Runnable() {
            @Override
            public void run() {
                if (mcRef != null) {
                    mcRef.execute(new Runnable() {
                        @Override
                        public void run() {
                            mcRef.method_1507(null);
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void method_25426() {
        super.method_25426();
    }

    @Override
    public void method_25394(class_4587 pose, int mouseX, int mouseY, float partialTick) {
        class_1041 window = class_310.method_1551().method_22683();
        double mcFactor = window.method_4495();
        int physW = window.method_4489();
        int physH = window.method_4506();
        // PortalScale 経由で OS スケール別の論理寸法を算出。
        int ourFactor = PortalScale.compute(physW, physH);
        // When PortalScale.compute returns zero or less, the sizes fall back to field_22789 and
        // field_22790 instead of dividing by it.
        int logicalW = ourFactor > 0 ? (physW / ourFactor) : field_22789;
        int logicalH = ourFactor > 0 ? (physH / ourFactor) : field_22790;

        // controller に渡す mouse 座標を controller 論理座標に再マップ
        // (MC 論理 → physical は × mcFactor、 physical → controller 論理は ÷ ourFactor)
        mouseScale = mcFactor / ourFactor;
        // Example: with mcFactor 2.0 and ourFactor 1, mouseScale is 2, so a mouse at (100, 50)
        // reaches the controller as (200, 100). The value is kept in a field because the input
        // handlers below reuse the factor from the most recent frame.
        MouseState.update((int) (mouseX * mouseScale), (int) (mouseY * mouseScale));

        canvas.setMatrixStack(pose);
        canvas.setScreenSize(logicalW, logicalH);
        // controller 論理座標と MC 論理座標の scale 差は pose.scale で吸収し、scissor にも同じ係数を渡す
        float ratio = (float) (ourFactor / mcFactor);
        canvas.setScissorScale(ratio);
        // This push is paired with the pop in the finally block, so the scale cannot carry over
        // into later rendering even if controller.render throws.
        pose.method_22903();
        // The scale is skipped when ratio is within 0.001 of 1, because the two coordinate spaces
        // already match.
        if (Math.abs(ratio - 1.0f) > 0.001f) {
            pose.method_22905(ratio, ratio, 1f);
        }
        canvas.beginFrame();
        try {
            controller.render(canvas);
        } finally {
            canvas.endFrame();
            pose.method_22909();
            // The scissor scale goes back to 1.0, so any later canvas use without this setup clips
            // unscaled.
            canvas.setScissorScale(1.0f);
        }
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Each tick passes a fixed 50 to update, whatever the real elapsed time.
        controller.update(50);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // The int cast truncates toward zero: a mouse at 33.7 with mouseScale 2 becomes 67.
        int lx = (int) (mouseX * mouseScale);
        int ly = (int) (mouseY * mouseScale);
        if (controller.handleInput(InputEvent.mouseClick(lx, ly, button))) return true;
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        int lx = (int) (mouseX * mouseScale);
        int ly = (int) (mouseY * mouseScale);
        if (controller.handleInput(InputEvent.mouseRelease(lx, ly, button))) return true;
        return super.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        int lx = (int) (mouseX * mouseScale);
        int ly = (int) (mouseY * mouseScale);
        if (controller.handleInput(InputEvent.mouseDrag(lx, ly, button))) return true;
        return super.method_25403(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double delta) {
        // Only the sign of delta reaches the controller, so deltas of 3.5 and 0.2 both become 1.
        int d = delta > 0 ? 1 : (delta < 0 ? -1 : 0);
        int lx = (int) (mouseX * mouseScale);
        int ly = (int) (mouseY * mouseScale);
        if (controller.handleInput(InputEvent.mouseScroll(lx, ly, d))) return true;
        return super.method_25401(mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Keys go to the controller first, with a zero char. Only an Escape (256) that the
        // controller leaves unhandled closes the screen, which is why method_25422 returns false.
        if (controller.handleInput(InputEvent.keyPress(keyCode, (char) 0, modifiers))) {
            return true;
        }
        if (keyCode == 256) {  // GLFW_KEY_ESCAPE
            method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_16803(int keyCode, int scanCode, int modifiers) {
        if (controller.handleInput(InputEvent.keyRelease(keyCode))) return true;
        return super.method_16803(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char codePoint, int modifiers) {
        if (controller.handleInput(InputEvent.charType(codePoint))) return true;
        return super.method_25400(codePoint, modifiers);
    }

    @Override
    public void method_25419() {
        // Any failure in the controller's close hook is swallowed, so the screen is still
        // dismissed.
        try {
            controller.onPortalScreenClosed();
        } catch (Throwable ignored) {}
        class_310 mc = class_310.method_1551();
        if (mc != null) mc.method_1507(null);
    }

    @Override
    public boolean method_25422() {
        return false;  // ESC は method_25404 で自前処理する
    }

    @Override
    public boolean method_25421() {
        // 内蔵サーバー稼働中 (シングルプレイ) のときだけ pause 扱い。
        class_310 mc = class_310.method_1551();
        return mc != null && mc.method_1496();
    }
}
