/*
 * Stores per-account key bytes in files under the identity directory, encrypted with the Windows
 * Data Protection API through JNA. put and get wrap protect and unprotect. Those build a native
 * DATA_BLOB, call Crypt32, and pass the returned buffer to readAndFreeBlob, which copies it and
 * releases it. No entropy is supplied and flags are 0, so DPAPI ties the data to the current
 * Windows user.
 */
package com.telnemex.core.identity;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.win32.StdCallLibrary;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

final class WindowsDPAPISecretStore implements SecretStore {
    private static final int PTR_SIZE = Native.POINTER_SIZE;
    /**
     * Native DATA_BLOB layout is a 32-bit length at offset 0, then a data pointer aligned to
     * pointer size. That gives offset 8 and size 16 on 64-bit, and offset 4 and size 8 on 32-bit.
     */
    private static final int BLOB_PTR_OFFSET = (PTR_SIZE == 8) ? 8 : 4;
    private static final int BLOB_SIZE = BLOB_PTR_OFFSET + PTR_SIZE;

    private interface Crypt32 extends StdCallLibrary {
        Crypt32 INSTANCE = Native.loadLibrary("Crypt32", Crypt32.class);

        boolean CryptProtectData(
                Pointer pDataIn,
                Pointer szDataDescr,
                Pointer pOptionalEntropy,
                Pointer pvReserved,
                Pointer pPromptStruct,
                int dwFlags,
                Pointer pDataOut);

        boolean CryptUnprotectData(
                Pointer pDataIn,
                Pointer ppszDataDescr,
                Pointer pOptionalEntropy,
                Pointer pvReserved,
                Pointer pPromptStruct,
                int dwFlags,
                Pointer pDataOut);
    }

    private interface Kernel32 extends StdCallLibrary {
        Kernel32 INSTANCE = Native.loadLibrary("Kernel32", Kernel32.class);

        Pointer LocalFree(Pointer hMem);
    }

    static byte[] protect(byte[] plaintext) {
        // At least one byte is allocated so that empty input still gets a valid buffer, while the
        // blob's length field stays 0.
        Memory inData = new Memory(Math.max(1, plaintext.length));
        inData.write(0, plaintext, 0, plaintext.length);

        Memory inBlob = new Memory(BLOB_SIZE);
        inBlob.clear();
        inBlob.setInt(0, plaintext.length);
        inBlob.setPointer(BLOB_PTR_OFFSET, inData);

        Memory outBlob = new Memory(BLOB_SIZE);
        outBlob.clear();

        boolean ok = Crypt32.INSTANCE.CryptProtectData(
                inBlob, null, null, null, null, 0, outBlob);
        if (!ok) {
            throw new IdentityException("CryptProtectData returned FALSE", null);
        }
        return readAndFreeBlob(outBlob);
    }

    static byte[] unprotect(byte[] ciphertext) {
        Memory inData = new Memory(Math.max(1, ciphertext.length));
        inData.write(0, ciphertext, 0, ciphertext.length);

        Memory inBlob = new Memory(BLOB_SIZE);
        inBlob.clear();
        inBlob.setInt(0, ciphertext.length);
        inBlob.setPointer(BLOB_PTR_OFFSET, inData);

        Memory outBlob = new Memory(BLOB_SIZE);
        outBlob.clear();

        boolean ok = Crypt32.INSTANCE.CryptUnprotectData(
                inBlob, null, null, null, null, 0, outBlob);
        if (!ok) {
            throw new IdentityException("CryptUnprotectData returned FALSE", null);
        }
        return readAndFreeBlob(outBlob);
    }

    /**
     * Copies len bytes out of the native buffer before releasing it with LocalFree. A zero length
     * returns an empty array. A failure while freeing is ignored, so the copied bytes are still
     * returned.
     */
    private static byte[] readAndFreeBlob(Memory outBlob) {
        int len = outBlob.getInt(0);
        Pointer ptr = outBlob.getPointer(BLOB_PTR_OFFSET);
        byte[] result = (len > 0) ? ptr.getByteArray(0, len) : new byte[0];
        try {
            Kernel32.INSTANCE.LocalFree(ptr);
        } catch (Throwable ignore) {
        }
        return result;
    }

    @Override
    public void put(String account, byte[] keyBytes) {
        try {
            Path dir = OsPaths.identityDir();
            Files.createDirectories(dir);
            // Any failure in this block, including an IdentityException from protect, is rethrown
            // wrapped as "dpapi: protect failed".
            byte[] protectedBytes = protect(keyBytes);
            Path file = dir.resolve("key.win." + sanitize(account) + ".dat");
            // CREATE with TRUNCATE_EXISTING overwrites an older key file in full, so no stale
            // trailing bytes remain.
            Files.write(file, protectedBytes,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE);
        } catch (Throwable t) {
            throw new IdentityException("dpapi: protect failed", t);
        }
    }

    @Override
    public byte[] get(String account) {
        try {
            Path file = OsPaths.identityDir().resolve("key.win."
                    + sanitize(account) + ".dat");
            // A missing file returns null, and so does any read or decryption error, so callers
            // cannot tell the two apart.
            if (!Files.exists(file)) return null;
            byte[] protectedBytes = Files.readAllBytes(file);
            return unprotect(protectedBytes);
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public void wipe(String account) {
        try {
            Path file = OsPaths.identityDir().resolve("key.win."
                    + sanitize(account) + ".dat");
            // Only IOException is swallowed, and deleting an absent file is not an error.
            Files.deleteIfExists(file);
        } catch (IOException ignore) {
        }
    }

    @Override
    public String backendName() {
        return "dpapi";
    }

    private static String sanitize(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == '-' || c == '_') {
                sb.append(c);
            } else {
                sb.append('_');
            }
        }
        return (sb.length() == 0) ? "default" : sb.toString();
    }
}
