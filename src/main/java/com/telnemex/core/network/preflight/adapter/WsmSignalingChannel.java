package com.telnemex.core.network.preflight.adapter;

import com.google.gson.JsonObject;
import com.telnemex.core.network.preflight.spi.SignalingChannel;
import com.telnemex.core.network.world.SignalingClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Адаптер: связывает движковый {@link SignalingChannel} с signaling-клиентом ({@link SignalingClient}).
 * <p>
 * Исходящее {@code send(type, payload)}: кладёт {@code type} (и {@code sessionId}, если его нет) в JSON
 * и шлёт через {@code SignalingClient.send}.
 * Входящее: фильтрует PREFLIGHT_* и диспатчит {@link Listener}'ам (исключения слушателей глушатся).
 * Остальные сигнальные сообщения тут игнорируются.
 */
public final class WsmSignalingChannel implements SignalingChannel {

    private static final String PREFLIGHT_PREFIX = "PREFLIGHT_";

    private final SignalingClient sig;
    private final String sessionId;
    /**
     * Copy-on-write lets listeners be added from other threads while dispatch iterates over a
     * snapshot, with no ConcurrentModificationException.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public WsmSignalingChannel(SignalingClient sig, String sessionId) {
        this.sig = sig;
        this.sessionId = sessionId;
        if (sig != null) {
            // Each instance registers its own payload listener on the client when it is built.
            sig.addListener(new SignalingClient.PayloadListener() {
                @Override public void onPayload(JsonObject p) { dispatch(p); }
                @Override public void onConnected() { }
                @Override public void onDisconnected(String reason) { }
            });
        }
    }

    private void dispatch(JsonObject p) {
        if (p == null) return;
        // A missing type becomes an empty string, which fails the prefix check.
        String type = p.has("type") ? p.get("type").getAsString() : "";
        if (type == null || !type.startsWith(PREFLIGHT_PREFIX)) return;
        for (Listener l : listeners) {
            // Only RuntimeException is swallowed, so one listener failing does not stop the
            // others. Errors still propagate.
            try { l.onPreflightMessage(type, p); }
            catch (RuntimeException ignored) { /* fail-open: кривой слушатель не рушит остальных */ }
        }
    }

    @Override
    public void send(String type, JsonObject payload) {
        // With no client or no type, the message is dropped silently.
        if (sig == null || type == null) return;
        // A caller's payload is modified in place: type and sessionId are added to that same
        // object.
        JsonObject o = payload != null ? payload : new JsonObject();
        o.addProperty("type", type);
        // type is always overwritten, but a sessionId already in the payload is kept.
        if (sessionId != null && !o.has("sessionId")) o.addProperty("sessionId", sessionId);
        sig.send(o);
    }

    @Override
    public void addListener(Listener l) {
        if (l != null) listeners.add(l);
    }
}
