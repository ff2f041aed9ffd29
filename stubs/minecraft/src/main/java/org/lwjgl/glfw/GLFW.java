// Stand-in for LWJGL's GLFW: mouse button state of the stand-in window.
package org.lwjgl.glfw;

import net.minecraft.class_310;

public final class GLFW {
    public static final int GLFW_PRESS = 1;

    private GLFW() {}

    /**
     * Ignores window, unlike GLFW, which reads that window's button.
     */
    public static int glfwGetMouseButton(long window, int button) {
        return class_310.method_1551().field_1729.isButtonDown(button) ? GLFW_PRESS : 0;
    }
}
