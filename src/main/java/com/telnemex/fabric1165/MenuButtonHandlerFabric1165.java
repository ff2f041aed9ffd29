/*
 * After any screen of type class_442 or class_433 finishes initializing, appends a
 * PortalMenuButton1165Fabric to its button list. A press fetches or lazily creates the shared
 * PortalController through the mod and opens a PortalScreen1165Fabric on it.
 */
package com.telnemex.fabric1165;

import com.telnemex.core.portal.PortalController;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_310;
import net.minecraft.class_433;
import net.minecraft.class_442;

/**
 * Adds a portal button to the title screen and pause menu.
 */
public final class MenuButtonHandlerFabric1165 {

    private final MyFriendsFabricClient mod;

    public MenuButtonHandlerFabric1165(MyFriendsFabricClient mod) {
        this.mod = mod;
    }

    public void register() {
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (screen instanceof class_442) {
                int cx = screen.field_22789 / 2 - 100;
                // The offsets sum to height/4 + 160, so a 240-pixel-high screen gets y = 220; x
                // starts 100 pixels left of the horizontal center.
                int cy = screen.field_22790 / 4 + 48 + 72 + 12 + 20 + 8;
                Screens.getButtons(screen).add(
                    new PortalMenuButton1165Fabric(cx, cy, btn -> openPortal())
                );
            } else if (screen instanceof class_433) {
                int cx = screen.field_22789 / 2 - 100;
                // Clamped so short screens keep the button visible: height 100 gives 25 - 32 = -7,
                // which is raised to 4.
                int cy = Math.max(4, screen.field_22790 / 4 + 8 - 40);
                Screens.getButtons(screen).add(
                    new PortalMenuButton1165Fabric(cx, cy, btn -> openPortal())
                );
            }
        });
    }

    private void openPortal() {
        PortalController controller = mod.getOrCreatePortal();
        class_310.method_1551().method_1507(new PortalScreen1165Fabric(controller));
    }
}
