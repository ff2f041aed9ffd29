/*
 * Drives a running client through the connection-diagnostics dialog against a stub server and a
 * local TURN/STUN server, checking NAT detection and TURN allocation over each transport. The
 * first client runs the checks, clicks the dialog's recheck button and waits for a fresh result. A
 * second stub server is then started with a deliberately wrong TURN secret, so credentials are
 * still handed out but every allocation fails. The helper openDiagnostics navigates Settings and
 * blocks until a run has completed.
 */
package com.telnemex.jobs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.telnemex.core.network.world.ConnectionMethodDetector;
import com.telnemex.core.network.world.WorldSessionManager;
import com.telnemex.core.portal.PortalController;
import com.telnemex.core.ui.screen.WorldDiagnosticsDialog;
import com.telnemex.stub.server.StubServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telnemex.jobs.JobHarness.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 18: Settings → "Проверить подключение" opens the diagnostics dialog: UPnP (none here), the NAT type from STUN
 * at the local coturn, a TURN allocate over UDP, TCP and TLS with the server's credentials, and a recheck.
 */
class ConnectionDiagnosticsJobTest {

    /**
     * Records whether this class launched coturn, so the teardown stops only an instance it
     * started itself.
     */
    private static boolean startedCoturn;

    @TempDir
    Path dir;

    @BeforeAll
    static void up() throws Exception {
        // The harness output is checked for "already running"; if it says so, coturn is left to
        // whoever started it.
        startedCoturn = !JobHarness.coturn().contains("already running");
    }

    @AfterAll
    static void down() throws Exception {
        if (startedCoturn) JobHarness.coturn("--stop");
    }

    @Test
    void dialogChecksUpnpStunAndTurnOverEachTransportAndRechecks() throws Exception {
        StubServer server = JobHarness.server();
        try (JobHarness.Client dan = JobHarness.Client.start("1165", server, dir.resolve("a"), "Dan", true)) {
            PortalController pc = dan.onboard();
            WorldSessionManager.Diagnostics d = openDiagnostics(dan, pc);
            assertFalse(d.nat.upnpAvailable, "no UPnP gateway here");
            assertTrue(d.nat.stunReachable, "STUN binding at the local coturn");
            // Both STUN names point at the one coturn here; probed from one socket, the mapping is the same.
            assertEquals(ConnectionMethodDetector.NAT_CONE, d.nat.natType);
            assertTrue(d.turnCredsAvailable);
            assertEquals(Boolean.TRUE, d.turnUdp);
            assertEquals(Boolean.TRUE, d.turnTcp);
            assertEquals(Boolean.TRUE, d.turnTls);

            // Private fields are read through the harness's reflective field helper, since the
            // dialog exposes no accessors for them.
            WorldDiagnosticsDialog dialog = field(pc, "diagnosticsDialog");
            dan.game().frame();
            // Input coordinates are twice the dialog's recorded units, so the click at (x + w/2, y
            // + 11), doubled, lands mid-width on the recheck button.
            int x = field(dialog, "recheckX"), y = field(dialog, "recheckY"), w = field(dialog, "recheckW");
            dan.input("click " + (x + w / 2) * 2 + " " + (y + 11) * 2);
            // The first result is already complete, so the wait also requires a different
            // Diagnostics object; otherwise it would succeed at once on the old run.
            JobHarness.waitFor("the recheck to complete", 30000, () -> {
                WorldSessionManager.Diagnostics again = field(dialog, "diag");
                return again != d && again.complete;
            });
            WorldSessionManager.Diagnostics again = field(dialog, "diag");
            assertNotSame(d, again);
            assertEquals(Boolean.TRUE, again.turnTls);
        } finally {
            server.stop();
        }

        // A server whose TURN secret is not coturn's: every allocate is refused, and the dialog says so.
        Path settings = dir.resolve("server.properties");
        String props = new String(Files.readAllBytes(JobHarness.root().resolve("stubs/server/server.properties")), StandardCharsets.UTF_8);
        // The multiline regex swaps only the turn.secret line of the copied settings and keeps
        // every other property.
        Files.write(settings, props.replaceAll("(?m)^turn\\.secret=.*$", "turn.secret=not-the-secret").getBytes(StandardCharsets.UTF_8));
        StubServer wrong = StubServer.start("--port", "0", "--settings", settings.toString());
        try (JobHarness.Client dan = JobHarness.Client.start("1165", wrong, dir.resolve("b"), "Dan", true)) {
            WorldSessionManager.Diagnostics d = openDiagnostics(dan, dan.onboard());
            // Credentials are still reported available because the server issues them; only coturn
            // rejects them, so each transport comes back FALSE rather than null.
            assertTrue(d.turnCredsAvailable);
            assertEquals(Boolean.FALSE, d.turnUdp);
            assertEquals(Boolean.FALSE, d.turnTcp);
            assertEquals(Boolean.FALSE, d.turnTls);
        } finally {
            wrong.stop();
        }
    }

    /** Opens Settings, scrolls to the end, clicks "Проверить подключение" and waits for the finished run. */
    private static WorldSessionManager.Diagnostics openDiagnostics(JobHarness.Client c, PortalController pc) throws Exception {
        // Opens Settings with a click at a fixed screen position, then pauses so the screen can
        // appear before scrolling.
        c.input("click 1336 223", "wait 150");
        // Twelve scroll-up steps are meant to reach the end of Settings, where the diagnostics
        // button sits.
        for (int i = 0; i < 12; i++) c.input("scroll -1 950 700");
        c.click(pc.getSettingsScreen(), "cachedDiagBtn");
        WorldDiagnosticsDialog dialog = field(pc, "diagnosticsDialog");
        assertTrue(dialog.isVisible(), "the diagnostics dialog opened");
        // The cast is needed because the generic field helper's return type can't be inferred
        // inside the lambda.
        JobHarness.waitFor("the diagnostics to complete", 30000, () -> ((WorldSessionManager.Diagnostics) field(dialog, "diag")).complete);
        return field(dialog, "diag");
    }
}
