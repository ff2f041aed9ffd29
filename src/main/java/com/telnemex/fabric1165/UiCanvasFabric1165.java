/*
 * Implements UiCanvas by issuing class_332 static calls against a class_4587 pose that the hosting
 * screen supplies before each frame. Text goes through the class_327 returned by font(), and
 * remote images come from ImageCacheFabric1165. Drawing calls do nothing until setMatrixStack has
 * received a non-null pose. Each z offset pushes a translated pose entry, recorded in zStack so
 * pops stay balanced. Clip rectangles are intersected in ClipStack and applied as a GL scissor in
 * window pixels, scaled by the game's factor times scissorScale. Rounded corners, frames, shadows
 * and icons are all built from filled rectangles.
 */
package com.telnemex.fabric1165;

import com.mojang.blaze3d.systems.RenderSystem;
import com.telnemex.core.bridge.UiCanvas;
import com.telnemex.core.ui.theme.IconBitmaps;

import java.util.ArrayDeque;

import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4587;

/**
 * 1.16.5 の class_332 静的関数を利用して
 * {@link UiCanvas} 契約 (矩形・テキスト・画像・アイコン・クリップ・Z-offset) を実装する Canvas。
 *
 *   - drawRect / drawRoundedRect / drawFrame / drawShadow : 実装
 *   - drawText / measureTextWidth / measureTextHeight     : 実装
 *   - drawImage / drawImageCoverAlpha / drawIcon          : 実装
 *   - drawTexture / drawTexture9Slice                     : no-op
 *   - pushZOffset / popZOffset                            : translateZ 経由で擬似近似
 *   - pushClip / popClip                                  : GL11 scissor 直接
 *
 * dispose() は存在しないため close 時の追加処理は不要。
 */
public class UiCanvasFabric1165 implements UiCanvas {

    private int screenWidth;
    private int screenHeight;
    private class_327 font;
    private class_4587 matrixStack;
    private final ClipStack clipStack = new ClipStack();
    /**
     * zStack keeps each pushed offset so that popZOffset subtracts exactly what was added; zOffset
     * is their running sum.
     */
    private final ArrayDeque<Integer> zStack = new ArrayDeque<>();
    private int zOffset = 0;
    /**
     * GL scissor 領域に適用する追加ズーム係数。
     * class_437 の pose 経由スケールでは {@code drawRect} 座標だけが論理空間へ縮小され、
     * GL scissor が使うウィンドウ座標は raw 物理 px のまま扱われるため、
     * controller 座標 → 物理 px の変換を drawRect と同じに保つためにこの係数を掛ける。
     * 1.0 = デフォルト（スケール未適用）。
     */
    private float scissorScale = 1.0f;

    /**
     * Fetched on first use from class_310.method_1551().field_1772 and cached afterwards.
     */
    private class_327 font() {
        if (font == null) font = class_310.method_1551().field_1772;
        return font;
    }

    /** 各フレーム前に呼び出し：画面幅・高さを入れる。 */
    public void setScreenSize(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
    }

    /** render() の直前に呼ぶ: class_437 の render 内で受け取った pose を canvas に送る。 */
    public void setMatrixStack(class_4587 matrixStack) {
        this.matrixStack = matrixStack;
    }

    /**
     * GL scissor 領域に適用する追加ズーム係数を設定する。
     * class_437 の pose 経由スケールが drawRect 座標だけを論理空間に縮小するケースで
     * 使う。scissor rect は controller 論理座標 × {@code scale} のあと、都度 OpenGL の
     * ウィンドウ座標（left=0 / bottom=0 / top=height）基準に flip する。
     *
     * @param scale scissor のズーム係数。1.0 で何も補正しない
     */
    public void setScissorScale(float scale) {
        this.scissorScale = scale;
    }

    @Override public void beginFrame() { /* 状態リセット不要 */ }
    @Override public void endFrame()   { /* 同上 */ }

