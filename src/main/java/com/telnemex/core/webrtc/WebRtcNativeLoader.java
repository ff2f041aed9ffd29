/*
 * Fetches a platform-specific native library described by a JSON manifest, checks its SHA-256,
 * moves it into the library directory and loads it into the JVM, while exposing state and progress
 * for a UI to poll. ensureReadyAsync and ensureReadySync both go through doEnsure, guarded by the
 * running flag. doEnsure walks the manifest sources with fetchManifest and then either hashes the
 * existing file or calls downloadAndLoad, which streams through downloadToFile into a .part file
 * before renaming it. Every successful path ends in loadNative. The volatile fields are written by
 * the worker thread and read by the getters from any thread, and writeBreadcrumb records the
 * outcome after each synchronous attempt.
 */
package com.telnemex.core.webrtc;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads + loads the webrtc-java native at runtime.
 *
 * Flow (ensureReadySync):
 *   1. If native already loaded in this JVM -> done.
 *   2. For each manifest source (github, then backend): if the local file's sha256 matches the entry ->
 *      System.load it; else download the lib, sha256-verify, move into place, System.load.
 *   3. If no source produced a usable file, fall back to an existing local file, unless a manifest showed
 *      that it differs.
 *   4. On failure -> state=UNAVAILABLE with a detail message. A status breadcrumb is written after each run.
 *
 * After System.load() we seed a private Field LOADED_LIB_SET in dev.onvoid.webrtc.internal.NativeLoader
 * so it treats webrtc-java as already loaded and does not try to extract the classpath lib.
 * That Field is the ONLY reflective touch of the library.
 */
public final class WebRtcNativeLoader {
    /**
     * Only the default manifest URL uses this; the system property override bypasses it entirely.
     */
    private static final String NATIVE_REPO = "example-org/myfriends-native";
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 60_000;
    /**
     * The download and manifest loops abort once their running byte count passes these caps, so
     * 128 MiB means anything above 134,217,728 bytes fails.
     */
    private static final long MAX_NATIVE_BYTES = 128L * 1024 * 1024; // hard cap: 128 MiB
    private static final long MAX_MANIFEST_BYTES = 256L * 1024;      // hard cap: 256 KiB
    /**
     * openWithRedirects makes at most this many requests, so a chain that needs a sixth request
     * yields null.
     */
    private static final int MAX_REDIRECTS = 5;

    /**
     * doEnsure always finishes in READY, UNSUPPORTED or UNAVAILABLE; CHECKING, DOWNLOADING and
     * VERIFYING are only visible while a run is in progress.
     */
    public enum State { IDLE, CHECKING, DOWNLOADING, VERIFYING, READY, UNSUPPORTED, UNAVAILABLE }

    /**
     * Eagerly created singleton, so the running flag and nativeLoaded guard are shared by every
     * caller in this class loader.
     */
    private static final WebRtcNativeLoader INSTANCE = new WebRtcNativeLoader();
    public static WebRtcNativeLoader get() { return INSTANCE; }

    /**
     * Ensures only one thread runs doEnsure at a time; it is cleared in ensureReadySync's finally
     * block.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private volatile State state = State.IDLE;
    private volatile String detail = "";
    /**
     * downloadedBytes and totalBytes feed statusMessage and progressPercent; a totalBytes of 0
     * means the size is unknown.
     */
    private volatile long downloadedBytes = 0;
    private volatile long totalBytes = 0;
    private volatile boolean nativeLoaded = false;
    /**
     * Null disables the backend source; the value only changes through setBackendBaseUrl, which
     * normalizes it.
     */
    private volatile String backendBaseUrl = null;
    /**
     * Holds "github", "backend" or "none" and names the manifest a loaded file was verified
     * against.
     */
    private volatile String manifestSource = "none";

    private WebRtcNativeLoader() {}

    /** Kick off the download/load on a background daemon thread. Safe to call repeatedly. */
    public void ensureReadyAsync() {
        // These checks skip thread creation once loaded or after the platform was found
        // unsupported; otherwise every call starts a thread, and surplus threads return at once
        // through the running flag.
        if (nativeLoaded || state == State.UNSUPPORTED) return;
        Thread t = new Thread(new Runnable() {
            // Throwable is caught so a failure is only printed to stderr instead of reaching the
            // thread's uncaught-exception handler.
            @Override public void run() { try { ensureReadySync(); } catch (Throwable e) { System.err.println("[MyFriends/webrtc] loader thread failed: " + e); } }
        }, "MyFriends-WebRtcNative");
        // Daemon, so an unfinished download does not keep the JVM alive at exit.
        t.setDaemon(true);
        t.start();
    }

