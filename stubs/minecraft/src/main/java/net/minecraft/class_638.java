// Stand-in for Minecraft's ClientWorld (intermediary class_638): the world the client is in.
package net.minecraft;

public class class_638 {
    private final class_310 client;

    public class_638(class_310 client) { this.client = client; }

    /** Drops the connection to the server the world came from. */
    public void method_8525() { client.closeConnection(); }
}
