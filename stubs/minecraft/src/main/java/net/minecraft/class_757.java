// Stand-in for Minecraft's GameRenderer (intermediary class_757): names the textured-quad shader.
package net.minecraft;

public class class_757 {
    /**
     * Returns a name, whereas Minecraft returns the shader program object itself.
     */
    public static String method_34542() { return "position_tex"; }
}
