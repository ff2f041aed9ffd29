/*
 * Each test starts a fresh stub server in startServer and a client named Alice in a temporary game
 * directory. It drives her with window-pixel clicks and keys, and reads PortalController state,
 * much of it from private fields through JobHarness.field. Teardown closes Alice before the
 * server, so every way of starting a client (startAlice, restartAlice, alice()) stores it in the
 * alice field. A restart reuses gameDir, and the freshIdentity flag says whether the identity
 * record counts as lost; the ban and identity tests depend on this. Registration, server events
 * and log batches arrive asynchronously, so the checks poll with timeouts.
 */
package com.telnemex.jobs;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import com.telnemex.core.identity.IdentityRecord;
import com.telnemex.core.identity.MachineIdentity;
import com.telnemex.core.network.HttpClient;
import com.telnemex.core.network.LogManager;
import com.telnemex.core.portal.PortalController;
import com.telnemex.protocol.enums.ConnectionState;
import com.telnemex.protocol.dto.AuthRegisterRequest;
import com.telnemex.protocol.dto.AuthRegisterResponse;
import com.telnemex.stub.server.StubServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static com.telnemex.jobs.JobHarness.field;
import static com.telnemex.jobs.JobHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 1-9 as a player meets them: the mod jar in the stand-in game (in this JVM) against a fresh
 * stand-in server, driven by clicks and keys; the portal's state is read from its controller.
 */
class StartJobsTest {

    // Controls of the portal's screens, in window pixels (1920x1080; portal logical pixel = 2 window pixels).
    private static final String LICENCE = "click 885 564", TOS_BOX = "click 579 674", PRIVACY_BOX = "click 550 721",
        TOS_OPEN = "click 1284 673", GO = "click 959 769", RETRY = "click 847 559", DOWNLOAD = "click 846 559",
        CLOSE = "click 1482 223", SEARCH = "click 837 355";
    /**
     * Ordered left to right. TABS[i] must match routes[i] and tab index i in tabsSwitchTheRoute.
     */
    private static final String[] TABS = {"click 505 223", "click 712 223", "click 916 223", "click 1114 223", "click 1336 223"};

    @TempDir
    Path gameDir;

    /**
     * Replaced in the offline test by a server on the same port, so that stop() stops the live
     * one.
     */
    private StubServer server;
    /**
     * Stays null until a test starts a client. Teardown skips close() in that case.
     */
    private JobHarness.Client alice;

    @BeforeEach
    void startServer() throws Exception {
        server = JobHarness.server();
    }

    @AfterEach
    void stop() throws Exception {
        if (alice != null) alice.close();
        server.stop();
    }

    /** Starts Alice's game, opens the portal and waits until it has registered. */
    private PortalController startAlice(boolean freshIdentity) throws Exception {
        // Unlike restartAlice, this waits for initialization, so it only suits starts that are
        // expected to register successfully.
        alice = JobHarness.Client.start("1165", server, gameDir, "Alice", freshIdentity);
        alice.openPortal();
        return alice.awaitInitialized();
    }

    /** Stops Alice's game and starts it again on the same machine; freshIdentity: its identity record was lost. */
    private PortalController restartAlice(boolean freshIdentity) throws Exception {
        alice.close();
        alice = JobHarness.Client.start("1165", server, gameDir, "Alice", freshIdentity);
        // Returns as soon as the portal opens, without awaiting initialization. The ban and
        // lost-identity cases never initialize.
        return alice.openPortal();
    }

    /** Jobs 1-3 in each adapter: the controller registers, connects and sends logs; Esc and × close the portal. */
    @ParameterizedTest
    @ValueSource(strings = {"1165", "1182"})
    void startsTheControllerAndClosesThePortal(String adapter) throws Exception {
        alice = JobHarness.Client.start(adapter, server, gameDir, "Alice", true);
        PortalController pc = alice.onboard();
        // Each test gets a new server, so Alice is always user 1.
        assertEquals("1 Alice online onboarded", alice.serverLine());
        assertEquals(1, pc.getCache().getUserId());
        assertNotNull(pc.getCache().getLastPackExactHash(), "pack fingerprint taken");

        LogManager logs = field(pc, "logManager");
        // The marker names the adapter, so the regex below matches only this run's batch. The
        // batch reaches the server later, which is why the wait lasts 10 s.
        logs.log("PORTAL", "STARTED_" + adapter, new HashMap<String, Object>(), "INFO");
        waitFor("the log batch on the server", 10000, () -> !JobHarness.output("logs from Alice.*STARTED_" + adapter + ".*").isEmpty());

        alice.input("key ESCAPE");
        assertFalse(alice.portalOpen());
        // Reopening returns the same controller, so state survives closing the portal.
        assertSame(pc, alice.openPortal());
        alice.input(CLOSE);
        waitFor("the portal to close", 5000, () -> !alice.portalOpen());
    }

