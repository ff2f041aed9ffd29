/*
 * Bundles the inputs of one preflight run in public final fields. The constructor sets each field
 * once, with no validation or defaults. PreflightAudition.run returns a PREFLIGHT_DISABLED
 * fallback when the request is null or preflightEnabled is false.
 */
package com.telnemex.core.network.preflight;

import com.telnemex.core.network.preflight.spi.CacheStore;
import com.telnemex.core.network.preflight.spi.MetricsSource;
import com.telnemex.core.network.preflight.spi.PunchController;
import com.telnemex.core.network.preflight.spi.SignalingChannel;
import com.telnemex.core.network.preflight.spi.TransportControl;

/**
 * Входные данные одного запуска preflight.
 */
public final class PreflightRequest {
    public final String sessionId;
    public final boolean host;

    public final MetricsSource metrics;
    public final TransportControl transport;
    public final SignalingChannel signaling;  // для сигналов PREFLIGHT_*
    public final CacheStore cache;
    /**
     * Supplies the verified endpoint; the host responder uses the same controller type to decide
     * where reverse traffic may go.
     */
    public final PunchController punch;

    /**
     * Carries the flag named by PreflightConfig.FLAG_PREFLIGHT_ENABLED, whose default there is
     * false.
     */
    public final boolean preflightEnabled;  // значение флага preflightEnabled

    public PreflightRequest(String sessionId, boolean host, MetricsSource metrics,
                            TransportControl transport, SignalingChannel signaling,
                            CacheStore cache, PunchController punch,
                            boolean preflightEnabled) {
        this.sessionId = sessionId;
        this.host = host;
        this.metrics = metrics;
        this.transport = transport;
        this.signaling = signaling;
        this.cache = cache;
        this.punch = punch;
        this.preflightEnabled = preflightEnabled;
    }
}
