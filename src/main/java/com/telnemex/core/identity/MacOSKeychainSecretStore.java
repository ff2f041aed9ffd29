/*
 * Stores per-account key bytes in the macOS Keychain as generic passwords under one service name,
 * with each value kept as base64 text. A static flag, set once during class initialization, picks
 * the path: JNA bindings to Security.framework when the library loads, otherwise the
 * /usr/bin/security command for the rest of the process. put replaces an entry by deleting and
 * then adding, get reads and decodes it, and wipe deletes it. The nested Security interface,
 * PointerByReference and writeStdin are also used by MacOSKeychainMirror.
 */
package com.telnemex.core.identity;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

/**
 * macOS Keychain backend.
 *
 * <p>Uses JNA {@code Security.framework} bindings when they load; if the JNA load
 * fails on first class init we fall back to the {@code /usr/bin/security} CLI
 * for the lifetime of the process. Both paths use the same Keychain entry.</p>
 */
final class MacOSKeychainSecretStore implements SecretStore {

    /**
     * Service attribute shared by every account's entry; the account name tells the entries apart.
     */
    private static final String SERVICE = "com.telnemex.MachineIdentity";

    /** JNA Security.framework loaded exactly once. {@code NATIVE_OK=false} on load failure → use CLI. */
    private static final boolean NATIVE_OK = tryLoadNative();

    private static boolean tryLoadNative() {
        try {
            // Touch Security.INSTANCE to surface any library load error here.
            Security sec = Security.INSTANCE;
            sec.toString(); // force resolution
            return true;
        } catch (Throwable t) {
            // Logged once to stderr, after which the class keeps working through the CLI.
            System.err.println("[MyFriends/identity] Security.framework JNA load failed: "
                    + t.getClass().getSimpleName() + ": " + t.getMessage()
                    + " — falling back to /usr/bin/security CLI");
            return false;
        }
    }

    /**
     * JNA mapping of the Security.framework calls used here, each returning an OSStatus where 0
     * means success. Every caller passes a null keychain pointer. The int[] length and the
     * PointerByReference parameters are out values that the native side fills.
     */
    interface Security extends Library {
        Security INSTANCE = Native.loadLibrary("Security", Security.class);
        int SecKeychainAddGenericPassword(Pointer keychain, int serviceLength, byte[] serviceName,
                                          int accountLength, byte[] accountName, int passwordLength,
                                          byte[] passwordData, PointerByReference itemRef);
        int SecKeychainFindGenericPassword(Pointer keychain, int serviceLength, byte[] serviceName,
                                           int accountLength, byte[] accountName, int[] passwordLength,
                                           PointerByReference passwordData, PointerByReference itemRef);
        int SecKeychainItemFreeContent(Pointer attrList, Pointer data);
        int SecKeychainItemDelete(Pointer itemRef);
        void CFRelease(Pointer cfTypeRef);
    }

    /**
     * Holds one pointer-sized native cell, set to null at construction, for a native call to fill
     * with an output pointer; getValue reads that pointer back and gives null if nothing was
     * written.
     */
    public static final class PointerByReference extends PointerType {
        public PointerByReference() {
            super(new Memory(Native.POINTER_SIZE));
            getPointer().setPointer(0, null);
        }

        public Pointer getValue() {
            Pointer p = getPointer();
            if (p == null) return null;
            // dereference once to get the referenced pointer
            return p.getPointer(0);
        }
    }

    @Override
    public void put(String account, byte[] keyBytes) {
        if (!NATIVE_OK) {
            putViaCli(account, keyBytes);
            return;
        }
        byte[] svc = SERVICE.getBytes(StandardCharsets.UTF_8);
        byte[] acc = account.getBytes(StandardCharsets.UTF_8);
        // Keychain stores the base64 string form of keyBytes, the same form the
        // /usr/bin/security CLI path writes.
        byte[] pwd = Base64.getEncoder().encodeToString(keyBytes).getBytes(StandardCharsets.UTF_8);

        // Delete any existing entry first
        deleteSilently(svc, acc);

        PointerByReference itemRef = new PointerByReference();
        int status = Security.INSTANCE.SecKeychainAddGenericPassword(
                null, svc.length, svc, acc.length, acc, pwd.length, pwd, itemRef);
        // Any nonzero OSStatus is thrown with its code in the message. The old entry deleted just
        // before is not restored.
        if (status != 0) {
            throw new IdentityException("keychain: SecKeychainAddGenericPassword OSStatus=" + status, null);
        }
        Pointer item = itemRef.getValue();
        if (item != null) {
            // The item reference from the add is released, and failures of the release are
            // ignored.
            try { Security.INSTANCE.CFRelease(item); } catch (Throwable ignore) { /* */ }
        }
    }

    @Override
    public byte[] get(String account) {
        if (!NATIVE_OK) {
            return getViaCli(account);
        }
        byte[] svc = SERVICE.getBytes(StandardCharsets.UTF_8);
        byte[] acc = account.getBytes(StandardCharsets.UTF_8);
        int[] pwdLen = new int[] {0};
        PointerByReference pwdData = new PointerByReference();
        PointerByReference itemRef = new PointerByReference();
        int status = Security.INSTANCE.SecKeychainFindGenericPassword(
                null, svc.length, svc, acc.length, acc, pwdLen, pwdData, itemRef);
        if (status != 0) return null;
        Pointer ptr = pwdData.getValue();
        // A missing buffer or an empty stored value counts as absent.
        if (ptr == null || pwdLen[0] <= 0) return null;
        try {
            // Stored value is a base64 string; pwdLen[0] is its UTF-8 length.
            byte[] b64 = ptr.getByteArray(0, pwdLen[0]);
            String b64s = new String(b64, StandardCharsets.UTF_8).trim();
            if (b64s.isEmpty()) return null;
            // Invalid base64 throws IllegalArgumentException, which is caught below and returned
            // as null.
            return Base64.getDecoder().decode(b64s);
        } catch (Throwable t) {
            return null;
        } finally {
            // Runs on every path past the null check: it frees the password buffer the find call
            // returned and releases the item reference.
            try { Security.INSTANCE.SecKeychainItemFreeContent(null, ptr); } catch (Throwable ignore) { /* */ }
            Pointer item = itemRef.getValue();
            if (item != null) {
                try { Security.INSTANCE.CFRelease(item); } catch (Throwable ignore) { /* */ }
            }
        }
    }

