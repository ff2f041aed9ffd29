// Stand-in for Minecraft's launcher main class: starts the stand-in game with one mod and drives it from lines on stdin.
package net.minecraft.client.main;

import com.google.gson.JsonParser;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_1041;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_442;

/**
 * Arguments: --mod JAR (required), --gameDir DIR (default .), --configDir DIR (default GAMEDIR/config),
 * --username NAME, --uuid UUID, --width PX, --height PX (default 1920x1080), --guiScale N (0 = auto).
 * The game's version is the Minecraft version the mod depends on.
 *
 * <p>Commands, one a line: click X Y, rclick X Y, move X Y, drag X1 Y1 X2 Y2 (window pixels),
 * key CODE|NAME (GLFW code or ESCAPE, ENTER, GRAVE_ACCENT, A...; prefixes CTRL+, SHIFT+, ALT+), type TEXT,
 * scroll N [X Y], wait MS, shot FILE.png, pause, world, lan, quit. End of input quits.
 */
public final class Main {
    private static final Map<String, Integer> KEYS = new HashMap<>();

    static {
        String[] names = {"SPACE", "GRAVE_ACCENT", "ESCAPE", "ENTER", "TAB", "BACKSPACE", "INSERT", "DELETE",
            "RIGHT", "LEFT", "DOWN", "UP", "PAGE_UP", "PAGE_DOWN", "HOME", "END"};
        int[] codes = {32, 96, 256, 257, 258, 259, 260, 261, 262, 263, 264, 265, 266, 267, 268, 269};
        for (int i = 0; i < names.length; i++) KEYS.put(names[i], codes[i]);
    }

    private final class_310 client;
    private final Thread thread;

    private Main(class_310 client, Thread thread) {
        this.client = client;
        this.thread = thread;
    }

    public static void main(String[] args) throws Exception {
        Main game = start(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (game.isRunning() && (line = in.readLine()) != null) {
            try {
                game.command(line);
            } catch (Exception e) {
                System.out.println("[input] " + line + ": " + e);
            }
        }
        game.stop();
        System.exit(0);
    }

    /** Starts the game on its own thread; returns once the mod is initialised and the title screen is shown. */
    public static Main start(String... args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        // Unlike Minecraft's Main, which parses with joptsimple and has value-less flags such as
        // --demo, every argument here is read as a name-value pair, so a flag without a value
        // shifts all later pairs and an odd last argument is ignored.
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        if (!opt.containsKey("mod")) throw new IllegalArgumentException("--mod JAR is required");
        Path mod = Paths.get(opt.get("mod"));
        Path gameDir = Paths.get(opt.getOrDefault("gameDir", "."));
        Path configDir = opt.containsKey("configDir") ? Paths.get(opt.get("configDir")) : gameDir.resolve("config");
        // Minecraft's Main defaults to Player followed by a number from the clock; here the name
        // is fixed, so the offline UUID derived below is the same on every run.
        String username = opt.getOrDefault("username", "Player");
        String uuid = opt.getOrDefault("uuid",
            UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""));
        // The window defaults to 1920 by 1080, whereas Minecraft's Main defaults to 854 by 480.
        class_1041 window = new class_1041(Integer.parseInt(opt.getOrDefault("width", "1920")),
            Integer.parseInt(opt.getOrDefault("height", "1080")), Integer.parseInt(opt.getOrDefault("guiScale", "0")));
        CompletableFuture<class_310> started = new CompletableFuture<>();
        Thread t = new Thread(() -> {
            class_310 client;
            try {
                FabricLoader loader = FabricLoader.load(mod, configDir);
                ClientTickEvents.END_CLIENT_TICK.clear();
                ScreenEvents.AFTER_INIT.clear();
                HudRenderCallback.EVENT.clear();
                client = new class_310(gameDir.toFile(), new class_320(username, uuid), window, loader.getModClassLoader(), loader.getGameVersion());
                for (String entrypoint : loader.getClientEntrypoints()) {
                    // Each entrypoint is taken as a class name with a public no-argument
                    // constructor; Fabric Loader's default adapter also accepts Class::method and
                    // Class::field references, which would fail here.
                    Object o = Class.forName(entrypoint, true, loader.getModClassLoader()).getDeclaredConstructor().newInstance();
                    ((ClientModInitializer) o).onInitializeClient();
                }
                printKeyBindings(loader);
                client.method_1507(new class_442());
                started.complete(client);
            } catch (Throwable e) {
                started.completeExceptionally(e);
                return;
            }
            client.run();
        }, "Render thread");
        t.start();
        try {
            return new Main(started.get(), t);
        } catch (ExecutionException e) {
            throw new IllegalStateException("the game failed to start", e.getCause());
        }
    }

