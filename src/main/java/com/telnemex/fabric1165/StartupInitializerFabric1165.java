/*
 * Starts portal creation on a background daemon thread at the end of the first client tick in
 * which method_1548 returns non-null. The volatile launched flag is set before the thread starts,
 * so later ticks return at once and this code requests getOrCreatePortal at most once. Nothing
 * happens until register installs the tick callback.
 */
package com.telnemex.fabric1165;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;

/**
 * MC startup 直後に portal の初期化を background で起動する。
 *
 * <p>実装は {@link ClientTickEvents#END_CLIENT_TICK} で最初の tick を捕まえて background thread を
 * 1 回だけ起動する。
 */
public final class StartupInitializerFabric1165 {

    private final MyFriendsFabricClient mod;
    private volatile boolean launched;

    public StartupInitializerFabric1165(MyFriendsFabricClient mod) {
        this.mod = mod;
    }

    public void register() {
        ClientTickEvents.END_CLIENT_TICK.register(new ClientTickEvents.EndTick() {
            @Override
            public void onEndTick(class_310 client) {
                if (launched) return;
                class_310 mc = client != null ? client : class_310.method_1551();
                if (mc == null) return;
                if (mc.method_1548() == null) return;  // セッションがまだ無い
                // launched is set only after every check passes, so ticks that find no client or
                // no session try again on the next tick.
                launched = true;
                Thread initThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mod.getOrCreatePortal();
                        } catch (Throwable ignored) {
                            // startup では失敗を握り潰す。
                        }
                    }
                }, "MyFriends-Startup-Init");
                // Because it is a daemon, the thread does not keep the JVM alive if initialization
                // is still running at shutdown.
                initThread.setDaemon(true);
                initThread.start();
            }
        });
    }
}
