package com.telnemex.fabric1165;

import com.telnemex.core.portal.PortalController;
import com.telnemex.core.push.PushNotificationManager;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_310;
import net.minecraft.class_4587;

/**
 * Ticks the portal controller and renders push notifications.
 *
 * <p>Push notifications are drawn in the HUD pass ({@link HudRenderCallback})
 * and after rendering of every screen except the portal screen
 * ({@link ScreenEvents#afterRender}).
 */
public final class OverlayRendererFabric1165 {

    /** Minecraft tick is 50ms (20tps). We use this constant for push TTL deltas. */
    private static final int MC_TICK_MS = 50;

    private final MyFriendsFabricClient mod;
    private final UiCanvasFabric1165 canvas = new UiCanvasFabric1165();

    public OverlayRendererFabric1165(MyFriendsFabricClient mod) {
        this.mod = mod;
    }

    public void register() {
        // Tick the portal once its instance exists, unless the portal
        // screen is open.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            PortalController controller = mod.getPortalIfInitialized();
            if (controller == null) return;
            if (KeybindManagerFabric1165.isPortalScreenActive()) return;
            // Always passes a fixed 50 ms per tick, not measured elapsed time.
            controller.update(MC_TICK_MS);
        });

        // 1) HUD pass, skipped while the portal screen is open.
        HudRenderCallback.EVENT.register((matrices, tickDelta) -> {
            class_310 mc = class_310.method_1551();
            if (mc == null) return;
            // The HUD pass draws nothing while the portal screen is open.
            if (mc.field_1755 instanceof PortalScreen1165Fabric) return;
            renderPushes(mc, matrices);
        });

        // 2) Draw pushes after every other screen has rendered.
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            // The portal screen gets no afterRender hook, so pushes are never drawn over it.
            if (screen instanceof PortalScreen1165Fabric) return;
            // A hook is registered on each screen instance at init, so every other screen draws
            // pushes after its own rendering.
            ScreenEvents.afterRender(screen).register(
                (s, ms, mx, my, td) -> renderPushes(client, ms)
            );
        });
    }

    private void renderPushes(class_310 mc, class_4587 matrixStack) {
        PortalController controller = mod.getPortalIfInitialized();
        // Nothing is drawn before a controller exists or after closePortal.
        if (controller == null) return;
        PushNotificationManager pushMgr = controller.getPushManager();
        if (pushMgr == null || !pushMgr.isEnabled()) return;

        // Refresh canvas with the current screen size and matrix stack frame.
        canvas.setScreenSize(mc.method_22683().method_4486(), mc.method_22683().method_4502());
        canvas.setMatrixStack(matrixStack);
        canvas.beginFrame();
        try {
            pushMgr.render(canvas, canvas.screenWidth());
        } finally {
            canvas.endFrame();
        }
    }
}
