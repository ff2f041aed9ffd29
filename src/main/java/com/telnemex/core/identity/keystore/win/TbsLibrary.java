package com.telnemex.core.identity.keystore.win;

/**
 * <b>NOT implemented, no external dependencies.</b>
 *
 * <p>The TPM binding is empty: {@link #isImplemented()} unconditionally
 * returns {@code false}.
 */
public final class TbsLibrary {

    private TbsLibrary() {}

    /**
     * Always returns {@code false} — TPM bindings are not implemented.
     */
    public static boolean isImplemented() {
        // Constant false, so callers can branch on it without any native library being loaded.
        return false;
    }
}
