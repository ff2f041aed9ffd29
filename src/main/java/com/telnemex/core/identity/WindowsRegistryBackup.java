/*
 * Stores one binary value under a fixed subkey of the current user's registry hive through direct
 * JNA calls into Advapi32, so a blob can be written, read back and removed on Windows. save, load
 * and wipe each open or create the subkey, act on the single value, and close the handle in a
 * finally block, so no handle or other state is kept between calls. Each entry point first checks
 * isSupported. Native failures become false, null or silence rather than exceptions, and failing
 * return codes are printed to stderr except in wipe.
 */
package com.telnemex.core.identity;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;

import java.nio.charset.StandardCharsets;

/**
 * HKCU\Software\MyFriends\IdentityBlob (REG_BINARY) backup mirror.
 *
 * CURRENT_USER hive (not LOCAL_MACHINE) so no UAC prompt is needed.
 */
public final class WindowsRegistryBackup {

    // ---- JNA direct binding ----

    private interface Advapi32 extends StdCallLibrary {
        /**
         * The library loads when INSTANCE is first touched, so a load failure is thrown inside the
         * try blocks of save, load or wipe, which catch Throwable.
         */
        Advapi32 INSTANCE = (Advapi32) Native.loadLibrary("Advapi32", Advapi32.class);

        /**
         * Every binding returns a Win32 status code, where 0 means success, and opened key handles
         * come back through the PointerByReference out-parameter.
         */
        int RegOpenKeyExW(Pointer hKey, Pointer lpSubKey, int ulOptions, int samDesired, PointerByReference phkResult);
        int RegCreateKeyExW(Pointer hKey, Pointer lpSubKey, int reserved,
                            Pointer lpClass, int dwOptions, int samDesired,
                            Pointer lpSecurityAttributes, PointerByReference phkResult,
                            IntByReference lpdwDisposition);
        int RegSetValueExW(Pointer hKey, Pointer lpValueName, int reserved, int dwType,
                           Pointer lpData, int cbData);
        /**
         * Passing a null lpData asks only for the value's size, which is written into lpcbData;
         * load relies on this for its first probe.
         */
        int RegQueryValueExW(Pointer hKey, Pointer lpValueName, Pointer reserved,
                            IntByReference lpType, Pointer lpData, IntByReference lpcbData);
        int RegDeleteValueW(Pointer hKey, Pointer lpValueName);
        int RegCloseKey(Pointer hKey);
    }

    /**
     * A predefined root handle: it is only passed as the parent key and is never closed.
     */
    private static final Pointer HKEY_CURRENT_USER = Pointer.createConstant(0x80000001L);

    private static final int KEY_READ      = 0x20019;
    private static final int KEY_WRITE     = 0x20006;
    private static final int KEY_ALL_ACCESS = 0xF003F;

    private static final int REG_BINARY             = 3;
    private static final int REG_OPTION_NON_VOLATILE = 0;

    private static final int ERROR_SUCCESS        = 0;
    private static final int ERROR_FILE_NOT_FOUND = 2;
    private static final int ERROR_MORE_DATA      = 234;

    private static final String SUBKEY     = "Software\\MyFriends";
    private static final String VALUE_NAME = "IdentityBlob";

    private WindowsRegistryBackup() {}

    /**
     * Lowercasing makes the test match any os.name containing "win", e.g. "Windows 10".
     */
    public static boolean isSupported() {
        String os = System.getProperty("os.name", "");
        return os != null && os.toLowerCase().contains("win");
    }

    /** Null-terminated UTF-16LE copy of {@code s} in native memory. */
    private static Memory wide(String s) {
        // The appended NUL gives the two-byte terminator the wide-character functions expect; e.g.
        // "ab" becomes 6 bytes.
        byte[] utf16 = (s + "\0").getBytes(StandardCharsets.UTF_16LE);
        Memory m = new Memory(utf16.length);
        m.write(0, utf16, 0, utf16.length);
        return m;
    }

