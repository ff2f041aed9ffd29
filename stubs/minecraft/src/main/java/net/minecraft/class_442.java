// Stand-in for Minecraft's TitleScreen (intermediary class_442): the main menu with the vanilla buttons.
package net.minecraft;

public class class_442 extends class_437 {

    public class_442() { super(new class_2585("Title")); }

    @Override
    protected void method_25426() {
        int x = field_22789 / 2 - 100, y = field_22790 / 4 + 48;
        getButtons().add(new class_4185(x, y, 200, 20, new class_2585("Singleplayer"), b -> client.openWorld()));
        // Multiplayer and Options stay inactive and do nothing here, whereas in Minecraft they
        // open their screens.
        class_4185 multi = new class_4185(x, y + 24, 200, 20, new class_2585("Multiplayer"), b -> {});
        multi.field_22763 = false;
        getButtons().add(multi);
        class_4185 options = new class_4185(x, y + 72 + 12, 98, 20, new class_2585("Options..."), b -> {});
        options.field_22763 = false;
        getButtons().add(options);
        getButtons().add(new class_4185(x + 102, y + 72 + 12, 98, 20, new class_2585("Quit Game"), b -> client.scheduleStop()));
    }

    @Override
    public void method_25394(class_4587 pose, int mouseX, int mouseY, float delta) {
        class_332.method_25294(pose, 0, 0, field_22789, field_22790 / 2, 0xFF35506E);
        class_332.method_25294(pose, 0, field_22790 / 2, field_22789, field_22790, 0xFF22344A);
        pose.method_22903();
        pose.method_22905(3f, 3f, 1f);
        drawCentered(pose, "MINECRAFT", field_22789 / 6, 10, 0xFFFFFF);
        pose.method_22909();
        client.field_1772.method_1729(pose, "Minecraft " + client.getGameVersion() + " (stand-in)", 2, field_22790 - 10, 0xFFFFFF);
        super.method_25394(pose, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25422() { return false; }
}
