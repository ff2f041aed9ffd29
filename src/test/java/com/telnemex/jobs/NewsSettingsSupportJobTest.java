/*
 * Drives one onboarded client against a fresh server through the news feed, the settings and the
 * support dialog by sending input commands to the game, then checks both screen fields (read
 * reflectively through JobHarness.field) and server state (through the client's own HttpClient or
 * the server's live collections). Each test starts its server and client through onboardCarl,
 * which stores them in fields so that stop can close the client before the server. Clicks are
 * computed from positions the screens cache while rendering, so a frame is drawn before such
 * positions are read. The support helpers chain: openAndWrite calls openSupport to open the
 * dialog, picks a topic, then calls write to type the text.
 */
package com.telnemex.jobs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;
import com.telnemex.core.network.HttpClient;
import com.telnemex.core.portal.PortalController;
import com.telnemex.core.ui.screen.NewsScreen;
import com.telnemex.core.ui.screen.ProfileScreen;
import com.telnemex.core.ui.screen.SettingsScreen;
import com.telnemex.core.ui.screen.SupportDialogWidget;
import com.telnemex.core.ui.widget.Badge;
import com.telnemex.core.ui.widget.TextInput;
import com.telnemex.protocol.dto.NewsItem;
import com.telnemex.protocol.dto.NewsListResponse;
import com.telnemex.stub.server.StubServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telnemex.jobs.JobHarness.field;
import static com.telnemex.jobs.JobHarness.serverUser;
import static com.telnemex.jobs.JobHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 13, 15 and 16 of one player (the mod jar in the stand-in game in this JVM, against a fresh stand-in server):
 * the news feed, the settings and the support dialog with its errors.
 */
class NewsSettingsSupportJobTest {

    /**
     * Fixed tab-bar clicks sent as raw input commands; other clicks in this class are computed
     * from cached layout fields and doubled, since the input command takes coordinates at twice
     * the layout values the screens store.
     */
    private static final String NEWS_TAB = "click 1114 223", SETTINGS_TAB = "click 1336 223";

    /**
     * JUnit gives each test a new directory; the settings test restarts the client on the same
     * game path, so locally saved toggles survive the restart.
     */
    @TempDir
    Path dir;

    private StubServer server;
    private JobHarness.Client carl;

    /**
     * Closes the client before the server and skips whichever was never created, so a test that
     * fails during setup still tears down.
     */
    @AfterEach
    void stop() throws Exception {
        if (carl != null) carl.close();
        if (server != null) server.stop();
    }

    /**
     * Records the server before starting the client so that stop can reach it even if the client
     * fails to start; restarts later pass false and call openPortal instead of onboard.
     */
    private PortalController onboardCarl(StubServer s) throws Exception {
        server = s;
        carl = JobHarness.Client.start("1165", server, dir.resolve("game"), "Carl", true);
        return carl.onboard();
    }

