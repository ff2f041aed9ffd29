// Stand-in for Minecraft's Registry (intermediary class_2378): identifier-to-entry maps, here only sound events.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_2378<T> {
    public static final class_2378<class_3414> field_11156 = new class_2378<>();
    private final Map<class_2960, T> entries = new ConcurrentHashMap<>();

    public static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T entry) {
        registry.entries.put(id, entry);
        return entry;
    }

    public T get(class_2960 id) { return entries.get(id); }
}
