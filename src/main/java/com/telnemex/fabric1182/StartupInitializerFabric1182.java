/*
 * Waits on Fabric's end-of-client-tick event until the client and its method_1548 value are
 * non-null. It then starts, once, a daemon thread that calls getOrCreatePortal on the mod and
 * discards any Throwable.
 */
package com.telnemex.fabric1182;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;

public final class StartupInitializerFabric1182 {
   private final MyFriendsFabricClient mod;
   private volatile boolean launched;

   public StartupInitializerFabric1182(MyFriendsFabricClient mod) {
      this.mod = mod;
   }

   public void register() {
      ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) client -> {
         // launched is set before the thread starts, so later ticks return here and start-up runs
         // at most once. The listener itself stays registered.
         if (this.launched) return;
         class_310 mc = client != null ? client : class_310.method_1551();
         if (mc == null) return;
         // 等到会话可用
         if (mc.method_1548() == null) return;
         this.launched = true;
         Thread initThread = new Thread(new Runnable() {
            public void run() {
               try {
                  StartupInitializerFabric1182.this.mod.getOrCreatePortal();
               } catch (Throwable ignored) {
               }
            }
         }, "MyFriends-Startup-Init");
         initThread.setDaemon(true);
         initThread.start();
      });
   }
}
