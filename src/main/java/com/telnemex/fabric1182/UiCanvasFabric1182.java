/*
 * Implements UiCanvas with class_332 static fill and texture calls on the matrix stack the screen
 * hands in each frame, and most draw calls return early while no stack is set. Rectangles, rounded
 * rectangles, frames, shadows and bitmap icons are all built from solid fills. Images come from
 * ImageCacheFabric1182, with a placeholder shown until they load. Z offsets become translated
 * pushes on the matrix stack. Clip rectangles are intersected on a private stack and applied as GL
 * scissor boxes, converted to framebuffer pixels using the screen-set scissorScale.
 */
package com.telnemex.fabric1182;

import com.telnemex.core.bridge.UiCanvas;

import java.util.ArrayDeque;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4587;

/**
 * 1.18.2 的 UiCanvas 实现。
 * 使用 class_332 的静态绘制方法。
 */
public class UiCanvasFabric1182 implements UiCanvas {

   private int screenWidth;
   private int screenHeight;
   private class_327 font;

   /**
    * The font is looked up on first use and then cached for the canvas's lifetime.
    */
   private class_327 font() {
      if (font == null) {
         font = class_310.method_1551().field_1772;
      }
      return font;
   }
   private class_4587 matrixStack;
   private final ClipStack clipStack = new ClipStack();

   // Z-offset 追踪，通过 MatrixStack 平移模拟。
   private final ArrayDeque<Integer> zStack = new ArrayDeque<Integer>();
   /**
    * zStack records each pushed offset so popZOffset subtracts exactly that amount, and zOffset is
    * their running sum.
    */
   private int zOffset = 0;

   // 逻辑像素到 MC GUI 像素的缩放比，由屏幕每帧设置
   private float scissorScale = 1.0F;

   public void setScreenSize(int width, int height) {
      this.screenWidth = width;
      this.screenHeight = height;
   }

   public void setMatrixStack(class_4587 matrixStack) {
      this.matrixStack = matrixStack;
   }

   public void setScissorScale(float scale) {
      this.scissorScale = scale;
   }

   public void beginFrame() {
   }

   public void endFrame() {
   }

   public void drawRect(int x, int y, int w, int h, int argbColor) {
      // Coordinates are corner-based: a 4x3 rect at (10,5) fills from (10,5) to (14,8).
      if (this.matrixStack == null || w <= 0 || h <= 0) return;
      class_332.method_25294(this.matrixStack, x, y, x + w, y + h, argbColor);
   }

   public void drawRoundedRect(int x, int y, int w, int h, int radius, int argbColor) {
      if (this.matrixStack == null || w <= 0 || h <= 0) return;
      // The radius is clamped to half the shorter side, so radius 20 on a 30x16 rect becomes 8. A
      // radius of zero or less falls back to a plain rect.
      int r = Math.max(0, Math.min(radius, Math.min(w, h) / 2));
      if (r == 0) {
         drawRect(x, y, w, h, argbColor);
         return;
      }
      // These three fills cover everything except the four r-by-r corners: a full-height middle
      // column plus left and right side strips.
      class_332.method_25294(this.matrixStack, x + r, y, x + w - r, y + h, argbColor);
      class_332.method_25294(this.matrixStack, x, y + r, x + r, y + h - r, argbColor);
      class_332.method_25294(this.matrixStack, x + w - r, y + r, x + w, y + h - r, argbColor);
      // A corner cell (i,j) is filled when (r-i-1)^2 + (r-j-1)^2 is at most r*r, and each passing
      // cell is mirrored into all four corners. With r=4, cell (0,0) gives 9+9=18 > 16 and stays
      // empty, while (0,1) gives 9+4=13 and is drawn.
      int threshold = r * r;
      for (int i = 0; i < r; i++) {
         for (int j = 0; j < r; j++) {
            int di = r - i - 1;
            int dj = r - j - 1;
            if (di * di + dj * dj <= threshold) {
               class_332.method_25294(this.matrixStack, x + i, y + j, x + i + 1, y + j + 1, argbColor);
               class_332.method_25294(this.matrixStack, x + w - i - 1, y + j, x + w - i, y + j + 1, argbColor);
               class_332.method_25294(this.matrixStack, x + i, y + h - j - 1, x + i + 1, y + h - j, argbColor);
               class_332.method_25294(this.matrixStack, x + w - i - 1, y + h - j - 1, x + w - i, y + h - j, argbColor);
            }
         }
      }
   }

