package com.telnemex.core.network.preflight.adapter;

import com.telnemex.core.network.preflight.spi.PunchController;
import com.telnemex.core.network.world.HolePuncher;

import java.net.InetSocketAddress;

/**
 * Адаптер: отдаёт движку скора факт пробития НАТ как {@link PunchController}.
 * Связка — из {@code HolePuncher.PunchResult} либо напрямую с endpoint.
 */
public final class HolePunchController implements PunchController {

    /** Верифицированный peer endpoint, либо {@code null}. */
    private final InetSocketAddress verified;

    public HolePunchController(InetSocketAddress verifiedEndpoint) {
        this.verified = verifiedEndpoint;
    }

    /** Из {@code HolePuncher.PunchResult}: endpoint есть ⇔ связь пробита. */
    public static HolePunchController of(HolePuncher.PunchResult result) {
        // A null result gives a disconnected controller instead of throwing.
        return new HolePunchController(result != null ? result.peer : null);
    }

    @Override
    public InetSocketAddress verifiedEndpoint() {
        return verified;
    }

    @Override
    public boolean isConnected() {
        // Connectivity is only the presence of a verified endpoint; there is no separate flag.
        return verified != null;
    }
}
