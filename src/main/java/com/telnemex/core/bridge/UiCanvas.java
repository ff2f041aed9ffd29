/*
 * Drawing surface the UI renders through: rectangles, text, textures, images and icons, plus
 * z-offset and clip push/pop calls and frame begin/end calls.
 */
package com.telnemex.core.bridge;

public interface UiCanvas {
    void drawRect(int x, int y, int w, int h, int argbColor);
    void drawRoundedRect(int x, int y, int w, int h, int radius, int argbColor);
    void drawText(String text, int x, int y, int argbColor);
    int measureTextWidth(String text);
    int measureTextHeight();
    void drawTexture(String texture, int x, int y, int w, int h);
    void drawTexture9Slice(String texture, int x, int y, int w, int h,
                           int lp, int tp, int rp, int bp);
    void drawImage(String src, int x, int y, int w, int h);
    /**
     * By default alpha acts only as a cutoff: above 0.01 the image is drawn fully through
     * drawImage, and at 0.01 or below nothing is drawn.
     */
    default void drawImageCoverAlpha(String src, int x, int y, int w, int h, float alpha) {
        if (alpha > 0.01f) drawImage(src, x, y, w, h);
    }
    /**
     * By default no image reports ready, and prefetchImage just calls isImageReady, so prefetching
     * does whatever an override of isImageReady does.
     */
    default boolean isImageReady(String src) { return false; }
    default void prefetchImage(String src) { isImageReady(src); }
    void drawIcon(String icon, int x, int y, int w, int h);
    void drawFrame(int x, int y, int w, int h, int argbColor, int thickness);
    void drawShadow(int x, int y, int w, int h, int strength);
    void pushZOffset(int zOffset);
    void popZOffset();
    int getZOffset();
    void pushClip(int x, int y, int w, int h);
    void popClip();
    int screenWidth();
    int screenHeight();
    void beginFrame();
    void endFrame();
}
