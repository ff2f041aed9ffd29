package com.telnemex.core.network.preflight.spi;

/**
 * SPI хранилища строковых записей по ключу.
 */
public interface CacheStore {

    /** @return сохранённая строка для ключа. */
    String get(String methodologyKey);

    /** Записывает строку для ключа (или перезаписывает). */
    void put(String methodologyKey, String json);
}
