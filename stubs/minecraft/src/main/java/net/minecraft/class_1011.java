// Stand-in for Minecraft's NativeImage (intermediary class_1011): a decoded image (PNG/JPEG via ImageIO).
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class class_1011 {
    /**
     * Heap pixels and no close() here; Minecraft's NativeImage holds native memory freed by
     * close().
     */
    private final BufferedImage image;

    public class_1011(BufferedImage image) {
        BufferedImage argb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        argb.getGraphics().drawImage(image, 0, 0, null);
        this.image = argb;
    }

    public static class_1011 method_4309(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("Bad image format");
        return new class_1011(img);
    }

    public int method_4307() { return image.getWidth(); }
    public int method_4323() { return image.getHeight(); }

    public BufferedImage getImage() { return image; }
}
