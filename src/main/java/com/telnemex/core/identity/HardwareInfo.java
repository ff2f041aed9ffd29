package com.telnemex.core.identity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Shared hardware info reader.
 *
 * <p>Design contract:</p>
 * <ul>
 *   <li>Return {@link HardwareSignals} with whatever subset the OS reports.</li>
 *   <li>A missing or unreadable source returns {@code null} for that field.</li>
 *   <li>External binaries are only run via the short-timeout
 *       {@link #execTimeout(String[], long)}.</li>
 *   <li>Log {@code yes|no} presence for every field to stderr — never the value.</li>
 * </ul>
 *
 * <ul>
 *   <li>Windows signals are read through {@link WindowsHardwareNative}.</li>
 *   <li>macOS signals come from {@code ioreg}, {@code diskutil} and {@code sysctl}.</li>
 *   <li>5s per-subprocess timeout, forced kill.</li>
 *   <li>UUID-shaped sources skip the placeholder GUID blacklist (see {@link #BLACKLIST_UUIDS}).</li>
 * </ul>
 */
public final class HardwareInfo {

  /**
   * Applied to every subprocess in this class; on expiry the process is killed and that field
   * becomes null.
   */
  private static final long PROCESS_TIMEOUT_SEC = 5L;

  /**
   * Known VM-default or placeholder UUIDs which would collide unrelated
   * installs into the same derived ID. When one of these appears as a
   * UUID-shaped source, it is discarded.
   */
  private static final Set<String> BLACKLIST_UUIDS = new HashSet<String>(
    Arrays.asList(
      "00000000-0000-0000-0000-000000000000",
      "ffffffff-ffff-ffff-ffff-ffffffffffff",
      "03000200-0400-0500-0006-000700080009",
      "564d4163-2a4f-4e87-b5af-87f7456e3c0a",
      "00020003-0004-0005-0006-000700080009",
      "deadbeef-dead-beef-dead-beefdeadbeef"
    )
  );

  private HardwareInfo() {}

  /**
   * Collect hardware signals for the current OS. Best-effort.
   * Logs per-field presence to stderr. NEVER logs values.
   */
  public static HardwareSignals collect() {
    // Exactly one branch runs; an unrecognized OS yields "unknown" with every signal null, which
    // derive reports as UNAVAILABLE.
    HardwareSignals hw;
    if (OsPaths.isWindows()) hw = collectWindows();
    else if (OsPaths.isMac()) hw = collectMac();
    else if (OsPaths.isLinux()) hw = collectLinux();
    else hw = new HardwareSignals("unknown", null, null, null, null, null, null, null);

    // Only yes/no flags and counts are printed. primaryCount covers the four fields hasAnyPrimary
    // checks, so zero means no install_id can be derived.
    System.err.println("[MyFriends/hardware] platform=" + hw.platform
      + " smbios=" + present(hw.smbiosUuid)
      + " machineGuid=" + present(hw.machineGuid)
      + " boardSerial=" + present(hw.boardSerial)
      + " biosSerial=" + present(hw.biosSerial)
      + " diskSerial=" + present(hw.diskSerial)
      + " cpuBrand=" + present(hw.cpuBrand)
      + " primaryCount=" + countPresent(hw.smbiosUuid, hw.machineGuid, hw.boardSerial, hw.biosSerial)
      + " secondaryCount=" + countPresent(hw.diskSerial, hw.cpuBrand));

    return hw;
  }

  private static String present(String s) {
    return (s == null || s.isEmpty()) ? "no" : "yes";
  }

  /**
   * Empty strings count as absent, matching present().
   */
  private static int countPresent(String... ss) {
    int n = 0;
    for (String s : ss) {
      if (s != null && !s.isEmpty()) n++;
    }
    return n;
  }

  // =========================================================================
  // Windows
  // =========================================================================

  private static HardwareSignals collectWindows() {
    // UUID-shaped sources go through sanitizeUuid, which also drops blacklisted values and
    // anything not GUID-shaped; the others only lose firmware filler strings.
    String smbios = sanitizeUuid(WindowsHardwareNative.readSmbiosSystemUuid());
    String machineGuid = sanitizeUuid(WindowsHardwareNative.readMachineGuid());
    String boardSerial = sanitize(WindowsHardwareNative.readSmbiosBoardSerial());
    String biosSerial = sanitize(WindowsHardwareNative.readSmbiosSystemSerial());
    String diskSerial = sanitize(WindowsHardwareNative.readDiskSerial());
    String cpuBrand = sanitize(WindowsHardwareNative.readCpuBrand());

    // No seed is read here, so machineSeed is always null on Windows.
    return new HardwareSignals(
      "windows",
      smbios,
      machineGuid,
      boardSerial,
      biosSerial,
      diskSerial,
      cpuBrand,
      null
    );
  }

  // =========================================================================
  // Linux
  // =========================================================================

  private static HardwareSignals collectLinux() {
    // readFile turns a permission or missing-file error into null instead of failing the
    // collection.
    String smbios = sanitizeUuid(readFile("/sys/class/dmi/id/product_uuid"));
    String boardSerial = sanitize(readFile("/sys/class/dmi/id/board_serial"));
    String biosSerial = sanitize(readFile("/sys/class/dmi/id/product_serial"));
    // Fall back to board_asset_tag if board_serial unavailable
    if (boardSerial == null) {
      boardSerial = sanitize(readFile("/sys/class/dmi/id/board_asset_tag"));
    }

    String machineId = readFile("/etc/machine-id");
    // An empty /etc/machine-id falls through to the dbus copy as well.
    if (machineId == null || machineId.trim().isEmpty()) {
      machineId = readFile("/var/lib/dbus/machine-id");
    }
    // Plain sanitize, not sanitizeUuid: machine-id is 32 hex digits without dashes and would fail
    // looksLikeGuid.
    machineId = sanitize(machineId);

    String diskSerial = readLinuxRootDiskSerial();
    String cpuBrand = readLinuxCpuBrand();

    return new HardwareSignals(
      "linux",
      smbios,
      machineId,
      boardSerial,
      biosSerial,
      diskSerial,
      cpuBrand,
      null
    );
  }

  /**
   * Derive the disk serial of the partition mounted at {@code /}.
   *
   * <p>Strategy:
   * <ol>
   *   <li>{@code lsblk -no PKNAME $(findmnt -no SOURCE /)} — map the root
   *       partition to its parent disk name.</li>
   *   <li>Fall back to {@code lsblk -dno NAME -e 7} and pick the first disk.</li>
   *   <li>Read {@code /sys/block/<name>/device/serial}.</li>
   *   <li>As a final fallback, {@code udevadm info --query=property --name=<name>}
   *       pulling {@code ID_SERIAL}.</li>
   * </ol>
   *
   * Returns null on any failure. Placeholder values are dropped via
   * {@link #sanitize(String)}.
   */
  private static String readLinuxRootDiskSerial() {
    // A shell is needed for the command substitution and the pipe; head keeps only the first
    // parent disk name.
    String devName = execTimeout(
      new String[]{"sh", "-c",
        "lsblk -no PKNAME $(findmnt -no SOURCE /) 2>/dev/null | head -n1"},
      PROCESS_TIMEOUT_SEC);
    // Also trims the trailing newline that execTimeout appends.
    devName = sanitize(devName);
    // An empty parent name or a failed command falls back to the first listed disk; -e 7 excludes
    // loop devices.
    if (devName == null || devName.isEmpty()) {
      // fallback: first disk
      String first = execTimeout(
        new String[]{"sh", "-c", "lsblk -dno NAME -e 7 | head -n1"},
        PROCESS_TIMEOUT_SEC);
      devName = sanitize(first);
    }
    if (devName == null || devName.isEmpty()) return null;

    // An empty serial file is treated like a missing one and moves on to udevadm.
    String serial = readFile("/sys/block/" + devName + "/device/serial");
    if (serial != null && !serial.trim().isEmpty()) {
      return sanitize(serial);
    }

    // Fallback: udevadm properties
    String udev = execTimeout(
      new String[]{"sh", "-c",
        "udevadm info --query=property --name=" + devName
        + " 2>/dev/null | awk -F= '/^ID_SERIAL=/{print $2}'"},
      PROCESS_TIMEOUT_SEC);
    return sanitize(udev);
  }

  private static String readLinuxCpuBrand() {
    String cpuinfo = readFile("/proc/cpuinfo");
    if (cpuinfo == null) return null;
    // Returns the first match, the first CPU's entry. "Hardware" is accepted for cpuinfo layouts
    // with no "model name" line.
    for (String line : cpuinfo.split("\\r?\\n")) {
      int colon = line.indexOf(':');
      // Skips lines with no key, including blank separator lines and lines starting with ':'.
      if (colon <= 0) continue;
      String key = line.substring(0, colon).trim();
      if ("model name".equalsIgnoreCase(key) || "Hardware".equalsIgnoreCase(key)) {
        return sanitize(line.substring(colon + 1));
      }
    }
    return null;
  }

  // =========================================================================
  // macOS
  // =========================================================================

  private static HardwareSignals collectMac() {
    // If ioreg fails, both UUID and serial stay null. A later matching line overwrites an earlier
    // one.
    String iore = execTimeout(
      new String[]{"sh", "-c", "ioreg -d2 -c IOPlatformExpertDevice"},
      PROCESS_TIMEOUT_SEC);

    String smbios = null;
    String boardSerial = null;
    if (iore != null) {
      for (String line : iore.split("\\r?\\n")) {
        // The platform serial is stored as boardSerial; macOS supplies no machineGuid or
        // biosSerial.
        if (line.contains("IOPlatformUUID")) smbios = extractIoregValue(line);
        else if (line.contains("IOPlatformSerialNumber")) boardSerial = extractIoregValue(line);
      }
    }

    // The volume UUID of / from diskutil stands in for the disk serial.
    String diskSerial = sanitize(execTimeout(
      new String[]{"sh", "-c",
        "diskutil info / 2>/dev/null | awk -F': *' '/Volume UUID/{print $2; exit}'"},
      PROCESS_TIMEOUT_SEC));

    String cpuBrand = sanitize(execTimeout(
      new String[]{"sh", "-c", "sysctl -n machdep.cpu.brand_string"},
      PROCESS_TIMEOUT_SEC));

    return new HardwareSignals(
      "macos",
      sanitizeUuid(smbios),
      null,
      sanitize(boardSerial),
      null,
      diskSerial,
      cpuBrand,
      null
    );
  }

  /**
   * Returns the text after the first '=' with one pair of surrounding quotes removed; a line
   * without '=' gives null.
   */
  private static String extractIoregValue(String line) {
    // Typical line: |   "IOPlatformUUID" = "12345678-ABCD-..."
    int eq = line.indexOf('=');
    if (eq < 0) return null;
    String tail = line.substring(eq + 1).trim();
    // The length check stops a lone quote from reaching substring(1, 0), which would throw.
    if (tail.startsWith("\"") && tail.endsWith("\"") && tail.length() >= 2) {
      tail = tail.substring(1, tail.length() - 1);
    }
    return tail;
  }

  // =========================================================================
  // Shared helpers
  // =========================================================================

  /**
   * Execute a command with a hard timeout. Returns the combined output as a
   * String (lines joined with '\n'), or {@code null} on failure
   * (non-zero exit, timeout, process spawn error, interruption).
   *
   * <p>The raw output is NEVER logged. Only the presence ({@code yes|no})
   * of the field downstream is logged.</p>
   */
  private static String execTimeout(String[] cmd, long timeoutSec) {
    Process p = null;
    try {
      ProcessBuilder pb = new ProcessBuilder(cmd);
      // Merging stderr keeps the child from blocking on an unread stderr pipe. Error text then
      // lands in the output, so only the exit code marks failure.
      pb.redirectErrorStream(true);
      p = pb.start();

      StringBuilder out = new StringBuilder();
      BufferedReader br = new BufferedReader(new InputStreamReader(
        p.getInputStream(), pickCharset()));
      // Output is drained on its own thread while this one waits, so the child never stalls on a
      // full stdout pipe and a child that never closes its output still meets the timeout.
      Thread drain = drainLines(br, out);

      boolean ok = p.waitFor(timeoutSec, TimeUnit.SECONDS);
      if (!ok) {
        p.destroyForcibly();
        return null;
      }
      // A non-zero exit discards all output, even partial output.
      if (p.exitValue() != 0) return null;
      drain.join();
      return out.toString();
    } catch (IOException e) {
      return null;
    } catch (InterruptedException e) {
      // Restores the interrupt flag so callers can still see it.
      Thread.currentThread().interrupt();
      return null;
    } finally {
      // Covers exceptions thrown while the child is still running, so no subprocess outlives this
      // call.
      if (p != null && p.isAlive()) p.destroyForcibly();
    }
  }

  /**
   * Starts a daemon thread that appends every line of {@code br} to {@code out}, each ending in
   * '\n' (callers rely on sanitize or trim to drop the last one), and closes {@code br} at the end.
   */
  static Thread drainLines(final BufferedReader br, final StringBuilder out) {
    Thread drain = new Thread(new Runnable() {
      public void run() {
        try {
          String ln;
          while ((ln = br.readLine()) != null) out.append(ln).append('\n');
        } catch (IOException ignored) {
        } finally {
          try { br.close(); } catch (IOException ignored) {}
        }
      }
    });
    drain.setDaemon(true);
    drain.start();
    return drain;
  }

  private static Charset pickCharset() {
    return StandardCharsets.UTF_8;
  }

  /**
   * Read a file as a trimmed UTF-8 string. Returns {@code null} on any failure.
   */
  private static String readFile(String path) {
    try {
      Path p = Paths.get(path);
      // Missing paths and directories return null without throwing.
      if (!Files.isRegularFile(p)) return null;
      byte[] b = Files.readAllBytes(p);
      // Trimmed so the trailing newline of sysfs and proc files never reaches callers.
      return new String(b, StandardCharsets.UTF_8).trim();
    } catch (IOException e) {
      return null;
    } catch (SecurityException e) {
      return null;
    }
  }

  /**
   * Sanitize a raw string: trim; return null if empty; return null if it is
   * a known BIOS/OEM placeholder. Not a security filter — just removes noise.
   */
  private static String sanitize(String s) {
    if (s == null) return null;
    String trimmed = s.trim();
    if (trimmed.isEmpty()) return null;
    // Locale.ROOT keeps the placeholder match independent of the default locale, e.g. Turkish
    // dotted and dotless i.
    String lower = trimmed.toLowerCase(Locale.ROOT);
    // Common firmware placeholder strings
    if (lower.startsWith("to be filled") ||
        lower.equals("default string") ||
        lower.equals("system serial number") ||
        lower.equals("not specified") ||
        lower.equals("not available") ||
        lower.equals("none") ||
        lower.equals("0")) {
      return null;
    }
    return trimmed;
  }

  /**
   * Sanitize + blacklist-check + GUID-shape-check. Used for smbios and
   * machineGuid specifically (they are UUID-shaped). Returns null on any
   * failure.
   */
  private static String sanitizeUuid(String s) {
    String t = sanitize(s);
    if (t == null) return null;
    String lower = t.toLowerCase(Locale.ROOT);
    // Checked on the lowercased form so uppercase placeholders are caught too.
    if (BLACKLIST_UUIDS.contains(lower)) return null;
    // The returned value keeps any braces that looksLikeGuid accepts.
    if (!looksLikeGuid(t)) return null;
    return lower;  // lowercase for stable HKDF input
  }

  /** Very strict shape check: {@code xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx}. */
  private static boolean looksLikeGuid(String s) {
    if (s == null) return false;
    String t = s.trim();
    // Allow braces
    if (t.startsWith("{") && t.endsWith("}")) {
      t = t.substring(1, t.length() - 1);
    }
    // 36 = 32 hex digits plus dashes at indices 8, 13, 18 and 23.
    if (t.length() != 36) return false;
    for (int i = 0; i < 36; i++) {
      char c = t.charAt(i);
      if (i == 8 || i == 13 || i == 18 || i == 23) {
        if (c != '-') return false;
      } else if (!isHex(c)) {
        return false;
      }
    }
    return true;
  }

  private static boolean isHex(char c) {
    return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
  }
}
