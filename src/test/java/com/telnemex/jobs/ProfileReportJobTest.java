/*
 * Runs two clients on one fresh server per test: Cleo on a separate machine with a different game
 * version and Carl in this JVM, so that Carl sees version differences on her profile. The setup
 * onboards both and waits until Cleo appears in Carl's directory, so each test starts with Cleo
 * visible but not a friend. The tests drive Carl's screens with input commands and check the
 * relation both on the profile screen and through the server's friends and blocked endpoints;
 * cleoAccepts synchronizes the two clients on each friend request. Positions for friend-list
 * clicks come from hit boxes the friends screen caches while rendering.
 */
package com.telnemex.jobs;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonArray;
import com.telnemex.core.portal.PortalController;
import com.telnemex.core.ui.screen.FriendsScreen;
import com.telnemex.core.ui.screen.ProfileScreen;
import com.telnemex.core.ui.screen.ReportDialogWidget;
import com.telnemex.core.ui.screen.SettingsScreen;
import com.telnemex.protocol.dto.FriendsListResponse;
import com.telnemex.protocol.dto.UserProfile;
import com.telnemex.stub.server.StubServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telnemex.jobs.JobHarness.field;
import static com.telnemex.jobs.JobHarness.serverUser;
import static com.telnemex.jobs.JobHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 14 and 17 between two players: Carl (fabric1165, in this JVM) and Cleo (fabric1182, on a machine of her own),
 * so that Cleo's profile differs from Carl's in the Minecraft version.
 */
class ProfileReportJobTest {

    /**
     * Fixed click commands for the tab bar, Cleo's directory card and the card's add button;
     * computed clicks elsewhere double the cached layout values.
     */
    private static final String FRIENDS_TAB = "click 712 223", SETTINGS_TAB = "click 1336 223", DIRECTORY_TAB = "click 505 223",
        CLEO_CARD = "click 510 410", CARD_ADD = "click 1398 419";

    @TempDir
    Path dir;

    private StubServer server;
    private JobHarness.Remote cleo;
    private JobHarness.Client carl;
    private PortalController pc;
    /**
     * Cleo's server id, compared with the profile's target, the report dialog's target and the
     * blocked-list buttons.
     */
    private long cleoId;

    @BeforeEach
    void start() throws Exception {
        server = JobHarness.server();
        cleo = JobHarness.Remote.start("Cleo", "1182", server);
        carl = JobHarness.Client.start("1165", server, dir.resolve("game"), "Carl", true);
        cleo.onboard();
        pc = carl.onboard();
        cleoId = field(serverUser(server, "Cleo"), "id");
        // Only once the directory lists Cleo does CLEO_CARD or CARD_ADD land on her card.
        waitFor("Cleo in the directory", 5000, () -> !((List<?>) field(pc.getDirectoryScreen(), "items")).isEmpty());
    }

    @AfterEach
    void stop() throws Exception {
        if (carl != null) carl.close();
        if (cleo != null) cleo.close();
        // The server is always created first in start, so it is stopped without a null check.
        server.stop();
    }

