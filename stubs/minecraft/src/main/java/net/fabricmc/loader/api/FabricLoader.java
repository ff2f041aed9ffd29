// Stand-in for Fabric Loader's FabricLoader: reads a mod jar's fabric.mod.json, loads the jar and names its client entrypoints.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarFile;

public final class FabricLoader {
    public static final String LOADER_VERSION = "0.14.25";
    private static volatile FabricLoader instance;

    private final Path configDir;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final List<String> clientEntrypoints = new ArrayList<>();
    private final ClassLoader modClassLoader;
    private final String gameVersion;

    private FabricLoader(Path modJar, Path configDir) throws IOException {
        this.configDir = configDir;
        JsonObject json;
        try (JarFile jar = new JarFile(modJar.toFile())) {
            if (jar.getEntry("fabric.mod.json") == null) throw new IOException(modJar + " has no fabric.mod.json");
            json = JsonParser.parseReader(new InputStreamReader(jar.getInputStream(jar.getEntry("fabric.mod.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        JsonObject depends = json.has("depends") ? json.getAsJsonObject("depends") : new JsonObject();
        // The game is the version the mod depends on.
        this.gameVersion = depends.has("minecraft") ? depends.get("minecraft").getAsString().replaceAll("^[^0-9]*", "") : "1.18.2";
        mods.put("java", new ModContainer("java", System.getProperty("java.specification.version")));
        mods.put("minecraft", new ModContainer("minecraft", this.gameVersion));
        mods.put("fabricloader", new ModContainer("fabricloader", LOADER_VERSION));
        String id = json.get("id").getAsString();
        mods.put(id, new ModContainer(id, json.get("version").getAsString()));
        JsonObject entrypoints = json.has("entrypoints") ? json.getAsJsonObject("entrypoints") : new JsonObject();
        if (entrypoints.has("client")) {
            for (JsonElement e : entrypoints.getAsJsonArray("client")) {
                clientEntrypoints.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
            }
        }
        modClassLoader = new URLClassLoader(new URL[]{modJar.toUri().toURL()}, FabricLoader.class.getClassLoader());
    }

    /** Loads the mod jar and makes this the loader instance. */
    public static FabricLoader load(Path modJar, Path configDir) throws IOException {
        instance = new FabricLoader(modJar, configDir);
        return instance;
    }

    public static FabricLoader getInstance() { return instance; }

    public Path getConfigDir() { return configDir; }
    public Optional<ModContainer> getModContainer(String id) { return Optional.ofNullable(mods.get(id)); }
    /**
     * Only Java, the game, the loader and this one mod are listed here, whereas the real loader
     * lists every loaded mod.
     */
    public Collection<ModContainer> getAllMods() { return mods.values(); }

    public ClassLoader getModClassLoader() { return modClassLoader; }
    public List<String> getClientEntrypoints() { return clientEntrypoints; }
    public String getGameVersion() { return gameVersion; }
}
