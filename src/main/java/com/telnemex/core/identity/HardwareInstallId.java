package com.telnemex.core.identity;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HKDF-SHA256 derivation of the {@code install_id} from raw
 * {@link HardwareSignals}.
 *
 * <pre>
 *   ikm_primary  = canonical(smbiosUuid, machineGuid, boardSerial, biosSerial)
 *   prk          = HKDF-Extract(salt=SALT, ikm=ikm)
 *   okm          = HKDF-Expand(prk, info=INFO, L=16)
 *   install_id   = UUID v8 from okm (version nibble=8, variant bits=10)
 * </pre>
 *
 * <p>Given identical inputs, this yields the SAME {@code installId}.
 * Changing SALT or INFO changes every derived id.</p>
 *
 * <p>HmacSHA256 comes from the JVM ({@code javax.crypto.Mac}); UUID
 * construction is manual.</p>
 */
public final class HardwareInstallId {

  /** Salt for HKDF-Extract. */
  private static final byte[] SALT =
    "myfriends-hardware-installid-v2-salt".getBytes(StandardCharsets.UTF_8);

  /** Info parameter for HKDF-Expand. */
  private static final byte[] INFO =
    "myfriends-installid-v2".getBytes(StandardCharsets.UTF_8);

  /**
   * Info parameter for deriving from fallback material. Keeps the
   * fallback domain separated from the primary domain.
   */
  private static final byte[] INFO_FALLBACK =
    "myfriends-installid-v2-fallback".getBytes(StandardCharsets.UTF_8);

  private HardwareInstallId() {}

  /**
   * The derived {@code installId} together with the source variant used.
   */
  public static final class Result {
    public final UUID installId;
    public final Source source;

    public Result(UUID installId, Source source) {
      this.installId = installId;
      this.source = source;
    }
  }

  /**
   * Source variant. Primary signals are required for install_id; without
   * them the result is UNAVAILABLE with a null id.
   */
  public enum Source {
    /** At least one of smbios, machineGuid, board or bios is present. */
    PRIMARY,
    /** Never returned by {@link #derive(HardwareSignals)}. */
    FALLBACK,
    /** No primary signal. Caller should omit install_id. */
    UNAVAILABLE
  }

  /**
   * Derive the {@link Result}. Returns {@code source=UNAVAILABLE} with a null
   * id when the signals are null or no primary signal is present.
   */
  public static Result derive(HardwareSignals s) {
    // Null input gives UNAVAILABLE rather than an exception.
    if (s == null) {
      System.err.println("[MyFriends/installid] derive: null HardwareSignals \u2192 UNAVAILABLE");
      return new Result(null, Source.UNAVAILABLE);
    }

    // Only the four primary fields feed the id; disk, CPU and machineSeed never change it here.
    if (s.hasAnyPrimary()) {
      byte[] ikm = ikmPrimary(s);
      // 16 bytes fill one UUID; a single 32-byte HMAC block covers that, so the expand loop runs
      // once.
      byte[] out = hkdf(ikm, SALT, INFO, 16);
      UUID uuid = toUuidV8(out);
      System.err.println("[MyFriends/installid] derive: source=PRIMARY"
        + " install_id=" + uuid + " ikm_len=" + ikm.length);
      return new Result(uuid, Source.PRIMARY);
    }

    System.err.println("[MyFriends/installid] derive: source=UNAVAILABLE"
      + " (no primary signals; v4 dropped FALLBACK)");
    return new Result(null, Source.UNAVAILABLE);
  }

