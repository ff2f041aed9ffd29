// Stand-in for Minecraft's ConnectScreen (intermediary class_412): connects over TCP, says hello and reports the exchange.
package net.minecraft;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class class_412 extends class_437 {
    private final class_437 parent;
    private volatile String status = "Connecting to the server...";

    public class_412(class_437 parent, class_310 client, String address, int port) {
        this(parent);
        connect(client, address, port, null);
    }

    private class_412(class_437 parent) {
        super(new class_2585("Connecting"));
        this.parent = parent;
    }

    public static void method_36877(class_437 parent, class_310 client, class_639 address, class_642 info) {
        class_412 screen = new class_412(parent);
        client.method_1507(screen);
        screen.connect(client, address.getHost(), address.getPort(), info);
    }

    /** Sends a hello line first (the game's client speaks first), reads the server's greeting and answer, then joins on the game thread. */
    private void connect(class_310 client, String host, int port, class_642 info) {
        // Minecraft's ConnectScreen opens a Netty connection and sends handshake and login
        // packets, whereas this stub trades plain UTF-8 text lines over a socket.
        Thread t = new Thread(() -> {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(host, port), 30000);
                s.setSoTimeout(30000);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
                String hello = "hello from " + client.method_1548().method_1676();
                out.println(hello);
                String greeting = in.readLine();
                String answer = in.readLine();
                System.out.println("[connect] " + host + ":" + port + " received: " + greeting + " | sent: " + hello + " | received: " + answer);
                if (greeting == null || answer == null) throw new IOException("connection closed by the server");
                s.setSoTimeout(0);
                client.execute(() -> client.joinServer(s, info));
            } catch (IOException e) {
                System.out.println("[connect] " + host + ":" + port + " failed: " + e.getMessage());
                status = "Failed to connect to the server: " + e.getMessage();
                try { s.close(); } catch (IOException ignored) { }
            }
        }, "Server Connector");
        t.setDaemon(true);
        t.start();
    }

    @Override
    protected void method_25426() {
        // Cancel only shows the parent screen, so the connector thread keeps running and can still
        // join; Minecraft's Cancel also stops the connection attempt.
        getButtons().add(new class_4185(field_22789 / 2 - 100, field_22790 / 4 + 120 + 12, 200, 20, new class_2585("Cancel"), b -> client.method_1507(parent)));
    }

    @Override
    public void method_25394(class_4587 pose, int mouseX, int mouseY, float delta) {
        class_332.method_25294(pose, 0, 0, field_22789, field_22790, 0xFF2B2118);
        drawCentered(pose, status, field_22789 / 2, field_22790 / 2 - 50, 0xFFFFFF);
        super.method_25394(pose, mouseX, mouseY, delta);
    }
}
