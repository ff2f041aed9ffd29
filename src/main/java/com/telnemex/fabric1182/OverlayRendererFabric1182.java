/*
 * Keeps the portal controller running and draws its push notifications everywhere except the
 * portal screen. A tick listener calls update with a fixed 50 ms step, a HUD callback draws pushes
 * during play, and a hook added after each screen renders draws them over other screens. All three
 * do nothing until getPortalIfInitialized returns a controller, and none of them act while
 * PortalScreen1182Fabric is the current screen. One canvas is reused for every draw, so its size
 * and matrix stack are set again before each frame.
 */
package com.telnemex.fabric1182;

import com.telnemex.core.portal.PortalController;
import com.telnemex.core.push.PushNotificationManager;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_310;
import net.minecraft.class_4587;

/**
 * Drives the portal in-game: updates it on END_CLIENT_TICK and draws push notifications
 * per frame (Fabric 1.18.2).
 */
public final class OverlayRendererFabric1182 {

    /**
     * One tick is 50 ms at the standard 20 ticks per second, so each call advances the portal by
     * this fixed amount whatever real time has passed.
     */
    private static final int MC_TICK_MS = 50;

    private final MyFriendsFabricClient mod;
    private final UiCanvasFabric1182 canvas = new UiCanvasFabric1182();

    public OverlayRendererFabric1182(MyFriendsFabricClient mod) {
        this.mod = mod;
    }

    public void register() {
        // Advance the portal once per client tick while the portal screen is not open
        ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) client -> {
            PortalController controller = mod.getPortalIfInitialized();
            if (controller == null) return;

            if (KeybindManagerFabric1182.isPortalScreenActive()) {
                return;
            }

            controller.update(MC_TICK_MS);
        });

        // Render push notifications on the HUD.
        HudRenderCallback.EVENT.register((HudRenderCallback) (pose, tickDelta) -> {
            class_310 mc = class_310.method_1551();
            if (mc == null) return;
            if (mc.field_1755 instanceof PortalScreen1182Fabric) {
                return;
            }
            renderPushes(mc, pose);
        });

        // Also render pushes on top of other UI screens while not in portal.
        ScreenEvents.AFTER_INIT.register((ScreenEvents.AfterInit) (client, screen, scaledWidth, scaledHeight) -> {
            if (screen instanceof PortalScreen1182Fabric) {
                return;
            }
            // The hook is registered on the screen instance that was just initialized, so it is
            // tied to that screen object.
            ScreenEvents.afterRender(screen).register((ScreenEvents.AfterRender) (s, pose, mx, my, td) ->
                    renderPushes(client, pose));
        });
    }

    private void renderPushes(class_310 mc, class_4587 pose) {
        PortalController controller = mod.getPortalIfInitialized();
        if (controller == null) return;

        PushNotificationManager pushMgr = controller.getPushManager();
        // A controller with no push manager, or with pushes disabled, draws nothing.
        if (pushMgr == null || !pushMgr.isEnabled()) return;

        canvas.setScreenSize(mc.method_22683().method_4486(), mc.method_22683().method_4502());
        canvas.setMatrixStack(pose);
        // endFrame sits in finally, so the frame is closed even if pushMgr.render throws.
        canvas.beginFrame();
        try {
            pushMgr.render(canvas, canvas.screenWidth());
        } finally {
            canvas.endFrame();
        }
    }
}