  /**
   * Primary concatenation ordering: smbios | machineGuid | boardSerial | biosSerial.
   * Changing the order rotates install_id.
   */
  private static byte[] ikmPrimary(HardwareSignals s) {
    // Each value is tagged with its name and absent fields are omitted, e.g. only smbios and bios
    // present gives "smbios=<uuid>|bios=<serial>|".
    StringBuilder sb = new StringBuilder(256);
    appendField(sb, "smbios", s.smbiosUuid);
    appendField(sb, "mguid",  s.machineGuid);
    appendField(sb, "board",  s.boardSerial);
    appendField(sb, "bios",   s.biosSerial);
    return sb.toString().getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Fallback concatenation ordering: cpu | disk | seed(hex if present).
   */
  private static byte[] ikmFallback(HardwareSignals s) {
    StringBuilder sb = new StringBuilder(256);
    appendField(sb, "cpu",  s.cpuBrand);
    appendField(sb, "disk", s.diskSerial);
    if (s.machineSeed != null && s.machineSeed.length > 0) {
      sb.append("seed=");
      sb.append(toHex(s.machineSeed));
      sb.append('|');
    }
    return sb.toString().getBytes(StandardCharsets.UTF_8);
  }

  private static void appendField(StringBuilder sb, String name, String value) {
    if (value == null) return;
    // Lowercasing means a case-only change in a serial keeps the same install_id.
    sb.append(name).append('=').append(value.toLowerCase(Locale.ROOT)).append('|');
  }

  // =========================================================================
  // HKDF-SHA256 (RFC 5869), manual implementation over javax.crypto.Mac.
  // =========================================================================

  private static byte[] hkdf(byte[] ikm, byte[] salt, byte[] info, int length) {
    try {
      // Extract: PRK = HMAC-SHA256(salt, IKM)
      Mac extractor = Mac.getInstance("HmacSHA256");
      extractor.init(new SecretKeySpec(salt, "HmacSHA256"));
      byte[] prk = extractor.doFinal(ikm);

      // Expand: T(n) = HMAC-SHA256(PRK, T(n-1) || info || n), concatenated and truncated to L
      Mac expander = Mac.getInstance("HmacSHA256");
      expander.init(new SecretKeySpec(prk, "HmacSHA256"));
      byte[] out = new byte[length];
      // T(0) is the empty string in RFC 5869.
      byte[] t = new byte[0];
      int pos = 0;
      int n = 1;
      while (pos < length) {
        expander.reset();
        expander.update(t);
        expander.update(info);
        // The counter is one byte, so length must stay at most 255 * 32 = 8160 bytes.
        expander.update((byte) n);
        t = expander.doFinal();
        // The last block is truncated: for length 16, 16 of 32 bytes are copied.
        int copy = Math.min(t.length, length - pos);
        System.arraycopy(t, 0, out, pos, copy);
        pos += copy;
        n++;
      }

      // Zero PRK (best-effort; GC may still keep a copy)
      Arrays.fill(prk, (byte) 0);
      return out;
    } catch (GeneralSecurityException e) {
      // Java SE requires every JVM to provide HmacSHA256.
      throw new RuntimeException("HKDF-SHA256 not available in JVM", e);
    }
  }

  /**
   * Build a UUID from the first 16 bytes of the derived output with
   * version=8 (RFC 9562 custom UUID) and variant=10. Version 8 rather than 4
   * because install_id is derived deterministically, not randomly generated.
   */
  private static UUID toUuidV8(byte[] sixteen) {
    // Modifies the caller's array in place.
    if (sixteen.length < 16) {
      throw new IllegalStateException("HKDF output too short: " + sixteen.length);
    }
    // Set version to 8 (0b1000) in high nibble of byte 6
    sixteen[6] = (byte) ((sixteen[6] & 0x0F) | 0x80);
    // Set variant to 10 in high bits of byte 8
    sixteen[8] = (byte) ((sixteen[8] & 0x3F) | 0x80);

    long msb = 0;
    long lsb = 0;
    // Big-endian: bytes 0 to 7 form the high half and bytes 8 to 15 the low half.
    for (int i = 0; i < 8; i++) msb = (msb << 8) | (sixteen[i] & 0xFFL);
    for (int i = 8; i < 16; i++) lsb = (lsb << 8) | (sixteen[i] & 0xFFL);
    return new UUID(msb, lsb);
  }

  private static String toHex(byte[] b) {
    StringBuilder sb = new StringBuilder(b.length * 2);
    for (byte x : b) {
      // Masking with 0xFF avoids sign extension, so each byte gives exactly two digits, e.g. 0x0A
      // gives "0a".
      sb.append(String.format(Locale.ROOT, "%02x", x & 0xFF));
    }
    return sb.toString();
  }
}
