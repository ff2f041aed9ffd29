/*
 * Eve runs in this JVM and Emil as a remote client. Each step waits on either Eve's controller
 * state or a line in Emil's output, because the two sides change asynchronously. Emil has no
 * controller this test can read, so his buttons are clicked only after a screenshot shows green at
 * the spot (clickGreen). The harness starts coturn unless it reports that it is already running,
 * and the test stops coturn at the end only if it started it. The steps depend on each other in
 * order: friendship, Eve's world and invite, Emil's join, his leave, then her end of the session.
 */
package com.telnemex.jobs;

import java.nio.file.Path;

import javax.imageio.ImageIO;

import com.telnemex.core.network.world.WorldSessionManager;
import com.telnemex.core.portal.PortalController;
import com.telnemex.core.portal.WorldSessionDialog;
import com.telnemex.core.portal.WorldSessionOverlay;
import com.telnemex.stub.server.StubServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telnemex.jobs.JobHarness.field;
import static com.telnemex.jobs.JobHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 21-23 with two clients: Eve (in this JVM) hosts her single-player world and invites Emil (a client of his
 * own) from the Friends tab; he accepts the invite card and his game connects through the tunnel to her LAN world;
 * he leaves and she is told; she ends the session from the overlay, and he is told.
 */
class WorldSessionJobTest {

    // Window pixels: Friends tab, a row's Accept and Actions buttons, the Actions menu's first item,
    // the overlay's End button, a green spot of the directory's "Добавить" and of the invite card's "Принять",
    // the pause menu's "Save and Quit to Title".
    private static final String FRIENDS = "click 712 223", ACCEPT = "click 1226 411", ACTIONS = "click 1389 411",
        ITEM_1 = "click 1435 459", END = "click 1619 1010", QUIT = "click 959 724";
    /**
     * x,y pairs in window pixels, checked for green in Emil's screenshot before clicking.
     */
    private static final int[] ADD = {1460, 410}, TAKE_INVITE = {1450, 92};
    /**
     * One line of Emil's output after he connects: the welcome he received, what he sent, and its
     * echo; the port may be any number.
     */
    private static final String JOINED = "\\[connect\\] 127\\.0\\.0\\.1:\\d+ received: Welcome to Eve's world"
        + " \\| sent: hello from Emil \\| received: echo: hello from Emil";

    @TempDir
    Path dir;

    @Test
    void inviteAcceptPlayLeaveAndEnd() throws Exception {
        // Remembered so the finally block stops coturn only when this test started it.
        boolean startedCoturn = !JobHarness.coturn().contains("already running");
        StubServer server = JobHarness.server();
        try (JobHarness.Client eve = JobHarness.Client.start("1165", server, dir.resolve("eve"), "Eve", true);
             JobHarness.Remote emil = JobHarness.Remote.start("Emil", "1165", server)) {
            PortalController pc = eve.onboard();
            emil.onboard();
            // Emil adds Eve from his directory; she accepts on her Friends tab.
            clickGreen(emil, ADD);
            eve.input(FRIENDS);
            waitFor("Emil's request", 10000, () -> !pc.getFriendsScreen().getRequests().isEmpty());
            // Emil's user id, taken from his pending request, identifies him later in the overlay
            // and among connected guests.
            long emilId = pc.getFriendsScreen().getRequests().get(0).getUserId();
            eve.game().frame();
            eve.input(ACCEPT);
            // A friend accepted from a pushed request shows offline until the friends list reloads (the 15 s poll).
            emil.waitForLine(".*WS event raw='FRIEND_ACCEPTED'.*", 10000);
            eve.game().run(() -> pc.update(15000));
            waitFor("Emil online among Eve's friends", 10000, () -> pc.getFriendsScreen().getOnlineFriends().size() == 1);

            // Eve opens a world, the portal from the pause menu, and invites Emil: LAN opened, session, overlay.
            eve.input("key ESCAPE", "world", "pause");
            eve.openPortal();
            eve.input(FRIENDS, "wait 150", ACTIONS, "wait 150", ITEM_1);
            emil.waitForLine(".*WS event raw='WORLD_RELAY_OFFER'.*", 15000);
            // The same manager instance the session code uses, read here to check the session and
            // its guests.
            WorldSessionManager mgr = WorldSessionManager.get();
            WorldSessionOverlay overlay = field(pc, "worldOverlay");
            assertTrue(mgr.hasActiveSession() && overlay.isVisible());

            // Emil accepts the card; his game joins her world through the tunnel, bytes both ways.
            clickGreen(emil, TAKE_INVITE);
            emil.waitForLine(JOINED, 30000);
            waitFor("Emil in Eve's overlay", 5000, () -> overlay.isGuest(emilId) && mgr.getConnectedGuests().contains(emilId));
            // Eve's side logged Emil's hello exactly once.
            assertTrue(JobHarness.output("\\[lan\\] received: hello from Emil").size() == 1);

            // He leaves: she is told.
            emil.send("pause", "wait 300", QUIT);
            // Both the overlay and the manager must drop Emil before the test moves on.
            waitFor("Eve told that Emil left", 10000, () -> !overlay.isGuest(emilId) && mgr.getConnectedGuests().isEmpty());
            emil.waitForLine("\\[connect\\] disconnected from .*", 5000);

            // She ends the session from the overlay: back at her title screen, and he (still invited) is told.
            WorldSessionDialog dialog = field(pc, "worldDialog");
            waitFor("Eve's invite dialog to close", 10000, () -> !dialog.isVisible());
            eve.game().frame();
            eve.input(END);
            emil.waitForLine(".*session closed: host_closed", 10000);
            assertFalse(mgr.hasActiveSession());
            // Read on the game thread through read().
            assertFalse(eve.game().read(() -> pc.getBridge().isInSinglePlayer()));
        } finally {
            server.stop();
            if (startedCoturn) JobHarness.coturn("--stop");
        }
    }

    /** Waits until the remote shows a green button at the spot (window pixels), then clicks it. */
    private void clickGreen(JobHarness.Remote r, int[] at) throws Exception {
        // The same file is overwritten on every poll.
        Path png = dir.resolve("remote.png");
        waitFor("a green button at " + at[0] + "," + at[1], 10000, () -> {
            r.run(png);
            int c = ImageIO.read(png.toFile()).getRGB(at[0], at[1]);
            // Bits 8-15 are green and bits 16-23 red; blue is ignored. For example, 0x33CC33 has
            // green 204 and red 51 and passes, while white fails on red.
            return (c >> 8 & 255) > 150 && (c >> 16 & 255) < 130;
        });
        r.send("click " + at[0] + " " + at[1]);
    }
}
