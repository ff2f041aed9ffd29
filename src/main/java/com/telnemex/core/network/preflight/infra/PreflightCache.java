package com.telnemex.core.network.preflight.infra;

import com.telnemex.core.network.preflight.spi.CacheStore;

/**
 * Recommendation cache facade over a {@link CacheStore}.
 *
 * <p>This is a thin, rule-free wrapper: the store owns the actual storage.
 * This class only centralizes keying by {@link NetworkFingerprint}.
 */
public final class PreflightCache {

    private final CacheStore store;

    public PreflightCache(CacheStore store) { this.store = store; }

    /** Raw cached recommendation for a network, or null. */
    public String getRaw(NetworkFingerprint fp) {
        // A null store or fingerprint reads as a cache miss instead of throwing.
        return store == null || fp == null ? null : store.get(fp.key());
    }

    /** Update the recommendation for a network. */
    public void putRaw(NetworkFingerprint fp, String value) {
        // Writes with no store or no fingerprint are silently dropped.
        if (store != null && fp != null) store.put(fp.key(), value);
    }
}
