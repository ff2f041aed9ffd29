// Stand-in for Fabric API's HudRenderCallback: fired each frame while in a world, after the HUD.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_4587;

public interface HudRenderCallback {
    Event<HudRenderCallback> EVENT = new Event<>(listeners -> (matrices, tickDelta) -> {
        for (HudRenderCallback l : listeners) l.onHudRender(matrices, tickDelta);
    });

    void onHudRender(class_4587 matrices, float tickDelta);
}
