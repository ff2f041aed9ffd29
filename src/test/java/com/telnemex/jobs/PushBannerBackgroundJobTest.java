/*
 * Drives one client, Dan, in this JVM and one remote client, Dora, against a shared stub server,
 * and checks three portal features end to end. The banner and background checks read the
 * controller's private fields through JobHarness.field. They poll with waitFor, because the portal
 * fills those fields asynchronously. The push part needs a fixed order: Dan sends the friend
 * request and closes the portal, and only then does Dora accept and write, so her actions reach
 * him as pushes. Before each action the test counts the matching output lines, so that only lines
 * added afterwards count as proof.
 */
package com.telnemex.jobs;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import com.telnemex.core.portal.BackgroundRotator;
import com.telnemex.core.portal.PortalController;
import com.telnemex.core.push.PushNotificationManager;
import com.telnemex.stub.server.StubServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telnemex.jobs.JobHarness.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 20: the announcement banner from the config (its click opens the link), the background rotator behind the
 * portal (/v1/backgrounds/list), and push notifications with their sound for friend events and messages while the
 * portal is closed, sent by a second user.
 */
class PushBannerBackgroundJobTest {

    @TempDir
    Path dir;

    @Test
    void bannerOpensItsLinkBackgroundsRotateAndPushesShowWhileThePortalIsClosed() throws Exception {
        // The server is created outside the try so the finally block stops it. The clients in the
        // resource list are closed first, before finally runs.
        StubServer server = JobHarness.server();
        try (JobHarness.Remote dora = JobHarness.Remote.start("Dora", "1182", server);
             JobHarness.Client dan = JobHarness.Client.start("1165", server, dir, "Dan", true)) {
            dora.onboard();
            // onboard returns Dan's controller, whose fields the rest of the test reads.
            PortalController pc = dan.onboard();

            // The first announcement of the config (data.json) is the banner; a click on it opens its link.
            JobHarness.waitFor("the banner", 5000, () -> field(pc, "bannerLinkUrl") != null);
            // Output lines are matched as a regex, so the brackets and dots are escaped. Counting
            // the matches before the click means an earlier open of the same link cannot satisfy
            // the wait below.
            String link = "\\[url\\] open https://example\\.org/myfriends/welcome";
            int opened = JobHarness.output(link).size();
            dan.click(pc, "banner");
            JobHarness.waitFor("the link to open", 5000, () -> JobHarness.output(link).size() > opened);

            // The server's three backgrounds are drawn behind the portal on the title screen, and rotate.
            BackgroundRotator backgrounds = field(pc, "backgroundRotator");
            JobHarness.waitFor("a background drawn", 5000, backgrounds::isBackgroundVisible);
            assertEquals(3, backgrounds.getItemCount());
            // update takes milliseconds, so getRotateSeconds() * 1000 advances exactly one
            // rotation period. It runs on the game thread through run(). With three items, any
            // step changes currentIdx, and the wait needs only that.
            int shown = field(backgrounds, "currentIdx");
            dan.game().run(() -> backgrounds.update(backgrounds.getRotateSeconds() * 1000));
            JobHarness.waitFor("the next background", 5000, () -> (int) field(backgrounds, "currentIdx") != shown);

            // Dan asks Dora to be friends and closes the portal.
            JobHarness.waitFor("Dora in the directory", 5000, () -> !((List<?>) field(pc.getDirectoryScreen(), "items")).isEmpty());
            dan.input("click 1398 419");
            dora.waitForLine(".*WS event raw='FRIEND_REQUEST'.*", 5000);
            dan.input("key ESCAPE");
            assertFalse(dan.portalOpen());

            PushNotificationManager pushes = pc.getPushManager();
            // Counted before Dora acts, so the assertion below needs a play line that is newer
            // than any earlier one.
            int sounds = JobHarness.output("\\[sound\\] play myfriends:push.*").size();
            dora.run(dir.resolve("dora-accept.png"), "click 680 223", "wait 1000", "click 1226 411");
            JobHarness.waitFor("the friend push", 5000, () -> shownTexts(pushes).contains("Dora теперь ваш друг"));
            Path shot = dir.resolve("dan-push.png");
            dan.shot(shot);
            BufferedImage frame = ImageIO.read(shot.toFile());
            // The toast at the top centre of the title screen (180x24 at GUI scale 4 from x 600, y 16), below its text.
            assertEquals(0x3C3C3C, frame.getRGB(620, 100) & 0xFFFFFF, "the push drawn over the closed portal");
            assertTrue(JobHarness.output("\\[sound\\] play myfriends:push.*").size() > sounds, "the push sound");

            dora.run(dir.resolve("dora-write.png"), "wait 1000", "click 1233 411", "wait 1000", "click 930 805", "type Привет, Дэн!", "key ENTER");
            JobHarness.waitFor("the message push", 5000, () -> shownTexts(pushes).contains("Dora: Привет, Дэн!"));
        } finally {
            server.stop();
        }
    }

    /**
     * Copies the text field of every entry in the manager's private shown list while synchronized
     * on the manager. Returns the copy for the waits to search.
     */
    private static List<String> shownTexts(PushNotificationManager pushes) {
        List<String> texts = new ArrayList<>();
        synchronized (pushes) {
            for (Object s : (List<?>) field(pushes, "shown")) texts.add(field(s, "text"));
        }
        return texts;
    }
}
