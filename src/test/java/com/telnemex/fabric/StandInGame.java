package com.telnemex.fabric;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_310;
import net.minecraft.class_4185;
import net.minecraft.client.main.Main;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts one adapter's mod jar in the stand-in game, in this JVM, and drives it.
 */
public final class StandInGame {

    private final Main game;

    private StandInGame(Main game) {
        this.game = game;
    }

    /**
     * Starts the game with the mod jar of the adapter ("1165" or "1182") in a fresh game dir. The
     * client settings point at a closed local port, so the portal comes up without a backend.
     */
    static StandInGame start(String adapter, Path gameDir) throws Exception {
        // The socket binds a free port and is closed at once, so nothing listens there and the
        // portal runs without a backend.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        return start(adapter, gameDir, "http://localhost:" + port, "Tester");
    }

    /** Starts the game with the mod jar of the adapter, the client settings pointing at serverUrl. */
    public static StandInGame start(String adapter, Path gameDir, String serverUrl, String username) throws Exception {
        // The jar path comes from the system property myfriends.mod.fabric plus the adapter. A
        // missing or non-file path fails the test before any launch.
        String jar = System.getProperty("myfriends.mod.fabric" + adapter);
        if (jar == null || !Files.isRegularFile(Paths.get(jar))) fail("mod jar of fabric" + adapter + " not built: " + jar);
        Path config = Files.createDirectories(gameDir.resolve("config"));
        // The settings file is overwritten with a single serverUrl line, encoded as ISO-8859-1.
        Files.write(config.resolve("myfriends-client.properties"), ("serverUrl=" + serverUrl + "\n").getBytes(StandardCharsets.ISO_8859_1));
        return new StandInGame(Main.start("--mod", jar, "--gameDir", gameDir.toString(), "--username", username));
    }

    public void command(String line) throws Exception {
        game.command(line);
    }

    /** Draws a frame, so the open screen has rendered at least once. */
    public void frame() throws Exception {
        game.screen();
    }

    /** Reads game state on the game thread. */
    public <T> T read(Supplier<T> what) throws Exception {
        // supplyAsync runs what on the client as an executor, so game state is read on its own
        // thread. get throws if no answer arrives within 30 s.
        return CompletableFuture.supplyAsync(what, client()).get(30, TimeUnit.SECONDS);
    }

    public void run(Runnable task) throws Exception {
        CompletableFuture.runAsync(task, client()).get(30, TimeUnit.SECONDS);
    }

    public class_310 client() {
        return game.getClient();
    }

    /** Simple class name of the open screen, or null. */
    public String screenName() throws Exception {
        // field_1755 is read inside the game-thread call; null means no screen is open.
        return read(() -> client().field_1755 == null ? null : client().field_1755.getClass().getSimpleName());
    }

    /** Clicks the middle of the mod's menu button on the open screen. */
    public void clickPortalButton() throws Exception {
        // Takes the first button on the open screen whose class simple name starts with
        // PortalMenuButton, or null if there is none.
        class_4185 button = read(() -> Screens.getButtons(client().field_1755).stream()
            .filter(b -> b.getClass().getSimpleName().startsWith("PortalMenuButton")).findFirst().orElse(null));
        assertTrue(button != null, "the screen has no portal button");
        // Offsets 100 and 16 from the button's stored position are taken as its middle in GUI
        // units. They are then multiplied by the scale from method_4495 to get window pixels; for
        // a button at 50,30 with scale 2 the click lands at 300,92.
        double scale = client().method_22683().method_4495();
        command("click " + (int) ((button.field_22760 + 100) * scale) + " " + (int) ((button.field_22761 + 16) * scale));
    }

    /** Polls the condition until it holds, failing after timeoutMs. */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) throws Exception {
        // The deadline is fixed once. The condition is polled every 20 ms, and fail throws as soon
        // as the deadline has passed with the condition still false.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    public void stop() throws InterruptedException, IOException {
        game.stop();
    }
}
