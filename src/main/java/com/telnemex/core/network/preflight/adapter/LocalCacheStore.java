package com.telnemex.core.network.preflight.adapter;

import com.telnemex.core.cache.LocalCache;
import com.telnemex.core.network.preflight.spi.CacheStore;

/**
 * Адаптер: вяжет движковый {@link CacheStore} к {@link LocalCache}.
 * Движок знает только отпечаток сети и сырое JSON-значение.
 */
public final class LocalCacheStore implements CacheStore {

    private final LocalCache cache;

    public LocalCacheStore(LocalCache cache) {
        this.cache = cache;
    }

    @Override
    public String get(String networkFingerprint) {
        // With a null cache every lookup misses and every put is dropped, so the engine runs
        // without persistence.
        return cache != null ? cache.getPreflightWin(networkFingerprint) : null;
    }

    @Override
    public void put(String networkFingerprint, String json) {
        if (cache != null) cache.putPreflightWin(networkFingerprint, json);
    }
}
