package com.telnemex.core.network;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Resolves the backend API URL on startup.
 *
 * <p>Source order (first hit wins):</p>
 * <ol>
 *   <li><b>GitHub raw bootstrap JSON</b> — fetched live on every client start.</li>
 *   <li><b>Local cache file</b> at {@code <gameDir>/myfriends/api-bootstrap.cache.json}
 *       — last successfully fetched payload, used as fallback when GitHub is down.</li>
 *   <li><b>Compiled-in default</b> passed to the constructor — skipped when
 *       invalid or pointing to a known-dead host.</li>
 *   <li><b>Hardcoded hostname</b> {@link #HARDCODED_API_URL} —
 *       last-ditch fallback.</li>
 * </ol>
 *
 * <p>The fetched {@code api} value is the base URL with no trailing path.
 * When the network layer needs the WebSocket endpoint, it derives it as
 * {@code <api>/v1/ws} with {@code http} swapped for {@code ws} (and
 * {@code https} for {@code wss}).</p>
 *
 * <p>Wire format on github-raw: {@code {"api":"https://..."}}</p>
 */
public final class ApiBootstrap {

    /** Where we fetch the live relay address from. */
    public static final String BOOTSTRAP_URL =
        "https://raw.githubusercontent.com/example-owner/myfriends-config/main/api.json";

    /**
     * Last-resort hardcoded API base.
     *
     * <p>Used only when:
     * <ol>
     *   <li>GitHub bootstrap fetch fails, AND</li>
     *   <li>cached entry is missing / malformed / unreadable, AND</li>
     *   <li>the compiled default is invalid or equals a known-dead host.</li>
     * </ol>
     */
    public static final String HARDCODED_API_URL = "https://api.relay-host.example";

    /**
     * Known-dead hostnames. The constructor's {@code compiledDefault}
     * gets checked against this set; matches are treated as if the default
     * was unset, forcing fallback to {@link #HARDCODED_API_URL}.
     */
    private static final String[] DEAD_API_HOSTS = {
        "legacy-api.example",
    };

    /**
     * Connect / read timeouts for the bootstrap fetch. Kept tight: if github-raw
     * is unreachable we want to fall back to the cache quickly, not stall startup.
     */
    private static final int CONNECT_TIMEOUT_MS = 3_000;
    /**
     * Each timeout bounds one phase, so a stalled fetch can take about 6 s before the cache is
     * tried. The read timeout applies per read, not to the whole body.
     */
    private static final int READ_TIMEOUT_MS = 3_000;

    /** Cache file name inside {@code <gameDir>/myfriends}. */
    private static final String CACHE_FILENAME = "api-bootstrap.cache.json";

    private final Path cacheDir;
    private final String compiledDefault;
    private final Gson gson = new Gson();

    /**
     * @param gameDir         game directory; cache lives at
     *                        {@code <gameDir>/myfriends/api-bootstrap.cache.json}.
     *                        {@code null} disables the cache.
     * @param compiledDefault fallback base URL compiled into the build.
     *                        Skipped when invalid or matching a known-dead host
     *                        — see {@link #DEAD_API_HOSTS}; then
     *                        {@link #resolveApiUrl()} uses {@link #HARDCODED_API_URL}.
     */
    public ApiBootstrap(Path gameDir, String compiledDefault) {
        // The cache directory is created only when a cache write happens, not here.
        this.cacheDir = gameDir == null ? null : gameDir.resolve("myfriends");
        this.compiledDefault = compiledDefault;
    }

    /**
     * Resolve the API base URL using the four-tier fallback chain documented
     * at the class level. Always returns non-null (final fallback is
     * {@link #HARDCODED_API_URL}).
     *
     * <p>Logs the source to {@code stderr} so it is diagnosable from the
     * launcher console.</p>
     *
     * @return resolved base URL with trailing slashes stripped.
     */
    public String resolveApiUrl() {
        // 1) Fresh fetch from github-raw. Best effort; only update cache on success.
        try {
            String json = httpGet(BOOTSTRAP_URL);
            // Gson returns null for an empty body, and that is treated as an invalid payload.
            BootstrapPayload p = gson.fromJson(json, BootstrapPayload.class);
            if (p != null && isValidApi(p.api)) {
                String trimmed = stripTrailingSlash(p.api);
                // Caches the raw body rather than the trimmed URL, so the cache later parses
                // exactly as this fetch did.
                writeCache(json);
                System.err.println("[MyFriends/bootstrap] resolved api=" + trimmed + " (source=github)");
                return trimmed;
            }
            // Logs the whole body, which httpGet caps at roughly 8 KB.
            System.err.println("[MyFriends/bootstrap] github-raw returned invalid payload: " + json);
        } catch (Exception e) {
            System.err.println("[MyFriends/bootstrap] github-raw fetch failed: " + e.getMessage());
        }

        // 2) Cache from previous successful run.
        try {
            String cached = readCache();
            if (cached != null) {
                // Cached values are not checked against DEAD_API_HOSTS; only the compiled default
                // is.
                BootstrapPayload p = gson.fromJson(cached, BootstrapPayload.class);
                if (p != null && isValidApi(p.api)) {
                    String trimmed = stripTrailingSlash(p.api);
                    System.err.println("[MyFriends/bootstrap] resolved api=" + trimmed + " (source=cache)");
                    return trimmed;
                }
            }
        } catch (Exception e) {
            System.err.println("[MyFriends/bootstrap] cache read failed: " + e.getMessage());
        }

        // 3) Compiled-in default. If it's valid AND not a known-dead host,
        //    use it. Otherwise fall through to the hardcoded hostname.
        if (isValidApi(compiledDefault) && !isDeadHost(compiledDefault)) {
            String trimmed = stripTrailingSlash(compiledDefault);
            System.err.println("[MyFriends/bootstrap] falling back to compiled default: " + trimmed);
            return trimmed;
        }
        // Logs only in the dead-host case. An invalid or null default falls through without a
        // message.
        if (compiledDefault != null && isDeadHost(compiledDefault)) {
            System.err.println("[MyFriends/bootstrap] compiled default points to a dead host ("
                + compiledDefault + "), ignoring it");
        }

        // 4) Last-ditch hardcoded fallback.
        System.err.println("[MyFriends/bootstrap] falling back to hardcoded api=" + HARDCODED_API_URL);
        return HARDCODED_API_URL;
    }

    /**
     * Derive the WebSocket endpoint URL from a resolved base URL. Swaps the
     * scheme (http→ws / https→wss) and appends the {@code /v1/ws} path.
     */
    public static String deriveWsUrl(String apiUrl) {
        // Null or empty input gives null. Schemes other than http and https pass through
        // unchanged, and only the path is appended.
        if (apiUrl == null || apiUrl.isEmpty()) return null;
        String base = apiUrl;
        if (base.startsWith("https://")) {
            base = "wss://" + base.substring("https://".length());
        } else if (base.startsWith("http://")) {
            base = "ws://" + base.substring("http://".length());
        }
        if (!base.endsWith("/v1/ws")) {
            base = stripTrailingSlash(base) + "/v1/ws";
        }
        return base;
    }

    private static boolean isValidApi(String s) {
        return s != null && !s.isEmpty()
            && (s.startsWith("https://") || s.startsWith("http://"))
            && s.length() < 256;
    }

    /**
     * Case-insensitive substring check against {@link #DEAD_API_HOSTS}.
     */
    private static boolean isDeadHost(String url) {
        if (url == null) return false;
        String low = url.toLowerCase(Locale.ROOT);
        for (int i = 0; i < DEAD_API_HOSTS.length; i++) {
            // Substring match, so the host text counts anywhere in the URL, including the path.
            if (low.contains(DEAD_API_HOSTS[i])) return true;
        }
        return false;
    }

    private static String stripTrailingSlash(String s) {
        if (s == null) return null;
        while (s.length() > 1 && s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    private String httpGet(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setUseCaches(false);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", "MyFriends-Bootstrap/1.0");
        try {
            int code = conn.getResponseCode();
            // Any status other than 200, including redirects that are not followed, sends
            // resolution on to the cache.
            if (code != 200) {
                throw new IOException("HTTP " + code);
            }
            BufferedReader br = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
            try {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    // Lines are rejoined with '\n', so CRLF bodies come back normalised. The cap
                    // counts chars, not bytes.
                    sb.append(line).append('\n');
                    // Hard cap on body size; anything > 8 KB is rejected.
                    if (sb.length() > 8192) throw new IOException("payload too large");
                }
                return sb.toString();
            } finally {
                br.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    private String readCache() throws IOException {
        if (cacheDir == null) return null;
        Path p = cacheDir.resolve(CACHE_FILENAME);
        File f = p.toFile();
        // Uses the same 8192 limit as the fetch, but measured in bytes on disk. An empty file is
        // treated as no cache.
        if (!f.exists() || f.length() == 0 || f.length() > 8192) return null;
        byte[] data = Files.readAllBytes(p);
        return new String(data, StandardCharsets.UTF_8);
    }

    private void writeCache(String json) {
        if (cacheDir == null) return;
        try {
            Files.createDirectories(cacheDir);
            File f = cacheDir.resolve(CACHE_FILENAME).toFile();
            // Truncates and rewrites the file. If the contents later fail to parse, the cache is
            // skipped as if it were missing.
            Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8);
            try {
                w.write(json);
            } finally {
                w.close();
            }
        } catch (IOException e) {
            // Cache write is best-effort; log and continue.
            System.err.println("[MyFriends/bootstrap] cache write failed: " + e.getMessage());
        }
    }

    /** Wire format of the bootstrap JSON. */
    private static final class BootstrapPayload {
        /**
         * Only api is read; Gson ignores any other fields in the JSON.
         */
        @SuppressWarnings("unused") String api;
    }
}
