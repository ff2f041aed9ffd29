/*
 * Keeps one machine-identity blob in the macOS Keychain as a generic password under a fixed
 * service and account, stored as base64 text. Each operation first tries the JNA Security bindings
 * declared in MacOSKeychainSecretStore, then falls back to the /usr/bin/security command when the
 * native call fails or throws. On the CLI path, save reads the stored value back before reporting
 * success; load accepts whichever path finds an entry; and wipe verifies the native delete by
 * reading back. No state is kept between calls, and on a system that is not a Mac every call does
 * nothing and reports failure or absence.
 */
package com.telnemex.core.identity;

import com.telnemex.core.identity.MacOSKeychainSecretStore.PointerByReference;
import com.sun.jna.Pointer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

/**
 * Machine-identity mirror on macOS.
 *
 * <p>Unlike {@link MacOSKeychainSecretStore} (which stores a per-account key as a
 * Keychain generic-password), this stores an entire machine-identity blob
 * under a distinct service name, so it is independent of
 * {@code SecretStore}'s account model.</p>
 *
 * <p>Uses the same JNA {@code Security.framework} bindings as
 * {@link MacOSKeychainSecretStore}, falling back to the {@code /usr/bin/security} CLI.</p>
 */
final class MacOSKeychainMirror implements IdentityMirror {

    /**
     * Differs from the service name the secret store uses, so this entry does not share a service
     * with the per-account keys.
     */
    private static final String SERVICE = "com.telnemex.MachineIdentity.blob";
    private static final String ACCOUNT = "default";

    @Override
    public boolean isSupported() { return OsPaths.isMac(); }

    @Override
    public boolean save(byte[] blob) {
        // A null or empty blob is refused with false rather than stored.
        if (!isSupported() || blob == null || blob.length == 0) return false;
        String b64 = Base64.getEncoder().encodeToString(blob);
        // Prefer native Security.framework; the CLI is the fallback.
        if (tryNativeSave(b64.getBytes(StandardCharsets.UTF_8))) return true;
        return tryCliSave(b64);
    }

