/*
 * Holds one connection state behind the instance lock and tells registered listeners of changes.
 * transition skips moves to the same state, while forceOffline always notifies. Both swap the
 * state under the lock and call the listeners after releasing it.
 */
package com.telnemex.core.state;

import com.telnemex.protocol.enums.ConnectionState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Connection state of the portal. It starts in CONNECTING, so the connecting screen shows until
 * the first result. Transitions come from the init thread and the WebSocket thread alike;
 * listeners run on the thread that made the change.
 */
public class ConnectionStateMachine {

    /** Told of every change of state. */
    public interface StateChangeListener {
        void onStateChanged(ConnectionState oldState, ConnectionState newState);
    }

    /**
     * Copy-on-write, so a listener may be added from any thread while another thread is notifying.
     */
    private final List<StateChangeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Guarded by the instance lock.
     */
    private ConnectionState state = ConnectionState.CONNECTING;

    public void addListener(StateChangeListener listener) {
        listeners.add(listener);
    }

    /** Moves to newState; a move to the current state changes nothing and tells no listener. */
    public void transition(ConnectionState newState) {
        ConnectionState old;
        synchronized (this) {
            old = state;
            if (old == newState) return;
            state = newState;
        }
        // Called outside the lock, so a slow listener does not hold up other threads reading or
        // changing the state.
        notifyListeners(old, newState);
    }

    /** Goes OFFLINE and tells the listeners even when the state already was OFFLINE. */
    public void forceOffline() {
        ConnectionState old;
        synchronized (this) {
            old = state;
            // Old may already be OFFLINE; listeners then receive OFFLINE to OFFLINE and must
            // accept it.
            state = ConnectionState.OFFLINE;
        }
        notifyListeners(old, ConnectionState.OFFLINE);
    }

    public synchronized boolean isOffline() {
        return state == ConnectionState.OFFLINE;
    }

    private void notifyListeners(ConnectionState old, ConnectionState now) {
        for (StateChangeListener l : listeners) l.onStateChanged(old, now);
    }
}
