package com.telnemex.core.network.preflight.spi;

import com.telnemex.core.network.preflight.AuditResult;

/**
 * SPI управления транспортом: пейсинг, congestion-параметры, MTU, keepalive
 * и фазы аудита. Реализация в транспортном слое.
 */
public interface TransportControl {

    /** Включает/выключает пейсинг. */
    void setPaced(boolean paced);

    /** Зазор пейсинга, мс. */
    void setPacingGapMs(int gapMs);

    /** Порог slow-start. */
    void setSsthresh(int ssthresh);

    /** Коэффициент мультипликативного уменьшения CUBIC. */
    void setCubicBeta(double beta);

    /** Сбрасывает congestion-state с заданными cwnd/ssthresh. */
    void resetCongestionState(int cwnd, int ssthresh);

    /** Устанавливает MTU. */
    void setMtu(int mtu);

    /** Интервал keepalive, мс. */
    void setKeepaliveIntervalMs(int intervalMs);

    /** Применяет результат аудита. */
    void applyAuditResult(AuditResult result);

    /** Сливает буфер аудита. */
    void drainAuditBuffer(long budget);

    /** @return {@code true}, если идёт burst-аудит. */
    boolean inBurstPhase();

    /** Отправляет синтетический пакет. */
    void sendSynthetic(byte[] payload, int type, int flags);

    /** Включает/выключает фазу burst-аудита. */
    void setBurstPhase(boolean active);

    /** Сбрасывает счётчики burst-аудита. */
    void resetBurstCounters();

    /** Включает/выключает фазу MTU-проб. */
    void setMtuProbePhase(boolean active);

    /** Сбрасывает счётчики MTU-проб. */
    void resetMtuProbeCounters();
}
