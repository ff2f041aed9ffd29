/*
 * Runs three client sessions in sequence on one game directory and stub server. The first sees
 * releases that server commands publish, stages the one with a file, and opens the pool from its
 * badge. The second checks that the staged release and the seen pool persist. The third runs after
 * the test rewrites state.json, and shows the major-update dialog. The system property named by
 * MOD points the game at a copy of the built jar, so staging never replaces the build output. The
 * finally block restores that property and stops the server. Click coordinates come from the
 * widgets' own fields, doubled because one portal pixel is two window pixels.
 */
package com.telnemex.jobs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnemex.core.portal.PortalController;
import com.telnemex.core.ui.screen.MajorUpdateDialog;
import com.telnemex.core.ui.screen.UpdatesScreen;
import com.telnemex.core.update.UpdateService;
import com.telnemex.protocol.dto.ChangelogDoc;
import com.telnemex.stub.server.StubServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telnemex.jobs.JobHarness.field;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 19: the update check (/v1/mod-update) stages a release the server publishes, the update badge, the updates pool
 * (/v1/mod-releases with changelogs), the staged release across a restart and the major-update dialog.
 */
class UpdatesJobTest {

    /**
     * System property holding the path of the mod jar the game runs. The test points it at a copy
     * and restores it at the end.
     */
    private static final String MOD = "myfriends.mod.fabric1165";

    @TempDir
    Path dir;

    @Test
    void publishedReleaseIsStagedBadgedListedAndItsChangelogShownAfterTheUpdate() throws Exception {
        // A staged release replaces the mod jar the code runs from when the JVM exits: the game runs a copy of it.
        String built = System.getProperty(MOD);
        // The copy sits in dir/mods, so a staged release replacing it leaves the built jar
        // untouched.
        Path mod = Files.copy(Paths.get(built), Files.createDirectories(dir.resolve("mods")).resolve("myfriends-fabric1165.jar"));
        Path gameDir = dir.resolve("game");
        Path update = gameDir.resolve("myfriends/update");
        byte[] jar = "the 1.3.0 mod jar".getBytes(StandardCharsets.UTF_8);
        Path published = Files.write(dir.resolve("myfriends-fabric1165-1.3.0.jar"), jar);
        StubServer server = JobHarness.server();
        // Set before the try, so the finally block always puts back the original value.
        System.setProperty(MOD, mod.toString());
        try {
            try (JobHarness.Client dan = JobHarness.Client.start("1165", server, gameDir, "Dan", true)) {
                PortalController pc = dan.onboard();
                UpdateService updates = pc.getUpdateService();
                JobHarness.waitFor("the updates pool", 5000, () -> !updates.getDisplayReleases().isEmpty());
                assertFalse(pc.hasUpdateDot(), "the newest release is the running one");

                // A release the server has no file for is listed and badged, but nothing is staged.
                server.command("mod-update 10200 1.2.0 minor");
                // Entry 0 is the newest release, so 1.2.0 at the front means the pool has taken it
                // in.
                JobHarness.waitFor("1.2.0 in the pool", 5000, () -> "1.2.0".equals(updates.getDisplayReleases().get(0).versionName));
                assertTrue(pc.hasUpdateDot());
                assertFalse(updates.isUpdateStaged());

                server.command("mod-update 10300 1.3.0 major " + published + " Совместная игра по WebRTC.");
                JobHarness.waitFor("1.3.0 to be staged", 10000, updates::isUpdateStaged);
                assertEquals("1.3.0", updates.getStagedVersionName());
                // Staging writes the file under the name myfriends-fabric1165-<version>.jar in the
                // update folder.
                assertArrayEquals(jar, Files.readAllBytes(update.resolve("myfriends-fabric1165-1.3.0.jar")));

                // The badge opens the pool, newest first with its changelog, and the dot goes.
                int bx = field(pc, "updBtnX"), by = field(pc, "updBtnY");
                // Clicks 9 portal pixels inside the badge's top-left corner, doubled to window
                // pixels; for example, bx = 100 gives x = 218.
                dan.input("click " + (bx + 9) * 2 + " " + (by + 9) * 2);
                UpdatesScreen pool = field(pc, "updatesScreen");
                assertTrue(pool.isVisible(), "the updates pool opened");
                JobHarness.waitFor("1.3.0 listed", 5000, () -> {
                    List<UpdateService.PoolEntry> entries = field(pool, "entries");
                    return "1.3.0".equals(entries.get(0).versionName)
                        && "Совместная игра по WebRTC.".equals(entries.get(0).changelog.getSegments().get(0).getText());
                });
                assertFalse(pc.hasUpdateDot());
            }

            // A restart keeps the staged release, and the pool stays seen.
            try (JobHarness.Client dan = JobHarness.Client.start("1165", server, gameDir, "Dan", false)) {
                PortalController pc = dan.openPortal();
                dan.awaitInitialized();
                assertTrue(pc.getUpdateService().isUpdateStaged());
                assertEquals("1.3.0", pc.getUpdateService().getStagedVersionName());
                // After the restart the pool holds four entries once reloaded, and the dot stays
                // off because the pool was seen in the first session.
                JobHarness.waitFor("the pool", 5000, () -> pc.getUpdateService().getDisplayReleases().size() == 4);
                assertFalse(pc.hasUpdateDot());
            }

            // At the game's exit the staged jar takes the mod jar's place, and the next start runs the staged major release.
            // This build stays 1.1.1, so the state file is set as that start finds it: the last run older, the staged
            // release the running one.
            Path state = update.resolve("state.json");
            JsonObject s = JsonParser.parseString(new String(Files.readAllBytes(state), StandardCharsets.UTF_8)).getAsJsonObject();
            // 10100 is below the build's 10101, so this start counts as the first run after an
            // update to the staged release.
            s.addProperty("lastRunVersionCode", 10100);
            s.addProperty("stagedVersionCode", 10101);
            Files.write(state, s.toString().getBytes(StandardCharsets.UTF_8));
            try (JobHarness.Client dan = JobHarness.Client.start("1165", server, gameDir, "Dan", false)) {
                PortalController pc = dan.openPortal();
                dan.awaitInitialized();
                MajorUpdateDialog dialog = field(pc, "majorUpdateDialog");
                JobHarness.waitFor("the major-update dialog", 5000, dialog::isVisible);
                ChangelogDoc changelog = field(dialog, "changelog");
                assertEquals("Совместная игра по WebRTC.", changelog.getSegments().get(0).getText());
                assertTrue(pc.hasUpdateDot(), "just updated");
                // A frame is drawn before the close button's position fields are read on the next
                // line.
                dan.game().frame();
                int cx = field(dialog, "closeX"), cy = field(dialog, "closeY"), cw = field(dialog, "closeW");
                // Clicks the close button's horizontal centre, 11 portal pixels below its top,
                // doubled; for example, cx = 300 and cw = 40 give x = 640.
                dan.input("click " + (cx + cw / 2) * 2 + " " + (cy + 11) * 2);
                assertFalse(dialog.isVisible());
            }
        } finally {
            System.setProperty(MOD, built);
            server.stop();
        }
    }
}
