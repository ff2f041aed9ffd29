package com.telnemex.core.identity;

/** Unchecked failure of the identity subsystem. */
public final class IdentityException extends RuntimeException {
  /**
   * Keeps the cause so its original stack trace is preserved.
   */
  public IdentityException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
