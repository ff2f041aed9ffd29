// Stand-in for Minecraft's ServerAddress (intermediary class_639): a host and a port.
package net.minecraft;

public class class_639 {
    private final String host;
    private final int port;

    public class_639(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() { return host; }
    public int getPort() { return port; }
}
