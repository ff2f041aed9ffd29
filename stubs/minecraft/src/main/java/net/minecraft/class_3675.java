// Stand-in for Minecraft's InputUtil (intermediary class_3675): the key type of a key binding.
package net.minecraft;

public class class_3675 {
    /**
     * Minecraft's InputUtil.Type also has scancode and mouse members; this stub has just one.
     */
    public enum class_307 {
        field_1668
    }
}