    /** Blocking: synchronously ensures the native lib is present+loaded. Returns true on success. */
    public boolean ensureReadySync() {
        if (nativeLoaded) return true;
        // A losing caller does not wait, so false here can mean "still in progress" rather than
        // failure.
        if (!running.compareAndSet(false, true)) {
            // another thread is already doing it; report the current result
            return nativeLoaded;
        }
        try {
            return doEnsure();
        } catch (Throwable t) {
            state = State.UNAVAILABLE;
            detail = "doEnsure threw: " + t;
            return false;
        } finally {
            running.set(false);
            // Runs on every outcome, including a thrown doEnsure, so the status file shows the
            // state and detail this run ended with.
            writeBreadcrumb();
        }
    }

    private void writeBreadcrumb() {
        try {
            Path dir = NativeAbi.libDir();
            // If the library directory cannot be created, the file goes to its parent instead; any
            // write error is swallowed so the status file never changes the load result.
            try { Files.createDirectories(dir); } catch (Exception ignore) { dir = NativeAbi.libDir().getParent(); }
            String body = "ts=" + System.currentTimeMillis()
                + "\nstate=" + state
                + "\ndetail=" + detail
                + "\nnativeLoaded=" + nativeLoaded
                + "\nmanifestSource=" + manifestSource
                + "\nplatformKey=" + NativeAbi.platformKey()
                + "\nos.name=" + System.getProperty("os.name")
                + "\nos.arch=" + System.getProperty("os.arch")
                + "\nabiVersion=" + NativeAbi.ABI_VERSION
                + "\nmanifestUrl=" + manifestUrl()
                + "\nbackendManifestUrl=" + backendManifestUrl()
                + "\nlibPath=" + NativeAbi.libPath()
                + "\ndownloadedBytes=" + downloadedBytes
                + "\ntotalBytes=" + totalBytes
                + "\n";
            Files.write(dir.resolve("_loader-status.txt"), body.getBytes("UTF-8"));
        } catch (Throwable ignore) {}
    }

    public State state() { return state; }
    public boolean isReady() { return nativeLoaded; }
    /**
     * Returns a user-facing string for each state; IDLE and READY return null, so callers show
     * nothing then.
     */
    public String statusMessage() {
        switch (state) {
            case CHECKING: return "Проверка библиотек прямого подключения…";
            case DOWNLOADING: {
                long t = totalBytes;
                if (t > 0) {
                    // For example, 3,000,000 of 12,000,000 bytes gives 25. The long multiplication
                    // avoids int overflow, and min caps the value at 100 when more bytes arrive
                    // than expected.
                    int pct = (int) Math.min(100, (100L * downloadedBytes) / t);
                    return "Скачивание библиотек прямого подключения… " + pct + "%";
                }
                return "Скачивание библиотек прямого подключения…";
            }
            case VERIFYING: return "Проверка целостности библиотеки…";
            case UNSUPPORTED: return "Прямое подключение недоступно на этой платформе";
            case UNAVAILABLE: return "Библиотека прямого подключения недоступна";
            default: return null;
        }
    }
    public String detail() { return detail; }
    public int progressPercent() {
        long t = totalBytes;
        // -1 means the total is unknown, which keeps it distinct from 0 percent.
        if (t <= 0) return -1;
        return (int) Math.min(100, (100L * downloadedBytes) / t);
    }
    public String manifestSource() { return manifestSource; }

    /** GitHub release manifest URL for this ABI version. -D myfriends.webrtcManifestUrl overrides. */
    public static String manifestUrl() {
        String override = System.getProperty("myfriends.webrtcManifestUrl");
        if (override != null && !override.isEmpty()) return override;
        // doEnsure still compares the manifest's own abiVersion with NativeAbi.ABI_VERSION, so a
        // tag that serves another ABI is skipped rather than loaded.
        return "https://github.com/" + NATIVE_REPO + "/releases/download/webrtc-native-abi-v1/manifest.json";
    }

