// Stand-in for Fabric API's KeyBindingHelper: the key bindings mods add to the game's controls.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.class_304;

public final class KeyBindingHelper {
    private static final List<class_304> REGISTERED = new CopyOnWriteArrayList<>();

    private KeyBindingHelper() {}

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        // A repeated translation key replaces the old binding here; Fabric API throws instead.
        REGISTERED.removeIf(k -> k.getTranslationKey().equals(keyBinding.getTranslationKey()));
        REGISTERED.add(keyBinding);
        return keyBinding;
    }

    public static List<class_304> getRegistered() { return REGISTERED; }
}
