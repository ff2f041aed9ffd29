// Stand-in for LWJGL's GL11: the scissor test only, passed to the stand-in RenderSystem.
package org.lwjgl.opengl;

import com.mojang.blaze3d.systems.RenderSystem;

public final class GL11 {
    public static final int GL_SCISSOR_TEST = 0x0C11;

    private GL11() {}

    /**
     * Both ignore caps other than scissor test; OpenGL toggles any capability.
     */
    public static void glEnable(int cap) { if (cap == GL_SCISSOR_TEST) RenderSystem.enableScissor(true); }
    public static void glDisable(int cap) { if (cap == GL_SCISSOR_TEST) RenderSystem.enableScissor(false); }
    public static void glScissor(int x, int y, int width, int height) { RenderSystem.scissorBox(x, y, width, height); }
}
