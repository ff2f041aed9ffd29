package com.telnemex.core.webrtc;

import com.telnemex.core.identity.OsPaths;

import java.nio.file.Path;

/**
 * Platform key &amp; native-lib file naming for the WebRTC engine.
 *
 * <p>The Java loader ({@code WebRtcNativeLoader}) resolves the cached library by
 * this name under the app data dir.
 */
public final class NativeAbi {

    /** ABI version for the WebRTC native library. */
    public static final int ABI_VERSION = 1;

    /** Sentinel returned when the host platform is not in the supported set. */
    public static final String UNSUPPORTED = "unsupported";

    /**
     * Holds only static helpers; never instantiated.
     */
    private NativeAbi() {}

    /**
     * The platform key for this JVM. Always one of:
     * {@code windows-x86_64}, {@code linux-x86_64}, {@code linux-aarch64},
     * {@code macos-x86_64}, {@code macos-aarch64}. Otherwise
     * {@link #UNSUPPORTED}.
     *
     * <p>Derived from {@code os.name} + {@code os.arch} system properties.
     */
    public static String platformKey() {
        // Both halves must map to a known value, otherwise the result is UNSUPPORTED rather than a
        // partial key.
        String os = osFamily();
        String arch = cpuArch();
        if (os == null || arch == null) {
            return UNSUPPORTED;
        }
        String key = os + "-" + arch;
        // Known halves can still form an unlisted pair; windows-aarch64, for example, returns
        // UNSUPPORTED.
        if (key.equals("windows-x86_64") || key.equals("linux-x86_64")
                || key.equals("linux-aarch64") || key.equals("macos-x86_64")
                || key.equals("macos-aarch64")) {
            return key;
        }
        return UNSUPPORTED;
    }

    /** True iff {@link #platformKey()} is one of the supported values. */
    public static boolean isPlatformSupported() {
        return !UNSUPPORTED.equals(platformKey());
    }

    // ---- internals ----

    private static String osFamily() {
        // A missing os.name reads as "" and falls through to null.
        String raw = System.getProperty("os.name", "").toLowerCase();
        // The checks run in this order, so a name matching more than one substring takes the first
        // family tested.
        if (raw.startsWith("mac os") || raw.contains("mac")) {
            return "macos";
        }
        if (raw.startsWith("windows") || raw.contains("win")) {
            return "windows";
        }
        if (raw.startsWith("linux") || raw.contains("linux")) {
            return "linux";
        }
        return null;
    }

    private static String cpuArch() {
        String raw = System.getProperty("os.arch", "").toLowerCase();
        // Only these spellings are recognised; a 32-bit value such as "x86" or "i386" gives null.
        if (raw.equals("x86_64") || raw.equals("x86-64") || raw.equals("amd64")) {
            return "x86_64";
        }
        if (raw.equals("aarch64") || raw.equals("arm64")) {
            return "aarch64";
        }
        return null;
    }

    /** Per-OS native lib extension (no leading dot). */
    public static String nativeExtension() {
        String os = osFamily();
        if ("windows".equals(os)) {
            return "dll";
        }
        if ("macos".equals(os)) {
            return "dylib";
        }
        // Any other OS, including an unrecognised one, gets "so".
        return "so";
    }

    /** Cache file name for this JVM's WebRTC library:
     *  {@code webrtc-<platform>-v<ABI>.<ext>}. */
    public static String libFileName() {
        // On an unsupported host the key is "unsupported", giving for example
        // "webrtc-unsupported-v1.so".
        return libFileName(platformKey(), ABI_VERSION);
    }

    /** Parameterized variant for an explicit platform key and ABI version. */
    public static String libFileName(String platformKey, int abiVersion) {
        // Example: on Linux with key "linux-x86_64" and version 1 this yields
        // "webrtc-linux-x86_64-v1.so".
        return "webrtc-" + platformKey + "-v" + abiVersion + "." + nativeExtension();
    }

    /** {@code <identityDir>/lib/} — the cache directory. Not created by this method. */
    public static Path libDir() {
        return OsPaths.identityDir().resolve("lib");
    }

    /** {@code <libDir>/<libFileName()>} — the cache file path. */
    public static Path libPath() {
        return libDir().resolve(libFileName());
    }
}