    /** Job 13: opening the tab reads all news, NEWS_UPDATED reloads, pages, a link opens, votes are cast and taken back. */
    @Test
    void newsAreReadPagedOpenedAndVotedOn() throws Exception {
        PortalController pc = onboardCarl(JobHarness.server());
        // The news tab's badge is tab index 3; the fresh server starts with three unread news for
        // Carl.
        Badge badge = pc.getTabBar().getTabBadge(3);
        waitFor("the three unread news on the tab", 5000, () -> badge.getCount() == 3);
        carl.input(NEWS_TAB);
        // Both the local badge and the server's unread count must reach zero, so opening the tab
        // has to mark the news read on the server, not only on screen.
        waitFor("all news read", 5000, () -> badge.getCount() == 0
            && pc.getHttpClient().get("/v1/messages/unread", JsonObject.class).get("newsCount").getAsInt() == 0);

        NewsScreen news = pc.getNewsScreen();
        // Three seeded news plus four added makes seven: the newest, "Свежая 4", comes first, page
        // 0 holds five and page 1 the remaining two.
        for (int i = 1; i <= 4; i++) server.addNews("Свежая " + i);
        waitFor("the feed reloaded by NEWS_UPDATED", 5000, () -> "Свежая 4".equals(items(news).get(0).getTitle()));
        assertEquals(5, items(news).size(), "a page holds five news");
        carl.click(news, "nextBtn");
        waitFor("the second page", 5000, () -> news.getCurrentPage() == 1 && items(news).size() == 2);

        // Clicks the first card at its horizontal middle, 20 units below its top, using the
        // per-card boxes the screen cached while rendering.
        int[] x = field(news, "cardBoxX"), y = field(news, "cardBoxY"), w = field(news, "cardBoxW");
        carl.input("click " + (x[0] + w[0] / 2) * 2 + " " + (y[0] + 20) * 2);
        waitFor("the detail of the news with a link", 5000, () -> field(news, "detailItem") != null);
        // A regular expression, hence the escapes; counting the matches before the click lets the
        // wait detect one new matching output line rather than an earlier one.
        String link = "\\[url\\] open https://example\\.org/myfriends/worlds";
        int opened = JobHarness.output(link).size();
        carl.click(news, "detailLink");
        waitFor("the link to open", 5000, () -> JobHarness.output(link).size() > opened);

        carl.click(news, "detailLike");
        // The vote is read back from the server for news 2, the item open in the detail; a second
        // like takes the vote back, leaving myVote null and likes 0, which the screen reports as
        // 0.
        waitFor("the like on the server", 5000, () -> Integer.valueOf(1).equals(news(pc, 2).getMyVote()));
        carl.click(news, "detailLike");
        waitFor("the like taken back", 5000, () -> news(pc, 2).getMyVote() == null && news(pc, 2).getLikes() == 0);
        assertEquals(0, news.getMyVote(2));
        carl.click(news, "detailDislike");
        waitFor("the dislike on the server", 5000, () -> Integer.valueOf(-1).equals(news(pc, 2).getMyVote()));
        assertEquals(-1, news.getMyVote(2));

        // Escape closes the detail at once, so detailItem is checked without waiting.
        carl.input("key ESCAPE");
        assertNull(field(news, "detailItem"));
        carl.click(news, "prevBtn");
        waitFor("the first page again", 5000, () -> news.getCurrentPage() == 0 && items(news).size() == 5);
    }

    /**
     * Job 15: every toggle; discoverable, push and world invites reach the server, and after a restart the local
     * ones (push, sound, tips, cheats, reserve-only) are still set; My profile and About open.
     */
    @Test
    void settingsAreSavedAndPostedAndMyProfileAndAboutOpen() throws Exception {
        PortalController pc = onboardCarl(JobHarness.server());
        carl.input(SETTINGS_TAB);
        SettingsScreen settings = pc.getSettingsScreen();
        // One click per toggle, in this order; a frame is drawn before each so the cached Y
        // positions match the layout after the previous toggle changed it.
        for (String t : new String[]{"Disc", "Push", "PushSound", "Tips", "WorldInvites", "Cheats", "ReserveOnly"}) {
            carl.game().frame();
            int x = field(settings, "cachedToggleX"), y = field(settings, "cached" + t + "ToggleY");
            // Clicks 14 units right and 6 units down from the toggle's cached corner, then doubles
            // both for the input command.
            carl.input("click " + (x + 14) * 2 + " " + (y + 6) * 2);
        }
        // Reserve-only asks first.
        carl.click(settings, "cachedReserveYes");
        // The server's own user record; the wait expects discoverable and push off and world
        // invites disabled, i.e. each of these was flipped by exactly one click.
        Object me = serverUser(server, "Carl");
        waitFor("the server settings", 5000, () -> !(boolean) field(me, "discoverable") && !(boolean) field(me, "push")
            && (boolean) field(me, "worldInvitesDisabled"));
        assertTrue(settings.isReserveOnlyEnabled() && settings.isCheatsEnabled());

        carl.click(settings, "cachedProfileBtn");
        ProfileScreen profile = field(pc, "profileScreen");
        long id = field(me, "id");
        waitFor("my profile", 5000, () -> profile.isVisible() && profile.getTargetUserId() == id && field(profile, "profile") != null);
        carl.input("key ESCAPE");
        assertFalse(profile.isVisible());
        // Twenty scroll steps bring the About button, below the fold, onto the screen before it is
        // clicked.
        for (int i = 0; i < 20; i++) carl.input("scroll -1 960 700");
        carl.click(settings, "cachedAboutBtn");
        assertTrue((boolean) field(settings, "aboutModalMode"), "About");
        carl.input("key ESCAPE");
        assertFalse((boolean) field(settings, "aboutModalMode"));

        // Restarts on the same game directory without onboarding: push, sound, tips, cheats and
        // reserve-only are read back locally and asserted at once, while world invites come from
        // the server and are therefore waited for.
        carl.close();
        carl = JobHarness.Client.start("1165", server, dir.resolve("game"), "Carl", false);
        PortalController again = carl.openPortal();
        carl.awaitInitialized();
        SettingsScreen kept = again.getSettingsScreen();
        assertFalse(kept.isPushEnabled() || kept.isPushSoundEnabled() || kept.isTipsEnabled());
        assertTrue(kept.isCheatsEnabled() && kept.isReserveOnlyEnabled());
        waitFor("world invites off, as the server says", 5000, () -> !kept.isWorldInvitesEnabled());
    }