    // ---- Primitives ----
    @Override
    public void drawRect(int x, int y, int w, int h, int argbColor) {
        // A width or height of zero or less draws nothing, which also makes drawFrame's side
        // strips disappear when h is at most twice the border width.
        if (matrixStack == null || w <= 0 || h <= 0) return;
        class_332.method_25294(matrixStack, x, y, x + w, y + h, argbColor);
    }

    @Override
    public void drawRoundedRect(int x, int y, int w, int h, int radius, int argbColor) {
        if (matrixStack == null || w <= 0 || h <= 0) return;
        // The radius is clamped between 0 and half the shorter side: a 20×10 box with radius 8
        // gets r = 5.
        int r = Math.max(0, Math.min(radius, Math.min(w, h) / 2));
        if (r == 0) {
            drawRect(x, y, w, h, argbColor);
            return;
        }
        // These three strips cover everything except the four r×r corners: a full-height centre
        // column, plus left and right columns trimmed by r at the top and bottom.
        class_332.method_25294(matrixStack, x + r, y, x + w - r, y + h, argbColor);
        class_332.method_25294(matrixStack, x, y + r, x + r, y + h - r, argbColor);
        class_332.method_25294(matrixStack, x + w - r, y + r, x + w, y + h - r, argbColor);
        // approximate corners with a filled circle-like set
        int rSq = r * r;
        for (int i = 0; i < r; i++) {
            for (int j = 0; j < r; j++) {
                // dx and dy measure from the pixel to the inner corner of the r×r square. With r =
                // 4, the outermost pixel (i=0, j=0) has dx = dy = 3, and 18 > 16 leaves it empty.
                int dx = r - i - 1, dy = r - j - 1;
                if (dx * dx + dy * dy <= rSq) {
                    // Each qualifying (i, j) is mirrored into all four corners as a 1×1 rectangle.
                    class_332.method_25294(matrixStack, x + i,         y + j,         x + i + 1,         y + j + 1,         argbColor);
                    class_332.method_25294(matrixStack, x + w - i - 1, y + j,         x + w - i,         y + j + 1,         argbColor);
                    class_332.method_25294(matrixStack, x + i,         y + h - j - 1, x + i + 1,         y + h - j,         argbColor);
                    class_332.method_25294(matrixStack, x + w - i - 1, y + h - j - 1, x + w - i,         y + h - j,         argbColor);
                }
            }
        }
    }

    @Override
    public void pushZOffset(int offset) {
        // Without a pose, the offset is still recorded so that zOffset and zStack stay in step
        // with later pops.
        if (matrixStack == null) {
            zOffset += offset;
            zStack.push(offset);
            return;
        }
        // Each push adds a pose entry translated along z by offset; popZOffset removes it with
        // method_22909.
        matrixStack.method_22903();
        matrixStack.method_22904(0, 0, offset);
        zStack.push(offset);
        zOffset += offset;
    }

    @Override
    public void popZOffset() {
        // A pop with nothing pushed is ignored instead of throwing from an empty deque.
        if (zStack.isEmpty()) return;
        int offset = zStack.pop();
        zOffset -= offset;
        if (matrixStack != null) {
            matrixStack.method_22909();
        }
    }

    @Override
    public int getZOffset() { return zOffset; }

    // ---- Text ----
    @Override
    public void drawText(String text, int x, int y, int argbColor) {
        if (text == null || text.isEmpty() || matrixStack == null) return;
        // 透明 alpha を確実に不透明化
        int color = argbColor;
        // A colour whose top byte is 0 would draw invisible text, so it is forced to full alpha:
        // 0x00FF0000 becomes 0xFFFF0000. Partial alpha values are left as given.
        if (((color >>> 24) & 0xFF) == 0) color |= 0xFF000000;
        font().method_1729(matrixStack, text, x, y, color);
    }

    @Override
    public int measureTextWidth(String text) {
        // Null text measures 0 wide; the height below is whatever field_2000 of the font holds.
        if (text == null) return 0;
        return font().method_1727(text);
    }

