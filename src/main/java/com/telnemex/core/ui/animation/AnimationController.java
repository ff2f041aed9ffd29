package com.telnemex.core.ui.animation;

/**
 * Frame clock of the portal UI, advanced by the controller once per tick. The dialogs time their
 * fades from wall-clock timestamps through {@link Easing}.
 */
public class AnimationController {

    private long elapsedMs;

    public void update(int deltaMs) {
        elapsedMs += deltaMs;
    }
}