    @Override
    public void wipe(String account) {
        if (!NATIVE_OK) {
            wipeViaCli(account);
            return;
        }
        byte[] svc = SERVICE.getBytes(StandardCharsets.UTF_8);
        byte[] acc = account.getBytes(StandardCharsets.UTF_8);
        // The deletion is not verified, so a missing entry or a failed call still lets wipe return
        // normally.
        deleteSilently(svc, acc);
    }

    /**
     * Finds the item only to obtain its reference and frees the password content returned
     * alongside it at once. The reference is released both after a delete and when the delete
     * throws, and any OSStatus from the delete is ignored.
     */
    private static void deleteSilently(byte[] svc, byte[] acc) {
        int[] pwdLen = new int[] {0};
        PointerByReference pwdData = new PointerByReference();
        PointerByReference itemRef = new PointerByReference();
        int status = Security.INSTANCE.SecKeychainFindGenericPassword(
                null, svc.length, svc, acc.length, acc, pwdLen, pwdData, itemRef);
        if (status != 0) return;
        Pointer ptr = pwdData.getValue();
        if (ptr != null) {
            try { Security.INSTANCE.SecKeychainItemFreeContent(null, ptr); } catch (Throwable ignore) { /* */ }
        }
        Pointer item = itemRef.getValue();
        if (item == null) return;
        try {
            Security.INSTANCE.SecKeychainItemDelete(item);
        } catch (Throwable t) {
            // fallback: CFRelease if Delete fails
            try { Security.INSTANCE.CFRelease(item); } catch (Throwable ignore) { /* */ }
            return;
        }
        try { Security.INSTANCE.CFRelease(item); } catch (Throwable ignore) { /* */ }
    }

    /**
     * Reports the path fixed at class load, so callers can tell native storage from CLI storage.
     */
    @Override
    public String backendName() { return NATIVE_OK ? "keychain" : "keychain-cli"; }

    // ---- CLI fallback using /usr/bin/security ----

    /**
     * Stores the same base64 string form as the native path.
     */
    private static void putViaCli(String account, byte[] keyBytes) {
        String b64 = Base64.getEncoder().encodeToString(keyBytes);
        ProcessBuilder pb = new ProcessBuilder("/usr/bin/security", "-i");
        try {
            Process p = pb.start();
            // Account and service are wrapped in double quotes on the interactive command line so
            // that a value with spaces stays one argument. The base64 value needs no quotes
            // because its alphabet has no spaces or quotes, and -U updates an existing item rather
            // than failing.
            writeStdin(p, ("add-generic-password -a \"" + account + "\" -s \"" + SERVICE
                    + "\" -w " + b64 + " -U\n").getBytes(StandardCharsets.UTF_8));
            if (!p.waitFor(5, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                // A timeout or a nonzero exit throws IdentityException, which the catch below
                // leaves alone because it takes only IOException and InterruptedException.
                throw new IdentityException("keychain-cli: add-generic-password timed out", null);
            }
            if (p.exitValue() != 0) {
                throw new IdentityException(
                        "keychain-cli: add-generic-password exit=" + p.exitValue(), null);
            }
        } catch (IOException | InterruptedException e) {
            throw new IdentityException("keychain-cli: write failed", e);
        }
    }

    private static byte[] getViaCli(String account) {
        ProcessBuilder pb = new ProcessBuilder(
                "/usr/bin/security", "find-generic-password",
                "-a", account, "-s", SERVICE, "-w");
        pb.redirectErrorStream(false);
        try {
            Process p = pb.start();
            StringBuilder sb = new StringBuilder();
            // The -w output, the bare password text, is read to end of stream before the timed
            // wait, and its lines are joined without separators.
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            }
            if (!p.waitFor(5, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return null;
            }
            // Each of these gives null: a nonzero exit, such as when no item matches; empty
            // output; or invalid base64, caught as an Exception.
            if (p.exitValue() != 0) return null;
            String b64 = sb.toString().trim();
            if (b64.isEmpty()) return null;
            return Base64.getDecoder().decode(b64);
        } catch (Exception e) {
            return null;
        }
    }

    private static void wipeViaCli(String account) {
        try {
            ProcessBuilder pb = new ProcessBuilder(
                    "/usr/bin/security", "delete-generic-password",
                    "-a", account, "-s", SERVICE);
            Process p = pb.start();
            // The exit status is ignored, and a process that outlasts 5 seconds is left running.
            p.waitFor(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            // never propagate
        }
    }

    /**
     * Writes the bytes to the process's stdin and then closes it, which signals end of input; both
     * this class and the mirror send their interactive security commands through it.
     */
    static void writeStdin(Process p, byte[] data) throws IOException {
        try (OutputStream os = p.getOutputStream()) {
            os.write(data);
        }
    }

    private static Memory toCString(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        Memory m = new Memory(b.length + 1L);
        m.write(0, b, 0, b.length);
        m.setByte(b.length, (byte) 0);
        return m;
    }
}
