package com.telnemex.core.portal;

import com.telnemex.core.bridge.UiCanvas;
import com.telnemex.core.network.HttpClient;
import com.telnemex.protocol.dto.BackgroundItem;
import com.telnemex.protocol.dto.BackgroundListResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Ротация фоновых изображений меню портала.
 *
 * Контракт:
 *   - каждые REFRESH_INTERVAL_MS перезапрашивает список (/v1/backgrounds/list);
 *   - показывает текущий фон; каждые rotateSeconds сек плавно переходит к следующему готовому;
 *   - rotate / fade / refresh считаются в одном месте — update(int tickMs).
 */
public class BackgroundRotator {

    /**
     * Five minutes (300000 ms). The refresh timer in update() counts up even while the list is
     * empty, so an empty or failed list is re-requested on this period.
     */
    private static final int REFRESH_INTERVAL_MS = 5 * 60 * 1000;
    /**
     * The server's rotateSeconds is raised to this floor in applyList; for example, 2 becomes 5.
     */
    private static final int MIN_ROTATE_SECONDS = 5;
    private static final int FADE_DURATION_MS = 1200;

    private final HttpClient httpClient;

    /** Защищено этим же объектом (synchronized). */
    private volatile List<BackgroundItem> items = Collections.emptyList();
    private volatile int rotateSeconds = 30;
    private int currentIdx = -1;
    private int nextIdx = -1;
    private int elapsedMs = 0;
    private int fadeMs = 0;
    private int refreshAccumMs = 0;

    private volatile boolean refreshInFlight = false;
    private volatile UiCanvas lastRenderedCanvas;

