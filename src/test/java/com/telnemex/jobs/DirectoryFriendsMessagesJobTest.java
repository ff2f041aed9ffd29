/*
 * Drives the directory, friends and messages flows end to end with two users on one fresh server:
 * Bob runs in this JVM and is checked by reading his PortalController and screen fields, and Bella
 * runs as a separate process, fed input lines and checked through the WebSocket event lines she
 * prints. Each test first calls start, which brings up the server, then Bella, then Bob, and
 * records both server ids. Results are checked three ways: Bob's screens, counts of Bella's
 * events, and the server's state maps read under their lock. Pushes arrive asynchronously, so
 * every check after an action polls with a timeout.
 */
package com.telnemex.jobs;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.telnemex.core.portal.PortalController;
import com.telnemex.core.ui.screen.DirectoryScreen;
import com.telnemex.core.ui.screen.FriendsScreen;
import com.telnemex.core.ui.screen.MessagesScreen;
import com.telnemex.core.ui.screen.ProfileScreen;
import com.telnemex.protocol.dto.ConversationItem;
import com.telnemex.protocol.dto.DirectoryItem;
import com.telnemex.protocol.dto.FriendItem;
import com.telnemex.protocol.dto.FriendRequestItem;
import com.telnemex.protocol.dto.MessageItem;
import com.telnemex.protocol.dto.MessageSendRequest;
import com.telnemex.protocol.dto.MessageSendResponse;
import com.telnemex.protocol.dto.UserProfile;
import com.telnemex.stub.server.StubServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telnemex.jobs.JobHarness.field;
import static com.telnemex.jobs.JobHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 10-12 with two users: Bob (the mod in this JVM, whose portal is read through its controller) and
 * Bella (a game of her own, driven by clicks and seen through her output and the server).
 */
class DirectoryFriendsMessagesJobTest {

    // Controls in window pixels (portal logical pixel = 2 window pixels); rows are the first of their list.
    private static final String DIRECTORY = "click 505 223", FRIENDS = "click 712 223", MESSAGES = "click 916 223",
        SEARCH_FIELD = "click 837 355", SEARCH = "click 1307 355", ADD = "click 1398 419", PROFILE = "click 527 409",
        PROFILE_CLOSE = "click 1220 299", ACCEPT = "click 1226 411", DECLINE = "click 1383 411",
        CANCEL_OR_ACTIONS = "click 1389 411", WRITE = "click 1233 411", MENU_REMOVE = "click 1435 539",
        MENU_BLOCK = "click 1435 579", CONVERSATION = "click 700 382", SEND = "click 1296 806";
    // Indices of the directory's filter chips.
    private static final int CHIP_OTHER_MC = 4, CHIP_PIRATE = 7;

    /**
     * JUnit gives each test its own folder; Bob's game dir and Bella's screenshots go here.
     */
    @TempDir
    Path dir;

    private StubServer server;
    private JobHarness.Remote bella;
    private JobHarness.Client bob;
    private PortalController pc;
    /**
     * Server ids, read once both users exist; they are matched against list items, message senders
     * and the relation maps.
     */
    private long bellaId, bobId;
    /**
     * Numbers Bella's screenshots so every run writes a file of its own.
     */
    private int shots;

    /** Bella (the given adapter) and then Bob (1.16.5) onboard as new users of a fresh server. */
    private void start(String bellaAdapter) throws Exception {
        server = JobHarness.server();
        bella = JobHarness.Remote.start("Bella", bellaAdapter, server);
        // Bella onboards before Bob starts, so she already exists when Bob's directory first
        // loads.
        bella.onboard();
        bob = JobHarness.Client.start("1165", server, dir.resolve("bob"), "Bob", true);
        pc = bob.onboard();
        bellaId = field(JobHarness.serverUser(server, "Bella"), "id");
        bobId = field(JobHarness.serverUser(server, "Bob"), "id");
    }

    @AfterEach
    void stop() throws Exception {
        // The finally stops the server even when closing a client throws; the clients close first
        // while the server can still see them go.
        try {
            if (bob != null) bob.close();
            if (bella != null) bella.close();
        } finally {
            if (server != null) server.stop();
        }
    }

