/*
 * Chooses a SecretStore by OS: on Windows a DPAPI store, but only after a protect/unprotect round
 * trip succeeds; on macOS a keychain store wrapped in BackupSecretStore; on Linux a libsecret
 * store wrapped the same way when it reports itself available; and FallbackSecretStore in the
 * remaining cases. Each choice and its reason is written to stderr.
 */
package com.telnemex.core.identity;

/** Picks the best available {@link SecretStore} for the current OS. */
public final class SecretStoreFactory {
    private SecretStoreFactory() {}

    public static SecretStore best() {
        if (OsPaths.isWindows()) {
            // Catching Throwable rather than Exception means Errors from the constructor or the
            // smoke test also lead to the fallback store instead of escaping best.
            try {
                WindowsDPAPISecretStore s = new WindowsDPAPISecretStore();
                if (smokeTestDpapi(s)) {
                    System.err.println("[MyFriends/identity] SecretStore=DPAPI (smokeTest passed)");
                    return s;
                }
                System.err.println("[MyFriends/identity] SecretStore=fallback (DPAPI smokeTest returned false)");
            } catch (Throwable t) {
                System.err.println("[MyFriends/identity] SecretStore=fallback (DPAPI ctor failed: "
                        + t.getClass().getSimpleName() + ": " + t.getMessage() + ")");
            }
            return new FallbackSecretStore();
        }
        if (OsPaths.isMac()) {
            // Unlike Linux, no availability check is made here; the keychain store is always
            // wrapped in BackupSecretStore.
            MacOSKeychainSecretStore s = new MacOSKeychainSecretStore();
            System.err.println("[MyFriends/identity] SecretStore=keychain+fallback");
            return new BackupSecretStore(s);
        }
        // Linux: prefer libsecret when available, otherwise the fallback store.
        if (LinuxLibsecretSecretStore.isAvailable()) {
            LinuxLibsecretSecretStore s = new LinuxLibsecretSecretStore();
            System.err.println("[MyFriends/identity] SecretStore=libsecret+fallback");
            return new BackupSecretStore(s);
        }
        System.err.println("[MyFriends/identity] SecretStore=fallback (Linux without libsecret)");
        return new FallbackSecretStore();
    }

    /**
     * Round-trips the single byte 0x42 through the static protect and unprotect calls and returns
     * true only when exactly that one byte comes back; any Throwable counts as failure.
     */
    private static boolean smokeTestDpapi(WindowsDPAPISecretStore s) {
        try {
            byte[] probe = {0x42};
            byte[] protectedBytes = WindowsDPAPISecretStore.protect(probe);
            byte[] roundtrip = WindowsDPAPISecretStore.unprotect(protectedBytes);
            return roundtrip != null && roundtrip.length == 1 && roundtrip[0] == 0x42;
        } catch (Throwable t) {
            System.err.println("[MyFriends/identity] DPAPI smokeTest threw: " + t.getClass().getName() + ": " + t.getMessage());
            return false;
        }
    }
}
