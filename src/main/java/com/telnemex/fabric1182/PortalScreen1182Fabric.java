/*
 * Hosts a PortalController inside a class_437 subclass for Minecraft 1.18.2. Each render call
 * recomputes a logical scale from the window's physical size via PortalScale.compute, converts
 * mouse coordinates into that logical space, and lets the controller draw onto a
 * UiCanvasFabric1182 whose pose stack is scaled back to GUI units. Mouse, key and character events
 * become InputEvent objects and go to the controller first; the superclass sees them only when the
 * controller returns false. mouseScale is shared state: render writes it and every mouse handler
 * reads it, so input that arrives before the first render uses 1.0.
 */
package com.telnemex.fabric1182;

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
 * Minecraft 1.18.2 兼容屏幕。
 */
public class PortalScreen1182Fabric extends class_437 {
   private final PortalController controller;
   /**
    * One canvas is reused across frames, and its matrix stack, size and scissor scale are replaced
    * at the start of each render call.
    */
   private final UiCanvasFabric1182 canvas = new UiCanvasFabric1182();

   // 逻辑坐标 / MC GUI 坐标
   private double mouseScale = 1.0D;

   public PortalScreen1182Fabric(PortalController controller) {
      super(new class_2585("MyFriends Portal"));
      this.controller = controller;
      class_310 mcRef = class_310.method_1551();
      // The close callback hops onto the client thread through execute and passes null to
      // method_1507, the same call method_25419 makes. mcRef is captured once at construction, so
      // if it was null then, the callback does nothing.
      controller.setPortalCloseCallback(new Runnable() {
         public void run() {
            if (mcRef != null) {
               mcRef.execute(new Runnable() {
                  public void run() {
                     mcRef.method_1507((class_437)null);
                  }
               });
            }
         }
      });
   }

   protected void method_25426() {
      super.method_25426();
   }

   public void method_25394(class_4587 pose, int mouseX, int mouseY, float partialTick) {
      // mouseX/Y 是 MC GUI 坐标; mouseScale = mcGuiScale / ourScale
      class_1041 window = class_310.method_1551().method_22683();
      double mcFactor = window.method_4495();           // MC GUI 缩放
      int physW = window.method_4489();
      int physH = window.method_4506();
      int ourFactor = PortalScale.compute(physW, physH);  // 我们的逻辑缩放
      // If PortalScale.compute returns zero or less, the screen's own field_22789/field_22790 are
      // used instead of dividing by it.
      int logicalW = ourFactor > 0 ? physW / ourFactor : this.field_22789;
      int logicalH = ourFactor > 0 ? physH / ourFactor : this.field_22790;
      // Example: with a GUI factor of 3 and ourFactor 2, mouseScale is 1.5, so a GUI mouse x of
      // 100 becomes logical 150.
      mouseScale = mcFactor / (double) ourFactor;      // GUI 坐标转逻辑坐标的系数
      // 存逻辑鼠标坐标
      MouseState.update((int) (mouseX * mouseScale), (int) (mouseY * mouseScale));
      canvas.setMatrixStack(pose);
      canvas.setScreenSize(logicalW, logicalH);
      // scissorScale: 逻辑像素 → MC GUI 像素的缩放比
      float ratio = (float) ((double) ourFactor / mcFactor);
      canvas.setScissorScale(ratio);

      // 用 MC GUI pose stack 传递逻辑->MC 的变换
      pose.method_22903();
      // Scaling is skipped when ratio is within 0.001 of 1, because that transform would change
      // nothing.
      if (Math.abs(ratio - 1.0f) > 0.001f) {
         pose.method_22905(ratio, ratio, 1.0f);
      }
      canvas.beginFrame();
      try {
         controller.render(canvas);
      } finally {
         canvas.endFrame();
         pose.method_22909();
         canvas.setScissorScale(1.0f);
      }
   }

   public void method_25393() {
      super.method_25393();
      // 50ms = 一个 tick
      controller.update(50);
   }

   public boolean method_25402(double mouseX, double mouseY, int button) {
      // Each mouse handler multiplies GUI coordinates by mouseScale and truncates to int. For
      // example, 10.7 * 1.5 = 16.05 becomes 16.
      int lx = (int) (mouseX * mouseScale), ly = (int) (mouseY * mouseScale);
      if (controller.handleInput(InputEvent.mouseClick(lx, ly, button))) return true;
      return super.method_25402(mouseX, mouseY, button);
   }

   public boolean method_25406(double mouseX, double mouseY, int button) {
      int lx = (int) (mouseX * mouseScale), ly = (int) (mouseY * mouseScale);
      if (controller.handleInput(InputEvent.mouseRelease(lx, ly, button))) return true;
      return super.method_25406(mouseX, mouseY, button);
   }

   public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
      int lx = (int) (mouseX * mouseScale), ly = (int) (mouseY * mouseScale);
      if (controller.handleInput(InputEvent.mouseDrag(lx, ly, button))) return true;
      return super.method_25403(mouseX, mouseY, button, dragX, dragY);
   }

   public boolean method_25401(double mouseX, double mouseY, double delta) {
      // MC scroll delta 是连续值；这里只关心方向
      int d = delta > 0 ? 1 : (delta < 0 ? -1 : 0);
      int lx = (int) (mouseX * mouseScale), ly = (int) (mouseY * mouseScale);
      if (controller.handleInput(InputEvent.mouseScroll(lx, ly, d))) return true;
      // On fallback the superclass receives the original delta, not the clamped direction d.
      return super.method_25401(mouseX, mouseY, delta);
   }

   public boolean method_25404(int keyCode, int scanCode, int modifiers) {
      // Key presses carry char 0, since typed characters reach the controller separately through
      // method_25400.
      if (controller.handleInput(InputEvent.keyPress(keyCode, (char) 0, modifiers))) return true;
      // Keycode 256 closes the screen only when the controller did not consume the press.
      if (keyCode == 256) { // ESC
         method_25419();
         return true;
      }
      return super.method_25404(keyCode, scanCode, modifiers);
   }

   public boolean method_16803(int keyCode, int scanCode, int modifiers) {
      if (controller.handleInput(InputEvent.keyRelease(keyCode))) return true;
      return super.method_16803(keyCode, scanCode, modifiers);
   }

   public boolean method_25400(char codePoint, int modifiers) {
      if (controller.handleInput(InputEvent.charType(codePoint))) return true;
      return super.method_25400(codePoint, modifiers);
   }

   public void method_25419() {
      // The controller hook runs first, and any Throwable it throws is swallowed so a failing hook
      // does not stop the dismissal below.
      try { controller.onPortalScreenClosed(); } catch (Throwable ignored) {}
      class_310 mc = class_310.method_1551();
      if (mc != null) {
         mc.method_1507((class_437) null);
      }
   }

   public boolean method_25422() {
      return false;
   }

   public boolean method_25421() {
      class_310 mc = class_310.method_1551();
      return mc != null && mc.method_1496();
   }
}