    /** Job 10: search, filter chips, advanced facets, a profile, a friend request. */
    @Test
    void directorySearchesFiltersOpensAProfileAndAddsAFriend() throws Exception {
        // Bella runs the 1182 adapter and Bob 1165, so their Minecraft versions differ; the
        // other-version chip and the 1.18.2 facet below rely on this.
        start("1182");
        DirectoryScreen d = pc.getDirectoryScreen();
        waitFor("Bella in the directory", 5000, () -> names(d).equals(List.of("Bella")));

        // Enter searches for "zz", which matches nobody; the two backspaces below remove it before
        // "bel" is typed.
        bob(SEARCH_FIELD, "type zz", "key ENTER");
        waitFor("nobody found by zz", 5000, () -> names(d).isEmpty());
        bob("key BACKSPACE", "key BACKSPACE", "type bel");
        bob.click(d, "searchBtn");
        waitFor("Bella found by bel", 5000, () -> names(d).equals(List.of("Bella")));

        // Chips: Bella is licensed and plays another Minecraft version than Bob.
        bob.click(d, "filterBtn");
        // Chips toggle: this turns the pirate filter on, and the next popup turns it off again
        // before turning on the other-version chip.
        chip(d, CHIP_PIRATE);
        bob.click(d, "popupApply");
        waitFor("no pirates", 5000, () -> names(d).isEmpty());
        bob.click(d, "filterBtn");
        chip(d, CHIP_PIRATE);
        chip(d, CHIP_OTHER_MC);
        bob.click(d, "popupApply");
        waitFor("Bella among other versions", 5000, () -> names(d).equals(List.of("Bella")));

        // Advanced facets cascade: Minecraft version, then loader, then loader version.
        bob.click(d, "filterBtn");
        bob.click(d, "popupAdvBtn");
        // The facet columns fill from the server, so the test waits for values before it clicks
        // the first one.
        waitFor("the versions of the directory", 5000, () -> field(d, "advFacetMcVersions").equals(List.of("1.18.2")));
        facet(d, "advColMcX");
        waitFor("the loaders of 1.18.2", 5000, () -> field(d, "advFacetLoaderTypes").equals(List.of("FABRIC")));
        facet(d, "advColLoaderX");
        waitFor("the loader versions", 5000, () -> !((List<?>) field(d, "advFacetLoaderVersions")).isEmpty());
        bob.click(d, "advApply");
        bob.click(d, "popupApply");
        // Two filters are active, Minecraft version and loader; a loader version was never picked.
        assertEquals(2, d.getActiveAdvancedFilterCount());
        waitFor("Bella by the advanced filters", 5000, () -> "1.18.2".equals(field(d, "advMcVersion")) && names(d).equals(List.of("Bella")));

        // Read from a private field because the controller offers no getter for it.
        ProfileScreen profile = field(pc, "profileScreen");
        bob(PROFILE);
        waitFor("Bella's profile", 5000, () -> profile.isVisible() && profile.getTargetUserId() == bellaId
            && "1.18.2".equals(((UserProfile) field(profile, "profile")).getMcVersion()));
        bob(PROFILE_CLOSE);
        assertFalse(profile.isVisible());

        // Counted first, so the wait below sees a new event rather than an older one.
        int requests = events("FRIEND_REQUEST");
        bob(ADD);
        waitFor("Bella told of the request", 5000, () -> events("FRIEND_REQUEST") > requests);
        // The server's outgoing map now links Bob to Bella.
        assertTrue(related("outgoing", bobId, bellaId));
    }

