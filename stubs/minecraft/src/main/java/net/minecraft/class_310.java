// Stand-in for Minecraft's MinecraftClient (intermediary class_310): the game thread, ticks, frames, input, worlds and connections.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

public class class_310 implements Executor {
    private static volatile class_310 instance;

    public class_437 field_1755;
    public class_638 field_1687;
    public final File field_1697;
    public final class_327 field_1772 = new class_327();
    public final class_312 field_1729 = new class_312();
    private final class_320 session;
    private final class_1041 window;
    private final class_1060 textureManager;
    private final class_1144 soundManager;
    private final String gameVersion;
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Thread thread = Thread.currentThread();
    private volatile boolean running = true;
    private class_1132 server;
    private class_642 serverEntry;
    private Socket connection;

    /** Built on the thread that then runs {@link #run()}; resources come from the mod jar's class loader. */
    public class_310(File gameDir, class_320 session, class_1041 window, ClassLoader resources, String gameVersion) {
        this.field_1697 = gameDir;
        this.session = session;
        this.window = window;
        this.textureManager = new class_1060(resources);
        this.soundManager = new class_1144(resources);
        this.gameVersion = gameVersion;
        instance = this;
    }

    public static class_310 method_1551() { return instance; }

    /** Runs the task now on the game thread, else queues it for the game thread. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    public void method_1507(class_437 screen) {
        if (screen == null && field_1687 == null) screen = new class_442();
        field_1755 = screen;
        if (screen != null) screen.init(this, window.method_4486(), window.method_4502());
    }

    public class_1060 method_1531() { return textureManager; }
    public class_1144 method_1483() { return soundManager; }
    public class_320 method_1548() { return session; }
    public class_642 method_1558() { return serverEntry; }
    public class_1132 method_1576() { return server; }
    public boolean method_1496() { return server != null; }
    public class_1041 method_22683() { return window; }

    /** Leaves the world: closes the connection, stops the integrated server. */
    public void method_18099() {
        closeConnection();
        if (server != null) server.stop();
        server = null;
        serverEntry = null;
        field_1687 = null;
    }

    public String getGameVersion() { return gameVersion; }

    /** Ticks 20 times a second and draws a frame after each tick, running queued tasks in between, until stopped. */
    public void run() {
        long next = System.nanoTime();
        while (running) {
            try {
                // Each tick is followed by exactly one frame, so at most 20 frames a second are
                // drawn; the game draws frames separately from its ticks.
                Runnable task = tasks.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
                if (task != null) {
                    task.run();
                    continue;
                }
                tick();
                render();
                next += 50_000_000L;
                if (System.nanoTime() - next > 1_000_000_000L) next = System.nanoTime();
            } catch (InterruptedException e) {
                break;
            } catch (Throwable t) {
                // A failing task, tick or frame is only printed and the loop goes on, where the
                // game would stop with a crash report.
                t.printStackTrace();
            }
        }
        method_18099();
    }

    public void scheduleStop() { running = false; }

    private void tick() {
        if (field_1755 != null) field_1755.method_25393();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** Draws a frame: the world and the HUD when in a world, then the open screen and its after-render event. */
    public void render() {
        RenderSystem.beginFrame(window.getFramebuffer());
        double scale = window.method_4495();
        int w = window.method_4486(), h = window.method_4502();
        int mx = (int) (field_1729.getX() / scale), my = (int) (field_1729.getY() / scale);
        class_4587 pose = new class_4587(scale);
        class_332.method_25294(pose, 0, 0, w, h, 0xFF000000);
        if (field_1687 != null) {
            // A world is drawn as two flat colour bands and a status line, not as rendered
            // terrain.
            class_332.method_25294(pose, 0, 0, w, h * 2 / 3, 0xFF7BA4F0);
            class_332.method_25294(pose, 0, h * 2 / 3, w, h, 0xFF5B8A3C);
            String where = server != null ? "Single-player world" + (server.method_3860() ? ", open to LAN on port " + server.method_3756() : "")
                : "Multiplayer" + (connection != null ? ": " + connection.getRemoteSocketAddress() : "");
            field_1772.method_1729(pose, where, 2, h - 10, 0xFFFFFF);
            // The tick delta is always 0 here, also for the screen below, because frames never
            // fall between ticks; the game passes the fraction of a tick elapsed.
            HudRenderCallback.EVENT.invoker().onHudRender(pose, 0f);
        }
        class_437 screen = field_1755;
        if (screen != null) {
            screen.method_25394(pose, mx, my, 0f);
            screen.getAfterRenderEvent().invoker().afterRender(screen, pose, mx, my, 0f);
        }
    }

    // ---- input (window pixels), as the game's mouse and keyboard handlers pass it on ----

    public void mouseMove(double x, double y) {
        double s = window.method_4495(), dx = x - field_1729.getX(), dy = y - field_1729.getY();
        field_1729.setPosition(x, y);
        if (field_1755 != null && field_1729.isButtonDown(0)) field_1755.method_25403(x / s, y / s, 0, dx / s, dy / s);
    }

    public void mouseButton(int button, boolean pressed) {
        field_1729.setButtonDown(button, pressed);
        double s = window.method_4495(), x = field_1729.getX() / s, y = field_1729.getY() / s;
        if (field_1755 == null) return;
        if (pressed) field_1755.method_25402(x, y, button);
        else field_1755.method_25406(x, y, button);
    }

    public void scroll(double amount) {
        double s = window.method_4495();
        if (field_1755 != null) field_1755.method_25401(field_1729.getX() / s, field_1729.getY() / s, amount);
    }

    /** With a screen open keys go to it; otherwise Escape opens the pause menu and other keys go to the key bindings. */
    public void key(int code, int modifiers, boolean pressed) {
        if (field_1755 != null) {
            // The scan code is always 0 here, where the game passes the key's own scan code.
            if (pressed) field_1755.method_25404(code, 0, modifiers);
            else field_1755.method_16803(code, 0, modifiers);
        } else if (pressed && code == 256) {
            // Only Escape is handled here; the game also reacts to its other hotkeys such as F3.
            openPauseMenu();
        } else if (pressed) {
            class_304.onKeyPressed(code);
        }
    }

    public void type(char chr) {
        if (field_1755 != null) field_1755.method_25400(chr, 0);
    }

    // ---- worlds and servers ----

    public void openWorld() {
        if (field_1687 != null) return;
        server = new class_1132(session.method_1676());
        field_1687 = new class_638(this);
        System.out.println("[world] single-player world opened");
        method_1507(null);
    }

    public void openPauseMenu() {
        if (field_1687 != null && !(field_1755 instanceof class_433)) method_1507(new class_433());
    }

    public void openToLan() {
        if (server != null && !server.method_3860()) server.method_3763(class_1934.field_9215, false, class_3521.method_15302());
    }

    /** Enters a server's world over an open connection, leaving any world the client was in. */
    public void joinServer(Socket socket, class_642 info) {
        method_18099();
        connection = socket;
        serverEntry = info;
        field_1687 = new class_638(this);
        System.out.println("[connect] joined " + socket.getRemoteSocketAddress());
        method_1507(null);
    }

    public void closeConnection() {
        if (connection == null) return;
        try {
            connection.close();
        } catch (IOException ignored) {
            // already closed
        }
        System.out.println("[connect] disconnected from " + connection.getRemoteSocketAddress());
        connection = null;
    }
}
