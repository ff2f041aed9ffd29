/*
 * Static helpers that read and change integrated-server and connection state through
 * class_310.method_1551(). Port queries return -1 when method_1576 yields no server or the open
 * call fails. closeWorldToLan does nothing, and connectToServer queues its screen change through
 * execute.
 */
package com.telnemex.fabric1165;

import net.minecraft.class_1132;
import net.minecraft.class_1934;
import net.minecraft.class_310;
import net.minecraft.class_3521;
import net.minecraft.class_412;

/**
 * 1.16.5 Fabric での world / session 操作ブリッジ。
 *
 * 未対応機能は no-op にする。
 */
final class WorldSessionHandlerFabric1165 {

    private WorldSessionHandlerFabric1165() {}

    static boolean isInSinglePlayer() {
        class_310 mc = class_310.method_1551();
        // True only when field_1687 is non-null and method_1496 is true.
        return mc.field_1687 != null && mc.method_1496();
    }

    static boolean isWorldOpenToLan() {
        class_1132 s = class_310.method_1551().method_1576();
        return s != null && s.method_3860();
    }

    static int openWorldToLan(boolean allowCheats) {
        class_1132 s = class_310.method_1551().method_1576();
        if (s == null) return -1;
        s.method_3864(false);
        // If method_3860 already reports true, the existing port from method_3756 is returned and
        // no new port is picked.
        if (s.method_3860()) return s.method_3756();
        int port = class_3521.method_15302();
        boolean ok = s.method_3763(class_1934.field_9215, allowCheats, port);
        // When method_3763 returns false, the result is -1 even though a port was already picked
        // by class_3521.method_15302.
        return ok ? port : -1;
    }

    static int getLanPort() {
        class_1132 s = class_310.method_1551().method_1576();
        return (s != null && s.method_3860()) ? s.method_3756() : -1;
    }

    static void closeWorldToLan() {
        // 1.16.5: no-op 扱い。
    }

    static void connectToServer(final String ip, final int port) {
        final class_310 mc = class_310.method_1551();
        mc.execute(new Runnable() {
            @Override
            public void run() {
                // The class_412 is built with the field_1755 value current when the queued task
                // runs, not when connectToServer was called.
                mc.method_1507(new class_412(mc.field_1755, mc, ip, port));
            }
        });
    }
}
