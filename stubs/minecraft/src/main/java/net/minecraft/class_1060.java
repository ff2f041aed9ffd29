// Stand-in for Minecraft's TextureManager (intermediary class_1060): registered textures and textures from the mod jar's assets.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_1060 {
    private final ClassLoader resources;
    private final Map<class_2960, BufferedImage> textures = new ConcurrentHashMap<>();

    public class_1060(ClassLoader resources) { this.resources = resources; }

    public void method_4616(class_2960 id, class_1043 texture) {
        textures.put(id, texture.getImage().getImage());
    }

    public void method_22813(class_2960 id) {
        RenderSystem.setShaderTexture(0, id);
    }

    /** The texture's image: registered, else loaded from assets/NAMESPACE/PATH, else the missing-texture checkerboard. */
    public BufferedImage getImage(class_2960 id) {
        return textures.computeIfAbsent(id, k -> {
            // Textures come only from the mod jar here, not from resource packs or the game's own
            // assets.
            try (InputStream in = resources.getResourceAsStream("assets/" + k.getNamespace() + "/" + k.getPath())) {
                if (in != null) return class_1011.method_4309(in).getImage();
            } catch (Exception e) {
                System.out.println("[textures] cannot load " + k + ": " + e);
            }
            System.out.println("[textures] missing texture " + k);
            BufferedImage missing = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = missing.createGraphics();
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, 16, 16);
            g.setColor(Color.MAGENTA);
            g.fillRect(0, 0, 8, 8);
            g.fillRect(8, 8, 8, 8);
            g.dispose();
            return missing;
        });
    }
}