    /**
     * Job 11: requests both ways, decline, cancel (a second click confirms), accept, write, remove, block; the
     * request, cancellation, acceptance, removal and presence reach Bob live.
     */
    @Test
    void friendsRequestAcceptDeclineCancelRemoveBlockAndLiveUpdates() throws Exception {
        start("1165");
        FriendsScreen f = pc.getFriendsScreen();

        // Bella asks; the request reaches Bob live with the tab's badge. Bob declines.
        bellaAsksBob();
        // Bella's request raises the badge of tab 1 to one.
        waitFor("the badge", 5000, () -> pc.getTabBar().getTabBadge(1).getCount() == 1);
        int cancels = events("FRIEND_REQUEST_CANCELLED");
        bob(FRIENDS, DECLINE);
        waitFor("Bella told of the decline", 5000, () -> events("FRIEND_REQUEST_CANCELLED") > cancels);
        assertTrue(f.getRequests().isEmpty());
        assertFalse(related("outgoing", bellaId, bobId));

        // Bob asks; Bella declines and Bob's directory offers the request again at once.
        bobAsksBella();
        // The wait gives Bella's friends list time to load before the first row's button is
        // clicked.
        bella(FRIENDS, "wait 500", DECLINE);
        // Bob's controller drops Bella from outgoingIds, which is what makes the directory offer
        // Add again.
        waitFor("the decline at Bob", 5000, () -> !((Set<?>) field(pc, "outgoingIds")).contains(bellaId));

        // Bob asks and cancels from his list: the first click only arms the button.
        bobAsksBella();
        // Runs the controller's update on the game thread before the test looks for the request in
        // Bob's list.
        bob.game().run(() -> pc.update(15000));
        waitFor("the outgoing request listed", 5000, () -> requestOf(f, "outgoing"));
        int cancelled = events("FRIEND_REQUEST_CANCELLED");
        bob(FRIENDS, CANCEL_OR_ACTIONS);
        // The server still holds the request after the first click.
        assertTrue(related("outgoing", bobId, bellaId), "one click only arms the cancel");
        bob(CANCEL_OR_ACTIONS);
        waitFor("Bella told of the cancel", 5000, () -> events("FRIEND_REQUEST_CANCELLED") > cancelled);
        assertFalse(related("outgoing", bobId, bellaId));

        // Bob asks; Bella accepts and Bob gets her as a friend live; he writes to her; Bella removes him.
        bobAsksBella();
        bella(FRIENDS, "wait 500", ACCEPT);
        waitFor("the acceptance at Bob", 5000, () -> friend(f));
        // Write opens the chat with Bella and switches the router to the messages route.
        bob(FRIENDS, WRITE);
        MessagesScreen m = pc.getMessagesScreen();
        assertTrue(m.isInChat() && m.getCurrentOtherUserId() == bellaId && "messages".equals(pc.getRouter().getCurrentRoute()));
        // Bella opens the row's menu; Remove is clicked twice, the first click arming it as with
        // cancel.
        bella("wait 500", CANCEL_OR_ACTIONS, "wait 300", MENU_REMOVE, "wait 300", MENU_REMOVE);
        waitFor("the removal at Bob", 5000, () -> !friend(f));

        // Bella asks again, Bob accepts, and then removes her.
        bellaAsksBob();
        int accepted = events("FRIEND_ACCEPTED");
        bob(FRIENDS, ACCEPT);
        waitFor("Bella told of the acceptance", 5000, () -> events("FRIEND_ACCEPTED") > accepted);
        int removed = events("FRIEND_REMOVED");
        // The same two clicks on Remove as Bella's, here from Bob's side.
        bob(CANCEL_OR_ACTIONS, MENU_REMOVE, MENU_REMOVE);
        waitFor("Bella told of the removal", 5000, () -> events("FRIEND_REMOVED") > removed);
        assertFalse(related("friends", bobId, bellaId));

        // Friends once more: Bella's presence reaches Bob; then he blocks her.
        bobAsksBella();
        bella(FRIENDS, "wait 500", ACCEPT);
        bob.game().run(() -> pc.update(15000));
        waitFor("Bella online", 5000, () -> f.getOnlineFriends().size() == 1);
        // Ending Bella's process takes her offline; setting the field to null keeps stop from
        // closing her a second time.
        bella.close();
        bella = null;
        // Going offline takes longer to reach Bob, hence the 10-second limit.
        waitFor("Bella offline", 10000, () -> f.getOnlineFriends().isEmpty() && f.getOfflineFriends().size() == 1);
        // Block also needs two clicks on the menu item.
        bob(FRIENDS, CANCEL_OR_ACTIONS, MENU_BLOCK, MENU_BLOCK);
        waitFor("Bella blocked", 5000, () -> related("blocks", bobId, bellaId));
        assertFalse(friend(f));
        assertFalse(related("friends", bobId, bellaId));
    }

