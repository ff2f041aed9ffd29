// Stand-in for Minecraft's MatrixStack (intermediary class_4587): a stack of 2D transforms (z is dropped).
package net.minecraft;

import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;
import java.util.Deque;

public class class_4587 {
    private final Deque<AffineTransform> stack = new ArrayDeque<>();

    /** Starts at the GUI scale, so GUI coordinates map to window pixels. */
    public class_4587(double guiScale) {
        // Minecraft's MatrixStack takes no argument and starts at the identity.
        stack.push(AffineTransform.getScaleInstance(guiScale, guiScale));
    }

    public void method_22903() { stack.push(new AffineTransform(stack.peek())); }
    public void method_22909() { stack.pop(); }
    public void method_22904(double x, double y, double z) { stack.peek().translate(x, y); }
    public void method_22905(float x, float y, float z) { stack.peek().scale(x, y); }

    public AffineTransform peek() { return stack.peek(); }
}