    /** Job 4: without a server the portal shows the offline screen; Retry connects once the server is up. */
    @Test
    void offlineScreenRetriesUntilTheServerIsUp() throws Exception {
        int port = server.getPort();
        server.stop();
        alice = JobHarness.Client.start("1165", "http://localhost:" + port, gameDir, "Alice", true);
        PortalController pc = alice.openPortal();
        waitFor("the offline screen", 10000, () -> pc.getStateMachine().isOffline());
        List<ConnectionState> states = new CopyOnWriteArrayList<>();
        // Added only after the offline screen shows, so the list records just the transitions that
        // Retry causes, and the first of them must be CONNECTING.
        pc.getStateMachine().addListener((from, to) -> states.add(to));

        server = JobHarness.server(port);
        // A frame is drawn before the click, as elsewhere after a screen change, so the click
        // meets the screen as drawn.
        alice.game().frame();
        alice.input(RETRY);
        waitFor("the portal to connect", 10000, () -> pc.isInitialized() && !pc.getStateMachine().isOffline());
        assertEquals(ConnectionState.CONNECTING, states.get(0), states.toString());
    }

    /** Job 5 and its gate: "Поехали!" does nothing before a licence is chosen and both boxes are ticked. */
    @Test
    void onboardingNeedsALicenceAndBothBoxes() throws Exception {
        PortalController pc = startAlice(true);
        alice.game().frame();
        alice.input(GO, LICENCE, TOS_BOX);
        alice.game().frame();
        alice.input(GO, TOS_OPEN);
        assertNotNull(field(pc, "tosOverlay"), "the ToS document is open");
        alice.game().frame();
        alice.input("key ESCAPE");
        assertNull(field(pc, "tosOverlay"));
        assertFalse(pc.isOnboardingComplete());
        assertEquals("1 Alice online", alice.serverLine());

        alice.input(PRIVACY_BOX);
        alice.game().frame();
        alice.input(GO);
        // Waits for both sides: the client flag and the server's user line with the onboarded
        // suffix.
        waitFor("the onboarding", 5000, () -> pc.isOnboardingComplete() && alice.serverLine().endsWith(" onboarded"));
        assertEquals(1, pc.getSelectedLicenseType());
        assertTrue(alice.portalOpen());
    }

    /** Job 6: FORCE_UPDATE blocks the portal, Download opens the URL, a lower minimum clears it. */
    @Test
    void forceUpdateBlocksUntilTheServerAllowsTheVersion() throws Exception {
        // alice() only starts the game; onboard() opens the portal and completes registration and
        // onboarding.
        PortalController pc = alice().onboard();
        server.setMinClientVersion(20000);
        waitFor("the force-update screen", 5000, pc::isForceUpdateRequired);
        alice.game().frame();
        alice.input(DOWNLOAD);
        waitFor("the download link opened", 5000, () -> !JobHarness.output("\\[url\\] open http.*/downloads/.*").isEmpty());
        server.setMinClientVersion(0);
        waitFor("the portal back", 5000, () -> !pc.isForceUpdateRequired());
    }

    /** Job 6, HTTP 426: a client below the minimum version gets the force-update screen at register. */
    @Test
    void registerBelowTheMinimumVersionShowsTheForceUpdateScreen() throws Exception {
        server.setMinClientVersion(20000);
        PortalController pc = alice().openPortal();
        waitFor("the force-update screen", 10000, pc::isForceUpdateRequired);
        assertNotNull(field(pc, "forceUpdateUrl"));
        // The 426 comes at register, so the controller never initializes.
        assertFalse(pc.isInitialized());
    }

    /** Job 7: USER_BANNED shows the ban screen with reason and expiry; USER_UNBANNED starts the portal again. */
    @Test
    void banScreenUntilUnbanned() throws Exception {
        PortalController pc = alice().onboard();
        server.ban("Alice", "Читы", 24);
        waitFor("the ban screen", 5000, () -> field(pc, "banned"));
        assertEquals("Читы", field(pc, "banReason"));
        assertNotNull(field(pc, "banExpiresAt"));
        alice.game().frame();
        server.unban("Alice");
        // field() returns Object here, so the cast to Boolean is needed before negating.
        waitFor("the portal back", 10000, () -> !(Boolean) field(pc, "banned") && pc.isInitialized());
    }

    /** Job 7, 403 BANNED: a banned user starting the game gets the ban screen. */
    @Test
    void bannedUserGetsTheBanScreenAtStart() throws Exception {
        startAlice(true);
        // The ban comes after Alice has registered. The restart keeps her identity (false), so her
        // next register meets the ban.
        server.ban("Alice", "Читы", 0);
        PortalController pc = restartAlice(false);
        waitFor("the ban screen", 10000, () -> field(pc, "banned"));
        assertEquals("Читы", field(pc, "banReason"));
    }

    /** Job 8, 401 DEVICE_KEY_ROTATION_REQUIRED: the machine's user is known, its identity record (device key) lost. */
    @Test
    void lostIdentityRecordShowsTheLostIdentityScreen() throws Exception {
        startAlice(true);
        // The same gameDir with a new identity record: the server knows this machine's user, but
        // not the device key it now presents.
        PortalController pc = restartAlice(true);
        waitFor("the lost-identity screen", 10000, () -> field(pc, "lostIdentityDetected"));
        assertFalse(pc.isInitialized());
    }