    /**
     * Job 12: write, MESSAGES_READ, receive live with the unread badge, open and mark read, page back through the
     * history; an empty message is not sent, a long one is cut to 500, one to a blocked user is refused.
     */
    @Test
    void messagesSendReadReceivePageAndRefuseWhatCannotGo() throws Exception {
        start("1165");
        bobAsksBella();
        bella(FRIENDS, "wait 500", ACCEPT);
        waitFor("Bella a friend", 5000, () -> friend(pc.getFriendsScreen()));
        MessagesScreen m = pc.getMessagesScreen();
        bob(FRIENDS, WRITE);

        // Nothing goes for an empty field or blanks; a long text is cut to 500 characters.
        bob(SEND, "type    ", "key ENTER");
        assertTrue(texts().isEmpty());
        int received = events("MESSAGE");
        bob("type Привет, Bella!", "key ENTER");
        waitFor("Bella got it", 5000, () -> events("MESSAGE") > received);
        assertEquals(List.of("Привет, Bella!"), texts());
        // A non-zero id shows the chat now holds the server's copy of the message.
        waitFor("the server's copy in the chat", 5000, () -> m.getChatMessages().size() == 1 && m.getChatMessages().get(0).getId() != 0);
        StringBuilder longText = new StringBuilder();
        // Ten characters 60 times gives 600, so the server is expected to keep the first 500.
        for (int i = 0; i < 60; i++) longText.append("0123456789");
        bob("wait 250", "type " + longText, "key ENTER"); // sends closer than 200 ms apart are dropped
        waitFor("the long one", 5000, () -> texts().size() == 2);
        assertEquals(longText.substring(0, 500), texts().get(1));

        // More than a page of history, unread at Bella until she opens the chat: Bob's chat shows them read.
        for (int i = 1; i <= 55; i++) {
            // Posting through Bob's HTTP client skips the UI, so the 200 ms send spacing does not
            // drop any of the 55.
            MessageSendResponse r = pc.getHttpClient().post("/v1/messages/send", new MessageSendRequest(bellaId, "m" + i, "m" + i), MessageSendResponse.class);
            assertTrue(r.getId() > 0);
        }
        // 57 is the two typed messages plus the 55 posted ones.
        waitFor("the history in Bob's chat", 5000, () -> m.getChatMessages().size() == 57);
        assertFalse(allRead(m));
        // The wait lets Bella's conversation list load before its first row is clicked.
        bella(MESSAGES, "wait 800", CONVERSATION);
        waitFor("MESSAGES_READ at Bob", 5000, () -> allRead(m));

        // Bella writes while Bob is in another tab: the badge, then the conversation's unread count.
        bob(DIRECTORY);
        bella("wait 300", "type Hi Bob", "key ENTER");
        // Bella's message raises the badge of tab 2 while Bob is on the directory.
        waitFor("the unread badge", 5000, () -> pc.getTabBar().getTabBadge(2).getCount() == 1);
        bob(MESSAGES);
        waitFor("one unread in the conversation", 5000, () -> conversation(m).getUnreadCount() == 1
            && "Hi Bob".equals(conversation(m).getLastMessageText()));

        // Opening it marks it read; the newest page comes first, older ones on scrolling up.
        bob(CONVERSATION);
        // 58 messages exist (57 plus "Hi Bob"); 50 come first and a non-null cursor marks older
        // pages.
        waitFor("the newest page", 5000, () -> m.getChatMessages().size() == 50 && field(m, "chatNextCursor") != null);
        waitFor("read on the server", 5000, () -> pc.getTabBar().getTabBadge(2).getCount() == 0 && unreadAtServer() == 0);
        // A wheel notch moves the chat by 12 pixels (the adapter passes on only the sign).
        for (int i = 0; i < 20 && m.getChatMessages().size() < 58; i++) {
            bob.game().frame();
            for (int j = 0; j < 20; j++) bob.input("scroll 1 960 600");
        }
        waitFor("the whole history", 5000, () -> m.getChatMessages().size() == 58 && field(m, "chatNextCursor") == null);
        // Oldest first, so index 0 is Bob's first typed message.
        assertEquals("Привет, Bella!", m.getChatMessages().get(0).getText());

        // Once Bob blocked Bella, his message to her is refused and taken back from the chat.
        bob(FRIENDS, CANCEL_OR_ACTIONS, MENU_BLOCK, MENU_BLOCK);
        waitFor("Bella blocked", 5000, () -> related("blocks", bobId, bellaId));
        bob(MESSAGES, CONVERSATION);
        // Reopening the chat loads only the newest page of 50 again.
        waitFor("the chat again", 5000, () -> m.getChatMessages().size() == 50);
        int sent = texts().size();
        bob("type still there?", "key ENTER");
        // The refusal shows as a push whose text is this exact string; the count of Bob's texts on
        // the server does not change.
        waitFor("the refusal", 5000, () -> pushes().contains("Ошибка отправки сообщения"));
        waitFor("the message taken back", 5000, () -> m.getChatMessages().stream().noneMatch(i -> "still there?".equals(i.getText())));
        assertEquals(sent, texts().size());
    }

