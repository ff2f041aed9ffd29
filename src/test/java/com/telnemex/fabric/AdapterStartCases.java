/*
 * Holds the start tests shared by each adapter. A subclass names the adapter, and every test gets
 * a fresh StandInGame in its own temporary game dir, stopped after the test. The tests check the
 * mod's version, its sound and keybind registrations and its settings file. They also check the
 * three ways to open the portal, each ending with the screen class built by portalScreen and one
 * rendered frame.
 */
package com.telnemex.fabric;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2378;
import net.minecraft.class_2960;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts an adapter through its fabric.mod.json in the stand-in game and opens the portal the three
 * ways a player can: the title-screen button, the keybind in a world, the pause-menu button.
 */
abstract class AdapterStartCases {

    @TempDir
    Path gameDir;

    private StandInGame game;

    /** "1165" or "1182". */
    abstract String adapter();

    @BeforeEach
    void start() throws Exception {
        game = StandInGame.start(adapter(), gameDir);
    }

    @AfterEach
    void stop() throws Exception {
        game.stop();
    }

    private String portalScreen() {
        // This gives PortalScreen1165Fabric or PortalScreen1182Fabric, the simple class name that
        // screenName reports.
        return "PortalScreen" + adapter() + "Fabric";
    }

    @Test
    void loadsTheModAndItsRegistrations() throws Exception {
        assertEquals("1.1.1", FabricLoader.getInstance().getModContainer("myfriends").get().getMetadata().getVersion().getFriendlyString());
        // The registry lookup for id myfriends:push must find an entry.
        assertNotNull(class_2378.field_11156.get(new class_2960("myfriends", "push")), "sound myfriends:push registered");
        assertTrue(KeyBindingHelper.getRegistered().stream()
            .anyMatch(k -> k.getTranslationKey().equals("key.myfriends.portal") && k.getCode() == 96), "portal keybind registered");
        // StandInGame.start wrote this file as ISO-8859-1 with a serverUrl line, and it is read
        // back the same way.
        String settings = new String(Files.readAllBytes(gameDir.resolve("config/myfriends-client.properties")), StandardCharsets.ISO_8859_1);
        assertTrue(settings.contains("serverUrl="));
        // Straight after start the open screen is class_442.
        assertEquals("class_442", game.screenName());
    }

    @Test
    void titleScreenButtonOpensThePortal() throws Exception {
        game.clickPortalButton();
        assertEquals(portalScreen(), game.screenName());
        // A frame is drawn so the portal screen renders at least once without throwing.
        game.frame();
    }

    @Test
    void keybindOpensThePortalInAWorld() throws Exception {
        game.command("world");
        // In a world no screen is open, so the keybind is the only thing that can open one.
        assertNull(game.screenName());
        game.command("key GRAVE_ACCENT");
        // The key binding is polled at the end of the next client tick.
        StandInGame.waitFor("the portal screen", 5000, () -> {
            try {
                return portalScreen().equals(game.screenName());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        game.frame();
    }

    @Test
    void pauseMenuButtonOpensThePortal() throws Exception {
        game.command("world");
        game.command("pause");
        // Pausing opens class_433, the screen whose portal button is clicked next.
        assertEquals("class_433", game.screenName());
        game.clickPortalButton();
        assertEquals(portalScreen(), game.screenName());
        game.frame();
    }
}