    /** Job 8, 409 FINGERPRINT_MATCH: another install id with this machine's fingerprint is registered already. */
    @Test
    void anotherAccountOfThisMachineGivesFingerprintMatch() throws Exception {
        // Loads or creates the record in gameDir. Its device key and fingerprint are copied into a
        // register request with a random install id.
        MachineIdentity machine = new MachineIdentity(gameDir);
        machine.loadOrCreate();
        IdentityRecord own = machine.getRecord();
        AuthRegisterRequest earlier = new AuthRegisterRequest();
        earlier.setInstallId(UUID.randomUUID().toString());
        earlier.setClientVersion(10101);
        earlier.setMcName("Alice");
        earlier.setDevicePublicKey(own.devicePublicKeyB64);
        earlier.setFingerprint(own.fingerprintV2);
        // Posted directly, without the client. isNew proves the server created that user before
        // Alice's own client registers from the same gameDir.
        assertTrue(new HttpClient(JobHarness.url(server)).post("/v1/auth/register", earlier, AuthRegisterResponse.class).isNew());

        PortalController pc = alice().openPortal();
        waitFor("the lost-identity screen", 10000, () -> field(pc, "lostIdentityDetected"));
        assertFalse(pc.isInitialized());
    }

    /** Job 9: a 401 on the config poll refreshes the token with a signed proof and the poll goes on. */
    @Test
    void expiredTokenIsRefreshedOnTheConfigPoll() throws Exception {
        PortalController pc = alice().onboard();
        String token = pc.getCache().getAccessToken();
        String rejected = "\\[MyFriends/auth\\] refresh token rejected.*";
        int rejections = JobHarness.output(rejected).size();
        server.expireTokens("Alice");
        // Moves the controller 15000 ms forward on the game thread, so the next config poll falls
        // due and meets the expired token.
        alice.game().run(() -> pc.update(15000));
        waitFor("a new access token", 5000, () -> !token.equals(pc.getCache().getAccessToken()));
        // An unchanged count of rejection lines shows the new token came from a refresh, not from
        // registering again.
        assertEquals(rejections, JobHarness.output(rejected).size(), "refreshed, not registered again");
        assertTrue(pc.isInitialized());
        assertFalse((Boolean) field(pc, "lostIdentityDetected"));
    }

    /** Job 9: a rejected refresh token makes the client register again (signed challenge): same user, new tokens. */
    @Test
    void rejectedRefreshRegistersAgain() throws Exception {
        PortalController pc = alice().onboard();
        long user = pc.getCache().getUserId();
        String token = pc.getCache().getAccessToken();
        // A refresh token the server does not hold, so the refresh after expiry fails and the
        // client must register again.
        pc.getCache().setRefreshToken("revoked");
        server.expireTokens("Alice");
        int rejections = JobHarness.output("\\[MyFriends/auth\\] refresh token rejected.*").size();
        alice.game().run(() -> pc.update(15000));
        waitFor("registered again", 10000, () -> pc.isInitialized() && !token.equals(pc.getCache().getAccessToken())
            && !"revoked".equals(pc.getCache().getRefreshToken()));
        // Exactly one more rejection line, so the refresh failed once and registration followed.
        assertEquals(rejections + 1, JobHarness.output("\\[MyFriends/auth\\] refresh token rejected.*").size());
        assertEquals(user, pc.getCache().getUserId());
        assertTrue(pc.isOnboardingComplete());
        // The users command must give two lines, read here as one user plus one other line.
        assertEquals(1, server.command("users").split("\n").length - 1, "no second user");
    }

    /** Clicking a tab switches the route through the Router. */
    @Test
    void tabsSwitchTheRoute() throws Exception {
        PortalController pc = alice().onboard();
        String[] routes = {"directory", "friends", "messages", "news", "settings"};
        // Going from the last tab down means each click selects a tab other than the one before
        // it, ending on the first.
        for (int i = TABS.length - 1; i >= 0; i--) {
            alice.input(TABS[i]);
            assertEquals(routes[i], pc.getRouter().getCurrentRoute());
            assertEquals(i, pc.getTabBar().getSelectedIndex());
        }
    }

    /** Keys and typed characters reach the widget focused by a click, and no other. */
    @Test
    void inputReachesTheClickedWidget() throws Exception {
        PortalController pc = alice().onboard();
        alice.input(SEARCH, "type Anna");
        assertTrue(pc.getDirectoryScreen().getSearchInput().isFocused());
        assertEquals("Anna", pc.getDirectoryScreen().getSearchInput().getText());
        // Backspace turns "Anna" into "Ann". The click elsewhere takes focus away, so the typed
        // "x" must not arrive.
        alice.input("key BACKSPACE", "click 960 800", "type x");
        assertFalse(pc.getDirectoryScreen().getSearchInput().isFocused());
        assertEquals("Ann", pc.getDirectoryScreen().getSearchInput().getText());
    }

    /**
     * Stores the client in the field so teardown closes it. It opens no portal, unlike startAlice.
     */
    private JobHarness.Client alice() throws Exception {
        alice = JobHarness.Client.start("1165", server, gameDir, "Alice", true);
        return alice;
    }
}