    @Override
    public int measureTextHeight() {
        return font().field_2000;
    }

    // ---- Textures: 1.16.5 では未対応 ----
    @Override
    public void drawTexture(String textureKey, int x, int y, int w, int h) { /* no-op */ }

    @Override
    public void drawTexture9Slice(String textureKey, int x, int y, int w, int h, int sL, int sT, int sR, int sB) { /* no-op */ }

    /**
     * 外部画像 URL を texture cache から引き当て、指定矩形に描画。
     *
     * <p>未ロードなら占位色矩形を描く。
     * ロード完了後は aspect ratio を維持して「フィット: 短辺中央合わせ、その他はクロップ無し」で描画する。
     */
    @Override
    public void drawImage(String url, int x, int y, int w, int h) {
        if (matrixStack == null || w <= 0 || h <= 0 || url == null || url.isEmpty()) return;
        class_2960 rl = ImageCacheFabric1165.get(url);
        // A null identifier means the image is not available yet, and the placeholder below is
        // drawn instead.
        if (rl != null) {
            int[] sz = ImageCacheFabric1165.getSize(url);
            // aspect-fit: 画像と bounds の比率に合わせて描画領域を縮める
            int dx = x, dy = y, dw = w, dh = h;
            // Aspect-fit example: a 400×200 image in a 100×100 box has imgAR 2 > boxAR 1, so dh =
            // 50 and dy = y + 25, leaving bands above and below. Equal ratios keep the full box.
            if (sz != null && sz[0] > 0 && sz[1] > 0) {
                double imgAR = sz[0] / (double) sz[1];
                double boxAR = w / (double) h;
                if (imgAR > boxAR) {
                    dh = (int) Math.round(w / imgAR);
                    dy = y + (h - dh) / 2;
                } else if (imgAR < boxAR) {
                    dw = (int) Math.round(h * imgAR);
                    dx = x + (w - dw) / 2;
                }
            }
            // When the size is unknown, dw and dh also serve as the source and texture dimensions.
            int srcW = sz != null ? sz[0] : dw;
            int srcH = sz != null ? sz[1] : dh;
            class_1060 tm = class_310.method_1551().method_1531();
            tm.method_22813(rl);
            RenderSystem.enableBlend();
            // The colour is reset to opaque white so that a tint left by an earlier draw does not
            // affect the image.
            RenderSystem.color4f(1f, 1f, 1f, 1f);
            class_332.method_25293(matrixStack, dx, dy, dw, dh, 0, 0, srcW, srcH, srcW, srcH);
            return;
        }
        // 未ロード: 占位色矩形
        class_332.method_25294(matrixStack, x, y, x + w, y + h, 0xFF2A2E32);
        class_332.method_25294(matrixStack, x,         y,         x + w, y + 1,     0xFF555555);
        class_332.method_25294(matrixStack, x,         y + h - 1, x + w, y + h,     0xFF555555);
        class_332.method_25294(matrixStack, x,         y,         x + 1, y + h,     0xFF555555);
        class_332.method_25294(matrixStack, x + w - 1, y,         x + w, y + h,     0xFF555555);
    }

