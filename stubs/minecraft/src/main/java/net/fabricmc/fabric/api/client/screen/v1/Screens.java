// Stand-in for Fabric API's Screens: access to a screen's buttons.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;
import net.minecraft.class_437;
import net.minecraft.class_4185;

public final class Screens {
    private Screens() {}

    public static List<class_4185> getButtons(class_437 screen) { return screen.getButtons(); }
}
