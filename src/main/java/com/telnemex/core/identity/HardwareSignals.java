package com.telnemex.core.identity;

/**
 * Raw hardware signals collected from the OS. No install id, no fingerprint
 * — just the primitive material that HKDF derivation consumes.
 *
 * <p>Every field except {@link #platform} is nullable; unavailability on a
 * given OS does not fail the collection. Presence is logged, never the raw
 * values.</p>
 *
 * <p>Primary:</p>
 * <ul>
 *   <li>{@link #smbiosUuid}  — SMBIOS/DMI system UUID; well-known VM defaults
 *       are filtered out in {@link HardwareInfo}.</li>
 *   <li>{@link #machineGuid} — Linux {@code /etc/machine-id} / Windows
 *       machine GUID.</li>
 *   <li>{@link #boardSerial} — motherboard serial.</li>
 *   <li>{@link #biosSerial}  — BIOS/system serial.</li>
 * </ul>
 *
 * <p>Secondary:</p>
 * <ul>
 *   <li>{@link #diskSerial} — system disk serial.</li>
 *   <li>{@link #cpuBrand}   — CPU model string.</li>
 * </ul>
 *
 * <p>Fallback material:</p>
 * <ul>
 *   <li>{@link #machineSeed} — optional seed bytes.</li>
 * </ul>
 */
public final class HardwareSignals {

  /** "windows" / "macos" / "linux" / "unknown". */
  public final String platform;

  // Primary
  public final String smbiosUuid;
  public final String machineGuid;
  public final String boardSerial;
  public final String biosSerial;

  // Secondary
  public final String diskSerial;
  public final String cpuBrand;

  // Fallback
  public final byte[] machineSeed;

  public HardwareSignals(
      String platform,
      String smbiosUuid,
      String machineGuid,
      String boardSerial,
      String biosSerial,
      String diskSerial,
      String cpuBrand,
      byte[] machineSeed) {
    // A null platform becomes "unknown", so platform is never null.
    this.platform = platform == null ? "unknown" : platform;
    // Blank strings become null here, so the plain null checks in hasAnyPrimary and
    // describePresence are enough.
    this.smbiosUuid = nonEmpty(smbiosUuid);
    this.machineGuid = nonEmpty(machineGuid);
    this.boardSerial = nonEmpty(boardSerial);
    this.biosSerial = nonEmpty(biosSerial);
    this.diskSerial = nonEmpty(diskSerial);
    this.cpuBrand = nonEmpty(cpuBrand);
    // Stored by reference; later changes to the caller's array show through.
    this.machineSeed = machineSeed;
  }

  /**
   * Returns {@code true} if ANY primary ID is populated.
   */
  public boolean hasAnyPrimary() {
    // Must cover the same four fields ikmPrimary hashes, or derive could return PRIMARY from empty
    // input material.
    return smbiosUuid != null
        || machineGuid != null
        || boardSerial != null
        || biosSerial != null;
  }

  /**
   * Returns {@code true} if ANY secondary material is populated,
   * independent of {@link #hasAnyPrimary()}.
   */
  public boolean hasAnySecondary() {
    return diskSerial != null || cpuBrand != null;
  }

  /**
   * Diagnostic label. Never contains raw values — only presence.
   */
  public String describePresence() {
    StringBuilder sb = new StringBuilder("HardwareSignals{platform=")
        .append(platform).append(", primary=[");
    if (smbiosUuid != null) sb.append("smbios ");
    if (machineGuid != null) sb.append("mguid ");
    if (boardSerial != null) sb.append("board ");
    if (biosSerial != null) sb.append("bios ");
    sb.append("], secondary=[");
    if (diskSerial != null) sb.append("disk ");
    if (cpuBrand != null) sb.append("cpu ");
    // An empty seed array counts as absent.
    sb.append("], seed=").append(machineSeed != null && machineSeed.length > 0 ? "yes" : "no");
    sb.append('}');
    return sb.toString();
  }

  private static String nonEmpty(String s) {
    if (s == null) return null;
    String trimmed = s.trim();
    return trimmed.isEmpty() ? null : trimmed;
  }
}
