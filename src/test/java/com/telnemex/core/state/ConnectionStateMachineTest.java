/*
 * Checks that listeners hear only real state changes, except forceOffline, which notifies even
 * when already OFFLINE. isOffline follows the current state.
 */
package com.telnemex.core.state;

import com.telnemex.protocol.enums.ConnectionState;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConnectionStateMachineTest {

    @Test
    void transitionsNotifyOnlyOnChangeAndForceOfflineAlwaysNotifies() {
        ConnectionStateMachine sm = new ConnectionStateMachine();
        List<String> seen = new ArrayList<>();
        sm.addListener((o, n) -> seen.add(o + ">" + n));

        // Starts CONNECTING, so the connecting screen shows.
        assertFalse(sm.isOffline());
        // The state is already CONNECTING, so no event is recorded.
        sm.transition(ConnectionState.CONNECTING);
        sm.transition(ConnectionState.ONLINE);
        // A repeated ONLINE is ignored; only the first ONLINE produced CONNECTING>ONLINE.
        sm.transition(ConnectionState.ONLINE);
        sm.transition(ConnectionState.OFFLINE);
        assertTrue(sm.isOffline());
        // A repeated OFFLINE through transition is silent, while the forceOffline on the next line
        // records OFFLINE>OFFLINE.
        sm.transition(ConnectionState.OFFLINE);
        sm.forceOffline();
        sm.transition(ConnectionState.CONNECTING);
        assertFalse(sm.isOffline());
        sm.forceOffline();

        assertEquals(List.of("CONNECTING>ONLINE", "ONLINE>OFFLINE", "OFFLINE>OFFLINE",
                "OFFLINE>CONNECTING", "CONNECTING>OFFLINE"), seen);
        assertTrue(sm.isOffline());
    }
}
