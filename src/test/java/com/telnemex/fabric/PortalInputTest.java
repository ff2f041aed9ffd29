/*
 * For each adapter, loads that adapter's bridge and portal screen through the mod class loader and
 * opens the screen on the game thread. The screen's controller is an anonymous subclass that
 * records every event. A click, a key and a typed character are then sent as window input. The
 * test checks the five recorded events and that window coordinates are halved into logical ones.
 */
package com.telnemex.fabric;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.telnemex.core.bridge.InputEvent;
import com.telnemex.core.bridge.PlatformBridge;
import com.telnemex.core.portal.PortalController;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_437;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A key and a click on the portal screen reach PortalController.handleInput, with the window
 * position mapped to the portal's logical coordinates.
 */
class PortalInputTest {

    @TempDir
    Path gameDir;

    @ParameterizedTest
    @ValueSource(strings = {"1165", "1182"})
    void keyAndClickReachTheController(String adapter) throws Exception {
        StandInGame game = StandInGame.start(adapter, gameDir);
        try {
            // The adapter classes live in the mod jar, so they are reached only through the mod
            // class loader and built reflectively.
            ClassLoader mod = FabricLoader.getInstance().getModClassLoader();
            PlatformBridge bridge = (PlatformBridge) mod.loadClass("com.telnemex.fabric" + adapter + ".PlatformBridgeFabric" + adapter)
                .getDeclaredConstructor().newInstance();
            List<InputEvent> seen = new CopyOnWriteArrayList<>();
            // handleInput is overridden to record each event and report it as handled, so nothing
            // past the controller runs.
            PortalController controller = new PortalController(bridge, "http://localhost:9") {
                @Override
                public boolean handleInput(InputEvent event) {
                    seen.add(event);
                    return true;
                }
            };
            class_437 screen = (class_437) mod.loadClass("com.telnemex.fabric" + adapter + ".PortalScreen" + adapter + "Fabric")
                .getDeclaredConstructor(PortalController.class).newInstance(controller);
            // The screen is set through run, so it is installed on the game thread.
            game.run(() -> game.client().method_1507(screen));
            game.frame();

            // 1920x1080 window, GUI scale 4, portal scale 2: window pixels map to logical pixels / 2.
            game.command("click 960 540");
            game.command("key A");
            game.command("type ж");

            // A click gives a press and a release, the key gives a press and a release, and typing
            // gives one character event, which makes five.
            assertEquals(5, seen.size(), seen.toString());
            assertEquals(InputEvent.Type.MOUSE_CLICK, seen.get(0).getType());
            assertEquals(480, seen.get(0).getX());
            assertEquals(270, seen.get(0).getY());
            assertEquals(0, seen.get(0).getButton());
            assertEquals(InputEvent.Type.MOUSE_RELEASE, seen.get(1).getType());
            assertEquals(InputEvent.Type.KEY_PRESS, seen.get(2).getType());
            // A arrives as key code 65.
            assertEquals(65, seen.get(2).getKeyCode());
            assertEquals(InputEvent.Type.KEY_RELEASE, seen.get(3).getType());
            assertEquals(InputEvent.Type.CHAR_TYPE, seen.get(4).getType());
            // A non-ASCII character checks that typed text keeps its full char value.
            assertEquals('ж', seen.get(4).getCharacter());
        } finally {
            game.stop();
        }
    }
}
