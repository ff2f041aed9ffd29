package com.telnemex.core.ui.widget;

import com.telnemex.core.bridge.MouseState;
import com.telnemex.core.bridge.UiCanvas;

/**
 * Универсальная «объёмная» кнопка. На canvas нет теней/
 * градиентов, поэтому эффект наведения/нажатия рисуется осветлением/
 * затемнением базового цвета заливки — плюс 1-пиксельная рамка на hover и
 * сдвиг подписи на 1 px вниз при клике. Никаких анимаций — наведение
 * берётся из {@link MouseState} в момент рендера.
 *
 * Использование в render:
 * <pre>
 *   ButtonStyle.draw(canvas, x, y, w, h, "Отмена", 0xFF888888, 0xFFFFFFFF, pressedUntil);
 * </pre>
 *
 * Если подпись рисуется вызывающим, используйте {@link #drawBackground}
 * вместе с {@link #pressTextOffset}.
 */
public final class ButtonStyle {

    /** Как долго после нажатия кнопку удерживаем в «нажатом» визуале. */
    public static final long PRESS_FLASH_MS = 130L;

    /** Множитель осветления при наведении. */
    private static final float HOVER_FACTOR = 1.18f;

    /** Множитель затемнения при нажатии. */
    private static final float PRESS_FACTOR = 0.78f;

    /**
     * Static helpers only; not instantiable.
     */
    private ButtonStyle() {}

    /**
     * Полноценная отрисовка: заливка + центрированная подпись. Сдвиг
     * подписи на 1 px вниз автоматически при активном {@code pressedUntilMs}.
     */
    public static void draw(UiCanvas canvas, int x, int y, int w, int h,
                            String label, int baseBg, int textColor, long pressedUntilMs) {
        // The background goes first so the label is painted over it.
        drawBackground(canvas, x, y, w, h, baseBg, pressedUntilMs);
        int textH = canvas.measureTextHeight();
        int tw = canvas.measureTextWidth(label);
        boolean pressed = isPressed(pressedUntilMs);
        // Same 1 px downward shift that pressTextOffset returns, so both paths line up.
        int textY = y + (h - textH) / 2 + (pressed ? 1 : 0);
        canvas.drawText(label, x + (w - tw) / 2, textY, textColor);
    }

    /**
     * Только background + hover/press эффекты. Подпись рисуется вызывающим;
     * её можно сдвинуть на {@link #pressTextOffset(long)} пикселей вниз.
     */
    public static void drawBackground(UiCanvas canvas, int x, int y, int w, int h,
                                      int baseBg, long pressedUntilMs) {
        // Hover is sampled from MouseState at draw time, not from the last input event.
        boolean hover = MouseState.isInside(x, y, w, h);
        boolean pressed = isPressed(pressedUntilMs);
        int bg;
        // Press takes priority over hover; the frame below is drawn only when hovered and not
        // pressed.
        if (pressed) bg = shade(baseBg, PRESS_FACTOR);
        else if (hover) bg = shade(baseBg, HOVER_FACTOR);
        else bg = baseBg;
        canvas.drawRoundedRect(x, y, w, h, 3, bg);
        if (hover && !pressed) {
            canvas.drawFrame(x, y, w, h, 0xFF0A2A2E, 1);
        }
    }

    /** 1 при нажатии, 0 иначе — добавляется к y при отрисовке подписи. */
    public static int pressTextOffset(long pressedUntilMs) {
        return isPressed(pressedUntilMs) ? 1 : 0;
    }

    /** true, если таймер нажатия ещё тикает. */
    public static boolean isPressed(long pressedUntilMs) {
        // A value of 0 or less means "never pressed", so passing 0L always gives the resting or
        // hover look. The flash ends on its own once the wall clock passes the deadline.
        return pressedUntilMs > 0 && System.currentTimeMillis() < pressedUntilMs;
    }

    /** Стандартный момент «нажатия» — текущее время + PRESS_FLASH_MS. */
    public static long flashNow() {
        return System.currentTimeMillis() + PRESS_FLASH_MS;
    }

    /** Умножение RGB-каналов на factor с сохранением альфы. */
    public static int shade(int argb, float factor) {
        // The unsigned shift plus mask isolates each byte. Alpha is copied unchanged.
        int a = argb >>> 24 & 0xFF;
        int r = argb >>> 16 & 0xFF;
        int g = argb >>> 8 & 0xFF;
        int b = argb & 0xFF;
        // The cast truncates. For example, 200 × 1.18 = 236, and 240 × 1.18 = 283, which clamps to
        // 255.
        r = clampByte((int) (r * factor));
        g = clampByte((int) (g * factor));
        b = clampByte((int) (b * factor));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Keeps each channel in 0..255 so it cannot spill into the neighbouring channel when shifted
     * back.
     */
    private static int clampByte(int v) {
        if (v < 0) return 0;
        if (v > 255) return 255;
        return v;
    }
}