   public void pushZOffset(int offset) {
      // Without a matrix stack the offset is only recorded, and no translation takes place.
      if (this.matrixStack == null) {
         zOffset += offset;
         zStack.push(offset);
         return;
      }
      // Push, then translate along z, so the method_22909 in popZOffset undoes exactly this
      // translation.
      this.matrixStack.method_22903();
      this.matrixStack.method_22904(0.0D, 0.0D, (double) offset);
      zStack.push(offset);
      zOffset += offset;
   }

   public void popZOffset() {
      // A pop with nothing pushed is ignored.
      if (zStack.isEmpty()) return;
      int offset = zStack.pop();
      zOffset -= offset;
      if (this.matrixStack != null) {
         this.matrixStack.method_22909();
      }
   }

   public int getZOffset() {
      return zOffset;
   }

   public void drawText(String text, int x, int y, int argbColor) {
      if (text == null || text.isEmpty()) return;
      if (this.matrixStack == null) return;
      int color = argbColor;
      // alpha 为 0 时按不透明处理，让未设置 alpha 的文字可见。
      if (((color >>> 24) & 0xFF) == 0) color |= 0xFF000000;
      font().method_1729(this.matrixStack, text, x, y, color);
   }

   public int measureTextWidth(String text) {
      if (text == null) return 0;
      return font().method_1727(text);
   }

   public int measureTextHeight() {
      return font().field_2000;
   }

   public void drawTexture(String textureKey, int x, int y, int w, int h) {
      // 暂不实现。
   }

   public void drawTexture9Slice(String textureKey, int x, int y, int w, int h, int sL, int sT, int sR, int sB) {
      // 暂不实现。
   }

   public void drawImage(String url, int x, int y, int w, int h) {
      if (this.matrixStack == null || w <= 0 || h <= 0) return;
      if (url == null || url.isEmpty()) return;
      // A null resource id from ImageCacheFabric1182.get means the image is not ready, both here
      // and in isImageReady.
      net.minecraft.class_2960 rl = ImageCacheFabric1182.get(url);
      if (rl == null) {
         // 图片未就绪时画带边框的占位框
         class_332.method_25294(this.matrixStack, x, y, x + w, y + h, 0xFF2A2E32);
         // Four 1-pixel strips outline the placeholder's edges.
         class_332.method_25294(this.matrixStack, x, y, x + w, y + 1, 0xFF555555);
         class_332.method_25294(this.matrixStack, x, y + h - 1, x + w, y + h, 0xFF555555);
         class_332.method_25294(this.matrixStack, x, y, x + 1, y + h, 0xFF555555);
         class_332.method_25294(this.matrixStack, x + w - 1, y, x + w, y + h, 0xFF555555);
         return;
      }
      // Aspect-fit: fit 内部图片到 w/h 不剪裁内容(仿 CSS object-fit: contain)。
      int[] sz = ImageCacheFabric1182.getSize(url);
      int dx = x, dy = y, dw = w, dh = h;
      // Example: a 200x100 image in a 50x50 box has srcAR 2 above dstAR 1, so dh becomes 25 and dy
      // moves down by 12, centering the image vertically.
      if (sz != null && sz[0] > 0 && sz[1] > 0) {
         double srcAR = (double) sz[0] / (double) sz[1];
         double dstAR = (double) w / (double) h;
         if (srcAR > dstAR) {
            // 图片宽 → 全宽按宽度缩 (上下留空)
            dh = (int) Math.round((double) w / srcAR);
            dy = y + (h - dh) / 2;
         } else if (srcAR < dstAR) {
            // 图片窄 → 全高按高度缩 (左右留空)
            dw = (int) Math.round((double) h * srcAR);
            dx = x + (w - dw) / 2;
         }
      }
      // Without a known size, the fitted box size doubles as the texture size, so the whole
      // texture maps onto the box.
      int srcW = sz != null ? sz[0] : dw;
      int srcH = sz != null ? sz[1] : dh;
      // texWidth/texHeight 传图片本身大小，而不是 fit 后的尺寸。
      com.mojang.blaze3d.systems.RenderSystem.setShader(net.minecraft.class_757::method_34542);
      com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(0, rl);
      com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
      com.mojang.blaze3d.systems.RenderSystem.enableBlend();
      com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
      try {
         class_332.method_25293(this.matrixStack,
                 dx, dy, dw, dh,
                 0.0F, 0.0F, srcW, srcH,
                 srcW, srcH);
      } finally {
         com.mojang.blaze3d.systems.RenderSystem.disableBlend();
         com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
      }
   }

