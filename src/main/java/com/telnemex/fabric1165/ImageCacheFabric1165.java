package com.telnemex.fabric1165;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Background HTTP fetcher + texture registrar for remote images.
 *
 * <p>Thread model:
 * <ul>
 *   <li>Downloads happen on a short-lived daemon thread ("MyFriends-Image-DL").</li>
 *   <li>Texture creation (NativeImage, DynamicTexture, TextureManager) must run
 *       on Minecraft's main thread, so we hop via {@code mc.execute(...)}.</li>
 *   <li>Cache reads ({@link #get(String)}) are safe from any thread.</li>
 * </ul>
 *
 * <p>Lifecycle: entries are never evicted.
 */
public final class ImageCacheFabric1165 {

    private enum State { LOADING, READY, FAILED }

    private static final class Entry {
        volatile State state = State.LOADING;
        volatile class_2960 resource;
        volatile int width;
        volatile int height;
        /** Last time this entry was requested via {@link #get(String)}. */
        volatile long lastTouchMs = System.currentTimeMillis();
    }

    /** Unbounded cache: url → entry. */
    private static final ConcurrentHashMap<String, Entry> CACHE = new ConcurrentHashMap<>();
    private static final AtomicInteger SEQ = new AtomicInteger(0);

    /** Hard cap to prevent pathological memory usage if an image is huge. */
    private static final int MAX_BYTES = 4 * 1024 * 1024;
    private static final int TIMEOUT_MS = 10_000;

    private ImageCacheFabric1165() {}

    /**
     * Returns the texture for the given URL if it has finished downloading,
     * otherwise null. Schedules the download on first call.
     *
     * <p>Safe to call from the main thread each frame — the heavy lifting
     * (HTTP + decode) happens on a background thread and only the texture
     * registration hops back to the main thread.
     */
    public static class_2960 get(String url) {
        // Null and empty URLs never create an entry or start a download.
        if (url == null || url.isEmpty()) return null;

        Entry e = CACHE.get(url);
        if (e == null) {
            e = new Entry();
            // Only the thread whose putIfAbsent wins starts the download. A losing thread adopts
            // the winner's entry, so each URL is fetched at most once.
            Entry existing = CACHE.putIfAbsent(url, e);
            if (existing != null) {
                e = existing;
            } else {
                kickDownload(url, e);
            }
        }
        // Refresh the touch stamp.
        e.lastTouchMs = System.currentTimeMillis();
        // Entries that reach FAILED stay in the cache, so a failed URL is not retried.
        return e.state == State.READY ? e.resource : null;
    }

    /**
     * Returns the intrinsic pixel size of an image once it has finished loading,
     * so callers can preserve the image's native aspect ratio.
     *
     * <p>Returns null while loading, or if the download failed. Width and height
     * are packed as {@code [w, h]}.
     */
    public static int[] getSize(String url) {
        if (url == null || url.isEmpty()) return null;
        // Unlike get, this never schedules a download.
        Entry e = CACHE.get(url);
        if (e == null || e.state != State.READY) return null;
        return new int[]{e.width, e.height};
    }

    /**
     * Kicks off a background download + texture registration. Runs only once
     * per URL thanks to {@link #CACHE}'s putIfAbsent gate in {@link #get}.
     */
    private static void kickDownload(final String url, final Entry entry) {
        // The thread is a daemon, so a download still in flight does not keep the JVM alive on
        // exit.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] bytes = downloadBytes(url);
                    // A null result covers non-2xx responses, oversized bodies and any exception.
                    if (bytes == null) {
                        entry.state = State.FAILED;
                        return;
                    }
                    // Hop to main thread to create the NativeImage + DynamicTexture.
                    final byte[] captured = bytes;
                    class_310 mc = class_310.method_1551();
                    if (mc == null) {
                        entry.state = State.FAILED;
                        return;
                    }
                    mc.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ByteArrayInputStream in = new ByteArrayInputStream(captured);
                                class_1011 img = class_1011.method_4309(in);
                                in.close();

                                class_1043 tex = new class_1043(img);
                                class_1060 tm = class_310.method_1551().method_1531();
                                // SEQ is never reset, so keys run dyn_1, dyn_2, ... and each
                                // texture gets a distinct identifier.
                                String key = "dyn_" + SEQ.incrementAndGet();
                                class_2960 rl = new class_2960("myfriends", key);
                                tm.method_4616(rl, tex);
                                entry.width = img.method_4307();
                                entry.height = img.method_4323();
                                // State is written last. A reader that sees READY through the
                                // volatile field also sees the resource and size set above.
                                entry.resource = rl;
                                entry.state = State.READY;
                            } catch (Throwable ex) {
                                // Corrupted image, unsupported format, GL failure ──
                                // just mark failed.
                                entry.state = State.FAILED;
                            }
                        }
                    });
                } catch (Throwable ex) {
                    // Catches failures on the download thread, including a failing mc.execute
                    // call. Errors inside the posted task are handled by its own catch.
                    entry.state = State.FAILED;
                }
            }
        }, "MyFriends-Image-DL");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Reads the full response body into a byte[], capped at {@link #MAX_BYTES}.
     * Returns null on any error or oversized payload.
     */
    private static byte[] downloadBytes(String url) {
        HttpURLConnection conn = null;
        try {
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "MyFriends-Mod");
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            // Any status outside 200-299 yields null, e.g. 304 or 404.
            if (code / 100 != 2) return null;

            int len = conn.getContentLength();
            // getContentLength is -1 when the length is unknown. That passes this check and leaves
            // the streaming cap below to enforce the limit.
            if (len > MAX_BYTES) return null;

            byte[] buf = new byte[8192];
            // Presizes to the declared length, or to 32768 bytes when none is given.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(len > 0 ? len : 32768);
            InputStream in = conn.getInputStream();
            int total = 0;
            int n;
            while ((n = in.read(buf)) >= 0) {
                total += n;
                // The check runs before writing, so a body of exactly 4,194,304 bytes is accepted
                // and one byte more is rejected.
                if (total > MAX_BYTES) {
                    in.close();
                    return null;
                }
                baos.write(buf, 0, n);
            }
            in.close();
            return baos.toByteArray();
        } catch (Throwable e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

}
