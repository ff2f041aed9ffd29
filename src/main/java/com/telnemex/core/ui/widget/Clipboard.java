/*
 * Static helpers that put text on and read text from the AWT system clipboard, swallowing every
 * failure so callers never get an exception.
 */
package com.telnemex.core.ui.widget;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

/**
 * Обёртка над системным буфером обмена.
 */
public final class Clipboard {

    private Clipboard() {}

    public static void copy(String s) {
        // A null string is ignored and leaves the clipboard unchanged.
        if (s == null) return;
        try {
            Toolkit tk = Toolkit.getDefaultToolkit();
            if (tk == null) return;
            // Passing null as the owner means nothing is notified when other content later
            // replaces this text.
            tk.getSystemClipboard().setContents(
                    new StringSelection(s), null);
        } catch (Throwable ignored) {
        }
    }

    public static String paste() {
        try {
            Toolkit tk = Toolkit.getDefaultToolkit();
            if (tk == null) return "";
            Transferable t = tk.getSystemClipboard().getContents(null);
            if (t == null) return "";
            // Non-text content yields "" rather than an error.
            if (!t.isDataFlavorSupported(DataFlavor.stringFlavor)) return "";
            Object data = t.getTransferData(DataFlavor.stringFlavor);
            return (data instanceof String) ? (String) data : "";
        } catch (Throwable ignored) {
            return "";
        }
    }
}