    /** Set the client's backend base URL. Enables the backend fallback. */
    public void setBackendBaseUrl(String baseUrl) {
        if (baseUrl == null) { this.backendBaseUrl = null; return; }
        String b = baseUrl.trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        this.backendBaseUrl = b.isEmpty() ? null : b;
    }

    private String backendManifestUrl() {
        String base = backendBaseUrl;
        if (base == null || base.isEmpty()) return null;
        return base + "/v1/webrtc-native/manifest?abi=" + NativeAbi.ABI_VERSION;
    }

    /**
     * Lets manifest entries give paths relative to the backend, while absolute http or https URLs
     * pass through unchanged, case-insensitively. Without a backend base, a relative URL is
     * returned as is; new URL then throws in openWithRedirects, and downloadToFile turns that into
     * a failed download.
     */
    private String absolutize(String url) {
        if (url == null) return null;
        String u = url;
        if (u.toLowerCase().startsWith("http://") || u.toLowerCase().startsWith("https://")) return u;
        String base = backendBaseUrl;
        if (base != null && !base.isEmpty()) {
            if (u.startsWith("/")) return base + u;
            return base + "/" + u;
        }
        return u;
    }

    // ------------------------------------------------------------------ core

    private boolean doEnsure() {
        String platform = NativeAbi.platformKey();
        // Unsupported platforms stop before any directory or network work, and ensureReadyAsync
        // refuses every later attempt.
        if (NativeAbi.UNSUPPORTED.equals(platform)) {
            state = State.UNSUPPORTED;
            detail = "platform " + System.getProperty("os.name") + "/" + System.getProperty("os.arch")
                + " not shipped in abi v" + NativeAbi.ABI_VERSION;
            return false;
        }
        state = State.CHECKING;
        Path libDir = NativeAbi.libDir();
        Path libPath = NativeAbi.libPath();
        // The directory must exist before the .part file is written into it.
        try { Files.createDirectories(libDir); }
        catch (Exception e) { state = State.UNAVAILABLE; detail = "cannot create lib dir " + libDir + ": " + e.getMessage(); return false; }

        // The two arrays are parallel: index i pairs a source label with its URL. The backend URL
        // is null when no base is set, so that source is skipped.
        String[] sources = { "github", "backend" };
        String[] urls = { manifestUrl(), backendManifestUrl() };
        // Sampled once, before any download, so it describes the file as it was when this run
        // started.
        boolean fileExists = Files.exists(libPath) && Files.isRegularFile(libPath);
        boolean anyManifestSeen = false;
        boolean abiMismatchSeen = false;
        // Set when any manifest's hash disagreed with the local file; afterwards it blocks the
        // fallback load of that file.
        boolean localMismatch = false;

        // Hit github first; if absent/unavailable, hit backend.
        for (int i = 0; i < sources.length; i++) {
            String mUrl = urls[i];
            if (mUrl == null || mUrl.isEmpty()) continue;
            NativeLibManifest manifest = fetchManifest(mUrl);
            if (manifest == null) continue; // fetch failure: try next source
            anyManifestSeen = true;
            // A manifest for another ABI counts as seen but never supplies a file; its detail
            // message is reported at the end only if nothing later overwrites it.
            if (manifest.abiVersion != NativeAbi.ABI_VERSION) {
                abiMismatchSeen = true;
                detail = sources[i] + " manifest abiVersion=" + manifest.abiVersion + " != required " + NativeAbi.ABI_VERSION;
                continue;
            }
            NativeLibManifest.Entry entry = entryFor(manifest, platform);
            if (entry == null || entry.url == null || entry.sha256 == null) {
                detail = sources[i] + " manifest has no entry for platform " + platform;
                continue;
            }
            String absUrl = absolutize(entry.url);

            // Reuse a local file ONLY if it matches THIS manifest's sha; else download.
            if (fileExists) {
                // The whole existing file is hashed against this manifest's entry; on a match it
                // loads without transferring the library again.
                state = State.VERIFYING;
                String local = sha256OfFile(libPath);
                if (local != null && local.equalsIgnoreCase(entry.sha256)) {
                    manifestSource = sources[i];
                    detail = "verified existing file against " + sources[i] + " manifest";
                    return loadNative(libPath);
                }
                detail = "local sha mismatch vs " + sources[i] + ", re-downloading";
                localMismatch = true;
            }
            // Download + verify + load from this source. On failure, fall through to the next source.
            if (downloadAndLoad(absUrl, entry.sha256, entry.size, libDir, libPath)) {
                manifestSource = sources[i];
                return true;
            }
        }
        // A local file that differs from a manifest is not loaded once its download failed.
        if (localMismatch) {
            manifestSource = "none";
            state = State.UNAVAILABLE;
            detail = "local file differs from the manifest and the download failed; not loading";
            return false;
        }
        // No source produced a usable file: fall back to an existing local file if present.
        if (fileExists) {
            manifestSource = "none";
            // This fallback runs only when no manifest contradicted the file, for example when
            // both sources were unreachable or had no entry for this platform.
            detail = anyManifestSeen ? "manifests present but download failed; loading existing verified file"
                                     : "manifests unavailable, loading existing verified file";
            return loadNative(libPath);
        }
        state = State.UNAVAILABLE;
        // Keeps the ABI mismatch message set in the loop as the reported reason.
        if (abiMismatchSeen) return false; // detail set above
        detail = anyManifestSeen ? "no local native and no source has a usable entry/download for " + platform
                                 : "no local native and all manifest sources unavailable (github+backend)";
        return false;
    }

