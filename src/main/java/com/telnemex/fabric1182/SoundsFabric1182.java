/*
 * Creates the push sound event under the myfriends namespace, registers it once and keeps the
 * registered instance in PUSH.
 */
package com.telnemex.fabric1182;

import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3414;

/**
 * Register all MyFriends sounds.
 */
public final class SoundsFabric1182 {
   public static final class_2960 PUSH_ID = new class_2960("myfriends", "push");

   public static class_3414 PUSH;

   private SoundsFabric1182() {
   }

   public static void register() {
      // PUSH stays null until the first call, so repeated calls do not register twice.
      if (PUSH != null) return; // already registered
      PUSH = (class_3414) class_2378.method_10230(
              class_2378.field_11156,
              PUSH_ID,
              new class_3414(PUSH_ID)
      );
   }
}
