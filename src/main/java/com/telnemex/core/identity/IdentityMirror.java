package com.telnemex.core.identity;

/**
 * OS-level second-copy store for the IdentityRecord blob.
 *
 * <p>A mirror copy in the OS keychain/registry/secret-store allows recovery
 * of the prior identity when the file-based copy is lost.</p>
 *
 * <p>Implementations are best-effort: a backend may be unsupported at
 * runtime. Callers MUST tolerate {@link #save}/{@link #load} returning
 * {@code false}/{@code null} silently and treat the mirror as a pure hedge.</p>
 */
public interface IdentityMirror {

  /** True when this backend is usable on the current host. */
  boolean isSupported();

  /**
   * Persist the IdentityRecord blob. Returns false on failure.
   */
  boolean save(byte[] encryptedBlob);

  /**
   * Read the stored blob, or null if nothing was saved yet (or backend
   * cannot read).
   */
  byte[] load();

  /** Remove the mirror entry. Best-effort; failure is silent. */
  void wipe();

  /** Short backend identifier for logging, e.g. "libsecret". */
  String backendName();
}