    /** Lists the key bindings mods added, named through the mods' en_us language files. */
    private static void printKeyBindings(FabricLoader loader) throws Exception {
        Map<String, String> lang = new HashMap<>();
        for (ModContainer mod : loader.getAllMods()) {
            try (InputStream in = loader.getModClassLoader().getResourceAsStream("assets/" + mod.getMetadata().getId() + "/lang/en_us.json")) {
                if (in == null) continue;
                JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                    .entrySet().forEach(e -> lang.put(e.getKey(), e.getValue().getAsString()));
            }
        }
        for (class_304 k : KeyBindingHelper.getRegistered()) {
            System.out.println("[keys] " + lang.getOrDefault(k.getTranslationKey(), k.getTranslationKey()) + " = key " + k.getCode()
                + " (" + lang.getOrDefault(k.getCategory(), k.getCategory()) + ")");
        }
    }

    public boolean isRunning() { return thread.isAlive(); }

    /** Runs one command line; returns when it has been carried out. */
    public void command(String line) throws Exception {
        String[] a = line.trim().split("\\s+");
        switch (a[0]) {
            case "":
                return;
            case "wait":
                Thread.sleep(Long.parseLong(a[1]));
                return;
            case "quit":
                stop();
                return;
            case "shot":
                ImageIO.write(screen(), "png", new File(a[1]));
                System.out.println("[shot] " + a[1]);
                return;
            default:
                onGameThread(() -> apply(a, line));
        }
    }

    private void apply(String[] a, String line) {
        switch (a[0]) {
            case "click":
            case "rclick":
                client.mouseMove(Double.parseDouble(a[1]), Double.parseDouble(a[2]));
                client.mouseButton(a[0].equals("click") ? 0 : 1, true);
                client.mouseButton(a[0].equals("click") ? 0 : 1, false);
                break;
            case "move":
                client.mouseMove(Double.parseDouble(a[1]), Double.parseDouble(a[2]));
                break;
            case "drag":
                double x1 = Double.parseDouble(a[1]), y1 = Double.parseDouble(a[2]), x2 = Double.parseDouble(a[3]), y2 = Double.parseDouble(a[4]);
                client.mouseMove(x1, y1);
                client.mouseButton(0, true);
                for (int i = 1; i <= 8; i++) client.mouseMove(x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8);
                client.mouseButton(0, false);
                break;
            case "key":
                int mods = 0;
                String name = a[1].toUpperCase();
                for (String[] m : new String[][]{{"SHIFT+", "1"}, {"CTRL+", "2"}, {"ALT+", "4"}}) {
                    if (name.contains(m[0])) {
                        mods |= Integer.parseInt(m[1]);
                        name = name.replace(m[0], "");
                    }
                }
                int code = KEYS.containsKey(name) ? KEYS.get(name) : name.matches("\\d{2,}") ? Integer.parseInt(name) : name.charAt(0);
                client.key(code, mods, true);
                client.key(code, mods, false);
                break;
            case "type":
                for (char c : line.replaceFirst("^\\s*type ", "").toCharArray()) client.type(c);
                break;
            case "scroll":
                if (a.length > 3) client.mouseMove(Double.parseDouble(a[2]), Double.parseDouble(a[3]));
                client.scroll(Double.parseDouble(a[1]));
                break;
            case "pause":
                client.openPauseMenu();
                break;
            case "world":
                client.openWorld();
                break;
            case "lan":
                client.openToLan();
                break;
            default:
                throw new IllegalArgumentException("unknown command");
        }
    }

    /** Draws a fresh frame and returns a copy of it. */
    public BufferedImage screen() throws Exception {
        BufferedImage copy = new BufferedImage(client.method_22683().method_4489(), client.method_22683().method_4506(), BufferedImage.TYPE_INT_RGB);
        onGameThread(() -> {
            client.render();
            copy.getGraphics().drawImage(client.method_22683().getFramebuffer(), 0, 0, null);
        });
        return copy;
    }

    public class_310 getClient() { return client; }

    public void stop() throws InterruptedException {
        client.execute(client::scheduleStop);
        thread.join(10000);
    }

    private void onGameThread(Runnable r) throws Exception {
        try {
            CompletableFuture.runAsync(r, client).get(60, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}