    // ---------------------------------------------------------------- helpers

    private void bellaAsksBob() throws Exception {
        // Bob's FRIEND_REQUEST lines in this JVM's output are counted first, so a request that
        // arrived earlier cannot satisfy the wait.
        int before = bobRequests();
        // Bella searches with an empty field; the one-second wait lets the results load before Add
        // is clicked on the first row.
        bella(DIRECTORY, "wait 300", SEARCH, "wait 1000", ADD);
        waitFor("Bella's request at Bob", 5000, () -> requestOf(pc.getFriendsScreen(), "incoming") && bobRequests() > before);
    }

    private int bobRequests() {
        return JobHarness.output(".*WS event raw='FRIEND_REQUEST'.*").size();
    }

    private void bobAsksBella() throws Exception {
        int requests = events("FRIEND_REQUEST");
        // Searches with the field as it is, which in these tests returns Bella alone.
        bob(DIRECTORY, SEARCH_FIELD, "key ENTER");
        waitFor("Bella offered", 5000, () -> names(pc.getDirectoryScreen()).equals(List.of("Bella")));
        bob(ADD);
        waitFor("Bella told of Bob's request", 5000, () -> events("FRIEND_REQUEST") > requests);
    }

    /** Runs Bob's input lines, each on a fresh frame (controls are laid out by the frame after a click). */
    private void bob(String... lines) throws Exception {
        for (String l : lines) {
            bob.game().frame();
            bob.input(l);
        }
    }

    /** Whether Bella has read every message of Bob's open chat. */
    private boolean allRead(MessagesScreen m) {
        // Iterates a copy of the list; only Bob's messages count, and a message is read once its
        // readAt is neither null nor empty.
        for (MessageItem i : new ArrayList<>(m.getChatMessages())) {
            if (i.getSenderId() == bobId && (i.getReadAt() == null || i.getReadAt().isEmpty())) return false;
        }
        return true;
    }

    /** Runs Bella's commands and waits until her game has carried them out. */
    private void bella(String... commands) throws Exception {
        // Each call gets a new screenshot path, and run waits until the game reports that shot.
        bella.run(dir.resolve("bella-" + (shots++) + ".png"), commands);
    }

    /** How many WebSocket events of the type Bella's client has received. */
    private int events(String type) {
        int n = 0;
        // Counts the lines that contain the event marker anywhere, so every raw FRIEND_REQUEST or
        // MESSAGE event Bella printed is included.
        for (String l : bella.lines()) if (l.contains("WS event raw='" + type + "'")) n++;
        return n;
    }

