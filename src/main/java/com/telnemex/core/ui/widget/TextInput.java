package com.telnemex.core.ui.widget;

import com.telnemex.core.bridge.InputEvent;
import com.telnemex.core.bridge.UiCanvas;

/**
 * Single-line and multi-line text input with auto-scroll, cursor blink,
 * text selection, Ctrl+A select-all and Home/End navigation.
 * Can be toggled between modes via {@link #setMultiline(boolean)}:
 * single-line renders on one row with horizontal scrolling; multi-line breaks on
 * newlines and scrolls vertically once content exceeds the widget height.
 */
public class TextInput extends Widget {
    private static final int CURSOR_BLINK_PERIOD_MS = 1000;
    /** Upper bound on raw text length. */
    private static final int MAX_TEXT_LENGTH = 500;
    /** Maximum number of newlines a multi-line input will hold. */
    private static final int MAX_NEWLINES = 35;
    // GLFW key codes for up/down arrow handling.
    private static final int KEY_UP_GLFW = 265;
    private static final int KEY_DOWN_GLFW = 264;
    // AWT VK codes.
    private static final int KEY_UP_AWT = 38;
    private static final int KEY_DOWN_AWT = 40;

    /**
     * Both cursorPos and selectionAnchor are kept in [0, text.length()] because the substring
     * calls below rely on it.
     */
    private String text = "";
    private String placeholder = "";
    private int cursorPos;
    private int scrollOffset;
    private boolean focused;
    private int bgColor;
    private int borderColor;
    private int focusBorderColor;
    private int textColor;
    private int placeholderColor;
    private Runnable onSubmit;

    /** Timestamp (ms) when the widget gained focus, for cursor blink timing. */
    private long focusedAtMs = 0L;

    /**
     * Selection anchor index. When {@code selectionAnchor == cursorPos}, no
     * selection exists. Regular cursor movement sets both to the same value;
     * shift+movement keeps the anchor fixed while moving cursorPos.
     */
    private int selectionAnchor;

    /** Multi-line mode flag. */
    private boolean multiline;

    /** Maximum pixel height for multi-line mode; 0 = unlimited (grow indefinitely). */
    private int maxHeight;

    /** Vertical scroll offset in pixels for multi-line content. */
    private int verticalScrollPx;

    /** Last {@link UiCanvas} passed to {@link #render} — used for text measurement during input handling. */
    private UiCanvas lastRenderCanvas;

    public TextInput() {
        this.height = 20;
        this.bgColor = -14342875;
        this.borderColor = -11184811;
        this.focusBorderColor = -14235942;
        this.textColor = -1;
        this.placeholderColor = -5592406;
        this.cursorPos = 0;
        this.scrollOffset = 0;
        this.selectionAnchor = 0;
    }

    // ── Multi-line API ──────────────────────────────────────────────────────

    /** Toggle between single-line and multi-line mode. */
    public void setMultiline(boolean multiline) {
        // Toggling the mode does not rewrite the text. Call this before setText so the newline cap
        // applies.
        this.multiline = multiline;
    }

    public boolean isMultiline() {
        return multiline;
    }

