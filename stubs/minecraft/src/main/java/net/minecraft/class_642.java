// Stand-in for Minecraft's ServerInfo (intermediary class_642): a named server entry.
package net.minecraft;

public class class_642 {
    private final String name;
    private final String address;
    private final boolean local;

    public class_642(String name, String address, boolean local) {
        this.name = name;
        this.address = address;
        this.local = local;
    }

    public String getName() { return name; }
    public String getAddress() { return address; }
    public boolean isLocal() { return local; }
}
