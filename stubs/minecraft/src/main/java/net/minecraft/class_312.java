// Stand-in for Minecraft's Mouse (intermediary class_312): cursor position (window pixels) and buttons held.
package net.minecraft;

public class class_312 {
    private final boolean[] down = new boolean[8];
    private double x;
    private double y;

    public boolean method_1608() { return down[0]; }

    public boolean isButtonDown(int button) { return button >= 0 && button < down.length && down[button]; }
    public void setButtonDown(int button, boolean pressed) { down[button] = pressed; }
    public double getX() { return x; }
    public double getY() { return y; }
    public void setPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
