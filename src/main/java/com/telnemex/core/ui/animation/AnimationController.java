/*
 * Per-tick hook whose update is empty, so ticking it changes no state.
 */
package com.telnemex.core.ui.animation;

/**
 * Ticked by the controller once per tick. The portal UI keeps no shared frame clock: the dialogs
 * time their fades from wall-clock timestamps through {@link Easing}, so a tick has nothing to
 * advance.
 */
public class AnimationController {

    public void update(int deltaMs) {
    }
}