    /** Job 14: Cleo's profile with its differences; add her, remove her, block her and unblock her there. */
    @Test
    void profileShowsTheDifferencesAndAddsRemovesAndUnblocks() throws Exception {
        ProfileScreen profile = openCleosProfile();
        UserProfile shown = field(profile, "profile");
        // Cleo runs game version "1182", shown on her profile as 1.18.2 and listed among the
        // differences as MC_VERSION.
        assertEquals("1.18.2", shown.getMcVersion());
        assertTrue(shown.getDifferences().contains("MC_VERSION"), "differences: " + shown.getDifferences());
        carl.click(profile, "diffBtn");
        assertTrue((boolean) field(profile, "diffModalOpen"));
        carl.input("key ESCAPE");
        assertFalse((boolean) field(profile, "diffModalOpen"));

        assertEquals(ProfileScreen.Relation.NONE, profile.getRelation());
        // actionBtn acts on the current relation: it sends a request when there is none, removes a
        // friend and unblocks a blocked user; the pending state is set locally and asserted
        // without waiting.
        carl.click(profile, "actionBtn");
        assertEquals(ProfileScreen.Relation.OUTGOING_PENDING, profile.getRelation());
        cleoAccepts();
        carl.input("key ESCAPE");
        // Reopening reloads the same ProfileScreen instance, so the profile variable below still
        // refers to the screen now shown.
        assertEquals(ProfileScreen.Relation.FRIEND, openCleosProfile().getRelation());
        carl.click(profile, "actionBtn");
        waitFor("Cleo removed on the server", 5000, () -> friends().getFriends().isEmpty());
        assertEquals(ProfileScreen.Relation.NONE, profile.getRelation());

        // Friends again, then blocked from the friends list: the profile offers to unblock.
        carl.click(profile, "actionBtn");
        cleoAccepts();
        carl.input("key ESCAPE", FRIENDS_TAB);
        waitFor("Cleo in the friends list", 5000, () -> friendRows(pc.getFriendsScreen()) == 1);
        clickFriendsHit("friendActionsHits", null);
        // The block entry is hit twice, and only after the second hit is the server expected to
        // list Cleo as blocked.
        clickFriendsHit("actionMenuHits", FriendsScreen.ACTION_BLOCK);
        clickFriendsHit("actionMenuHits", FriendsScreen.ACTION_BLOCK);
        waitFor("Cleo blocked on the server", 5000, () -> blocked().size() == 1);
        carl.input(DIRECTORY_TAB);
        assertEquals(ProfileScreen.Relation.BLOCKED_BY_ME, openCleosProfile().getRelation());
        carl.click(profile, "actionBtn");
        waitFor("Cleo unblocked on the server", 5000, () -> blocked().size() == 0);
        assertEquals(ProfileScreen.Relation.NONE, profile.getRelation());
    }

    /**
     * Job 17: Carl reports his friend Cleo; after a restart the menu lets him report again and the server says
     * "already reported" (409), while the block he ticked is still applied; Settings' blocked list then unblocks her.
     */
    @Test
    void reportIsSentThenAlreadyReportedAndTheBlockedListUnblocks() throws Exception {
        carl.game().frame();
        // Draws a frame first so the card is laid out, then adds Cleo from her directory card.
        carl.input(CARD_ADD);
        cleoAccepts();
        // The server's live report map; it must still hold one report after the second attempt.
        Map<?, ?> reports = field(field(server, "st"), "reports");
        ReportDialogWidget dialog = report("Спам в личке", false);
        waitFor("the report sent", 5000, () -> (boolean) field(dialog, "resultSuccess") && reports.size() == 1);
        carl.click(dialog, "close");
        assertTrue(pc.getFriendsScreen().isAlreadyReported(cleoId));

        carl.close();
        // Restarts on the same game directory without onboarding; the wait needs the websocket
        // open and the server's line for Carl ending in " online onboarded" before the friends
        // list is used.
        carl = JobHarness.Client.start("1165", server, dir.resolve("game"), "Carl", false);
        pc = carl.openPortal();
        carl.awaitInitialized();
        waitFor("Carl online again", 10000, () -> carl.wsOpen() && carl.serverLine().endsWith(" online onboarded"));
        // The second report ticks the block: the server refuses it with 409 and its message is
        // shown, yet the block still reaches the server.
        ReportDialogWidget again = report("Снова спам", true);
        waitFor("already reported", 5000, () -> !(boolean) field(again, "resultSuccess")
            && "Вы уже подавали жалобу на этого игрока. Ожидайте решения.".equals(field(again, "resultMessage")));
        assertEquals(1, reports.size());
        waitFor("the ticked block on the server", 5000, () -> blocked().size() == 1);
        carl.click(again, "close");

        carl.input(SETTINGS_TAB);
        SettingsScreen settings = pc.getSettingsScreen();
        carl.click(settings, "cachedBlockedRow");
        waitFor("Cleo in the blocked list", 5000, () -> ((List<?>) field(settings, "blockedItems")).size() == 1);
        carl.game().frame();
        // Each unblock rectangle holds x, y, width and height, with the user's id at index 4; it
        // is read on the game thread after a frame has laid the list out.
        int[] unblock = carl.game().read(() -> ((List<int[]>) field(settings, "blockedUnblockBtnRects")).get(0));
        assertEquals(cleoId, unblock[4]);
        carl.input("click " + (unblock[0] + unblock[2] / 2) * 2 + " " + (unblock[1] + unblock[3] / 2) * 2);
        waitFor("Cleo unblocked on the server", 5000, () -> blocked().size() == 0);
        assertTrue(((List<?>) field(settings, "blockedItems")).isEmpty());
    }

