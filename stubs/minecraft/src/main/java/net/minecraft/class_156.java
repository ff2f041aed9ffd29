// Stand-in for Minecraft's Util (intermediary class_156): the OS hook that opens a link, here reported on stdout.
package net.minecraft;

import java.net.URI;

public class class_156 {
    private static final class_158 OS = new class_158();

    public static class_158 method_668() { return OS; }

    public static class class_158 {
        public void method_673(URI uri) {
            // Prints the link; the game opens it.
            System.out.println("[url] open " + uri);
        }
    }
}
