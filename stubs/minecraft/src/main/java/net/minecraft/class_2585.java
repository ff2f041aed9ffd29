// Stand-in for Minecraft's LiteralText (intermediary class_2585): a plain text component.
package net.minecraft;

public class class_2585 {
    public static final class_2585 field_24366 = new class_2585("");
    private final String text;

    public class_2585(String text) { this.text = text; }

    @Override public String toString() { return text; }
}
