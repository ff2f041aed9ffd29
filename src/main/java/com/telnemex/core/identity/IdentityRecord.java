package com.telnemex.core.identity;

import com.telnemex.protocol.dto.FingerprintV2;

/**
 * Plain POJO of the locally stored identity blob.
 *
 * Fields are public and non-final.
 */
public final class IdentityRecord {

  /** Blob schema version. */
  public int v = 2;

  /**
   * Null until an id is assigned.
   */
  public String installId;
  /**
   * Primitive field, so an unset record reads 0 rather than null.
   */
  public long userId;
  public String accessToken;
  public String refreshToken;
  public String devicePrivateKeyB64;
  public String devicePublicKeyB64;
  public String keyStoreBackend;

  // Legacy field.
  @Deprecated
  public String machineFingerprint;

  /** v2 fingerprint descriptor. */
  public FingerprintV2 fingerprintV2;

  /**
   * install_id source variant — a {@link HardwareInstallId.Source} name.
   */
  public String installIdV2Source;

  /** Recovery code. */
  public String recoveryCodeOnce;

  /**
   * Primitive field as well; 0 when never set.
   */
  public long createdAtMs;
}
