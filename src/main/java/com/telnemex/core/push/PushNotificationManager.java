/*
 * Queues short texts from any thread and shows them as a stack of toasts that each count down and
 * disappear. push appends a shortened copy to the waiting queue. update, once per tick, ages and
 * removes shown toasts, then moves the oldest waiting ones into the free places. render draws the
 * shown list from the top margin downward. Both lists are guarded by the instance lock, and the
 * on/off flag is read from and written to a file under the platform's game dir.
 */
package com.telnemex.core.push;

import com.telnemex.core.bridge.PlatformBridge;
import com.telnemex.core.bridge.UiCanvas;
import com.telnemex.core.ui.theme.ThemeColors;
import com.telnemex.core.ui.theme.ThemeMetrics;
import com.telnemex.protocol.ProtocolConstants;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * In-game toast notifications, drawn at the top centre of the screen over the HUD and the portal.
 *
 * <p>At most {@link ProtocolConstants#PUSH_MAX_SHOWN} are shown at once, each for
 * {@link ProtocolConstants#PUSH_DISPLAY_SECONDS}; later ones wait in order until a place frees.
 * A text longer than {@link ProtocolConstants#PUSH_MAX_TEXT_LENGTH} is cut and ends in "..".
 * {@link #push} may be called from any thread; {@link #update} (per tick) brings waiting pushes on
 * screen and plays the "push" sound when sound is on. While disabled, pushes are dropped. The
 * on/off choice is kept across restarts in GAMEDIR/myfriends/cache/push-enabled.
 */
public class PushNotificationManager {

    /**
     * Display time in milliseconds; the start value of every toast's countdown.
     */
    private static final int DISPLAY_MS = ProtocolConstants.PUSH_DISPLAY_SECONDS * 1000;

    /**
     * Oldest first; guarded by the instance lock, like shown.
     */
    private final List<String> waiting = new ArrayList<String>();
    /**
     * In screen order, top first. When a toast expires, the ones below it move up on the next
     * render.
     */
    private final List<Shown> shown = new ArrayList<Shown>();
    private PlatformBridge platform;
    /**
     * Volatile because isEnabled and setPlatform touch it without the lock.
     */
    private volatile boolean enabled = true;
    private volatile boolean soundEnabled = true;

    private static final class Shown {
        final String text;
        int remainingMs = DISPLAY_MS;
        Shown(String text) { this.text = text; }
    }

    /** Sets the platform and takes the saved on/off choice from its game dir. */
    public void setPlatform(PlatformBridge platform) {
        this.platform = platform;
        Path f = stateFile();
        try {
            if (f != null && Files.isRegularFile(f)) {
                // Any content other than "true", in any letter case, reads as false; a missing
                // file leaves pushes on.
                enabled = Boolean.parseBoolean(new String(Files.readAllBytes(f), StandardCharsets.UTF_8).trim());
            }
        } catch (IOException ignored) {
        }
    }

    private Path stateFile() {
        Path dir = platform != null ? platform.gameDir() : null;
        // Null when there is no platform or no game dir; the choice is then neither loaded nor
        // saved.
        return dir != null ? dir.resolve("myfriends").resolve("cache").resolve("push-enabled") : null;
    }

    public boolean isEnabled() { return enabled; }

    /** Turning pushes off also clears the ones waiting and shown. The choice is saved. */
    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            waiting.clear();
            shown.clear();
        }
        Path f = stateFile();
        try {
            if (f != null) {
                Files.createDirectories(f.getParent());
                // Written even when the value did not change, overwriting the whole file with true
                // or false.
                Files.write(f, String.valueOf(enabled).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException ignored) {
        }
    }

    public void setSoundEnabled(boolean soundEnabled) { this.soundEnabled = soundEnabled; }

    public synchronized void push(String text) {
        if (!enabled || text == null || text.isEmpty()) return;
        int max = ProtocolConstants.PUSH_MAX_TEXT_LENGTH;
        // The cut keeps max-2 characters, so the result with the two dots is exactly max long:
        // were max 40, a 50-character text would keep 38 characters plus "..".
        waiting.add(text.length() > max ? text.substring(0, max - 2) + ".." : text);
    }

    /** Ages the shown pushes by deltaMs, drops expired ones and shows waiting ones in their place. */
    public void update(int deltaMs) {
        boolean newShown = false;
        synchronized (this) {
            for (Iterator<Shown> it = shown.iterator(); it.hasNext(); ) {
                Shown s = it.next();
                // Counts down by the real tick length: with a display time of 5000 ms and 50 ms
                // ticks, a toast lasts 100 updates.
                s.remainingMs -= deltaMs;
                if (s.remainingMs <= 0) it.remove();
            }
            // Free places are filled, oldest first, only after expired toasts are gone, so a toast
            // expiring this tick makes room in the same tick.
            while (shown.size() < ProtocolConstants.PUSH_MAX_SHOWN && !waiting.isEmpty()) {
                shown.add(new Shown(waiting.remove(0)));
                newShown = true;
            }
        }
        // One sound per tick however many pushes appeared in it.
        if (newShown && soundEnabled && platform != null) platform.playSound("push", 1.0f);
    }

    /**
     * Synchronized so update cannot remove toasts during the loop.
     */
    public synchronized void render(UiCanvas canvas, int screenWidth) {
        if (!enabled) return;
        int w = ThemeMetrics.PUSH_NOTIFICATION_WIDTH;
        int h = ThemeMetrics.PUSH_NOTIFICATION_HEIGHT;
        int m = ThemeMetrics.PUSH_NOTIFICATION_MARGIN;
        // Centred horizontally: a 300-wide toast on an 800-wide screen starts at x 250.
        int x = (screenWidth - w) / 2;
        int y = m;
        // Offset that centres one line of text vertically inside a toast; it is the same for every
        // toast.
        int textY = (h - canvas.measureTextHeight()) / 2;
        for (Shown s : shown) {
            canvas.drawShadow(x, y, w, h, 2);
            canvas.drawRoundedRect(x, y, w, h, ThemeMetrics.ROUNDED_RADIUS, ThemeColors.PUSH_BG);
            canvas.drawFrame(x, y, w, h, ThemeColors.PUSH_BORDER, ThemeMetrics.FRAME_BORDER);
            int tx = x + (w - canvas.measureTextWidth(s.text)) / 2;
            canvas.drawText(s.text, tx, y + textY, ThemeColors.TEXT_PRIMARY);
            // Each following toast sits one toast height plus one margin lower.
            y += h + m;
        }
    }
}
