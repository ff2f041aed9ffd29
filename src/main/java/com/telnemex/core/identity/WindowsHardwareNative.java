/*
 * Reads hardware and installation identifiers on Windows through JNA bindings to Kernel32 and
 * Advapi32. The system UUID and the system and board serial strings come from the raw SMBIOS
 * firmware table. The machine GUID and CPU name come from the registry, and the serial of physical
 * drive 0 from a storage property query. Every public reader checks isSupported first and turns
 * any failure into null instead of an exception. The two SMBIOS walkers skip records the same way,
 * and each call fetches the whole table again through readRawSmbiosTable.
 */
package com.telnemex.core.identity;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class WindowsHardwareNative {

    /**
     * Packs the four ASCII letters into one int with the first letter in the highest byte, which
     * is the form the firmware-table provider argument takes.
     */
    private static final int FIRMWARE_TABLE_PROVIDER_RSMB = 'R' << 24 | 'S' << 16 | 'M' << 8 | 'B';

    private static final Pointer HKEY_LOCAL_MACHINE  = Pointer.createConstant(0x80000002L);
    private static final int KEY_READ                = 0x20019;
    /**
     * Requests the 64-bit registry view, so a 32-bit JVM reads the same keys as a 64-bit one.
     */
    private static final int KEY_WOW64_64KEY         = 0x0100;
    private static final int REG_SZ                  = 1;
    private static final int REG_EXPAND_SZ           = 2;
    private static final int ERROR_SUCCESS           = 0;
    private static final int ERROR_MORE_DATA         = 234;

    private static final int FILE_SHARE_READ         = 0x00000001;
    private static final int FILE_SHARE_WRITE        = 0x00000002;
    private static final int OPEN_EXISTING           = 3;
    private static final long INVALID_HANDLE_VALUE_RAW = -1L;

    private static final int IOCTL_STORAGE_QUERY_PROPERTY = 0x002D1400;
    private static final int STORAGE_DEVICE_PROPERTY      = 0;
    private static final int PROPERTY_STANDARD_QUERY      = 0;

    private interface Kernel32Ext extends StdCallLibrary {
        Kernel32Ext INSTANCE = Native.loadLibrary("Kernel32", Kernel32Ext.class);

        int GetSystemFirmwareTable(int firmwareTableProvider, int firmwareTableId,
                                   Pointer pFirmwareTableBuffer, int bufferSize);

        Pointer CreateFileW(Pointer lpFileName, int dwDesiredAccess,
                            int dwShareMode, Pointer lpSecurityAttributes,
                            int dwCreationDisposition, int dwFlagsAndAttributes,
                            Pointer hTemplateFile);

        boolean DeviceIoControl(Pointer hDevice, int dwIoControlCode,
                                Pointer lpInBuffer, int nInBufferSize,
                                Pointer lpOutBuffer, int nOutBufferSize,
                                IntByReference lpBytesReturned, Pointer lpOverlapped);

        boolean CloseHandle(Pointer hObject);
    }

    private interface Advapi32Ext extends StdCallLibrary {
        Advapi32Ext INSTANCE = Native.loadLibrary("Advapi32", Advapi32Ext.class);

        int RegOpenKeyExW(Pointer hKey, Pointer lpSubKey, int ulOptions,
                          int samDesired, PointerByReference phkResult);

        int RegQueryValueExW(Pointer hKey, Pointer lpValueName, Pointer lpReserved,
                             IntByReference lpType, Pointer lpData, IntByReference lpcbData);

        int RegCloseKey(Pointer hKey);
    }

    private WindowsHardwareNative() { }

    /**
     * Matches any os.name containing "win" in any case. An absent property yields false.
     */
    public static boolean isSupported() {
        String os = System.getProperty("os.name", "");
        return os != null && os.toLowerCase(Locale.ROOT).contains("win");
    }

    public static String readSmbiosSystemUuid() {
        if (!isSupported()) return null;
        try {
            byte[] type1 = readSmbiosStructure((byte) 1);
            // The structure must be at least 0x18 bytes long, so that the 16 bytes copied from
            // offset 8 (ending at 24) exist.
            if (type1 == null || type1.length < 0x18) return null;
            byte[] uuid = new byte[16];
            System.arraycopy(type1, 0x08, uuid, 0, 16);
            return formatUuid(uuid);
        } catch (Throwable t) {
            return null;
        }
    }

    public static String readSmbiosSystemSerial() {
        if (!isSupported()) return null;
        try {
            // The byte at offset 7 is treated as a 1-based string number and resolved by
            // readSmbiosString.
            return readSmbiosString((byte) 1, 0x07);
        } catch (Throwable t) {
            return null;
        }
    }

    public static String readSmbiosBoardSerial() {
        if (!isSupported()) return null;
        try {
            return readSmbiosString((byte) 2, 0x07);
        } catch (Throwable t) {
            return null;
        }
    }

    public static String readMachineGuid() {
        if (!isSupported()) return null;
        try {
            String v = readRegistryString(HKEY_LOCAL_MACHINE,
                    "SOFTWARE\\Microsoft\\Cryptography", "MachineGuid", true);
            // Lower-cased so that the GUID compares equal regardless of the letter case stored in
            // the registry.
            return (v == null) ? null : v.toLowerCase(Locale.ROOT);
        } catch (Throwable t) {
            return null;
        }
    }

    public static String readCpuBrand() {
        if (!isSupported()) return null;
        try {
            return readRegistryString(HKEY_LOCAL_MACHINE,
                    "HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0",
                    "ProcessorNameString", true);
        } catch (Throwable t) {
            return null;
        }
    }

    public static String readDiskSerial() {
        if (!isSupported()) return null;
        Pointer handle = null;
        try {
            Memory path = wide("\\\\.\\PhysicalDrive0");
            // Desired access 0 asks for no read or write rights. Both share flags let this open
            // coexist with other handles to the drive.
            handle = Kernel32Ext.INSTANCE.CreateFileW(
                    path, 0, FILE_SHARE_READ | FILE_SHARE_WRITE,
                    null, OPEN_EXISTING, 0, null);
            if (handle == null || isInvalidHandle(handle)) return null;

            // The 12-byte query holds the property id and query type as two ints, then four zeroed
            // bytes.
            Memory query = new Memory(12);
            query.clear();
            query.setInt(0, STORAGE_DEVICE_PROPERTY);
            query.setInt(4, PROPERTY_STANDARD_QUERY);
            // The first call uses 1024 bytes. The reply's int at offset 4 reports the full
            // descriptor size, and a second call with that size runs only when the size is larger.
            int firstSize = 1024;
            Memory out = new Memory(firstSize);
            out.clear();
            IntByReference bytesReturned = new IntByReference();
            boolean ok = Kernel32Ext.INSTANCE.DeviceIoControl(
                    handle, IOCTL_STORAGE_QUERY_PROPERTY,
                    query, 12, out, firstSize, bytesReturned, null);
            if (!ok) return null;
            int size = out.getInt(4);
            if (size <= 0) return null;
            if (size > firstSize) {
                out = new Memory(size);
                out.clear();
                ok = Kernel32Ext.INSTANCE.DeviceIoControl(
                        handle, IOCTL_STORAGE_QUERY_PROPERTY,
                        query, 12, out, size, bytesReturned, null);
                if (!ok) return null;
            }
            // The int at offset 24 marks where the serial string starts, and it must fall inside
            // the descriptor. Bytes are read up to the first NUL, each widened to a char as an
            // unsigned value.
            int serialOffset = out.getInt(24);
            if (serialOffset <= 0 || serialOffset >= size) return null;
            StringBuilder sb = new StringBuilder();
            for (int i = serialOffset; i < size; i++) {
                byte b = out.getByte(i);
                if (b == 0) break;
                sb.append((char) (b & 0xFF));
            }
            String s = sb.toString().trim();
            if (s.isEmpty()) return null;
            return s;
        } catch (Throwable t) {
            return null;
        } finally {
            // Closes the handle only when CreateFileW returned a usable one, including when an
            // exception ended the query.
            if (handle != null && !isInvalidHandle(handle)) {
                try { Kernel32Ext.INSTANCE.CloseHandle(handle); } catch (Throwable ignore) { }
            }
        }
    }

    /**
     * Walks the table record by record and returns a copy of only the formatted area of the first
     * record of the requested type. Each record is len formatted bytes followed by a string set
     * that ends in two NULs. Example: a record at p with len 0x1B and strings A, NUL, B, NUL, NUL
     * puts the next record at p+0x1B+5.
     */
    private static byte[] readSmbiosStructure(byte targetType) {
        byte[] table = readRawSmbiosTable();
        if (table == null) return null;
        int p = 0;
        while (p + 4 <= table.length) {
            int type = table[p] & 0xFF;
            int len  = table[p + 1] & 0xFF;
            // A length under 4, type 0x7F, or a record running past the end of the table stops the
            // walk.
            if (len < 4) break;
            if (type == 0x7F) break;
            if (p + len > table.length) break;
            if (type == (targetType & 0xFF)) {
                byte[] formatted = new byte[len];
                System.arraycopy(table, p, formatted, 0, len);
                return formatted;
            }
            int q = p + len;
            // Searches for the double NUL. If none exists, q ends at the last index and the outer
            // loop exits, because fewer than four bytes remain.
            while (q + 1 < table.length) {
                if (table[q] == 0 && table[q + 1] == 0) {
                    q += 2;
                    break;
                }
                q++;
            }
            // Stops the walk if a step would not move forward.
            if (q <= p) break;
            p = q;
        }
        return null;
    }

    /**
     * Finds the first record of targetType, reads the 1-based string number at stringIndexOffset,
     * and returns that string from the record's string set, trimmed. Number 0, a missing string,
     * or an empty result gives null.
     */
    private static String readSmbiosString(byte targetType, int stringIndexOffset) {
        byte[] table = readRawSmbiosTable();
        if (table == null) return null;
        int p = 0;
        while (p + 4 <= table.length) {
            int type = table[p] & 0xFF;
            int len  = table[p + 1] & 0xFF;
            if (len < 4) break;
            if (type == 0x7F) break;
            if (p + len > table.length) break;

            if (type == (targetType & 0xFF)) {
                if (stringIndexOffset >= len) return null;
                int idx = table[p + stringIndexOffset] & 0xFF;
                if (idx == 0) return null;
                int q = p + len;
                int currentIdx = 1;
                // q starts on string 1. At each NUL, a following non-NUL byte begins the next
                // string, and a second NUL ends the set. Example: idx 2 with AB, NUL, CD, NUL, NUL
                // skips AB, steps onto C with currentIdx 2, and returns CD.
                while (q < table.length) {
                    if (table[q] == 0) {
                        if (q + 1 < table.length && table[q + 1] != 0) {
                            currentIdx++;
                            q++;
                            continue;
                        }
                        return null;
                    }
                    if (currentIdx == idx) {
                        int start = q;
                        while (q < table.length && table[q] != 0) q++;
                        String s = new String(table, start, q - start,
                                StandardCharsets.US_ASCII).trim();
                        return s.isEmpty() ? null : s;
                    }
                    while (q < table.length && table[q] != 0) q++;
                }
                return null;
            }
            int q = p + len;
            while (q + 1 < table.length) {
                if (table[q] == 0 && table[q + 1] == 0) {
                    q += 2;
                    break;
                }
                q++;
            }
            if (q <= p) break;
            p = q;
        }
        return null;
    }

    /**
     * Calls GetSystemFirmwareTable twice: first with no buffer to learn the size, then to fill the
     * buffer. The first 8 bytes are a header whose int at offset 4 holds the table length. A
     * length that is not positive, or larger than the bytes returned, is replaced by written - 8.
     */
    private static byte[] readRawSmbiosTable() {
        int size = Kernel32Ext.INSTANCE.GetSystemFirmwareTable(
                FIRMWARE_TABLE_PROVIDER_RSMB, 0, null, 0);
        if (size <= 8) return null;
        Memory buf = new Memory(size);
        buf.clear();
        int written = Kernel32Ext.INSTANCE.GetSystemFirmwareTable(
                FIRMWARE_TABLE_PROVIDER_RSMB, 0, buf, size);
        if (written <= 8 || written > size) return null;
        int tableLength = buf.getInt(4);
        if (tableLength <= 0 || tableLength > written - 8) tableLength = written - 8;
        byte[] table = new byte[tableLength];
        buf.read(8, table, 0, tableLength);
        return table;
    }

    /**
     * The first three groups are written with their bytes reversed, and the last two in stored
     * order. Example: bytes 00 11 22 33 44 55 66 77 88 99 aa bb cc dd ee ff give
     * 33221100-5544-7766-8899-aabbccddeeff.
     */
    private static String formatUuid(byte[] u) {
        if (u == null || u.length != 16) return null;
        StringBuilder sb = new StringBuilder(36);
        appendHex(sb, u[3]); appendHex(sb, u[2]); appendHex(sb, u[1]); appendHex(sb, u[0]);
        sb.append('-');
        appendHex(sb, u[5]); appendHex(sb, u[4]);
        sb.append('-');
        appendHex(sb, u[7]); appendHex(sb, u[6]);
        sb.append('-');
        appendHex(sb, u[8]); appendHex(sb, u[9]);
        sb.append('-');
        for (int i = 10; i < 16; i++) appendHex(sb, u[i]);
        return sb.toString();
    }

    /**
     * Masking removes the sign, so byte -1 prints as ff. forDigit yields lowercase digits.
     */
    private static void appendHex(StringBuilder sb, byte b) {
        int v = b & 0xFF;
        sb.append(Character.forDigit((v >>> 4) & 0xF, 16));
        sb.append(Character.forDigit(v & 0xF, 16));
    }

    /**
     * Opens the key, probes the value size with a null buffer, allocates that many bytes, and
     * queries again. Only REG_SZ and REG_EXPAND_SZ are accepted, and the latter is returned
     * without expansion. Once opened, the key is closed in finally.
     */
    private static String readRegistryString(Pointer hive, String subKey,
                                             String valueName, boolean use64) {
        PointerByReference phkResult = new PointerByReference();
        int sam = KEY_READ | (use64 ? KEY_WOW64_64KEY : 0);
        int rc = Advapi32Ext.INSTANCE.RegOpenKeyExW(hive,
                wide(subKey), 0, sam, phkResult);
        if (rc != ERROR_SUCCESS) return null;
        Pointer hKey = phkResult.getValue();
        try {
            IntByReference type = new IntByReference();
            IntByReference size = new IntByReference();
            rc = Advapi32Ext.INSTANCE.RegQueryValueExW(hKey, wide(valueName),
                    null, type, null, size);
            // ERROR_MORE_DATA is accepted on the probe because only the reported size is needed.
            if (rc != ERROR_SUCCESS && rc != ERROR_MORE_DATA) return null;
            int sz = size.getValue();
            if (sz <= 0) return null;
            Memory buf = new Memory(sz);
            buf.clear();
            rc = Advapi32Ext.INSTANCE.RegQueryValueExW(hKey, wide(valueName),
                    null, type, buf, size);
            if (rc != ERROR_SUCCESS) return null;
            int t = type.getValue();
            if (t != REG_SZ && t != REG_EXPAND_SZ) return null;
            int byteLen = size.getValue();
            // Drops one trailing UTF-16 NUL. For example, "abc" stored with its terminator is 8
            // bytes and is cut to 6 before decoding.
            if (byteLen >= 2 && buf.getShort(byteLen - 2) == 0) byteLen -= 2;
            if (byteLen <= 0) return null;
            byte[] raw = buf.getByteArray(0, byteLen);
            return new String(raw, StandardCharsets.UTF_16LE).trim();
        } finally {
            Advapi32Ext.INSTANCE.RegCloseKey(hKey);
        }
    }

    /**
     * Appends a NUL before encoding so the native side receives a terminated UTF-16LE string, so
     * "ab" becomes 6 bytes.
     */
    private static Memory wide(String s) {
        byte[] utf16 = (s + "\0").getBytes(StandardCharsets.UTF_16LE);
        Memory m = new Memory(utf16.length);
        m.write(0, utf16, 0, utf16.length);
        return m;
    }

    /**
     * Null, zero and all-ones pointers all count as no handle.
     */
    private static boolean isInvalidHandle(Pointer p) {
        if (p == null) return true;
        long raw = Pointer.nativeValue(p);
        if (raw == 0L) return true;
        if (raw == -1L) return true;
        if (raw == INVALID_HANDLE_VALUE_RAW) return true;
        return false;
    }
}