    private boolean downloadAndLoad(String absUrl, String expectSha, long expectSize, Path libDir, Path libPath) {
        state = State.DOWNLOADING;
        downloadedBytes = 0;
        // A size of zero or less in the manifest means unknown, which shows as indeterminate
        // progress.
        totalBytes = expectSize > 0 ? expectSize : 0;
        // For example, library "x.so" downloads to "x.so.part" in the same directory, so the real
        // file is untouched until the hash matches and the later rename stays on one filesystem.
        Path part = libDir.resolve(libPath.getFileName().toString() + ".part");
        String sha = downloadToFile(absUrl, part);
        // The partial file is removed on every failure, so the next source or run starts a fresh
        // download.
        if (sha == null) { deleteQuietly(part); detail = "download failed for " + absUrl; return false; }
        state = State.VERIFYING;
        // Compared case-insensitively because toHex yields lowercase while the manifest may use
        // either case.
        if (!sha.equalsIgnoreCase(expectSha)) {
            deleteQuietly(part);
            detail = "sha256 mismatch (expected " + expectSha + " got " + sha + ")";
            return false;
        }
        try {
            try {
                // The atomic move is tried first so the final path never holds a half-replaced
                // file; filesystems that cannot do it fall back to a plain replacing move.
                Files.move(part, libPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception atomicFail) {
                Files.move(part, libPath, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            deleteQuietly(part);
            state = State.UNAVAILABLE;
            detail = "atomic rename failed: " + e.getMessage();
            return false;
        }
        return loadNative(libPath);
    }

    /**
     * synchronized together with the nativeLoaded check makes a repeated call return true without
     * loading a second time.
     */
    private synchronized boolean loadNative(Path libPath) {
        if (nativeLoaded) return true;
        String abs = libPath.toAbsolutePath().toString();
        try {
            System.load(abs);  // SINGLE System.load of the downloaded lib
        } catch (Throwable e) {
            state = State.UNAVAILABLE;
            detail = "System.load failed: " + e;
            System.err.println("[MyFriends/webrtc] System.load(" + abs + ") failed: " + e);
            return false;
        }
        // Seeding has to follow a successful System.load. If it fails, the library is already in
        // the process but nativeLoaded stays false and the state reports UNAVAILABLE.
        if (!seedInternalLoader()) {
            state = State.UNAVAILABLE;
            detail = "could not seed webrtc-java NativeLoader (dev.onvoid API changed?)";
            return false;
        }
        // nativeLoaded is set last, so isReady turns true only after both the load and the seeding
        // succeeded.
        nativeLoaded = true;
        state = State.READY;
        detail = "loaded " + abs;
        System.err.println("[MyFriends/webrtc] native ready: " + abs);
        return true;
    }

    /** Insert "webrtc-java" into dev.onvoid NativeLoader.LOADED_LIB_SET so it treats the lib as loaded.
     *  Returns false if the library API drifted and we cannot seed it. */
    @SuppressWarnings({"rawtypes","unchecked"})
    private boolean seedInternalLoader() {
        try {
            Class<?> nl = Class.forName("dev.onvoid.webrtc.internal.NativeLoader");
            Field f = nl.getDeclaredField("LOADED_LIB_SET");
            f.setAccessible(true);
            Object value = f.get(null);
            // Only a Set is accepted; any other field type counts as a changed library API.
            if (!(value instanceof Set)) return false;
            ((Set) value).add("webrtc-java");
            return true;
        } catch (Throwable e) {
            System.err.println("[MyFriends/webrtc] seedInternalLoader failed: " + e);
            return false;
        }
    }

    // ------------------------------------------------------------------ http helpers

    /** GET url with manual redirect handling (up to MAX_REDIRECTS hops).
     *  Returns a connection positioned at the first non-redirect response, OR null. Caller must disconnect. */
    private HttpURLConnection openWithRedirects(String startUrl) throws IOException {
        String url = startUrl;
        HttpURLConnection conn = null;
        // Each hop opens a new connection with automatic redirects turned off, so this loop sees
        // every 3xx itself and applies the same timeouts to each hop.
        for (int hop = 0; hop < MAX_REDIRECTS; hop++) {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(false);
            int code = conn.getResponseCode();
            // Covers 301, 302, 303, 307 and 308; 307 and 308 appear as literals because
            // HttpURLConnection has no named constants for them.
            if (code == HttpURLConnection.HTTP_MOVED_PERM
                    || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER
                    || code == 307
                    || code == 308) {
                String loc = conn.getHeaderField("Location");
                conn.disconnect();
                // A redirect without a Location header ends the chain with null instead of
                // returning the 3xx response.
                if (loc == null || loc.isEmpty()) return null;
                URL base = new URL(url);
                url = new URL(base, loc).toString();
                continue;
            }
            return conn;
        }
        // Reached only when every hop redirected; null tells the caller the chain was too long.
        if (conn != null) conn.disconnect();
        return null;
    }

    /**
     * Every failure path returns null and leaves a reason in detail, and doEnsure treats null as
     * "try the next source".
     */
    private NativeLibManifest fetchManifest(String mUrl) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = openWithRedirects(mUrl);
            if (conn == null) { detail = "manifest redirect/fetch failed"; return null; }
            // HttpURLConnection caches the status read during openWithRedirects, so this call
            // sends no second request.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) { detail = "manifest HTTP " + code; return null; }
            in = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            long total = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                total += n;
                // The size is checked before buffering, so a body is abandoned at the first read
                // that pushes it past 256 KiB instead of being held in memory in full.
                if (total > MAX_MANIFEST_BYTES) { detail = "manifest exceeds size cap"; return null; }
                bos.write(buf, 0, n);
            }
            String json = new String(bos.toByteArray(), "UTF-8");
            // Any Exception from parsing is caught below and also becomes null.
            return NativeLibManifest.fromJson(json);
        } catch (Exception e) {
            detail = "manifest fetch error: " + e.getMessage();
            return null;
        } finally {
            closeQuietly(in);
            if (conn != null) conn.disconnect();
        }
    }

