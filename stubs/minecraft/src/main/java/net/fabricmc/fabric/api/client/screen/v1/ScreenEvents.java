// Stand-in for Fabric API's ScreenEvents: after-init (global) and after-render (per screen, reset at each init).
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_4587;

public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = new Event<>(listeners -> (client, screen, w, h) -> {
        for (AfterInit l : listeners) l.afterInit(client, screen, w, h);
    });

    private ScreenEvents() {}

    public static Event<AfterRender> afterRender(class_437 screen) { return screen.getAfterRenderEvent(); }

    /**
     * Not part of Fabric API's public ScreenEvents, which builds each screen's events itself.
     */
    public static Event<AfterRender> newAfterRenderEvent() {
        return new Event<>(listeners -> (screen, matrices, mouseX, mouseY, tickDelta) -> {
            for (AfterRender l : listeners) l.afterRender(screen, matrices, mouseX, mouseY, tickDelta);
        });
    }

    public interface AfterInit {
        void afterInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
    }

    public interface AfterRender {
        void afterRender(class_437 screen, class_4587 matrices, int mouseX, int mouseY, float tickDelta);
    }
}