    /**
     * アスペクト比維持で cover-fit しアルファ乗数で描画する。
     * 外部 URL 画像キャッシュから直接テクスチャを引き、cover-fit ロジックで描画。
     */
    @Override
    public void drawImageCoverAlpha(String url, int x, int y, int w, int h, float alpha) {
        if (matrixStack == null || w <= 0 || h <= 0
            || url == null || url.isEmpty()) return;
        // An alpha at or below 0.001 draws nothing, and values above 1 are clamped to 1.
        if (alpha <= 0.001f) return;
        float a = alpha > 1.0f ? 1.0f : alpha;
        class_2960 rl = ImageCacheFabric1165.get(url);
        if (rl == null) return;
        int[] sz = ImageCacheFabric1165.getSize(url);
        // A missing or zero dimension falls back to the box size, which also keeps the ratio
        // divisions from dividing by zero.
        int srcW = (sz != null && sz[0] > 0) ? sz[0] : w;
        int srcH = (sz != null && sz[1] > 0) ? sz[1] : h;
        double imgAR = srcW / (double) srcH;
        double boxAR = w / (double) h;
        int uSrcW = srcW, vSrcH = srcH;
        float uOff = 0, vOff = 0;
        // Cover-fit crops the source instead of shrinking the box. A 400×200 image in a 100×100
        // box gives uSrcW = round(200 × 1) = 200 and uOff = 100, so the middle 200×200 of the
        // image is used.
        if (imgAR > boxAR) {
            uSrcW = (int) Math.round(srcH * boxAR);
            uOff  = (srcW - uSrcW) / 2.0f;
        } else if (imgAR < boxAR) {
            vSrcH = (int) Math.round(srcW / boxAR);
            vOff  = (srcH - vSrcH) / 2.0f;
        }
        class_1060 tm = class_310.method_1551().method_1531();
        tm.method_22813(rl);
        RenderSystem.enableBlend();
        RenderSystem.color4f(1f, 1f, 1f, a);
        // The finally block restores opaque white, so the alpha multiplier does not carry into
        // later draws even if the blit throws.
        try {
            class_332.method_25293(matrixStack, x, y, w, h, uOff, vOff, uSrcW, vSrcH, srcW, srcH);
        } finally {
            RenderSystem.color4f(1f, 1f, 1f, 1f);
        }
    }

    @Override
    public boolean isImageReady(String url) {
        if (url == null || url.isEmpty()) return false;
        // Readiness means only that the cache currently returns an identifier for this url.
        return ImageCacheFabric1165.get(url) != null;
    }

    @Override
    public void prefetchImage(String url) {
        if (url == null || url.isEmpty()) return;
        // ImageCache.get の呼び出しでロードを促す
        ImageCacheFabric1165.get(url);
    }

    @Override
    public void drawIcon(String iconKey, int x, int y, int size, int argbColor) {
        if (matrixStack == null || iconKey == null || size <= 0) return;
        IconBitmaps.Icon icon = IconBitmaps.get(iconKey);
        if (icon == null) return;
        // Icons scale by whole multiples only. A size of 16 for an 8-cell icon uses 2-unit cells,
        // while 12 still uses 1 and leaves the icon 8 units wide; the scale never drops below 1.
        int scale = Math.max(1, size / icon.size);
        for (int row = 0; row < icon.size; row++) {
            for (int col = 0; col < icon.size; col++) {
                if (icon.isFilled(col, row)) {
                    int px = x + col * scale;
                    int py = y + row * scale;
                    class_332.method_25294(matrixStack, px, py, px + scale, py + scale, argbColor);
                }
            }
        }
    }

    // ---- Clip ----
    @Override
    public void pushClip(int x, int y, int w, int h) {
        // Width and height are turned into corner form, and the stack intersects the result with
        // the current clip before it is applied.
        clipStack.push(x, y, x + w, y + h);
        applyClip();
    }

    @Override
    public void popClip() {
        // Popping reapplies the previous clip, or turns scissoring off once the stack is empty.
        clipStack.pop();
        applyClip();
    }

