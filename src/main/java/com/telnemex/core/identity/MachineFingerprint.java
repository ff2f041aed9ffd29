package com.telnemex.core.identity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * 64-hex SHA-256 identifying this physical machine.
 *
 * <p>Inputs (best-effort, may contain empty strings):</p>
 * <ul>
 *   <li>Board / firmware identity — SMBIOS system UUID on Windows,
 *       {@code IOPlatformUUID} on macOS, or the DMI product UUID, board
 *       serial or vendor/product strings on Linux.</li>
 *   <li>Network MAC addresses — up to four non-loopback, non-virtual
 *       interfaces, sorted and joined with {@code ,}.</li>
 *   <li>OS install identity — MachineGuid (Windows),
 *       {@code IOPlatformSerialNumber} or the hardware UUID (macOS),
 *       {@code /etc/machine-id} (Linux).</li>
 *   <li>CPU brand string.</li>
 *   <li>{@code os.arch} and {@code os.name}.</li>
 * </ul>
 *
 * <p>The aggregate is hashed with SHA-256 to give a fixed-width result.</p>
 */
public final class MachineFingerprint {

    private MachineFingerprint() {}

    /**
     * Builds '|'-separated "label=value" fields behind the "mf-v1" prefix and returns their
     * SHA-256 as 64 lowercase hex characters. Changing any label, the field order, the trimming or
     * the prefix changes the result on every machine.
     */
    public static String compute() {
        StringBuilder sb = new StringBuilder(256);
        sb.append("mf-v1|");
        sb.append("mb=").append(safe(motherboardSerial())).append('|');
        sb.append("mac=").append(safe(firstMac())).append('|');
        sb.append("oi=").append(safe(osInstallId())).append('|');
        sb.append("cpu=").append(safe(cpuBrand())).append('|');
        sb.append("oa=").append(safe(System.getProperty("os.arch", ""))).append('|');
        sb.append("on=").append(safe(System.getProperty("os.name", "")));
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(sb.toString().getBytes(Charset.forName("UTF-8")));
            return toHex(digest);
        } catch (Exception e) {
            // SHA-256 is guaranteed by the JDK spec; this is unreachable in practice.
            return "";
        }
    }

    /**
     * A null signal becomes "", so its label is still written. Trimming removes trailing newlines
     * from file and command output.
     */
    private static String safe(String s) {
        return s == null ? "" : s.trim();
    }

    private static String motherboardSerial() {
        if (OsPaths.isWindows()) {
            // SMBIOS System UUID, read through WindowsHardwareNative.
            String s = WindowsHardwareNative.readSmbiosSystemUuid();
            // Locale.ROOT keeps the upper-casing independent of the default locale.
            return s == null ? "" : s.toUpperCase(Locale.ROOT);
        }
        if (OsPaths.isMac()) {
            // macOS publishes an IOPlatformUUID via ioreg.
            String s = exec(new String[]{"sh", "-c",
                    "ioreg -d2 -c IOPlatformExpertDevice | awk -F'\"' '/IOPlatformUUID/ {print $4}'"});
            return s == null ? "" : s.trim();
        }
        // Linux: product_uuid first, then board_serial (which may read "None").
        String s = readFile(Paths.get("/sys/class/dmi/id/product_uuid"));
        if (s != null && !s.isEmpty()) return s.trim();
        s = readFile(Paths.get("/sys/class/dmi/id/board_serial"));
        if (s != null && !s.isEmpty() && !s.trim().equalsIgnoreCase("None")) return s.trim();
        // No usable UUID or serial: combine the vendor/product strings.
        StringBuilder sb = new StringBuilder();
        appendDmi(sb, "/sys/class/dmi/id/sys_vendor");
        appendDmi(sb, "/sys/class/dmi/id/product_name");
        appendDmi(sb, "/sys/class/dmi/id/product_version");
        appendDmi(sb, "/sys/class/dmi/id/board_vendor");
        appendDmi(sb, "/sys/class/dmi/id/board_name");
        appendDmi(sb, "/sys/class/dmi/id/board_version");
        return sb.toString();
    }

    private static void appendDmi(StringBuilder sb, String path) {
        String s = readFile(Paths.get(path));
        if (s == null) return;
        s = s.trim();
        if (s.isEmpty() || s.equalsIgnoreCase("None") || s.equalsIgnoreCase("To be filled by O.E.M.")) return;
        // The '|' goes only between kept values. For example, "A" and "B" give "A|B", and a
        // skipped placeholder leaves no empty slot.
        if (sb.length() > 0) sb.append('|');
        sb.append(s);
    }

    /**
     * Returns up to four addresses, not just one. Each is written as lowercase colon-separated hex
     * and they are joined by ','. Any failure while enumerating gives "".
     */
    private static String firstMac() {
        try {
            List<String> macs = new ArrayList<String>();
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces != null && ifaces.hasMoreElements()) {
                NetworkInterface ni = ifaces.nextElement();
                if (ni == null || ni.isLoopback() || ni.isVirtual()) continue;
                byte[] mac;
                // An interface whose address cannot be read is skipped, so the rest of the list is
                // kept.
                try { mac = ni.getHardwareAddress(); } catch (Exception ex) { continue; }
                if (mac == null || mac.length == 0) continue;
                StringBuilder b = new StringBuilder(mac.length * 3);
                for (byte x : mac) { if (b.length() > 0) b.append(':'); b.append(String.format("%02x", x & 0xff)); }
                macs.add(b.toString());
            }
            if (macs.isEmpty()) return "";
            // Sorting makes the result independent of enumeration order. It is a string sort, so
            // the cap below keeps the four lexically smallest.
            Collections.sort(macs);
            int n = Math.min(macs.size(), 4);
            // This is only a capacity hint. A six-byte address is 17 characters, plus one for the
            // comma.
            StringBuilder out = new StringBuilder(n * 19);
            for (int i = 0; i < n; i++) { if (i > 0) out.append(','); out.append(macs.get(i)); }
            return out.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static String osInstallId() {
        if (OsPaths.isWindows()) {
            String s = WindowsHardwareNative.readMachineGuid();
            return s == null ? "" : s;
        }
        if (OsPaths.isMac()) {
            // IOPlatformSerialNumber via ioreg; fall back to the
            // system_profiler hardware UUID when ioreg returns nothing.
            String s = exec(new String[]{"sh", "-c",
                    "ioreg -d2 -c IOPlatformExpertDevice | awk -F'\"' '/IOPlatformSerialNumber/ {print $4}'"});
            if (s != null && !s.trim().isEmpty()) return s.trim();
            // system_profiler gets 15 seconds instead of the default 5.
            return exec(new String[]{"sh", "-c",
                    "system_profiler SPHardwareDataType | awk -F': ' '/Hardware UUID/ {print $2}'"}, 15);
        }
        // Returned untrimmed; compute() trims it through safe().
        String s = readFile(Paths.get("/etc/machine-id"));
        return s;
    }

    private static String cpuBrand() {
        if (OsPaths.isWindows()) {
            String s = WindowsHardwareNative.readCpuBrand();
            return s == null ? "" : s;
        }
        if (OsPaths.isMac()) {
            return exec(new String[]{"sysctl", "-n", "machdep.cpu.brand_string"});
        }
        try {
            List<String> lines = Files.readAllLines(Paths.get("/proc/cpuinfo"));
            for (String line : lines) {
                // The first "model name" line wins. Each core repeats the same line.
                if (line.startsWith("model name")) {
                    int eq = line.indexOf(':');
                    if (eq > 0) return line.substring(eq + 1).trim();
                }
            }
        } catch (Exception ignored) {}
        return "";
    }

    private static String exec(String[] cmd) {
        return exec(cmd, 5);
    }
    /**
     * Returns trimmed stdout, or null on any exception or timeout. Stderr is kept separate, so it
     * never enters the output.
     */
    private static String exec(String[] cmd, int timeoutSec) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(false).start();
            StringBuilder sb = new StringBuilder();
            // Stdout is drained on its own thread, so a child that never closes it still meets the
            // timeout.
            Thread drain = HardwareInfo.drainLines(new BufferedReader(
                    new InputStreamReader(p.getInputStream(), "UTF-8")), sb);
            if (!p.waitFor(timeoutSec, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return null;
            }
            drain.join();
            return sb.toString().trim();
        } catch (Exception ignored) { return null; }
    }

    /**
     * Returns "" on any IOException, including a missing file.
     */
    private static String readFile(Path p) {
        try {
            byte[] b = Files.readAllBytes(p);
            return new String(b, "UTF-8");
        } catch (IOException e) { return ""; }
    }

    /**
     * Two lowercase hex digits per byte, so a 32-byte digest gives 64 characters.
     */
    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte v : b) sb.append(String.format("%02x", v & 0xff));
        return sb.toString();
    }
}