    /**
     * Job 16: an empty ticket is not sent, a too long one is refused (400), one sent from elsewhere meanwhile gives
     * 429 and the cooldown, and after the cooldown a ticket goes through and the dialog then shows the cooldown.
     */
    @Test
    void supportTicketIsRefusedWhenEmptyOrTooLongCoolsDownOn429AndIsSent() throws Exception {
        // Copies the server's settings and appends a 20-character limit and a 4-second cooldown,
        // so both refusals can be reached quickly.
        Path stubs = JobHarness.root().resolve("stubs/server"), settings = dir.resolve("server.properties");
        Files.write(settings, (new String(Files.readAllBytes(stubs.resolve("server.properties")), StandardCharsets.UTF_8)
            + "\nsupport.max.length=20\nsupport.cooldown.seconds=4\n").getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the operating system choose a free port.
        PortalController pc = onboardCarl(StubServer.start("--port", "0", "--settings", settings.toString(),
            "--data", stubs.resolve("data.json").toString()));
        // The server's live ticket list, read once and checked after each submit to count what
        // actually arrived.
        List<?> tickets = field(field(server, "st"), "tickets");
        carl.input(SETTINGS_TAB);
        SupportDialogWidget dialog = field(pc, "supportDialog");

        openAndWrite(pc, dialog, "");
        carl.click(dialog, "submit");
        carl.input("wait 300");
        // After 300 ms an empty ticket has left the dialog in input mode and reached no ticket
        // list.
        assertTrue(dialog.isInputMode() && tickets.isEmpty(), "an empty ticket is not sent");
        // This text has 21 characters, one more than the limit of 20, so the server refuses it
        // with 400 and the dialog shows its message.
        write(dialog, "Двадцать один символ!");
        carl.click(dialog, "submit");
        waitFor("too long", 5000, () -> "Слишком длинный текст заявки.".equals(field(dialog, "resultMessage")));
        carl.click(dialog, "close");

        openAndWrite(pc, dialog, "Не открывается чат");
        // Posts a ticket directly with Carl's own client, so the server's 4-second cooldown
        // starts; the dialog's submit then gets 429, shows the cooldown and leaves one ticket on
        // the server.
        Map<String, Object> elsewhere = new HashMap<>();
        elsewhere.put("topic", 2);
        elsewhere.put("text", "С другого устройства");
        pc.getHttpClient().post("/v1/support/ticket", elsewhere, JsonObject.class);
        carl.click(dialog, "submit");
        waitFor("the cooldown of a 429", 5000, () -> (boolean) field(dialog, "resultCooldown") && !(boolean) field(dialog, "resultSuccess")
            && (long) field(dialog, "cooldownUntilMs") > System.currentTimeMillis());
        assertEquals(1, tickets.size());
        carl.click(dialog, "close");

        HttpClient http = pc.getHttpClient();
        // Polls the status endpoint until canSend is true; 6000 ms leaves margin over the 4-second
        // cooldown.
        waitFor("the cooldown to pass", 6000, () -> http.get("/v1/support/ticket/status", JsonObject.class).get("canSend").getAsBoolean());
        // Shift+Enter starts a second row; a click at that row's start puts the caret there.
        openAndWrite(pc, dialog, "Чат");
        TextInput input = field(dialog, "textInput");
        // Shift+Enter breaks the line and "висит" goes on row two; the click 7 units in from the
        // left and 6 up from the bottom puts the caret before it, so "Всё " is typed in front,
        // giving "Чат\nВсё висит".
        carl.input("key shift+ENTER", "type висит");
        carl.game().frame();
        carl.input("click " + (input.getX() + 7) * 2 + " " + (input.getY() + input.getHeight() - 6) * 2, "type Всё ");
        // The text is read on the game thread, after the typed input was applied there.
        assertEquals("Чат\nВсё висит", carl.game().read(input::getText));
        carl.click(dialog, "submit");
        waitFor("the ticket sent", 5000, () -> (boolean) field(dialog, "resultSuccess") && tickets.size() == 2);
        carl.click(dialog, "close");
        // Reopening after a sent ticket makes the dialog show the cooldown from the server's
        // status rather than the earlier success.
        openSupport(pc);
        waitFor("the cooldown from the status", 3000, () -> dialog.isVisible() && (boolean) field(dialog, "resultCooldown")
            && !(boolean) field(dialog, "resultSuccess"));
    }

    /** Clicks Support, below the fold of the settings (laid out by a frame first). */
    private void openSupport(PortalController pc) throws Exception {
        // A frame lays out the settings before scrolling, and the twenty scroll steps bring the
        // Support button into view.
        carl.game().frame();
        for (int i = 0; i < 20; i++) carl.input("scroll -1 960 700");
        carl.click(pc.getSettingsScreen(), "cachedSupportBtn");
    }

    /** Opens the support dialog from Settings, picks the third topic and writes the text. */
    private void openAndWrite(PortalController pc, SupportDialogWidget dialog, String text) throws Exception {
        openSupport(pc);
        waitFor("the support dialog", 3000, dialog::isVisible);
        // Choosing a topic switches the dialog to text input at once, so no wait is needed before
        // the assert.
        carl.click(dialog, "topic3");
        assertTrue(dialog.isInputMode());
        write(dialog, text);
    }

    /** Clicks into the dialog's text field (emptied) and types the text. */
    private void write(SupportDialogWidget dialog, String text) throws Exception {
        TextInput input = field(dialog, "textInput");
        // Clearing runs on the game thread, so reused dialogs start with an empty field.
        carl.game().run(input::clear);
        // Focuses the field by clicking 20 units in from its left edge at half its height.
        carl.input("click " + (input.getX() + 20) * 2 + " " + (input.getY() + input.getHeight() / 2) * 2);
        // Empty text types nothing, which leaves the field empty for the empty-ticket case.
        if (!text.isEmpty()) carl.input("type " + text);
    }

    /**
     * The screen's current page of news, read reflectively.
     */
    private static List<NewsItem> items(NewsScreen news) {
        return field(news, "newsItems");
    }

    /** The news item as the server gives it to this user (votes, myVote). */
    private static NewsItem news(PortalController pc, long id) throws Exception {
        // Fifty covers every news item these tests create; null is returned when the id is not
        // among them.
        for (NewsItem n : pc.getHttpClient().get("/v1/news?limit=50", NewsListResponse.class).getItems()) {
            if (n.getId() == id) return n;
        }
        return null;
    }
}
