// Stand-in for Minecraft's IntegratedServer (intermediary class_1132): opened to LAN it greets and echoes TCP clients on 127.0.0.1.
package net.minecraft;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class class_1132 {
    private final String owner;
    private volatile ServerSocket lan;
    private int port = -1;
    private boolean onlineMode = true;

    public class_1132(String owner) { this.owner = owner; }

    public boolean method_3860() { return lan != null; }
    public void method_3864(boolean onlineMode) { this.onlineMode = onlineMode; }
    public int method_3756() { return port; }

    public boolean method_3763(class_1934 gameMode, boolean cheats, int port) {
        try {
            // Listens only on the loopback address and answers plain text lines, where the game
            // accepts Minecraft protocol connections and announces the world on the LAN.
            lan = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            System.out.println("[lan] cannot open port " + port + ": " + e.getMessage());
            return false;
        }
        // The game mode is ignored and cheats and online mode are only printed, where the game
        // applies them to joining players.
        this.port = port;
        Thread t = new Thread(this::accept, "Server Connection");
        t.setDaemon(true);
        t.start();
        System.out.println("[lan] Local game hosted on port " + port + " (cheats " + cheats + ", online mode " + onlineMode + ")");
        return true;
    }

    private void accept() {
        ServerSocket server = lan;
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "Server Connection " + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        System.out.println("[lan] connection from " + socket.getRemoteSocketAddress());
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8)) {
            out.println("Welcome to " + owner + "'s world");
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println("[lan] received: " + line);
                out.println("echo: " + line);
            }
        } catch (IOException ignored) {
            // the client went away
        }
        System.out.println("[lan] connection closed");
    }

    /** Stops the server and closes its LAN port. */
    public void stop() {
        try {
            if (lan != null) lan.close();
        } catch (IOException ignored) {
            // already closed
        }
        lan = null;
        port = -1;
    }
}
