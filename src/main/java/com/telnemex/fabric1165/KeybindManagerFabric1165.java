package com.telnemex.fabric1165;

import com.telnemex.core.portal.PortalController;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

/**
 * Registers the portal keybinding and opens a {@link PortalScreen1165Fabric}
 * when it is pressed.
 */
public final class KeybindManagerFabric1165 {

    private static final String KEY_CATEGORY = "key.categories.myfriends";

    private static class_304 portalKey;

    private final MyFriendsFabricClient mod;

    public KeybindManagerFabric1165(MyFriendsFabricClient mod) {
        this.mod = mod;
    }

    public void register() {
        portalKey = new class_304(
            "key.myfriends.portal",
            class_3675.class_307.field_1668,
            96,  // tilde/backtick key opens portal by default
            KEY_CATEGORY
        );
        KeyBindingHelper.registerKeyBinding(portalKey);

        // Runs at the end of every client tick.
        ClientTickEvents.END_CLIENT_TICK.register((client) -> {
            if (portalKey == null) return;
            // Each continue returns to method_1436, so the loop ends only when it returns false.
            // While field_1755 is non-null, presses open nothing.
            while (portalKey.method_1436()) {
                if (client.field_1755 != null) {
                    continue;
                }
                // The portal opens whatever its initialization state.
                PortalController controller = mod.getOrCreatePortal();
                client.method_1507(new PortalScreen1165Fabric(controller));
            }
        });
    }

    /** Check whether the portal screen is currently open. */
    static boolean isPortalScreenActive() {
        class_310 mc = class_310.method_1551();
        if (mc == null) return false;
        return mc.field_1755 instanceof PortalScreen1165Fabric;
    }
}
