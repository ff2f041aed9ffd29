package com.telnemex.fabric1165;

import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3414;

/**
 * MyFriends が提供するサウンドイベント群の登録ヘルパ。
 *
 * <p>{@code "myfriends:push"} の Identifier を {@link class_2378#field_11156} に登録し、
 * サウンドイベントとして名前指定できるようにする。
 */
public final class SoundsFabric1165 {

    public static final class_2960 PUSH_ID = new class_2960("myfriends", "push");
    public static class_3414 PUSH;

    private SoundsFabric1165() {}

    /** 全 Sound event をレジストリに登録する。登録済みなら何もしない。 */
    public static void register() {
        // PUSH doubles as the registered flag; it stays null until the first call, and later calls
        // return here instead of registering PUSH_ID a second time.
        if (PUSH != null) return;
        PUSH = (class_3414) class_2378.method_10230(class_2378.field_11156, PUSH_ID, new class_3414(PUSH_ID));
    }
}
