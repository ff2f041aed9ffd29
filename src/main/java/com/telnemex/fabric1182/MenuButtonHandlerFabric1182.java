package com.telnemex.fabric1182;

import com.telnemex.core.portal.PortalController;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_310;
import net.minecraft.class_433;
import net.minecraft.class_442;

/**
 * Adds the portal button to the title screen and the pause menu (Fabric 1.18.2).
 */
public final class MenuButtonHandlerFabric1182 {

    private final MyFriendsFabricClient mod;

    public MenuButtonHandlerFabric1182(MyFriendsFabricClient mod) {
        this.mod = mod;
    }

    public void register() {
        ScreenEvents.AFTER_INIT.register((ScreenEvents.AfterInit) (client, screen, scaledWidth, scaledHeight) -> {
            if (screen instanceof class_442) {
                final int cx = screen.field_22789 / 2 - 100;
                // Below the title screen's bottom button row.
                final int cy = screen.field_22790 / 4 + 48 + 72 + 12 + 20 + 8;
                Screens.getButtons(screen).add(new PortalMenuButton1182Fabric(cx, cy, btn -> openPortal()));
                return;
            }
            if (screen instanceof class_433) {
                final int cx = screen.field_22789 / 2 - 100;
                // Above the pause menu's buttons, clamped to the top of the screen.
                final int cy = Math.max(4, screen.field_22790 / 4 + 8 - 40);
                Screens.getButtons(screen).add(new PortalMenuButton1182Fabric(cx, cy, btn -> openPortal()));
            }
        });
    }

    /**
     * Both menu buttons share one controller, which is created on the first click if none exists
     * yet.
     */
    private void openPortal() {
        PortalController controller = mod.getOrCreatePortal();
        class_310.method_1551().method_1507(new PortalScreen1182Fabric(controller));
    }
}
