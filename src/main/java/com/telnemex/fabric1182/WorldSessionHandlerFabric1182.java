/*
 * Static helpers around the client from class_310.method_1551() and its class_1132 server from
 * method_1576. They report the server's state, call method_3763 with a port from
 * class_3521.method_15302, and schedule a connection to a host and port on the client thread.
 * Methods that return a port use -1 when there is no server or the call fails.
 */
package com.telnemex.fabric1182;

import net.minecraft.class_1132;
import net.minecraft.class_1934;
import net.minecraft.class_310;
import net.minecraft.class_3521;
import net.minecraft.class_412;
import net.minecraft.class_639;
import net.minecraft.class_642;

/**
 * Minecraft 1.18.2 world session operations.
 */
final class WorldSessionHandlerFabric1182 {
   private WorldSessionHandlerFabric1182() {
   }

   static boolean isInSinglePlayer() {
      class_310 mc = class_310.method_1551();
      // The result is true only when field_1687 is non-null and method_1496 returns true.
      return mc.field_1687 != null && mc.method_1496();
   }

   static boolean isWorldOpenToLan() {
      class_1132 s = class_310.method_1551().method_1576();
      return s != null && s.method_3860();
   }

   static int openWorldToLan(boolean allowCheats) {
      class_1132 s = class_310.method_1551().method_1576();
      if (s == null) return -1;
      s.method_3864(false);
      // If method_3860 already reports true, the existing port from method_3756 is returned and no
      // new port is chosen.
      if (s.method_3860()) return s.method_3756();
      int port = class_3521.method_15302();
      boolean ok = s.method_3763(class_1934.field_9215, allowCheats, port);
      // -1 covers a false result from method_3763; the missing-server case returned -1 earlier.
      return ok ? port : -1;
   }

   static int getLanPort() {
      class_1132 s = class_310.method_1551().method_1576();
      return (s != null && s.method_3860()) ? s.method_3756() : -1;
   }

   static void closeWorldToLan() {
      // 未实现，忽略调用。
   }

   static void connectToServer(final String ip, final int port) {
      class_310 mc = class_310.method_1551();
      // The connection is built inside execute so it runs on the client's own thread. The address
      // text is ip + ":" + port.
      mc.execute(new Runnable() {
         public void run() {
            class_642 data = new class_642("MyFriends World", ip + ":" + port, false);
            class_639 addr = new class_639(ip, port);
            class_412.method_36877(mc.field_1755, mc, addr, data);
         }
      });
   }
}