    /** Opens Cleo's profile from her directory card and waits for it to load. */
    private ProfileScreen openCleosProfile() throws Exception {
        ProfileScreen profile = field(pc, "profileScreen");
        carl.game().frame();
        carl.input(CLEO_CARD);
        // The profile counts as open only when it is visible, targets Cleo and has loaded its
        // data.
        waitFor("Cleo's profile", 5000, () -> profile.isVisible() && profile.getTargetUserId() == cleoId && field(profile, "profile") != null);
        return profile;
    }

    /** Cleo accepts Carl's request in her friends list; Carl is told. */
    private void cleoAccepts() throws Exception {
        // Cleo waits for her log to show the incoming request before clicking, so her friends list
        // holds it when she accepts; the screenshot path records her screen.
        cleo.waitForLine(".*WS event raw='FRIEND_REQUEST'.*", 5000);
        cleo.run(dir.resolve("cleo-accept.png"), FRIENDS_TAB, "wait 1000", "click 1226 411");
        // Carl's friend ids are updated from the server, which tells him of the friendship.
        waitFor("Carl told of the friendship", 5000, () -> ((Set<?>) field(pc, "friendIds")).contains(cleoId));
    }

    /** Opens the report dialog from Cleo's row in the friends list, writes the reason (ticks the block) and sends it. */
    private ReportDialogWidget report(String reason, boolean alsoBlock) throws Exception {
        carl.game().frame();
        carl.input(FRIENDS_TAB);
        // The route check makes sure the friends screen, and not only its data, is showing before
        // its hit boxes are read.
        waitFor("Cleo in the friends list", 5000, () -> "friends".equals(pc.getRouter().getCurrentRoute())
            && friendRows(pc.getFriendsScreen()) == 1);
        clickFriendsHit("friendActionsHits", null);
        clickFriendsHit("actionMenuHits", "menu_report");
        ReportDialogWidget dialog = field(pc, "reportDialog");
        waitFor("the report dialog", 3000, () -> dialog.isVisible() && dialog.getTargetUserId() == cleoId);
        carl.input("type " + reason);
        if (alsoBlock) carl.click(dialog, "blockToggle");
        carl.click(dialog, "submit");
        return dialog;
    }

    /** Clicks the middle of a hit box the friends screen keeps in the list (the first, or the menu item of the action). */
    private void clickFriendsHit(String list, String action) throws Exception {
        FriendsScreen friends = pc.getFriendsScreen();
        carl.game().frame();
        // Runs on the game thread and returns the first box in the list, or the first whose action
        // matches; null when none does, so the assert names the list and action.
        int[] r = carl.game().read(() -> {
            for (Object h : (List<?>) field(friends, list)) {
                if (action == null || action.equals(field(h, "action"))) {
                    return new int[]{(Integer) field(h, "x"), (Integer) field(h, "y"), (Integer) field(h, "w"), (Integer) field(h, "h")};
                }
            }
            return null;
        });
        assertNotNull(r, list + " " + action);
        carl.input("click " + (r[0] + r[2] / 2) * 2 + " " + (r[1] + r[3] / 2) * 2);
    }

    /**
     * A friend is counted in either the online or the offline list, so the rows are the sum of
     * both.
     */
    private static int friendRows(FriendsScreen friends) {
        return ((List<?>) field(friends, "onlineFriends")).size() + ((List<?>) field(friends, "offlineFriends")).size();
    }

    private FriendsListResponse friends() throws Exception {
        return pc.getHttpClient().get("/v1/friends", FriendsListResponse.class);
    }

    private JsonArray blocked() throws Exception {
        return pc.getHttpClient().get("/v1/blocked", JsonArray.class);
    }
}
