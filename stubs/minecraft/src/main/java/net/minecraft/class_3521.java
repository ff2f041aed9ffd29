// Stand-in for Minecraft's NetworkUtils (intermediary class_3521): finds a free local port for LAN.
package net.minecraft;

import java.io.IOException;
import java.net.ServerSocket;

public class class_3521 {
    public static int method_15302() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            return 25564;
        }
    }
}
