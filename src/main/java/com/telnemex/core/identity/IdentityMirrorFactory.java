package com.telnemex.core.identity;

/**
 * Picks the mirror backend for the current host.
 *
 * <ol>
 *   <li>Windows → {@link WindowsRegistryMirror}</li>
 *   <li>macOS  → {@link MacOSKeychainMirror}</li>
 *   <li>Linux  → {@link LinuxLibsecretMirror}</li>
 *   <li>NoOp   → when the OS backend is unsupported or the OS is unknown</li>
 * </ol>
 *
 * <p>Logs the chosen backend to stderr.</p>
 */
public final class IdentityMirrorFactory {

  private IdentityMirrorFactory() {}

  /**
   * Never returns null. Only the current OS's backend is tried, with no cross-OS fallback; an
   * unsupported backend gives a NoOp mirror. Only the backend name is logged.
   */
  public static IdentityMirror best() {
    // Checked in order Windows, macOS, Linux; the first match decides.
    if (OsPaths.isWindows()) {
      WindowsRegistryMirror m = new WindowsRegistryMirror();
      if (m.isSupported()) {
        System.err.println("[MyFriends/identity] IdentityMirror=registry");
        return m;
      }
      System.err.println("[MyFriends/identity] IdentityMirror=noop (registry unavailable)");
      return new NoOpIdentityMirror();
    }
    if (OsPaths.isMac()) {
      MacOSKeychainMirror m = new MacOSKeychainMirror();
      if (m.isSupported()) {
        System.err.println("[MyFriends/identity] IdentityMirror=keychain");
        return m;
      }
      System.err.println("[MyFriends/identity] IdentityMirror=noop (mac keychain unavailable)");
      return new NoOpIdentityMirror();
    }
    if (OsPaths.isLinux()) {
      LinuxLibsecretMirror m = new LinuxLibsecretMirror();
      if (m.isSupported()) {
        System.err.println("[MyFriends/identity] IdentityMirror=libsecret");
        return m;
      }
      System.err.println("[MyFriends/identity] IdentityMirror=noop (Linux without secret-tool)");
      return new NoOpIdentityMirror();
    }
    System.err.println("[MyFriends/identity] IdentityMirror=noop (unknown OS)");
    return new NoOpIdentityMirror();
  }
}
