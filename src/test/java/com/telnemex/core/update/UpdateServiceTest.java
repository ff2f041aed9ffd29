/*
 * Runs UpdateService against an in-process HTTP server that serves an update descriptor, a release
 * list and the jar. The bridge is a proxy whose only answer is the temporary gameDir. Each call to
 * service builds a new instance over the same directory and reconciles it as a launch would, which
 * is how the tests model a restart. One test follows staging, the release pool and the seen badge
 * across a restart; the other shows that a checksum mismatch stages nothing.
 */
package com.telnemex.core.update;

import com.sun.net.httpserver.HttpServer;
import com.telnemex.core.bridge.PlatformBridge;
import com.telnemex.core.network.HttpClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import static com.telnemex.jobs.JobHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UpdateServiceTest {

    /**
     * The descriptor's sha256 is the hex SHA-256 of these exact bytes, which is what the download
     * must match.
     */
    private static final byte[] JAR = "new mod jar".getBytes(StandardCharsets.UTF_8);
    /**
     * The releases are listed oldest first; the test expects the pool newest first, with the major
     * release carrying a one-segment changelog.
     */
    private static final String RELEASES = "{\"releases\":["
            + "{\"versionCode\":10101,\"versionName\":\"1.1.1\",\"releaseType\":\"minor\"},"
            + "{\"versionCode\":10200,\"versionName\":\"1.2.0\",\"releaseType\":\"major\","
            + "\"changelog\":{\"segments\":[{\"text\":\"Big news\"}]}}]}";

    @TempDir Path gameDir;
    private HttpServer server;
    /**
     * Volatile because the server's handler threads read it for every descriptor request, while a
     * test may change it on the test thread.
     */
    private volatile String sha;

    @BeforeEach
    void start() throws Exception {
        sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(JAR));
        // Port 0 binds any free loopback port; service reads the real port back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/mod-update", ex -> reply(ex, ("{\"versionCode\":10200,\"versionName\":\"1.2.0\","
                + "\"releaseType\":\"major\",\"downloadUrl\":\"/downloads/myfriends-fabric1182-1.2.0.jar\","
                + "\"sha256\":\"" + sha + "\"}").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/v1/mod-releases", ex -> reply(ex, RELEASES.getBytes(StandardCharsets.UTF_8)));
        server.createContext("/downloads/", ex -> reply(ex, JAR));
        server.start();
    }

    @AfterEach
    void stop() { server.stop(0); }

    private static void reply(com.sun.net.httpserver.HttpExchange ex, byte[] body) throws java.io.IOException {
        // The declared length is the exact body size, and the exchange is closed after the write
        // so the client sees a complete response.
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private UpdateService service() {
        PlatformBridge bridge = (PlatformBridge) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PlatformBridge.class}, (p, m, a) -> m.getName().equals("gameDir") ? gameDir : null);
        UpdateService s = new UpdateService(new HttpClient("http://127.0.0.1:" + server.getAddress().getPort()), bridge);
        // Reconciling reads whatever an earlier instance left in gameDir, so a second service sees
        // the first one's staged update and seen state.
        s.reconcileOnStartup();
        return s;
    }

    @Test
    void stagedReleaseAndSeenBadgeSurviveARestart() throws Exception {
        UpdateService first = service();
        assertFalse(first.isJustUpdated(), "a fresh install was not just updated");
        assertFalse(first.isUpdateStaged());

        first.checkAsync();
        // checkAsync works in the background, so the test polls for up to 5 s.
        waitFor("the update staged", 5000, first::isUpdateStaged);
        waitFor("the releases", 5000, () -> !first.getDisplayReleases().isEmpty());
        assertEquals("1.2.0", first.getStagedVersionName());
        // The file name comes from the last part of downloadUrl and is placed under
        // myfriends/update.
        assertArrayEquals(JAR, Files.readAllBytes(gameDir.resolve("myfriends/update/myfriends-fabric1182-1.2.0.jar")));
        List<UpdateService.PoolEntry> pool = first.getDisplayReleases();
        assertEquals("1.2.0", pool.get(0).versionName, "newest first");
        assertEquals("Big news", pool.get(0).changelog.getSegments().get(0).getText());
        assertTrue(first.hasUnseenUpdate());
        first.markPoolSeen();
        assertFalse(first.hasUnseenUpdate());

        // Restart on the same version: still staged, pool still seen, no major dialog yet.
        UpdateService second = service();
        assertTrue(second.isUpdateStaged());
        assertEquals("1.2.0", second.getStagedVersionName());
        assertFalse(second.isJustUpdated());
        // No major changelog is pending because the game still runs the old version; the staged
        // one is not installed yet.
        assertNull(second.consumePendingMajorChangelog());
        second.refreshReleasesAsync();
        waitFor("the releases again", 5000, () -> !second.getDisplayReleases().isEmpty());
        assertFalse(second.hasUnseenUpdate());
    }

    @Test
    void downloadWithWrongChecksumIsNotStaged() throws Exception {
        // "00" can never match a SHA-256 hex digest, so the downloaded jar fails verification.
        sha = "00";
        UpdateService s = service();
        s.checkAsync();
        // The test treats a non-empty release list as the point where the background check has
        // finished before it checks that nothing was staged.
        waitFor("the releases", 5000, () -> !s.getDisplayReleases().isEmpty());
        assertFalse(s.isUpdateStaged());
        assertFalse(Files.exists(gameDir.resolve("myfriends/update/myfriends-fabric1182-1.2.0.jar")));
    }
}
