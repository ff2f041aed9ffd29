package com.telnemex.core.network.preflight.spi;

/**
 * Источник метрик для скоринга и аудита.
 */
public interface MetricsSource {

    /**
     * Loss is in parts per million, so 70230 means about 7% of packets lost.
     */
    int lossPpm();
    int srttMs();
    int jitterMs();
    int cwnd();
    long reverseBytes();
    boolean hadReverseTraffic();
    long burstAckCount();
    long burstSendCount();
    long burstRetransmitCount();

    /** Счётчики фазы MTU-проб. */
    long mtuProbeSendCount();
    long mtuProbeAckCount();

    /** Вариация SRTT, мс². */
    double srttEwmaVarianceMs2();
    /** Число сэмплов стабильности. */
    int stabilitySampleCount();
}
