/*
 * Checks that pushed notifications stay queued until an update tick, show at most three at a time
 * for 2000 ms, get cut to 30 characters and play one sound per tick that shows something. It also
 * checks that disabling drops and hides notifications and that turning sound off keeps them
 * silent. Both collaborators are dynamic proxies that append to the shared texts and sounds lists.
 * frame clears texts before each render, so every assertion sees exactly one frame.
 */
package com.telnemex.core.push;

import com.telnemex.core.bridge.PlatformBridge;
import com.telnemex.core.bridge.UiCanvas;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PushNotificationManagerTest {

    private final List<String> texts = new ArrayList<>();
    private final List<String> sounds = new ArrayList<>();
    private final UiCanvas canvas = (UiCanvas) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{UiCanvas.class}, (p, m, a) -> {
                if (m.getName().equals("drawText")) texts.add((String) a[0]);
                // Any canvas method that returns int answers 8, so every int-valued measurement
                // the manager asks for is the same. All other methods return null.
                return m.getReturnType() == int.class ? 8 : null;
            });
    private final PlatformBridge bridge = (PlatformBridge) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{PlatformBridge.class}, (p, m, a) -> {
                if (m.getName().equals("playSound")) sounds.add((String) a[0]);
                return null;
            });

    private List<String> frame(PushNotificationManager pm) {
        texts.clear();
        pm.render(canvas, 400);
        // Returns a copy, so the next frame's clear does not empty a list that is still being
        // asserted on.
        return new ArrayList<>(texts);
    }

    @Test
    void queueShowsThreeAtOnceForTwoSecondsWithOneSoundPerTick() {
        PushNotificationManager pm = new PushNotificationManager();
        pm.setPlatform(bridge);
        for (int i = 1; i <= 5; i++) pm.push("p" + i);
        // The sixth push has text too long to fit, so it is the one that gets cut.
        pm.push("a very long notification text that does not fit");

        assertEquals(List.of(), frame(pm), "nothing shows before the tick");
        pm.update(50);
        assertEquals(List.of("p1", "p2", "p3"), frame(pm));
        assertEquals(List.of("push"), sounds);

        // The batch was shown by the 50 ms tick, so here it has been up 1900 ms and is still
        // inside its 2000 ms.
        pm.update(1900);
        assertEquals(List.of("p1", "p2", "p3"), frame(pm));
        // This brings the time since showing to 2000 ms, so the first three are gone and p4, p5
        // and the long text take their place with a second sound.
        pm.update(100);
        List<String> next = frame(pm);
        assertEquals(List.of("p4", "p5", "a very long notification tex.."), next);
        // The long text keeps 28 characters, "a very long notification tex", plus "..", which
        // makes 30.
        assertEquals(30, next.get(2).length());
        assertEquals(2, sounds.size());

        // After another 2000 ms the queue is empty, so nothing is drawn.
        pm.update(2000);
        assertEquals(List.of(), frame(pm));
    }

    @Test
    void disabledDropsAndHidesAndSoundOffIsSilent() {
        PushNotificationManager pm = new PushNotificationManager();
        pm.setPlatform(bridge);
        pm.push("kept?");
        pm.update(50);
        // "kept?" is already on screen here; the empty frame below shows that disabling hides it
        // and that "dropped" is discarded rather than held.
        pm.setEnabled(false);
        pm.push("dropped");
        pm.update(50);
        assertEquals(List.of(), frame(pm));

        pm.setEnabled(true);
        pm.setSoundEnabled(false);
        pm.push("quiet");
        pm.update(50);
        assertEquals(List.of("quiet"), frame(pm));
        // The one sound comes from the first tick. The tick that showed "quiet" made none because
        // sound was off.
        assertEquals(1, sounds.size(), "only the first push made a sound");
        assertTrue(pm.isEnabled());
    }
}