    /** GET url (following redirects manually) straight to dest. Returns sha256 hex, or null. Hard-capped
     *  at MAX_NATIVE_BYTES: returns null if exceeded. */
    private String downloadToFile(String mUrl, Path dest) {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            // The digest is computed while the bytes are written, so the caller can compare hashes
            // without reading the file back.
            conn = openWithRedirects(mUrl);
            if (conn == null) {
                System.err.println("[MyFriends/webrtc] download redirect failed for " + mUrl);
                return null;
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                System.err.println("[MyFriends/webrtc] download HTTP " + code + " for " + mUrl);
                return null;
            }
            long len = conn.getContentLengthLong();
            // Content-Length replaces the manifest size for progress; when it is absent the value
            // is -1 and the earlier total stays.
            if (len > 0) totalBytes = len;
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            in = conn.getInputStream();
            out = Files.newOutputStream(dest);
            byte[] buf = new byte[64 * 1024];
            long total = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                total += n;
                if (total > MAX_NATIVE_BYTES) {
                    System.err.println("[MyFriends/webrtc] native exceeds size cap, aborting");
                    // Returning null leaves a truncated .part file, which downloadAndLoad deletes.
                    return null;
                }
                md.update(buf, 0, n);
                out.write(buf, 0, n);
                // Updated after every chunk so statusMessage on another thread sees live progress.
                downloadedBytes = total;
            }
            out.flush();
            return toHex(md.digest());
        } catch (Exception e) {
            System.err.println("[MyFriends/webrtc] download error: " + e.getMessage());
            return null;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            if (conn != null) conn.disconnect();
        }
    }

    /** sha256 hex of an existing file, or null. */
    private static String sha256OfFile(Path file) {
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            in = Files.newInputStream(file);
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) md.update(buf, 0, n);
            // Any read error gives null, which doEnsure treats as a mismatch and follows with a
            // download.
            return toHex(md.digest());
        } catch (Exception e) { return null; }
        finally { closeQuietly(in); }
    }

    private static NativeLibManifest.Entry entryFor(NativeLibManifest m, String platform) {
        return m == null ? null : m.entryFor(platform);
    }

    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // Each byte becomes two lowercase hex digits with zero padding, so bytes 0x0A and 0xFF
            // give "0aff" and a SHA-256 digest gives 64 characters.
            int v = b[i] & 0xFF;
            if (v < 16) sb.append('0');
            sb.append(Integer.toHexString(v));
        }
        return sb.toString();
    }

    private static void deleteQuietly(Path p) {
        if (p == null) return;
        try { Files.deleteIfExists(p); } catch (Exception ignore) {}
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try { c.close(); } catch (Exception ignore) {}
    }

    // ------------------------------------------------------------------ self-test

    public static void main(String[] args) {
        // The self-check works offline: it checks the URL shape, the library file name and access
        // to the reflective field, downloads and loads nothing, and exits with 1 if any check
        // fails.
        int fail = 0;
        String url = manifestUrl();
        boolean urlOk = url.contains("example-org/myfriends-native")
            && url.contains("webrtc-native-abi-v1") && url.endsWith("manifest.json");
        System.out.println((urlOk ? "PASS" : "FAIL") + " manifestUrl = " + url);
        if (!urlOk) fail++;

        // The expected name has the form "webrtc-<platformKey>-v<ABI>.<extension>".
        String expectName = "webrtc-" + NativeAbi.platformKey() + "-v" + NativeAbi.ABI_VERSION + "." + NativeAbi.nativeExtension();
        boolean nameOk = expectName.equals(NativeAbi.libFileName());
        System.out.println((nameOk ? "PASS" : "FAIL") + " libFileName = " + NativeAbi.libFileName());
        if (!nameOk) fail++;

        // Reflective seed probe (no System.load, no load attempt)
        boolean seedOk = false;
        try {
            Class<?> nl = Class.forName("dev.onvoid.webrtc.internal.NativeLoader");
            Field f = nl.getDeclaredField("LOADED_LIB_SET");
            f.setAccessible(true);
            Object v = f.get(null);
            if (v instanceof Set) {
                @SuppressWarnings("unchecked") Set<String> set = (Set<String>) v;
                // The probe really adds the entry, so for the rest of this JVM the library's own
                // loader treats webrtc-java as loaded.
                set.add("webrtc-java");
                seedOk = set.contains("webrtc-java");
            }
        } catch (Throwable e) { System.out.println("      seed probe threw: " + e); }
        System.out.println((seedOk ? "PASS" : "FAIL") + " LOADED_LIB_SET reflectively seedable");
        if (!seedOk) fail++;

        WebRtcNativeLoader l = get();
        // This holds only because main never calls ensureReadySync or ensureReadyAsync, so the
        // singleton is still IDLE.
        boolean stateOk = l.state() == State.IDLE && !l.isReady();
        System.out.println((stateOk ? "PASS" : "FAIL") + " initial state=" + l.state() + " ready=" + l.isReady());
        if (!stateOk) fail++;

        System.out.println(fail == 0 ? "ALL PASSED" : (fail + " FAILED"));
        if (fail != 0) System.exit(1);
    }
}