    private void applyClip() {
        // Without a pose, the stack still changes but no GL state is touched.
        if (matrixStack == null) return;
        if (clipStack.isEmpty()) {
            // OpenGL disable は save/restore に頼らず明示的に行う
            org.lwjgl.opengl.GL11.glDisable(org.lwjgl.opengl.GL11.GL_SCISSOR_TEST);
            return;
        }
        ClipStack.Rect r = clipStack.current();
        // GL scissor wants absolute window coords, origin bottom-left,
        // but our controller works in top-left logical coords. The drawRect path
        // scales through pose.scale to the logical viewport (screenW × screenH), but
        // that scaling doesn't affect the OpenGL window origin calculation we do here —
        // so we must convert into raw physical px ourselves AND match the drawRect scale.
        class_310 mc = class_310.method_1551();
        double mcFactor = mc.method_22683().method_4495();
        int windowH = mc.method_22683().method_4506();
        // Example: with mcFactor 2, scissorScale 0.5 and window height 600, a clip from (10, 20)
        // to (110, 70) gives f = 1, px = 10, py = 530, pw = 100 and ph = 50.
        double f = mcFactor * scissorScale; // controller 座標 → 物理 px の実効係数
        int px = (int) Math.floor(r.x1 * f);
        // GL measures y from the bottom, so the bottom edge y2 is flipped against the window
        // height to get the lower-left corner.
        int py = (int) Math.floor(windowH - r.y2 * f);
        int pw = (int) Math.ceil((r.x2 - r.x1) * f);
        int ph = (int) Math.ceil((r.y2 - r.y1) * f);
        if (pw < 0) pw = 0;
        if (ph < 0) ph = 0;
        org.lwjgl.opengl.GL11.glEnable(org.lwjgl.opengl.GL11.GL_SCISSOR_TEST);
        org.lwjgl.opengl.GL11.glScissor(px, py, pw, ph);
    }

    @Override public int screenWidth()  { return screenWidth; }
    @Override public int screenHeight() { return screenHeight; }

    // ---- Frame / shadow fallbacks (use primitive composition) ----
    @Override
    public void drawFrame(int x, int y, int w, int h, int borderColor, int borderWidth) {
        // The top and bottom strips span the full width and the sides fit between them, so no
        // corner pixel is painted twice.
        if (borderWidth <= 0 || w <= 0 || h <= 0) return;
        // 4 辺を矩形で描く
        drawRect(x,                     y,                      w,           borderWidth, borderColor);          // top
        drawRect(x,                     y + h - borderWidth,    w,           borderWidth, borderColor);          // bottom
        drawRect(x,                     y + borderWidth,        borderWidth, h - 2 * borderWidth, borderColor);          // left
        drawRect(x + w - borderWidth,   y + borderWidth,        borderWidth, h - 2 * borderWidth, borderColor);          // right
    }

    @Override
    public void drawShadow(int x, int y, int w, int h, int shadowOffset) {
        // 1.16.5 では blur 影の代わりに「半透明の黒を少しオフセットで」描くシンプル方式
        drawRect(x + shadowOffset, y + shadowOffset, w, h, 0x80000000);
    }

    /** scissor の内部スタック。 */
    private static final class ClipStack {
        private final ArrayDeque<Rect> stack = new ArrayDeque<>();

        void push(int x1, int y1, int x2, int y2) {
            // Each new clip is intersected with the one beneath it, so nested clips can only
            // shrink. A disjoint child collapses instead of inverting: a parent (0,0)-(50,50) with
            // a child (60,10)-(80,20) becomes (60,10)-(60,20).
            if (!stack.isEmpty()) {
                Rect p = stack.peek();
                x1 = Math.max(x1, p.x1);
                y1 = Math.max(y1, p.y1);
                x2 = Math.min(x2, p.x2);
                y2 = Math.min(y2, p.y2);
                if (x2 < x1) x2 = x1;
                if (y2 < y1) y2 = y1;
            }
            stack.push(new Rect(x1, y1, x2, y2));
        }

        /**
         * Popping an empty stack is ignored.
         */
        void pop() { if (!stack.isEmpty()) stack.pop(); }
        boolean isEmpty() { return stack.isEmpty(); }
        Rect current() { return stack.peek(); }

        static final class Rect {
            final int x1, y1, x2, y2;
            Rect(int x1, int y1, int x2, int y2) { this.x1 = x1; this.y1 = y1; this.x2 = x2; this.y2 = y2; }
        }
    }

}
