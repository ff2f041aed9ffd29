/*
 * Registers the portal key binding and, at the end of each client tick, opens a new
 * PortalScreen1182Fabric for each queued press while no screen is open. isPortalScreenActive lets
 * OverlayRendererFabric1182 skip portal updates while that screen is showing.
 */
package com.telnemex.fabric1182;

import com.telnemex.core.portal.PortalController;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

/**
 * Handles registration and polling of the MyFriends portal keybind (Fabric 1.18.2).
 */
public final class KeybindManagerFabric1182 {

    private static final String KEY_CATEGORY = "key.categories.myfriends";

    /**
     * The binding is static because the tick listener and isPortalScreenActive both read it; it
     * stays null until register runs.
     */
    private static class_304 portalKey;
    private final MyFriendsFabricClient mod;

    public KeybindManagerFabric1182(MyFriendsFabricClient mod) {
        this.mod = mod;
    }

    public void register() {
        portalKey = new class_304("key.myfriends.portal", class_3675.class_307.field_1668, 96, KEY_CATEGORY);
        KeyBindingHelper.registerKeyBinding(portalKey);
        ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) client -> {
            if (portalKey == null) return;
            // The loop calls method_1436 until it returns false, so every queued press is
            // consumed, including those skipped by the continue below.
            while (portalKey.method_1436()) {
                if (client.field_1755 != null) {
                    // Ignore toggle while some Screen is open (including our portal Screen).
                    continue;
                }
                // getOrCreatePortal builds the controller on first use, so the first open also
                // starts its asynchronous initialization.
                PortalController controller = mod.getOrCreatePortal();
                client.method_1507(new PortalScreen1182Fabric(controller));
            }
        });
    }

    static boolean isPortalScreenActive() {
        class_310 mc = class_310.method_1551();
        return mc != null && mc.field_1755 instanceof PortalScreen1182Fabric;
    }
}
