// Stand-in for Minecraft's SoundManager (intermediary class_1144): resolves a sound through the mod's sounds.json and reports it.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_1144 {
    private final ClassLoader resources;
    private final Map<String, JsonObject> sounds = new ConcurrentHashMap<>();

    public class_1144(ClassLoader resources) { this.resources = resources; }

    public void method_4873(class_1109 sound) {
        class_2960 id = sound.getSound().getId();
        JsonElement event = sounds.computeIfAbsent(id.getNamespace(), this::load).get(id.getPath());
        if (event == null) {
            System.out.println("[sound] Unable to play unknown soundEvent: " + id);
            return;
        }
        // Every file listed for the event is reported and none is played, where the game picks one
        // weighted entry and plays its audio.
        for (JsonElement e : event.getAsJsonObject().getAsJsonArray("sounds")) {
            String name = e.isJsonObject() ? e.getAsJsonObject().get("name").getAsString() : e.getAsString();
            class_2960 file = class_2960.parse(name, id.getNamespace());
            String path = "assets/" + file.getNamespace() + "/sounds/" + file.getPath() + ".ogg";
            System.out.println(resources.getResource(path) == null
                ? "[sound] File " + path + " does not exist, cannot play " + id
                : "[sound] play " + id + " (" + path + ", volume " + sound.getVolume() + ", pitch " + sound.getPitch() + ")");
        }
    }

    private JsonObject load(String namespace) {
        try (InputStream in = resources.getResourceAsStream("assets/" + namespace + "/sounds.json")) {
            if (in != null) return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            System.out.println("[sound] bad sounds.json of " + namespace + ": " + e);
        }
        return new JsonObject();
    }
}
