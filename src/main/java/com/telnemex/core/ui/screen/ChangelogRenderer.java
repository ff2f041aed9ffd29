package com.telnemex.core.ui.screen;

import com.telnemex.core.bridge.UiCanvas;
import com.telnemex.protocol.dto.ChangelogSegment;

import java.util.List;

/**
 * Рендерит {@link ChangelogSegment}-список с переносом слов. Каждый сегмент
 * начинается с новой строки и рисуется собственным цветом.
 */
public final class ChangelogRenderer {

    private ChangelogRenderer() {}

    /**
     * Отрисовать сегменты в (x, y) с переносом по maxW. Возвращает y под
     * последней нарисованной строкой; при обрезке по maxLines — y строки,
     * на которой сработал лимит.
     *
     * @param lineH высота одной строки (шаг вниз при переносе).
     * @param fallbackColor цвет по умолчанию (если цвет сегмента не распознан).
     * @param maxLines если > 0 — обрезать рендер после стольких строк и
     *                 нарисовать «…». Если 0 — без лимита.
     */
    public static int draw(UiCanvas canvas,
                           List<ChangelogSegment> segments,
                           int x, int y, int maxW, int lineH,
                           int fallbackColor,
                           int maxLines) {
        // The placeholder takes exactly one line, matching measureLines returning 1 for the same
        // input.
        if (segments == null || segments.isEmpty()) {
            canvas.drawText("(без описания)", x, y, 0xFFAAAAAA);
            return y + lineH;
        }
        int spaceW = canvas.measureTextWidth(" ");
        int cx = x, cy = y, lines = 1;
        // Set after the first non-null segment, so every later segment starts on a new line.
        boolean firstDraw = false;
        for (ChangelogSegment seg : segments) {
            if (seg == null || seg.getText() == null) continue;
            if (firstDraw) {
                cx = x;
                cy += lineH;
                lines++;
                // Once a new line would exceed maxLines, the ellipsis is drawn on the last allowed
                // line and nothing more is drawn.
                if (maxLines > 0 && lines > maxLines) {
                    canvas.drawText("…", x, cy - lineH, 0xFFAAAAAA);
                    return cy;
                }
            }
            firstDraw = true;
            int color = parseColor(seg.getColor(), fallbackColor);
            // Limit -1 keeps trailing empty strings, so "a\n" yields two paragraphs and the
            // trailing newline costs a line.
            String[] paragraphs = seg.getText().split("\n", -1);
            for (int p = 0; p < paragraphs.length; p++) {
                if (p > 0) {
                    cx = x;
                    cy += lineH;
                    lines++;
                    if (maxLines > 0 && lines > maxLines) {
                        canvas.drawText("…", x, cy - lineH, 0xFFAAAAAA);
                        return cy;
                    }
                }
                String[] words = paragraphs[p].split(" ");
                for (String word : words) {
                    // Runs of spaces split into empty strings, and each one still advances by one
                    // space width.
                    if (word.isEmpty()) {
                        cx += spaceW;
                        continue;
                    }
                    int wW = canvas.measureTextWidth(word);
                    // The cx > x check stops a word wider than maxW from wrapping forever: the
                    // word is drawn alone on its line.
                    if (cx + wW > x + maxW && cx > x) {
                        cx = x;
                        cy += lineH;
                        lines++;
                        if (maxLines > 0 && lines > maxLines) {
                            canvas.drawText("…", x, cy - lineH, 0xFFAAAAAA);
                            return cy;
                        }
                    }
                    canvas.drawText(word, cx, cy, color);
                    cx += wW + spaceW;
                }
            }
        }
        return cy + lineH;
    }

    /**
     * Посчитать сколько строк потребуется для отображения сегментов в maxW.
     * Используется для расчёта высоты модал-окна.
     */
    public static int measureLines(UiCanvas canvas, List<ChangelogSegment> segments, int maxW) {
        // Must mirror draw()'s break rules exactly, or the dialog height computed from it will not
        // match the rendered text.
        if (segments == null || segments.isEmpty()) return 1;
        int spaceW = canvas.measureTextWidth(" ");
        int cx = 0, lines = 1;
        boolean firstDraw = false;
        for (ChangelogSegment seg : segments) {
            if (seg == null || seg.getText() == null) continue;
            if (firstDraw) { cx = 0; lines++; }
            firstDraw = true;
            String[] paragraphs = seg.getText().split("\n", -1);
            for (int p = 0; p < paragraphs.length; p++) {
                if (p > 0) { cx = 0; lines++; }
                for (String word : paragraphs[p].split(" ")) {
                    if (word.isEmpty()) { cx += spaceW; continue; }
                    int wW = canvas.measureTextWidth(word);
                    if (cx + wW > maxW && cx > 0) { cx = 0; lines++; }
                    cx += wW + spaceW;
                }
            }
        }
        return lines;
    }

    /**
     * Парсит `RRGGBB` (с необязательным `#`). При неудаче — fallback.
     */
    public static int parseColor(String hex, int fallback) {
        if (hex == null) return fallback;
        String h = hex.trim();
        if (h.startsWith("#")) h = h.substring(1);
        if (h.length() != 6) return fallback;
        try {
            // Alpha is forced opaque: "#FF8800" gives 0xFFFF8800.
            int v = Integer.parseInt(h, 16);
            return 0xFF000000 | v;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