    private static List<String> names(DirectoryScreen d) {
        List<String> names = new ArrayList<>();
        for (DirectoryItem i : new ArrayList<DirectoryItem>(field(d, "items"))) names.add(i.getName());
        return names;
    }

    /** Clicks the directory filter popup's chip with that index. */
    private void chip(DirectoryScreen d, int index) throws Exception {
        bob.game().frame();
        // The popup keeps each chip's rect in parallel arrays in logical pixels; the centre is
        // doubled into window pixels, e.g. x 100, w 40, y 50, h 20 gives click 240 120.
        int x = ((int[]) field(d, "popupOptX"))[index], y = ((int[]) field(d, "popupOptY"))[index];
        int w = ((int[]) field(d, "popupOptW"))[index], h = ((int[]) field(d, "popupOptH"))[index];
        bob.input("click " + (x + w / 2) * 2 + " " + (y + h / 2) * 2);
    }

    /** Clicks the first value (below "Все") of an advanced-filter column. */
    private void facet(DirectoryScreen d, String column) throws Exception {
        bob.game().frame();
        int x = field(d, column), w = field(d, "advColW"), top = field(d, "advColTopY"), row = field(d, "advColRowH");
        // top + row + row/2 is the middle of the second row, the one below "Все"; e.g. top 60, row
        // 20 gives y 90, so click y 180.
        bob.input("click " + (x + w / 2) * 2 + " " + (top + row + row / 2) * 2);
    }

    private boolean requestOf(FriendsScreen f, String direction) {
        for (FriendRequestItem r : new ArrayList<>(f.getRequests())) {
            if (r.getUserId() == bellaId && direction.equals(r.getDirection())) return true;
        }
        return false;
    }

    private boolean friend(FriendsScreen f) {
        List<FriendItem> all = new ArrayList<>(f.getOnlineFriends());
        all.addAll(f.getOfflineFriends());
        for (FriendItem i : all) if (i.getUserId() == bellaId) return true;
        return false;
    }

    private ConversationItem conversation(MessagesScreen m) {
        // Throwing until the conversation appears counts as false inside waitFor, so callers
        // simply keep polling.
        for (ConversationItem c : new ArrayList<>(m.getConversations())) if (c.getOtherUserId() == bellaId) return c;
        throw new IllegalStateException("no conversation with Bella");
    }

    private List<String> pushes() {
        List<String> texts = new ArrayList<>();
        // Reads the shown pushes while holding the push manager's monitor, so the list is not read
        // while it changes under that lock.
        synchronized (pc.getPushManager()) {
            for (Object s : (List<?>) field(pc.getPushManager(), "shown")) texts.add(field(s, "text"));
        }
        return texts;
    }

    /** Whether the server's relation map (friends, outgoing, blocks) links a to b. */
    private boolean related(String relation, long a, long b) {
        Object st = field(server, "st");
        synchronized (st) {
            // A user with no entry in the map yields null and counts as unrelated.
            Set<Long> s = ((Map<Long, Set<Long>>) field(st, relation)).get(a);
            return s != null && s.contains(b);
        }
    }

    /** The texts of Bob's messages on the server, oldest first. */
    private List<String> texts() {
        Object st = field(server, "st");
        List<String> texts = new ArrayList<>();
        synchronized (st) {
            for (Object c : ((Map<?, ?>) field(st, "convs")).values()) {
                for (Object msg : (List<?>) field(c, "msgs")) {
                    if ((long) field(msg, "senderId") == bobId) texts.add(field(msg, "text"));
                }
            }
        }
        return texts;
    }

    /** Bob's unread messages on the server. */
    private int unreadAtServer() {
        Object st = field(server, "st");
        int n = 0;
        synchronized (st) {
            for (Object c : ((Map<?, ?>) field(st, "convs")).values()) {
                for (Object msg : (List<?>) field(c, "msgs")) {
                    // A readAt of 0 marks a message still unread; only messages Bob did not send
                    // are counted.
                    if ((long) field(msg, "senderId") != bobId && (long) field(msg, "readAt") == 0) n++;
                }
            }
        }
        return n;
    }
}
