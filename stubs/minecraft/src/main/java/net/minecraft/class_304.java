// Stand-in for Minecraft's KeyBinding (intermediary class_304): counts presses of its key while no screen is open.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_304 {
    private static final Map<String, class_304> KEYS = new ConcurrentHashMap<>();
    private final String translationKey;
    private final int code;
    private final String category;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.translationKey = translationKey;
        this.code = code;
        this.category = category;
        KEYS.put(translationKey, this);
    }

    public synchronized boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public static void onKeyPressed(int code) {
        // Each binding with this code counts the press; the game maps a key to one binding only.
        for (class_304 k : KEYS.values()) {
            if (k.code == code) {
                synchronized (k) {
                    k.timesPressed++;
                }
            }
        }
    }

    public String getTranslationKey() { return translationKey; }
    public String getCategory() { return category; }
    public int getCode() { return code; }
}
