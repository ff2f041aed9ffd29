// Stand-in for Minecraft's ServerInfo (intermediary class_642): a server entry; only whether the client has one is asked.
package net.minecraft;

public class class_642 {

    /**
     * All three arguments are dropped, whereas Minecraft's ServerInfo keeps the name, address and
     * local flag.
     */
    public class_642(String name, String address, boolean local) {}
}