    @Override
    public byte[] load() {
        if (!isSupported()) return null;
        // The native result is still base64 text. A null from it means no entry, a failed call or
        // missing bindings, and only then is the CLI asked. A native value that fails to decode
        // yields null without trying the CLI.
        byte[] b64 = tryNativeLoad();
        if (b64 == null) {
            String s = tryCliLoad();
            if (s == null || s.isEmpty()) return null;
            try {
                // A decoding error is an IllegalArgumentException; catching Throwable also turns
                // any other failure into absence.
                return Base64.getDecoder().decode(s);
            } catch (Throwable t) {
                return null; // corrupt mirror blob → treat as absent
            }
        }
        try {
            String s = new String(b64, StandardCharsets.UTF_8).trim();
            return Base64.getDecoder().decode(s);
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public void wipe() {
        if (!isSupported()) return;
        // tryNativeWipe returns true when the native calls don't throw and no entry remains
        // afterwards. The CLI therefore runs when the bindings fail or the entry survives.
        if (tryNativeWipe()) return;
        tryCliWipe();
    }

    @Override
    public String backendName() { return "keychain"; }

    // ---- JNA Security.framework path ----

    private static boolean tryNativeSave(byte[] payload) {
        // Security.INSTANCE is used directly rather than gated by a load flag, so a failed library
        // load surfaces as a Throwable in the catch below and sends save to the CLI.
        try {
            byte[] svc = SERVICE.getBytes(StandardCharsets.UTF_8);
            byte[] acc = ACCOUNT.getBytes(StandardCharsets.UTF_8);
            // Any existing entry is removed first, so the add below creates a fresh item instead
            // of running into the old one.
            nativeDeleteSilently(svc, acc);
            PointerByReference itemRef = new PointerByReference();
            int status = MacOSKeychainSecretStore.Security.INSTANCE.SecKeychainAddGenericPassword(
                    null, svc.length, svc, acc.length, acc, payload.length, payload, itemRef);
            if (status != 0) return false;
            Pointer item = itemRef.getValue();
            if (item != null) {
                // The item reference returned by the add is released once; the stored password
                // stays in the Keychain.
                try { MacOSKeychainSecretStore.Security.INSTANCE.CFRelease(item); }
                catch (Throwable ignored) { /* best-effort */ }
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private static byte[] tryNativeLoad() {
        try {
            byte[] svc = SERVICE.getBytes(StandardCharsets.UTF_8);
            byte[] acc = ACCOUNT.getBytes(StandardCharsets.UTF_8);
            int[] pwdLen = new int[] {0};
            PointerByReference pwdData = new PointerByReference();
            PointerByReference itemRef = new PointerByReference();
            int status = MacOSKeychainSecretStore.Security.INSTANCE.SecKeychainFindGenericPassword(
                    null, svc.length, svc, acc.length, acc, pwdLen, pwdData, itemRef);
            // A nonzero OSStatus, as for a missing entry, or a value of zero length is reported as
            // absent.
            if (status != 0) return null;
            Pointer ptr = pwdData.getValue();
            if (ptr == null || pwdLen[0] <= 0) return null;
            // Whether or not the copy succeeds, the finally block frees the content buffer from
            // the find call and releases the item reference.
            try {
                return ptr.getByteArray(0, pwdLen[0]);
            } finally {
                try { MacOSKeychainSecretStore.Security.INSTANCE.SecKeychainItemFreeContent(null, ptr); }
                catch (Throwable ignored) { /* best-effort */ }
                Pointer item = itemRef.getValue();
                if (item != null) {
                    try { MacOSKeychainSecretStore.Security.INSTANCE.CFRelease(item); }
                    catch (Throwable ignored) { /* best-effort */ }
                }
            }
        } catch (Throwable t) {
            return null;
        }
    }

    private static boolean tryNativeWipe() {
        try {
            byte[] svc = SERVICE.getBytes(StandardCharsets.UTF_8);
            byte[] acc = ACCOUNT.getBytes(StandardCharsets.UTF_8);
            nativeDeleteSilently(svc, acc);
            // A fresh native lookup decides the result: null, whether from no entry or from a
            // failed find, counts as wiped.
            return tryNativeLoad() == null;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Looks up the item only to obtain its reference and frees the password content returned
     * alongside it. It then deletes the item and releases the reference whether or not the delete
     * throws, and a failed find means there is nothing to delete. It does not catch a failed
     * library load itself, so that reaches its callers' Throwable catch.
     */
    private static void nativeDeleteSilently(byte[] svc, byte[] acc) {
        int[] pwdLen = new int[] {0};
        PointerByReference pwdData = new PointerByReference();
        PointerByReference itemRef = new PointerByReference();
        int status = MacOSKeychainSecretStore.Security.INSTANCE.SecKeychainFindGenericPassword(
                null, svc.length, svc, acc.length, acc, pwdLen, pwdData, itemRef);
        if (status != 0) return;
        Pointer ptr = pwdData.getValue();
        if (ptr != null) {
            try { MacOSKeychainSecretStore.Security.INSTANCE.SecKeychainItemFreeContent(null, ptr); }
            catch (Throwable ignored) { /* best-effort */ }
        }
        Pointer item = itemRef.getValue();
        if (item == null) return;
        try {
            MacOSKeychainSecretStore.Security.INSTANCE.SecKeychainItemDelete(item);
        } catch (Throwable t) {
            try { MacOSKeychainSecretStore.Security.INSTANCE.CFRelease(item); }
            catch (Throwable ignored) { /* best-effort */ }
            return;
        }
        try { MacOSKeychainSecretStore.Security.INSTANCE.CFRelease(item); }
        catch (Throwable ignored) { /* best-effort */ }
    }

    // ---- /usr/bin/security CLI fallback ----

    private static boolean tryCliSave(String b64) {
        try {
            // -i makes security read commands from stdin. writeStdin sends the single command line
            // and closes the stream, and -U updates an existing item instead of failing.
            ProcessBuilder pb = new ProcessBuilder("/usr/bin/security", "-i");
            Process p = pb.start();
            MacOSKeychainSecretStore.writeStdin(p, ("add-generic-password -a " + ACCOUNT + " -s " + SERVICE
                    + " -w " + b64 + " -U\n").getBytes(StandardCharsets.UTF_8));
            if (!p.waitFor(5, TimeUnit.SECONDS)) { p.destroyForcibly(); return false; }
            // Success needs exit code 0 and a read-back through find-generic-password that equals
            // the value just written.
            return p.exitValue() == 0 && b64.equals(tryCliLoad());
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    private static String tryCliLoad() {
        try {
            ProcessBuilder pb = new ProcessBuilder(
                    "/usr/bin/security", "find-generic-password",
                    "-a", ACCOUNT, "-s", SERVICE, "-w");
            pb.redirectErrorStream(false);
            Process p = pb.start();
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            }
            if (!p.waitFor(5, TimeUnit.SECONDS)) { p.destroyForcibly(); return null; }
            // A nonzero exit, as when no such item exists, gives null; an empty string can still
            // be returned, and load treats it as absent.
            if (p.exitValue() != 0) return null;
            return sb.toString().trim();
        } catch (Exception e) {
            return null;
        }
    }

    private static void tryCliWipe() {
        try {
            ProcessBuilder pb = new ProcessBuilder(
                    "/usr/bin/security", "delete-generic-password",
                    "-a", ACCOUNT, "-s", SERVICE);
            // The exit status is ignored, and a process still running after 5 seconds is not
            // killed.
            pb.start().waitFor(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            // never propagate
        }
    }
}