    public static boolean save(byte[] blob) {
        if (!isSupported() || blob == null) return false;
        try {
            PointerByReference phkResult = new PointerByReference();
            IntByReference disp = new IntByReference();
            // Creates the subkey when absent or opens it when present, so the first save also sets
            // up the path.
            int rc = Advapi32.INSTANCE.RegCreateKeyExW(
                HKEY_CURRENT_USER, wide(SUBKEY),
                0, null, REG_OPTION_NON_VOLATILE, KEY_WRITE,
                null, phkResult, disp);
            if (rc != ERROR_SUCCESS) {
                System.err.println("[MyFriends/identity] registry RegCreateKeyEx failed rc=" + rc);
                return false;
            }
            Pointer hKey = phkResult.getValue();
            try {
                // JNA Memory cannot be zero-sized, so an empty blob still allocates one byte while
                // cbData stays 0, storing an empty value.
                Memory data = new Memory(Math.max(1, blob.length));
                data.write(0, blob, 0, blob.length);
                rc = Advapi32.INSTANCE.RegSetValueExW(hKey, wide(VALUE_NAME), 0,
                    REG_BINARY, data, blob.length);
                if (rc != ERROR_SUCCESS) {
                    System.err.println("[MyFriends/identity] registry RegSetValueEx failed rc=" + rc);
                    return false;
                }
                return true;
            } finally {
                // Runs on both the success and failure returns, releasing the opened handle.
                Advapi32.INSTANCE.RegCloseKey(hKey);
            }
        } catch (Throwable t) {
            System.err.println("[MyFriends/identity] registry save threw: " + t.getClass().getName() + ": " + t.getMessage());
            return false;
        }
    }

    public static byte[] load() {
        if (!isSupported()) return null;
        try {
            PointerByReference phkResult = new PointerByReference();
            int rc = Advapi32.INSTANCE.RegOpenKeyExW(HKEY_CURRENT_USER, wide(SUBKEY),
                0, KEY_READ, phkResult);
            // A missing subkey means nothing was ever saved, so this returns null without logging.
            if (rc == ERROR_FILE_NOT_FOUND) return null;
            if (rc != ERROR_SUCCESS) {
                System.err.println("[MyFriends/identity] registry RegOpenKeyEx failed rc=" + rc);
                return null;
            }
            Pointer hKey = phkResult.getValue();
            try {
                IntByReference type = new IntByReference();
                IntByReference size = new IntByReference();
                // First probe the size.
                rc = Advapi32.INSTANCE.RegQueryValueExW(hKey, wide(VALUE_NAME), null, type, null, size);
                if (rc == ERROR_FILE_NOT_FOUND) return null;
                // With no buffer the probe may report success or ERROR_MORE_DATA; in both cases
                // size now holds the byte count needed.
                if (rc != ERROR_SUCCESS && rc != ERROR_MORE_DATA) {
                    System.err.println("[MyFriends/identity] registry RegQueryValueEx(size) failed rc=" + rc);
                    return null;
                }
                int sz = size.getValue();
                // An empty stored value, such as one saved from a zero-length blob, loads as null
                // rather than an empty array.
                if (sz <= 0) return null;
                Memory buf = new Memory(sz);
                // size is in-out here: buffer capacity on entry, bytes written on return; if the
                // value grew since the probe this call returns a non-success code and load gives
                // null.
                rc = Advapi32.INSTANCE.RegQueryValueExW(hKey, wide(VALUE_NAME), null, type, buf, size);
                if (rc != ERROR_SUCCESS) {
                    System.err.println("[MyFriends/identity] registry RegQueryValueEx(data) failed rc=" + rc);
                    return null;
                }
                // Copies only as many bytes as the second query reported.
                return buf.getByteArray(0, size.getValue());
            } finally {
                Advapi32.INSTANCE.RegCloseKey(hKey);
            }
        } catch (Throwable t) {
            System.err.println("[MyFriends/identity] registry load threw: " + t.getClass().getName() + ": " + t.getMessage());
            return null;
        }
    }

    public static void wipe() {
        if (!isSupported()) return;
        try {
            PointerByReference phkResult = new PointerByReference();
            // Any open failure, including a missing subkey, returns silently.
            int rc = Advapi32.INSTANCE.RegOpenKeyExW(HKEY_CURRENT_USER, wide(SUBKEY),
                0, KEY_ALL_ACCESS, phkResult);
            if (rc != ERROR_SUCCESS) return;
            Pointer hKey = phkResult.getValue();
            try {
                // Only the value is deleted and the subkey stays; the return code is ignored, so
                // wiping an absent value does nothing.
                Advapi32.INSTANCE.RegDeleteValueW(hKey, wide(VALUE_NAME));
            } finally {
                Advapi32.INSTANCE.RegCloseKey(hKey);
            }
        } catch (Throwable ignored) {
            // best-effort
        }
    }
}
