package com.telnemex.core.network.preflight.spi;

import java.net.InetSocketAddress;

/**
 * SPI контроллера hole-punch.
 */
public interface PunchController {
    /** @return верифицированный UDP-эндпоинт. */
    InetSocketAddress verifiedEndpoint();

    /** @return {@code true}, если соединение установлено. */
    boolean isConnected();
}
