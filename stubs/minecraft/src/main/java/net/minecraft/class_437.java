// Stand-in for Minecraft's Screen (intermediary class_437): a GUI screen with buttons, input and the Fabric after-render event.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.Event;

public class class_437 extends class_332 {
    public int field_22789;
    public int field_22790;
    protected class_310 client;
    protected final class_2585 title;
    private final List<class_4185> buttons = new ArrayList<>();
    private Event<ScreenEvents.AfterRender> afterRender;

    protected class_437(class_2585 title) { this.title = title; }

    /** Sets the screen up for a window size, as the game does when it shows the screen, then fires AFTER_INIT. */
    public void init(class_310 client, int width, int height) {
        this.client = client;
        this.field_22789 = width;
        this.field_22790 = height;
        buttons.clear();
        afterRender = ScreenEvents.newAfterRenderEvent();
        method_25426();
        ScreenEvents.AFTER_INIT.invoker().afterInit(client, this, width, height);
    }

    public List<class_4185> getButtons() { return buttons; }
    public Event<ScreenEvents.AfterRender> getAfterRenderEvent() { return afterRender; }

    protected void method_25426() {}

    public void method_25394(class_4587 pose, int mouseX, int mouseY, float delta) {
        for (class_4185 b : new ArrayList<>(buttons)) b.method_25394(pose, mouseX, mouseY, delta);
    }

    public void method_25393() {}

    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_4185 b : new ArrayList<>(buttons)) {
            if (b.method_25402(mouseX, mouseY, button)) return true;
        }
        return false;
    }

    /**
     * Release, drag and scroll reach no button here, whereas Minecraft's Screen forwards them to
     * its child elements.
     */
    public boolean method_25406(double mouseX, double mouseY, int button) { return false; }
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) { return false; }
    public boolean method_25401(double mouseX, double mouseY, double amount) { return false; }

    /**
     * Only Escape is handled; Minecraft's Screen also moves focus between elements with Tab.
     */
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && method_25422()) {
            method_25419();
            return true;
        }
        return false;
    }

    public boolean method_16803(int keyCode, int scanCode, int modifiers) { return false; }
    public boolean method_25400(char chr, int modifiers) { return false; }
    public void method_25419() { client.method_1507(null); }
    public boolean method_25422() { return true; }
    public boolean method_25421() { return true; }

    /** Draws text centred on x. */
    protected void drawCentered(class_4587 pose, String text, int x, int y, int color) {
        class_327 font = client.field_1772;
        font.method_1729(pose, text, x - font.method_1727(text) / 2f, y, color);
    }
}
