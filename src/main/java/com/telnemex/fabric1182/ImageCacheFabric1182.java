/*
 * Downloads images by URL on a background daemon thread, then decodes them and registers them as
 * textures in a task posted through execute, so get can be polled every frame and returns an
 * identifier once the entry is READY. The shared map holds one Entry per URL. Within get,
 * putIfAbsent decides which caller starts the download, and the Entry's volatile fields carry the
 * result from the worker and the posted task back to get and getSize. A failed entry stays FAILED
 * in the map, so that URL is not fetched again.
 */
package com.telnemex.fabric1182;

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
 * Async image cache: downloads an image off the UI thread once per URL, uploads it as a dynamic
 * texture on the client thread, and hands back its texture id.
 *
 * <p>For unfinished or failed downloads, {@link #get} returns {@code null} (caller should draw a
 * placeholder) and kicks the background download on first call.
 */
public final class ImageCacheFabric1182 {

    private ImageCacheFabric1182() {
    }

    private enum State {
        LOADING,
        READY,
        FAILED
    }

    private static final class Entry {
        volatile State state = State.LOADING;
        volatile class_2960 resource;
        volatile int width;
        volatile int height;
        volatile long lastTouchMs = System.currentTimeMillis();
    }

    private static final ConcurrentHashMap<String, Entry> CACHE = new ConcurrentHashMap<>();
    /**
     * Makes each registered texture path unique: "dyn_1", "dyn_2", and so on.
     */
    private static final AtomicInteger SEQ = new AtomicInteger(0);

    /**
     * The cap is 4 MiB (4,194,304 bytes) and applies both to the declared Content-Length and to
     * the bytes actually read.
     */
    private static final int MAX_BYTES = 4 * 1024 * 1024;
    private static final int TIMEOUT_MS = 10_000;

    /**
     * Returns the texture id of the decoded image, or {@code null} while the download is
     * pending or after a failed download (not retried). Safe to call every frame; the cache
     * dedupes by URL and records the last access time.
     */
    public static class_2960 get(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        Entry e = CACHE.get(url);
        if (e == null) {
            Entry fresh = new Entry();
            // When two threads miss at the same time, only the one whose putIfAbsent wins
            // (existing == null) starts a download; the other adopts the winner's Entry.
            Entry existing = CACHE.putIfAbsent(url, fresh);
            e = existing != null ? existing : fresh;
            if (existing == null) {
                kickDownload(url, e);
            }
        }
        e.lastTouchMs = System.currentTimeMillis();
        // Callers get null during both LOADING and FAILED, so this method cannot tell a slow
        // download from a failed one.
        return e.state == State.READY ? e.resource : null;
    }

    /**
     * Returns the decoded image size, or {@code null} while loading/failed. Useful for aspect-ratio-
     * aware rendering.
     */
    public static int[] getSize(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        Entry e = CACHE.get(url);
        if (e == null || e.state != State.READY) {
            return null;
        }
        // A new array is built on each call, width first.
        return new int[]{e.width, e.height};
    }

    private static void kickDownload(final String url, final Entry entry) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null result covers a non-2xx status, an oversize body, a timeout or any
                    // exception.
                    byte[] data = downloadBytes(url);
                    if (data == null) {
                        entry.state = State.FAILED;
                        return;
                    }
                    final byte[] bytes = data;
                    class_310 mc = class_310.method_1551();
                    if (mc == null) {
                        entry.state = State.FAILED;
                        return;
                    }
                    // Decoding and texture registration run inside this posted task rather than on
                    // the worker thread, matching the class rule that uploads happen on the client
                    // thread.
                    mc.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                InputStream in = new ByteArrayInputStream(bytes);
                                class_1011 img = class_1011.method_4309(in);
                                in.close();
                                class_1043 tex = new class_1043(img);
                                class_1060 tm = class_310.method_1551().method_1531();
                                String key = "dyn_" + SEQ.incrementAndGet();
                                class_2960 rl = new class_2960("myfriends", key);
                                tm.method_4616(rl, tex);
                                // Width, height and resource are written before state; because
                                // state is volatile and written last, a reader that sees READY
                                // also sees these values.
                                entry.width = img.method_4307();
                                entry.height = img.method_4323();
                                entry.resource = rl;
                                entry.state = State.READY;
                            } catch (Throwable ignored) {
                                // A decode or registration failure, such as bytes that are not a
                                // readable image, leaves the entry FAILED for good.
                                entry.state = State.FAILED;
                            }
                        }
                    });
                } catch (Throwable ignored) {
                    entry.state = State.FAILED;
                }
            }
        }, "MyFriends-Image-DL");
        // The thread is a daemon, so a stalled download cannot keep the JVM alive at shutdown.
        t.setDaemon(true);
        t.start();
    }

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
            // Integer division keeps only the status class: 200 and 204 give 2 and pass, while 304
            // and 404 give 3 and 4 and return null.
            if (code / 100 != 2) {
                return null;
            }
            int len = conn.getContentLength();
            // getContentLength returns -1 when the length is unknown; that passes this check and
            // is bounded by the running total below.
            if (len > MAX_BYTES) {
                return null;
            }

            byte[] buf = new byte[8192];
            // Without a usable length, the buffer starts at 32 KiB and grows as needed.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(len > 0 ? len : 32768);
            InputStream in = conn.getInputStream();
            int total = 0;
            int n;
            while ((n = in.read(buf)) >= 0) {
                total += n;
                // This catches bodies that are larger than declared or that have no declared
                // length; for example, a body reaching 4,194,305 bytes is rejected on the read
                // that crosses the cap.
                if (total > MAX_BYTES) {
                    in.close();
                    return null;
                }
                baos.write(buf, 0, n);
            }
            in.close();
            return baos.toByteArray();
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (conn != null) {
                // Runs on every path, including the early returns and exceptions.
                conn.disconnect();
            }
        }
    }
}