    public BackgroundRotator(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /** Запускает фоновую загрузку списка. Можно вызывать повторно. */
    public void start() {
        refreshAsync();
    }

    private void refreshAsync() {
        // Keeps repeated start() calls and the periodic refresh from stacking fetch threads while
        // one is still running.
        if (refreshInFlight) return;
        refreshInFlight = true;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BackgroundListResponse resp = httpClient.get("/v1/backgrounds/list",
                            BackgroundListResponse.class);
                    if (resp != null) applyList(resp);
                } catch (IOException e) {
                    // не фатально: просто остаёмся на прошлом списке / пустом.
                } catch (Throwable e) {
                    // любые прочие ошибки тоже не должны ронять поток загрузки.
                } finally {
                    // Cleared on every outcome, including errors, so the next refresh is not
                    // blocked.
                    refreshInFlight = false;
                }
            }
        }, "MyFriends-BgRotator-Fetch");
        // Daemon, so a hanging request does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Runs on the fetch thread. Holding the lock means update() and render() never see the new
     * list paired with stale indexes.
     */
    private synchronized void applyList(BackgroundListResponse resp) {
        int sec = resp.getRotateSeconds();
        rotateSeconds = sec < MIN_ROTATE_SECONDS ? MIN_ROTATE_SECONDS : sec;

        List<BackgroundItem> newItems = resp.getItems();
        if (newItems == null) newItems = new ArrayList<BackgroundItem>();

        // Резолвим URL через HttpClient, пропуская элементы без картинки.
        List<BackgroundItem> resolved = new ArrayList<BackgroundItem>(newItems.size());
        for (BackgroundItem it : newItems) {
            if (it == null) continue;
            String url = it.getImageUrl();
            if (url == null || url.isEmpty()) continue;
            // Builds a copy rather than changing the server's item. The image URL is replaced with
            // the resolved one, and the id and updatedAt are kept.
            BackgroundItem copy = new BackgroundItem(it.getId(),
                    httpClient.resolveUrl(url), it.getUpdatedAt());
            resolved.add(copy);
        }
        // The list is replaced as a whole and never changed afterwards, so the snapshots taken in
        // render() stay consistent.
        items = resolved;

        if (resolved.isEmpty()) {
            currentIdx = -1;
            nextIdx = -1;
            fadeMs = 0;
            elapsedMs = 0; // при пустом списке сбрасываем и rotate-таймер
            return;
        }

        // Текущий индекс — гарантированно живой (или первый, если он вышел за границы).
        if (currentIdx < 0 || currentIdx >= resolved.size()) {
            currentIdx = 0;
            nextIdx = -1;
            fadeMs = 0;
            elapsedMs = 0;
        } else if (nextIdx >= resolved.size()) {
            // nextIdx из старого списка мог стать out-of-bounds — сбрасываем переход.
            nextIdx = -1;
            fadeMs = 0;
        }
    }

    /** Тикает ротацию и периодический refresh. */
    public synchronized void update(int tickMs) {
        // Refresh is counted before the empty check below, so it keeps running when there is
        // nothing to show.
        refreshAccumMs += tickMs;
        if (refreshAccumMs >= REFRESH_INTERVAL_MS) {
            refreshAccumMs = 0;
            refreshAsync();
        }

        if (items.isEmpty() || currentIdx < 0) return;

        if (fadeMs > 0) {
            fadeMs -= tickMs;
            if (fadeMs <= 0) {
                // The list may have shrunk during the fade. In that case the current background
                // stays.
                if (nextIdx >= 0 && nextIdx < items.size()) {
                    currentIdx = nextIdx;
                }
                nextIdx = -1;
                fadeMs = 0;
                // The rotate interval is counted from the end of the fade, not from its start.
                elapsedMs = 0;
            }
            return;
        }

        elapsedMs += tickMs;
        // With one item there is nothing to rotate to, so elapsedMs just keeps growing.
        if (elapsedMs >= rotateSeconds * 1000 && items.size() > 1) {
            // Переход стартует только на уже загруженный фон.
            int candidate = findNextReadyIndex();
            if (candidate >= 0 && candidate != currentIdx) {
                nextIdx = candidate;
                fadeMs = FADE_DURATION_MS;
            } else {
                // Ни одного готового фона нет: повторная проверка через 500 мс,
                // а не на каждом тике.
                elapsedMs = rotateSeconds * 1000 - 500;
            }
        }
    }

    /**
     * Возвращает index ближайшего следующего фона, у которого imageUrl
     * уже загружен (canvas.isImageReady). Иначе (ни одного готового) — -1.
     */
    private int findNextReadyIndex() {
        // Starts at i = 1, so the result is never currentIdx itself. For example, with n = 4 and
        // currentIdx = 3, indexes 0, 1 and 2 are checked.
        if (items.isEmpty() || currentIdx < 0) return -1;
        int n = items.size();
        for (int i = 1; i < n; i++) {
            int idx = (currentIdx + i) % n;
            BackgroundItem it = items.get(idx);
            if (it == null || it.getImageUrl() == null) continue;
            // Readiness is known only through the last canvas passed to render(). Until render has
            // run, this returns -1 and rotation waits.
            if (lastRenderedCanvas != null && lastRenderedCanvas.isImageReady(it.getImageUrl())) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Рисует текущий (и во время fade — следующий) фон. До загрузки текущего
     * вызывает canvas.prefetchImage(url) и ничего не рисует.
     * Если canvas == null — no-op.
     */
    public void render(UiCanvas canvas) {
        if (canvas == null) return;
        lastRenderedCanvas = canvas;
        List<BackgroundItem> snapshot;
        int curIdx;
        int nxtIdx;
        int fade;
        // State is copied under the lock so canvas calls below run without holding it.
        synchronized (this) {
            if (items.isEmpty() || currentIdx < 0) return;
            snapshot = items;
            curIdx = currentIdx;
            nxtIdx = nextIdx;
            fade = fadeMs;
        }

        int sw = canvas.screenWidth();
        int sh = canvas.screenHeight();
        if (sw <= 0 || sh <= 0) return;

        BackgroundItem cur = safeGet(snapshot, curIdx);
        if (cur == null) return;

        // Nothing is drawn until the current image is ready, which avoids a blank frame under a
        // partial fade.
        if (!canvas.isImageReady(cur.getImageUrl())) {
            canvas.prefetchImage(cur.getImageUrl());
            // Заодно прогреваем соседей.
            prefetchLookahead(canvas, snapshot, curIdx);
            return;
        }
        canvas.drawImageCoverAlpha(cur.getImageUrl(), 0, 0, sw, sh, 1.0f);

        if (fade > 0 && nxtIdx >= 0) {
            BackgroundItem next = safeGet(snapshot, nxtIdx);
            if (next != null && canvas.isImageReady(next.getImageUrl())) {
                // Alpha goes from 0 to 1 as fadeMs counts down. For example, fade 1200 gives 0,
                // and fade 300 gives 0.75.
                float a = 1.0f - ((float) fade / (float) FADE_DURATION_MS);
                if (a < 0f) a = 0f; else if (a > 1f) a = 1f;
                canvas.drawImageCoverAlpha(next.getImageUrl(), 0, 0, sw, sh, a);
            }
        }
        // Prefetch на +1, +2 шага, чтобы следующие фоны были готовы к смене.
        prefetchLookahead(canvas, snapshot, curIdx);
    }

    /** Прогревает canvas.prefetchImage фонам на +1, +2 шага от curIdx. */
    private void prefetchLookahead(UiCanvas canvas, List<BackgroundItem> list, int curIdx) {
        if (list.size() < 2) return;
        int n = list.size();
        // The i < n check stops the loop from wrapping back to curIdx. For example, with n = 2 and
        // curIdx = 1, only index 0 is prefetched.
        for (int i = 1; i <= 2 && i < n; i++) {
            BackgroundItem it = safeGet(list, (curIdx + i) % n);
            if (it == null || it.getImageUrl() == null) continue;
            canvas.prefetchImage(it.getImageUrl());
        }
    }

    /** Безопасный доступ к элементу по индексу. */
    private static BackgroundItem safeGet(List<BackgroundItem> list, int idx) {
        if (list == null || idx < 0 || idx >= list.size()) return null;
        return list.get(idx);
    }

    /** True, если список с хоть одним фоном пришёл с сервера. */
    public synchronized boolean hasBackgrounds() {
        return !items.isEmpty();
    }

    /** Текущее значение rotateSeconds (после последнего refresh). */
    public synchronized int getRotateSeconds() {
        return rotateSeconds;
    }

    /** Сколько элементов сейчас в списке (после refresh). 0 — пусто. */
    public synchronized int getItemCount() {
        return items.size();
    }

    /** True, если текущий фон уже загружен (isImageReady) на последнем canvas. */
    public boolean isBackgroundVisible() {
        UiCanvas canvas = lastRenderedCanvas;
        List<BackgroundItem> snapshot;
        int curIdx;
        synchronized (this) {
            if (items.isEmpty() || currentIdx < 0) return false;
            snapshot = items;
            curIdx = currentIdx;
        }
        // Without a rendered canvas there is no way to check readiness.
        if (canvas == null) return false; // canvas ещё ни разу не приходил
        BackgroundItem cur = safeGet(snapshot, curIdx);
        return cur != null && cur.getImageUrl() != null
                && canvas.isImageReady(cur.getImageUrl());
    }
}
