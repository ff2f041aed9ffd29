// Stand-in for Minecraft's ButtonWidget (intermediary class_4185): a clickable button drawn in the vanilla style.
package net.minecraft;

public class class_4185 {
    public int field_22760;
    public int field_22761;
    protected int field_22758;
    protected int field_22759;
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    private final class_2585 message;
    private final class_4241 onPress;
    private boolean hovered;

    public class_4185(int x, int y, int width, int height, class_2585 message, class_4241 onPress) {
        this.field_22760 = x;
        this.field_22761 = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.message = message;
        this.onPress = onPress;
    }

    public void method_25394(class_4587 pose, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        hovered = mouseX >= field_22760 && mouseY >= field_22761 && mouseX < field_22760 + field_22758 && mouseY < field_22761 + field_22759;
        method_25359(pose, mouseX, mouseY, delta);
    }

    public void method_25359(class_4587 pose, int mouseX, int mouseY, float delta) {
        int x2 = field_22760 + field_22758, y2 = field_22761 + field_22759;
        // Frame and face are plain filled rectangles here, whereas Minecraft draws buttons from
        // its widgets texture.
        class_332.method_25294(pose, field_22760, field_22761, x2, y2, hovered && field_22763 ? 0xFFFFFFFF : 0xFF000000);
        class_332.method_25294(pose, field_22760 + 1, field_22761 + 1, x2 - 1, y2 - 1, !field_22763 ? 0xFF2C2C2C : hovered ? 0xFF7E88BF : 0xFF6F6F6F);
        class_327 font = class_310.method_1551().field_1772;
        String text = message.toString();
        font.method_1729(pose, text, field_22760 + (field_22758 - font.method_1727(text)) / 2f,
            field_22761 + (field_22759 - 8) / 2f, field_22763 ? 0xFFFFFF : 0xA0A0A0);
    }

    public boolean method_25367() { return hovered; }

    /** A left click inside an active, visible button presses it. */
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!field_22763 || !field_22764 || button != 0) return false;
        if (mouseX < field_22760 || mouseY < field_22761 || mouseX >= field_22760 + field_22758 || mouseY >= field_22761 + field_22759) return false;
        // No click sound is played, unlike Minecraft, which plays the button sound before the
        // press action.
        onPress.onPress(this);
        return true;
    }

    public interface class_4241 {
        void onPress(class_4185 button);
    }
}
