// Stand-in for Minecraft's GameMenuScreen (intermediary class_433): the pause menu of a world.
package net.minecraft;

public class class_433 extends class_437 {

    public class_433() { super(new class_2585("Game Menu")); }

    @Override
    protected void method_25426() {
        // Only three of Minecraft's pause-menu buttons are built; advancements, statistics,
        // options and the rest are left out.
        int y = field_22790 / 4 - 16;
        getButtons().add(new class_4185(field_22789 / 2 - 102, y + 24, 204, 20, new class_2585("Back to Game"), b -> client.method_1507(null)));
        class_4185 lan = new class_4185(field_22789 / 2 + 4, y + 96, 98, 20, new class_2585("Open to LAN"), b -> client.openToLan());
        lan.field_22763 = client.method_1496() && !client.method_1576().method_3860();
        getButtons().add(lan);
        getButtons().add(new class_4185(field_22789 / 2 - 102, y + 120, 204, 20, new class_2585("Save and Quit to Title"), b -> {
            client.field_1687.method_8525();
            client.method_18099();
            client.method_1507(new class_442());
        }));
    }

    @Override
    public void method_25394(class_4587 pose, int mouseX, int mouseY, float delta) {
        class_332.method_25294(pose, 0, 0, field_22789, field_22790, 0xA0101010);
        drawCentered(pose, title.toString(), field_22789 / 2, 40, 0xFFFFFF);
        super.method_25394(pose, mouseX, mouseY, delta);
    }
}
