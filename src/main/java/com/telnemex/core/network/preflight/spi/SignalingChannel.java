package com.telnemex.core.network.preflight.spi;

import com.google.gson.JsonObject;

/**
 * SPI сигнального канала для preflight-сообщений.
 */
public interface SignalingChannel {

    /** Слушатель входящих preflight-сообщений. */
    interface Listener {
        /** @param type тип сообщения, payload — JSON-тело. */
        void onPreflightMessage(String type, JsonObject payload);
    }

    /** Отправляет preflight-сообщение заданного типа. */
    void send(String type, JsonObject payload);

    /** Подключает слушатель. */
    void addListener(Listener listener);
}