   public void drawImageCoverAlpha(String url, int x, int y, int w, int h, float alpha) {
      if (this.matrixStack == null || w <= 0 || h <= 0) return;
      if (url == null || url.isEmpty()) return;
      // The alpha reaches the draw only through the shader colour set below.
      if (alpha <= 0.001f) return;        // 全透明直接 skip
      if (alpha > 1.0f) alpha = 1.0f;

      net.minecraft.class_2960 rl = ImageCacheFabric1182.get(url);
      // Unlike drawImage, nothing at all is drawn while the image is not ready.
      if (rl == null) return;

      int[] sz = ImageCacheFabric1182.getSize(url);
      // Missing or non-positive sizes fall back to the destination size, which makes both aspect
      // ratios equal and draws the texture uncropped.
      int srcW = sz != null && sz[0] > 0 ? sz[0] : w;
      int srcH = sz != null && sz[1] > 0 ? sz[1] : h;

      // Cover-fit: src 按 dst 比例中心裁 (仿 CSS background-size: cover).
      // 不压扁 → 保持图片固有比例铺满.
      double srcAR = (double) srcW / (double) srcH;
      double dstAR = (double) w / (double) h;
      int uSrcW = srcW, vSrcH = srcH;
      float uOff = 0, vOff = 0;
      // Example: a 200x100 image filling a 50x50 box gives uSrcW = round(100 * 1) = 100 and uOff =
      // 50, so only the middle 100 texels of width are sampled.
      if (srcAR > dstAR) {
         // src 宽, dst 窄 → 中心裁宽度
         uSrcW = (int) Math.round((double) srcH * dstAR);
         uOff = (srcW - uSrcW) / 2.0f;
      } else if (srcAR < dstAR) {
         // src 窄, dst 宽 → 中心裁高度
         vSrcH = (int) Math.round((double) srcW / dstAR);
         vOff = (srcH - vSrcH) / 2.0f;
      }

      com.mojang.blaze3d.systems.RenderSystem.setShader(net.minecraft.class_757::method_34542);
      com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(0, rl);
      com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);
      com.mojang.blaze3d.systems.RenderSystem.enableBlend();
      com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
      try {
         // 11-arg 版本签名:(matrices, x,y,w,h, uOff,vOff, uW,vH, texW,texH)。
         net.minecraft.class_332.method_25293(this.matrixStack,
                 x, y, w, h,
                 uOff, vOff, uSrcW, vSrcH,
                 srcW, srcH);
      } finally {
         com.mojang.blaze3d.systems.RenderSystem.disableBlend();
         com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
      }
   }

   public boolean isImageReady(String url) {
      if (url == null || url.isEmpty()) return false;
      return ImageCacheFabric1182.get(url) != null;
   }

   public void prefetchImage(String url) {
      if (url == null || url.isEmpty()) return;
      ImageCacheFabric1182.get(url);
   }

   public void drawIcon(String iconKey, int x, int y, int size, int argbColor) {
      if (this.matrixStack == null || iconKey == null || size <= 0) return;
      com.telnemex.core.ui.theme.IconBitmaps.Icon icon =
              com.telnemex.core.ui.theme.IconBitmaps.get(iconKey);
      if (icon == null) return;
      // Each filled icon cell becomes a scale-by-scale square, where scale is size / icon.size but
      // at least 1. Size 20 on an 8-cell icon gives scale 2, a 16-pixel icon.
      int scale = Math.max(1, size / icon.size);
      for (int row = 0; row < icon.size; row++) {
         for (int col = 0; col < icon.size; col++) {
            if (icon.isFilled(col, row)) {
               int px = x + col * scale;
               int py = y + row * scale;
               class_332.method_25294(this.matrixStack, px, py, px + scale, py + scale, argbColor);
            }
         }
      }
   }

   public void pushClip(int x, int y, int w, int h) {
      // Width and height become corner coordinates before the rectangle is intersected with the
      // enclosing clip.
      clipStack.push(x, y, x + w, y + h);
      applyClip();
   }

   public void popClip() {
      // Popping restores the enclosing clip, or turns scissoring off when no clip is left.
      clipStack.pop();
      applyClip();
   }

   private void applyClip() {
      if (this.matrixStack == null) return;
      if (clipStack.isEmpty()) {
         org.lwjgl.opengl.GL11.glDisable(org.lwjgl.opengl.GL11.GL_SCISSOR_TEST);
         return;
      }
      // The current GUI matrix has our logical-to-MC-GUI scale baked in,
      // while GL_SCISSOR_TEST uses framebuffer pixels. Convert through both scales.
      ClipStack.Rect r = clipStack.current();
      class_310 mc = class_310.method_1551();
      double mcFactor = mc.method_22683().method_4495();
      int windowH = mc.method_22683().method_4506();
      // Example: mcFactor 3 and scissorScale 0.667 give f of about 2. A clip from y1 10 to y2 40
      // in a 1000-pixel-high window then maps to py 1000-80=920 and ph 60, because GL counts y
      // from the bottom.
      double f = mcFactor * (double) this.scissorScale; // physical px per logical px
      // Flooring the origin and ceiling the size keeps pixels that are only partly covered inside
      // the scissor box.
      int px = (int) Math.floor(r.x1 * f);
      int py = (int) Math.floor(windowH - r.y2 * f);
      int pw = (int) Math.ceil((r.x2 - r.x1) * f);
      int ph = (int) Math.ceil((r.y2 - r.y1) * f);
      // Negative sizes can occur only when an outermost clip is pushed with a negative width or
      // height, and they are clamped to zero.
      if (pw < 0) pw = 0;
      if (ph < 0) ph = 0;
      org.lwjgl.opengl.GL11.glEnable(org.lwjgl.opengl.GL11.GL_SCISSOR_TEST);
      org.lwjgl.opengl.GL11.glScissor(px, py, pw, ph);
   }

   public int screenWidth() {
      return this.screenWidth;
   }

   public int screenHeight() {
      return this.screenHeight;
   }

   public void drawFrame(int x, int y, int w, int h, int borderColor, int borderWidth) {
      // Top and bottom strips span the full width, and the side strips fill only the height
      // between them, so no corner is drawn twice.
      if (borderWidth <= 0 || w <= 0 || h <= 0) return;
      drawRect(x, y, w, borderWidth, borderColor);
      drawRect(x, y + h - borderWidth, w, borderWidth, borderColor);
      drawRect(x, y + borderWidth, borderWidth, h - 2 * borderWidth, borderColor);
      drawRect(x + w - borderWidth, y + borderWidth, borderWidth, h - 2 * borderWidth, borderColor);
   }

   public void drawShadow(int x, int y, int w, int h, int shadowOffset) {
      // The shadow has the box's size, is shifted by shadowOffset on both axes and is filled with
      // black at 0x80 alpha.
      drawRect(x + shadowOffset, y + shadowOffset, w, h, 0x80000000);
   }

   /**
    * Each stored rectangle is already intersected with its parent, so the top of the stack is the
    * effective clip.
    */
   private static final class ClipStack {
      private final ArrayDeque<Rect> stack = new ArrayDeque<Rect>();

      void push(int x1, int y1, int x2, int y2) {
         if (!stack.isEmpty()) {
            Rect p = stack.peek();
            x1 = Math.max(x1, p.x1);
            y1 = Math.max(y1, p.y1);
            x2 = Math.min(x2, p.x2);
            y2 = Math.min(y2, p.y2);
            // An empty intersection collapses to a zero-size rect instead of inverting. A parent x
            // of 0..10 and a child of 20..30 give 20..20.
            if (x2 < x1) x2 = x1;
            if (y2 < y1) y2 = y1;
         }
         stack.push(new Rect(x1, y1, x2, y2));
      }

      void pop() {
         // Popping an empty stack is ignored.
         if (!stack.isEmpty()) stack.pop();
      }

      boolean isEmpty() {
         return stack.isEmpty();
      }

      Rect current() {
         return stack.peek();
      }

      static final class Rect {
         final int x1, y1, x2, y2;

         Rect(int x1, int y1, int x2, int y2) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
         }
      }
   }
}