    /** Maximum pixel height for multi-line mode; 0 = unlimited. */
    public void setMaxHeight(int px) {
        // A negative value becomes 0, which means unlimited.
        this.maxHeight = Math.max(0, px);
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    @Override
    public void render(UiCanvas canvas) {
        if (!visible) return;
        // This is kept so key handling measures with the same font. Before the first render it is
        // null, and adjustScroll falls back to 6 px per char.
        this.lastRenderCanvas = canvas;

        if (multiline) {
            // In multi-line mode the height is recomputed every frame, which overrides any height
            // set from outside.
            this.height = computeMultilineHeight(canvas);
        }

        // Border
        int border = focused ? focusBorderColor : borderColor;
        canvas.drawRect(x, y, width, height, border);

        // Inner background (1px border)
        canvas.drawRect(x + 1, y + 1, width - 2, height - 2, bgColor);

        int pad = 6;
        int textAreaWidth = width - pad * 2;
        int textH = canvas.measureTextHeight();

        // Clip to inner text area
        canvas.pushClip(x + pad, y, textAreaWidth, height);

        if (multiline) {
            renderMultiline(canvas, pad, textH);
        } else {
            renderSingleLine(canvas, pad, textH);
        }

        canvas.popClip();
    }

    // ── Single-line render ───────────────────────────────────────────────────

    private void renderSingleLine(UiCanvas canvas, int pad, int textH) {
        adjustScroll(canvas);
        int textY = y + (height - textH) / 2;
        int clipMinX = x + pad;
        // Inclusive last pixel column. When the widget is narrower than 2 * pad, this is less than
        // clipMinX, and clamp pins to clipMinX.
        int clipMaxX = x + pad + Math.max(0, width - pad * 2) - 1;

        // When unfocused, an empty field shows only the placeholder. When focused, it shows the
        // placeholder plus the caret.
        if (text.isEmpty() && !focused) {
            canvas.drawText(placeholder, x + pad - scrollOffset, textY, placeholderColor);
            return;
        }

        // Selection highlight (behind text). Clamp to clipping bounds.
        if (focused && selectionAnchor != cursorPos && !text.isEmpty()) {
            int selA = Math.min(selectionAnchor, cursorPos);
            int selB = Math.max(selectionAnchor, cursorPos);
            int selX1 = x + pad + canvas.measureTextWidth(text.substring(0, selA)) - scrollOffset;
            int selX2 = x + pad + canvas.measureTextWidth(text.substring(0, selB)) - scrollOffset;
            selX1 = clamp(selX1, clipMinX, clipMaxX);
            selX2 = clamp(selX2, clipMinX, clipMaxX);
            // Width is at least 1, so a selection squeezed against a clip edge still shows as a
            // sliver.
            canvas.drawRect(selX1, y + 2, Math.max(1, selX2 - selX1), height - 4, 1713817306);
        }

        if (!text.isEmpty()) {
            canvas.drawText(text, x + pad - scrollOffset, textY, textColor);
        } else if (focused) {
            canvas.drawText(placeholder, x + pad - scrollOffset, textY, placeholderColor);
        }

        if (focused && isCursorVisible()) {
            int cursorX = x + pad + canvas.measureTextWidth(text.substring(0, Math.min(cursorPos, text.length()))) - scrollOffset;
            cursorX = clamp(cursorX, clipMinX, clipMaxX);
            canvas.drawRect(cursorX, y + 3, 1, height - 6, -1);
        }
    }

    /** Clamp {@code v} into {@code [lo, hi]}. When {@code hi < lo} (degenerate narrow widget),
     *  returns {@code lo} so the caret remains anchored at the clip's left edge. */
    private static int clamp(int v, int lo, int hi) {
        if (hi < lo) return lo;
        return v < lo ? lo : (v > hi ? hi : v);
    }

    // ── Multi-line render ────────────────────────────────────────────────────

    private void renderMultiline(UiCanvas canvas, int pad, int textH) {
        int lineGap = 2;
        int rowH = textH + lineGap;

        // Vertical scroll runs first. Both scroll adjustments are redone every frame, so key
        // handlers that skip them are caught up here.
        adjustVerticalScroll(textH, rowH, pad);
        adjustScroll(canvas);

        int textY = y + pad - verticalScrollPx;

        if (text.isEmpty() && !focused) {
            canvas.drawText(placeholder, x + pad, y + pad, placeholderColor);
            return;
        }

        // Split into lines preserving trailing empty lines.
        final String[] lines = text.split("\n", -1);

        // Selection highlight per line.
        int clipMinX = x + pad;
        int clipMaxX = x + pad + Math.max(0, width - pad * 2) - 1;
        if (focused && selectionAnchor != cursorPos && !text.isEmpty()) {
            int selA = Math.min(selectionAnchor, cursorPos);
            int selB = Math.max(selectionAnchor, cursorPos);
            int charIdx = 0;
            int rowY = textY;
            for (String line : lines) {
                int lineStart = charIdx;
                int lineEnd = charIdx + line.length();
                // The selection is intersected with this line. The newline itself is never
                // highlighted because b stops at lineEnd.
                int a = Math.max(selA, lineStart);
                int b = Math.min(selB, lineEnd);
                // Rows wholly above or below the widget are skipped.
                if (b > a && rowY + textH >= y && rowY <= y + height) {
                    int sx1 = x + pad + canvas.measureTextWidth(line.substring(0, a - lineStart)) - scrollOffset;
                    int sx2 = x + pad + canvas.measureTextWidth(line.substring(0, b - lineStart)) - scrollOffset;
                    sx1 = clamp(sx1, clipMinX, clipMaxX);
                    sx2 = clamp(sx2, clipMinX, clipMaxX);
                    canvas.drawRect(sx1, rowY, Math.max(1, sx2 - sx1), textH, 1713817306);
                }
                charIdx = lineEnd + 1; // +1 for newline char
                rowY += rowH;
            }
        }

        // Text lines.
        int rowY = textY;
        for (String line : lines) {
            if (rowY + textH >= y && rowY <= y + height) {
                // The horizontal offset is shared by every row, not just the caret's row.
                canvas.drawText(line, x + pad - scrollOffset, rowY, textColor);
            }
            rowY += rowH;
        }

        if (text.isEmpty() && focused) {
            canvas.drawText(placeholder, x + pad, y + pad, placeholderColor);
        }

        // Cursor.
        if (focused && isCursorVisible()) {
            int[] rc = cursorRowCol();
            int row = rc[0];
            int col = rc[1];
            String lineForCursor = lines.length > row ? lines[row] : "";
            int safeCol = Math.min(col, lineForCursor.length());
            int cx = x + pad + canvas.measureTextWidth(lineForCursor.substring(0, safeCol)) - scrollOffset;
            cx = clamp(cx, clipMinX, clipMaxX);
            int cy = textY + row * rowH;
            canvas.drawRect(cx, cy + 1, 1, textH, -1);
        }
    }

    // ── Vertical scroll for multi-line mode ─────────────────────────────────

    /**
     * Compute and apply the vertical scroll so the content line containing
     * the caret is fully visible within the text viewport.
     *
     * <p>The cursor's row is computed directly from {@link #text} so the math
     * is correct for all position values (start, mid-line, end, after typing,
     * after Home/End).</p>
     */
    private void adjustVerticalScroll(int textH, int rowH, int pad) {
        if (!multiline) {
            verticalScrollPx = 0;
            return;
        }

        // Compute the cursor's row within the current text.
        int[] rc = cursorRowCol();
        int row = rc[0];

        int cursorContentY = row * rowH;
        // The viewport is at least one row tall, so a very short widget still shows the caret row.
        int viewportH = Math.max(rowH, height - 2 * pad);

        if (cursorContentY < verticalScrollPx) {
            // Caret is above the viewport top — scroll up.
            verticalScrollPx = cursorContentY;
        } else if (cursorContentY + textH > verticalScrollPx + viewportH) {
            // Caret's bottom is below the viewport bottom — scroll down.
            verticalScrollPx = cursorContentY + textH - viewportH;
        }

        // Clamp to valid range.
        // Content height = total lines * rowH.
        int contentH = Math.max(1, countLines(text)) * rowH;
        int maxScroll = Math.max(0, contentH - viewportH);
        if (verticalScrollPx > maxScroll) verticalScrollPx = maxScroll;
        if (verticalScrollPx < 0) verticalScrollPx = 0;
    }

    /** Compute the (logical row, logical col) of {@link #cursorPos} within
     *  {@link #text}. Rows are split by '\n'; cols are characters within the row.
     *
     *  Computed directly from {@code cursorPos} and {@code text} so it is
     *  correct for every position and never stale. */
    private int[] cursorRowCol() {
        int row = 0;
        int col = 0;
        // Columns count UTF-16 chars, the same units as cursorPos.
        int bound = Math.min(cursorPos, text.length());
        for (int i = 0; i < bound; i++) {
            char c = text.charAt(i);
            if (c == '\n') { row++; col = 0; }
            else col++;
        }
        return new int[]{row, col};
    }

    /** Compute the natural multi-line height from text content. */
    private int computeMultilineHeight(UiCanvas canvas) {
        int textH = canvas.measureTextHeight();
        int lineGap = 2;
        int rowH = textH + lineGap;
        int lineCount = countLines(text);
        // Worked example: textH 9 gives rowH 11. Three lines give 33 + 8 = 41. With maxHeight 30
        // the result is 30, and it is never below 20.
        int contentH = Math.max(1, lineCount) * rowH;
        int pad = 4;
        int h = contentH + pad * 2;
        int min = 20;
        int natural = Math.max(min, h);
        if (maxHeight > 0 && natural > maxHeight) {
            return Math.max(min, maxHeight);
        }
        return natural;
    }

    /** Natural height for multi-line mode, or the fixed 20px for single-line. */
    public int getRenderedHeight(UiCanvas canvas) {
        // Returns the fixed constructor height, not the current height field.
        if (!multiline) return 20;
        return computeMultilineHeight(canvas);
    }

    /** Current line count (for diagnostics). */
    public int getLineCount() { return countLines(text); }

    /** Count how many lines the given text contains when split by '\n'. */
    private static int countLines(String s) {
        // Empty text still counts as one line, which matches split("\n", -1).length.
        if (s == null || s.isEmpty()) return 1;
        int n = 1;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) == '\n') n++;
        return n;
    }

    /** Count newline characters in {@code s}. */
    private static int countNewlines(String s) {
        if (s == null || s.isEmpty()) return 0;
        int n = 0;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) == '\n') n++;
        return n;
    }

    // ── Cursor blink ────────────────────────────────────────────────────────

    private boolean isCursorVisible() {
        // Until a focus timestamp exists, the caret is drawn steadily.
        if (focusedAtMs <= 0L) return true;
        long elapsed = System.currentTimeMillis() - focusedAtMs;
        // The caret is visible for the first half of each period (500 ms on, 500 ms off), timed
        // from focus, so it shows at once after focusing.
        return (elapsed % CURSOR_BLINK_PERIOD_MS) < CURSOR_BLINK_PERIOD_MS / 2;
    }

    // ── Input handling ──────────────────────────────────────────────────────

    @Override
    protected boolean onInput(InputEvent event) {
        if (event.getType() == InputEvent.Type.MOUSE_CLICK) {
            boolean wasFocused = focused;
            // A click outside removes focus and is not consumed, so it can reach other widgets.
            focused = containsPoint(event.getX(), event.getY());
            if (focused) {
                if (!wasFocused) {
                    // The blink phase restarts only on a new focus, not on every click inside.
                    focusedAtMs = System.currentTimeMillis();
                }
                // Move cursor to click position.
                cursorPos = multiline ? computeCursorPosFromXY(event.getX(), event.getY()) : computeCursorPosFromX(event.getX());
                selectionAnchor = cursorPos;
            }
            return focused;
        }
        if (!focused) return false;

        if (event.getType() == InputEvent.Type.CHAR_TYPE) {
            char c = event.getCharacter();
            // Control chars, including '\n', are rejected, so newlines come only from shift+Enter.
            // The length check runs before the selection is removed, so at the cap a typed char
            // does not replace a selection.
            if (c >= 32 && text.length() < MAX_TEXT_LENGTH) {
                deleteSelectionIfAny();
                text = text.substring(0, cursorPos) + c + text.substring(cursorPos);
                cursorPos++;
                selectionAnchor = cursorPos;
                adjustScroll(lastRenderCanvas);
                return true;
            }
        }

        if (event.getType() == InputEvent.Type.KEY_PRESS) {
            int key = event.getKeyCode();
            int mods = event.getModifiers();
            // Bit 0 is read as shift and bit 1 as ctrl.
            boolean shift = (mods & 1) != 0;
            boolean ctrl = (mods & 2) != 0;

            // Ctrl+A — select all (GLFW key 65, AWT VK_A = 65). Same value.
            if (ctrl && (key == 65 /* GLFW_KEY_A */ || key == 65 /* VK_A */)) {
                selectionAnchor = 0;
                cursorPos = text.length();
                adjustScroll(lastRenderCanvas);
                return true;
            }

            // Ctrl+C / Ctrl+V / Ctrl+X — consumed here without further action.
            if (ctrl && (key == 67 || key == 86 || key == 88 /* C/V/X */
                    || key == 99 || key == 118 || key == 120 /* lowercase c/v/x */
                    || key == 67 || key == 86 || key == 88)) {
                // These are consumed so they do not fall through to the keys below.
                return true;
            }

            // Backspace (AWT VK_BACK_SPACE = 8, GLFW key 259)
            if (key == 8 /* VK_BACK_SPACE */ || key == 259 /* GLFW_KEY_BACKSPACE */) {
                if (selectionAnchor != cursorPos) {
                    deleteSelectionIfAny();
                } else if (cursorPos > 0 && cursorPos <= text.length()) {
                    text = text.substring(0, cursorPos - 1) + text.substring(cursorPos);
                    cursorPos--;
                    selectionAnchor = cursorPos;
                }
                adjustScroll(lastRenderCanvas);
                return true;
            }
            // Enter — insert newline in multi-line (shift+Enter), or submit otherwise.
            if (key == 13 || key == 10 /* VK_ENTER */ || key == 257 /* GLFW_KEY_ENTER */
                    || key == 335 /* GLFW_KEY_KP_ENTER */) {
                // Plain Enter submits even in multi-line mode.
                if (shift && multiline) {
                    // Cap newline count and total length to keep state bounded.
                    if (countNewlines(text) < MAX_NEWLINES && text.length() < MAX_TEXT_LENGTH) {
                        deleteSelectionIfAny();
                        text = text.substring(0, cursorPos) + '\n' + text.substring(cursorPos);
                        cursorPos++;
                        selectionAnchor = cursorPos;
                        adjustScroll(lastRenderCanvas);
                    }
                    // When the cap is reached, swallow the key without mutating state.
                    return true;
                }
                if (onSubmit != null) onSubmit.run();
                return true;
            }
            // Left arrow (GLFW key 263, AWT VK_LEFT = 37)
            if ((key == 37 /* VK_LEFT */ || key == 263) && cursorPos > 0) {
                cursorPos--;
                if (!shift) selectionAnchor = cursorPos;
                adjustScroll(lastRenderCanvas);
                return true;
            }
            // Right arrow (GLFW key 262, AWT VK_RIGHT = 39)
            if ((key == 39 /* VK_RIGHT */ || key == 262) && cursorPos < text.length()) {
                cursorPos++;
                if (!shift) selectionAnchor = cursorPos;
                adjustScroll(lastRenderCanvas);
                return true;
            }
            // Up arrow — multi-line only.
            if (multiline && (key == KEY_UP_GLFW || key == KEY_UP_AWT)) {
                moveCursorVertical(-1);
                if (!shift) selectionAnchor = cursorPos;
                return true;
            }
            // Down arrow — multi-line only.
            if (multiline && (key == KEY_DOWN_GLFW || key == KEY_DOWN_AWT)) {
                moveCursorVertical(1);
                if (!shift) selectionAnchor = cursorPos;
                return true;
            }
            // Home — start of text
            if (key == 36 /* VK_HOME */ || key == 268) {
                cursorPos = 0;
                if (!shift) selectionAnchor = cursorPos;
                adjustScroll(lastRenderCanvas);
                return true;
            }
            // End — end of text
            if (key == 35 /* VK_END */ || key == 269) {
                cursorPos = text.length();
                if (!shift) selectionAnchor = cursorPos;
                adjustScroll(lastRenderCanvas);
                return true;
            }
            // Delete (AWT VK_DELETE = 127, GLFW key 261)
            if (key == 127 || key == 261) {
                if (selectionAnchor != cursorPos) {
                    deleteSelectionIfAny();
                } else if (cursorPos < text.length()) {
                    // Forward delete leaves the caret where it is.
                    text = text.substring(0, cursorPos) + text.substring(cursorPos + 1);
                }
                selectionAnchor = cursorPos;
                adjustScroll(lastRenderCanvas);
                return true;
            }
        }

        return false;
    }

    // ── Editing helpers ──────────────────────────────────────────────────────

    /** Move cursor to the same column on the line above (-1) or below (+1). */
    private void moveCursorVertical(int direction) {
        int[] rc = cursorRowCol();
        int row = rc[0];
        int col = rc[1];
        String[] lines = text.split("\n", -1);
        int targetRow = row + direction;
        // On the first or last row the caret does not move.
        if (targetRow < 0 || targetRow >= lines.length) return;
        // Clamp column to the target line's length.
        int targetCol = Math.min(col, lines[targetRow].length());
        // Compute flat index: sum lengths of all previous lines + newline chars + col.
        int idx = 0;
        for (int i = 0; i < targetRow; i++) idx += lines[i].length() + 1; // +1 for \n
        idx += targetCol;
        cursorPos = Math.min(idx, text.length());
    }

    /** Cap newlines in {@code s} so at most {@code budget} remain; replace extras with spaces. */
    private static String capNewlines(String s, int budget) {
        // A negative budget returns the input unchanged. Replacing newlines with spaces keeps the
        // length, so an earlier length cap still holds.
        if (s == null || s.isEmpty() || budget < 0) return s == null ? "" : s;
        StringBuilder sb = new StringBuilder(s.length());
        int taken = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                if (taken < budget) { sb.append(c); taken++; }
                else sb.append(' ');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Approximate pixel X → cursor char position (single-line only). Uses a
     *  binary search over {@code canvas.measureTextWidth(text.substring(0, n))}
     *  so click positioning matches the rendered glyphs even with proportional
     *  or custom fonts. */
    private int computeCursorPosFromX(int clickX) {
        int pad = 6;
        int rel = clickX - (x + pad) + scrollOffset;
        if (rel <= 0) return 0;
        if (lastRenderCanvas == null || text.isEmpty()) {
            // No canvas yet → fall back to a conservative fixed-width estimate.
            int approx = rel / 6;
            if (approx > text.length()) approx = text.length();
            return Math.max(0, approx);
        }
        // Binary search for the largest n such that measureTextWidth(text[0,n]) <= rel.
        int lo = 0;
        int hi = text.length();
        while (lo < hi) {
            // Rounding mid up guarantees progress when lo = mid. The search assumes width grows
            // with n and returns the char boundary at or before the click.
            int mid = (lo + hi + 1) >>> 1;
            int w = lastRenderCanvas.measureTextWidth(text.substring(0, mid));
            if (w <= rel) lo = mid; else hi = mid - 1;
        }
        return lo;
    }

    /** Pixel (X, Y) → cursor char position for multi-line mode. */
    private int computeCursorPosFromXY(int clickX, int clickY) {
        if (lastRenderCanvas == null) return computeCursorPosFromX(clickX);
        int pad = 6;
        int rowH = lastRenderCanvas.measureTextHeight() + 2;
        String[] lines = text.split("\n", -1);
        int row = (clickY - (y + pad) + verticalScrollPx) / rowH;
        row = Math.max(0, Math.min(row, lines.length - 1));
        int rel = clickX - (x + pad) + scrollOffset;
        int idx = 0;
        for (int i = 0; i < row; i++) idx += lines[i].length() + 1;
        String line = lines[row];
        int col = 0;
        while (col < line.length() && lastRenderCanvas.measureTextWidth(line.substring(0, col + 1)) <= rel) col++;
        return idx + col;
    }

    /** Delete the selected range. No-op when nothing is selected. */
    private void deleteSelectionIfAny() {
        if (selectionAnchor == cursorPos) return;
        int a = Math.min(selectionAnchor, cursorPos);
        int b = Math.max(selectionAnchor, cursorPos);
        text = text.substring(0, a) + text.substring(b);
        cursorPos = a;
        selectionAnchor = a;
    }

    private void adjustScroll(UiCanvas canvas) {
        int pad = 6;
        int textAreaWidth = width - pad * 2;
        int cursorPixelPos;
        if (multiline) {
            // Scroll horizontally within the cursor's line.
            int[] rc = cursorRowCol();
            int row = rc[0];
            int col = rc[1];
            String[] lines = text.split("\n", -1);
            String cursorLine = row >= 0 && row < lines.length ? lines[row] : "";
            int safeCol = Math.min(col, cursorLine.length());
            cursorPixelPos = canvas != null ? canvas.measureTextWidth(cursorLine.substring(0, safeCol)) : safeCol * 6;
        } else {
            int safeLen = Math.min(cursorPos, text.length());
            cursorPixelPos = canvas != null
                    ? canvas.measureTextWidth(text.substring(0, safeLen))
                    : safeLen * 6;
        }
        // The caret is kept within [scrollOffset, scrollOffset + textAreaWidth - 2], scrolling
        // only as far as needed. For example, width 100, caret at 130 and scroll 0 give a scroll
        // of 32.
        if (cursorPixelPos - scrollOffset > textAreaWidth - 2) {
            scrollOffset = Math.max(0, cursorPixelPos - (textAreaWidth - 2));
        } else if (cursorPixelPos < scrollOffset) {
            scrollOffset = Math.max(0, cursorPixelPos);
        }
    }

    // ── Public API ──────────────────────────────────────────────────────────

    public String getText() { return text; }

    public void setText(String text) {
        this.text = text != null ? text : "";
        // Enforce length cap to keep state bounded.
        if (this.text.length() > MAX_TEXT_LENGTH) this.text = this.text.substring(0, MAX_TEXT_LENGTH);
        // Cap newlines in multi-line mode.
        if (multiline) this.text = capNewlines(this.text, MAX_NEWLINES);
        // The caret goes to the end and any selection is cleared. The scroll offsets catch up on
        // the next render.
        cursorPos = this.text.length();
        selectionAnchor = cursorPos;
    }

    public String getPlaceholder() { return placeholder; }

    public void setPlaceholder(String placeholder) { this.placeholder = placeholder; }

    @Override
    public boolean isFocused() { return focused; }

    @Override
    public void setFocused(boolean focused) {
        boolean was = this.focused;
        this.focused = focused;
        // The blink restarts only when focus is gained.
        if (focused && !was) {
            focusedAtMs = System.currentTimeMillis();
        }
    }

    public void setOnSubmit(Runnable onSubmit) { this.onSubmit = onSubmit; }

    public void clear() {
        text = "";
        cursorPos = 0;
        scrollOffset = 0;
        selectionAnchor = 0;
    }
}
