package com.telnemex.core.portal;

import com.telnemex.core.bridge.InputEvent;
import com.telnemex.core.bridge.UiCanvas;

/**
 * Экран политики конфиденциальности. Логика полностью повторяет {@link TosScreen}:
 * различия вынесены в {@link LegalDocConfig}.
 */
public final class PrivacyScreen {

    private final TosScreen inner;

    public PrivacyScreen(String version, Runnable onClose) {
        // Same screen as TosScreen with the privacy config. Every call is delegated unchanged.
        this.inner = new TosScreen(version, LegalDocConfig.privacy(), onClose);
    }

    public void render(UiCanvas canvas) { inner.render(canvas); }

    public boolean handleInput(InputEvent event) { return inner.handleInput(event); }

    public int getState() { return inner.getState(); }
}
