package com.telnemex.core.network.preflight.spi;

/**
 * SPI источника снимка метрик. Реализация в транспортном слое.
 */
public interface MetricsProvider {
    /** @return текущий снимок метрик. */
    MetricsSource sample();
}
