/*
 * Checks a server for newer mod releases, downloads one into an update folder, verifies it, and
 * adds a shutdown hook that swaps it in for the running jar. All persistent state lives in one
 * State object, saved to state.json after each change and guarded by the instance lock. Network
 * work runs on daemon threads and takes the lock only to read or commit state. reconcileOnStartup
 * loads the saved state; until it runs, every method works on an empty state.
 */
package com.telnemex.core.update;

import com.google.gson.Gson;
import com.telnemex.core.bridge.PlatformBridge;
import com.telnemex.core.network.HttpClient;
import com.telnemex.protocol.ProtocolConstants;
import com.telnemex.protocol.dto.ChangelogDoc;
import com.telnemex.protocol.dto.ModReleaseList;
import com.telnemex.protocol.dto.ModUpdateInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.jar.JarFile;

/**
 * Mod self-update and the updates pool.
 *
 * <p>{@link #checkAsync} asks /v1/mod-update. A release newer than the running
 * {@link ProtocolConstants#CLIENT_VERSION} is downloaded (its SHA-256 checked when the server gives
 * one) into {@code <gameDir>/myfriends/update/} and staged: when the game exits it replaces the mod
 * jar this code runs from, so the next start runs the new release.
 *
 * <p>{@code state.json} in that folder keeps, across restarts, the staged release, the version
 * that ran last (a start on a higher version means "just updated"; when that version is the staged
 * major release, its changelog waits for the major-update dialog) and the newest release seen in
 * the updates pool (the update badge).
 */
public class UpdateService {

    private static final int RUNNING = ProtocolConstants.CLIENT_VERSION;

    private final HttpClient http;
    private final Path dir;
    private final Gson gson = new Gson();
    /**
     * Replaced wholesale by reconcileOnStartup; every other read and write holds the instance
     * lock.
     */
    private State state = new State();
    /** Releases of the pool, newest first. */
    private List<PoolEntry> releases = Collections.emptyList();
    /**
     * Version code of the newest pool release; 0 until a release list has loaded.
     */
    private int newestReleaseCode;
    /**
     * Set while a check runs, so a second checkAsync returns at once instead of downloading twice.
     */
    private boolean checking;
    /**
     * Keeps it to one shutdown hook per process, even when several releases get staged.
     */
    private boolean exitHookAdded;

    /** One release as the updates screen lists it. */
    public static final class PoolEntry {
        public final String versionName;
        public final String releaseType;
        /** May be null. */
        public final ChangelogDoc changelog;

        PoolEntry(String versionName, String releaseType, ChangelogDoc changelog) {
            this.versionName = versionName;
            this.releaseType = releaseType;
            this.changelog = changelog;
        }
    }

    /** Contents of state.json. */
    private static final class State {
        int lastRunVersionCode;
        int seenVersionCode;
        boolean justUpdated;
        ChangelogDoc pendingMajorChangelog;
        int stagedVersionCode;
        String stagedVersionName;
        String stagedReleaseType;
        ChangelogDoc stagedChangelog;
        /** File name of the staged jar in the update folder and, once installed, in the mods folder. */
        String stagedFile;
    }

    public UpdateService(HttpClient http, PlatformBridge bridge) {
        this.http = http;
        this.dir = bridge.gameDir().resolve("myfriends").resolve("update");
    }

    /**
     * Reads state.json and settles it against the running version: notes a finished update, drops
     * a staged release that is no longer newer (or whose file is gone), and otherwise installs it
     * again at exit.
     */
    public synchronized void reconcileOnStartup() {
        try {
            Path f = dir.resolve("state.json");
            if (Files.exists(f)) {
                // An empty file parses to null and keeps the fresh state; a parse error is caught
                // below with the same result.
                State s = gson.fromJson(new String(Files.readAllBytes(f), StandardCharsets.UTF_8), State.class);
                if (s != null) state = s;
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("[MyFriends/update] state unreadable, starting afresh: " + e);
        }
        // A lastRunVersionCode of 0 means no earlier run, which is not an update. Example: last
        // run 12, running 13, and 13 staged as major gives justUpdated plus the staged changelog
        // as pending.
        if (state.lastRunVersionCode != 0 && state.lastRunVersionCode < RUNNING) {
            state.justUpdated = true;
            if (state.stagedVersionCode == RUNNING && "major".equals(state.stagedReleaseType)) {
                state.pendingMajorChangelog = state.stagedChangelog;
            }
        }
        state.lastRunVersionCode = RUNNING;
        // Shutdown hooks do not survive a restart, so a staged release that is still newer and
        // whose file is present gets a new hook. Once the staged version is running,
        // isUpdateStaged is false and the leftover copy is deleted.
        if (isUpdateStaged() && Files.isRegularFile(dir.resolve(state.stagedFile))) {
            installAtExit();
        } else {
            clearStaged();
        }
        save();
    }

    /** Checks for a newer release and stages it, then reloads the pool; in the background. */
    public void checkAsync() {
        synchronized (this) {
            if (checking) return;
            checking = true;
        }
        background(new Runnable() {
            @Override public void run() {
                try {
                    ModUpdateInfo info = http.modUpdateCheck();
                    boolean newer;
                    synchronized (UpdateService.this) {
                        // A code equal to the staged one means that release is already downloaded,
                        // so it is not fetched again.
                        newer = info != null && info.getVersionCode() > RUNNING
                                && info.getVersionCode() != state.stagedVersionCode
                                && info.getDownloadUrl() != null;
                    }
                    // Downloads without the lock, so getters called from the UI are not held up.
                    if (newer) stage(info);
                } catch (IOException | RuntimeException e) {
                    System.err.println("[MyFriends/update] check failed: " + e);
                } finally {
                    // Cleared before the pool reload, so a new check may start while this one's
                    // reload still runs.
                    synchronized (UpdateService.this) { checking = false; }
                }
                // Runs even when the check or download failed.
                refreshReleases();
            }
        });
    }

    /** Reloads the release list of the pool in the background. */
    public void refreshReleasesAsync() {
        background(new Runnable() {
            @Override public void run() { refreshReleases(); }
        });
    }

    public synchronized List<PoolEntry> getDisplayReleases() { return releases; }

    /** True while the pool lists a release newer than both the running one and the newest seen. */
    public synchronized boolean hasUnseenUpdate() {
        // Running 10, seen 12 and pool newest 13 give true; once markPoolSeen stores 13 it gives
        // false.
        return newestReleaseCode > Math.max(RUNNING, state.seenVersionCode);
    }

    public synchronized void markPoolSeen() {
        // Nothing to save when the pool holds nothing newer than what was seen.
        if (newestReleaseCode <= state.seenVersionCode) return;
        state.seenVersionCode = newestReleaseCode;
        save();
    }

    public synchronized boolean isJustUpdated() { return state.justUpdated; }

    public synchronized void clearJustUpdated() {
        if (!state.justUpdated) return;
        state.justUpdated = false;
        save();
    }

    public synchronized boolean isUpdateStaged() {
        // A staged code at or below the running one counts as not staged; that is how an installed
        // release stops being staged.
        return state.stagedVersionCode > RUNNING && state.stagedFile != null;
    }

    public synchronized String getStagedVersionName() { return state.stagedVersionName; }

    /** The changelog of the major release just installed, once; null otherwise. */
    public synchronized ChangelogDoc consumePendingMajorChangelog() {
        ChangelogDoc doc = state.pendingMajorChangelog;
        if (doc != null) {
            state.pendingMajorChangelog = null;
            save();
        }
        return doc;
    }

    private void stage(ModUpdateInfo info) throws IOException {
        String url = http.resolveUrl(info.getDownloadUrl());
        // Takes the last segment of the URL path, without the query: a path ending in /mod-2.1.jar
        // gives mod-2.1.jar.
        String name = Paths.get(URI.create(url).getPath()).getFileName().toString();
        // Any other name, such as an endpoint without an extension, is replaced so the file always
        // has a jar name.
        if (!name.endsWith(".jar")) name = "myfriends-" + info.getVersionName() + ".jar";
        Files.createDirectories(dir);
        // Downloaded under a .part name, so an interrupted download never carries the jar name.
        Path part = dir.resolve(name + ".part");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(HttpClient.CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(HttpClient.READ_TIMEOUT_MS);
        try {
            if (conn.getResponseCode() >= 400) throw new IOException("download HTTP " + conn.getResponseCode());
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The digest is computed while the bytes are copied, so the file is not read a second
            // time.
            try (InputStream in = new DigestInputStream(conn.getInputStream(), md)) {
                Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
            }
            String sha = hex(md.digest());
            // Checked only when the server sends a hash, and case is ignored because hex gives
            // lowercase. A mismatch deletes the download and leaves any earlier staged release in
            // place.
            if (info.getSha256() != null && !info.getSha256().equalsIgnoreCase(sha)) {
                Files.deleteIfExists(part);
                throw new IOException("download sha256 mismatch: " + sha);
            }
        } catch (NoSuchAlgorithmException e) {
            // Wrapped so callers only have to handle IOException.
            throw new IOException(e);
        } finally {
            conn.disconnect();
        }
        synchronized (this) {
            // A file of an earlier staged release goes; the new one takes its place.
            if (state.stagedFile != null && !state.stagedFile.equals(name)) {
                Files.deleteIfExists(dir.resolve(state.stagedFile));
            }
            // The rename and the state change happen under the same lock, so install never sees
            // the new name without its file.
            Files.move(part, dir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
            state.stagedVersionCode = info.getVersionCode();
            state.stagedVersionName = info.getVersionName();
            state.stagedReleaseType = info.getReleaseType();
            state.stagedChangelog = info.getChangelog();
            state.stagedFile = name;
            save();
            // Adds a hook only if none exists yet; an existing hook installs whatever is staged
            // when it runs.
            installAtExit();
        }
        System.err.println("[MyFriends/update] staged " + info.getVersionName() + " (" + name + ")");
    }

    private void refreshReleases() {
        try {
            ModReleaseList list = http.modReleaseList();
            // A null answer keeps the previous pool and badge.
            if (list == null || list.getReleases() == null) return;
            List<ModReleaseList.Entry> sorted = new ArrayList<ModReleaseList.Entry>(list.getReleases());
            Collections.sort(sorted, new Comparator<ModReleaseList.Entry>() {
                @Override public int compare(ModReleaseList.Entry a, ModReleaseList.Entry b) {
                    // Newest first by version code: 3, 7, 5 become 7, 5, 3, and the newest code is
                    // 7.
                    return Integer.compare(b.getVersionCode(), a.getVersionCode());
                }
            });
            List<PoolEntry> out = new ArrayList<PoolEntry>();
            for (ModReleaseList.Entry e : sorted) {
                out.add(new PoolEntry(e.getVersionName(), e.getReleaseType(), e.getChangelog()));
            }
            synchronized (this) {
                // Unmodifiable because getDisplayReleases hands the list out directly.
                releases = Collections.unmodifiableList(out);
                // An empty pool gives 0, which keeps the badge off.
                newestReleaseCode = sorted.isEmpty() ? 0 : sorted.get(0).getVersionCode();
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("[MyFriends/update] release list failed: " + e);
        }
    }

    /**
     * Adds, once, the exit hook that puts the staged jar in place of the running mod jar. Nothing
     * is added when the code does not run from a mod jar (a jar with fabric.mod.json).
     */
    private void installAtExit() {
        // Reached only under the lock, from reconcileOnStartup and stage, so the check and the set
        // below cannot interleave.
        if (exitHookAdded) return;
        final Path jar = ownModJar();
        // Without a mod jar the flag stays false, so a later staging tries again.
        if (jar == null) return;
        exitHookAdded = true;
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override public void run() { install(jar); }
        }, "MyFriends-UpdateInstall"));
    }

    private synchronized void install(Path jar) {
        // Checked again at exit; a release cleared after the hook was added is not installed.
        if (!isUpdateStaged()) return;
        Path src = dir.resolve(state.stagedFile);
        // Not named *.jar until the old jar is gone, so the loader never sees two copies of the mod.
        Path part = jar.resolveSibling(state.stagedFile + ".part");
        try {
            // Copied rather than moved, so the update folder keeps its copy until the next start
            // clears it.
            Files.copy(src, part, StandardCopyOption.REPLACE_EXISTING);
            // The old jar goes first. If that fails, nothing is renamed and the release stays
            // staged, so the next start adds the hook again.
            Files.delete(jar);
            Files.move(part, jar.resolveSibling(state.stagedFile), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            System.err.println("[MyFriends/update] install failed: " + e);
            // Removes the partial copy so the mods folder holds no stray .part file.
            try { Files.deleteIfExists(part); } catch (IOException ignored) {}
        }
    }

    private static Path ownModJar() {
        try {
            // The location is the jar or classes directory this class was loaded from; a directory
            // is rejected below.
            Path p = Paths.get(UpdateService.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (!Files.isRegularFile(p)) return null;
            try (JarFile jf = new JarFile(p.toFile())) {
                return jf.getEntry("fabric.mod.json") != null ? p : null;
            }
        } catch (Exception e) {
            // Any failure, such as a code source that has no usable location, means no install.
            return null;
        }
    }

    private void clearStaged() {
        // Deletes the file in the update folder only; the caller saves the cleared state.
        if (state.stagedFile != null) {
            try { Files.deleteIfExists(dir.resolve(state.stagedFile)); } catch (IOException ignored) {}
        }
        state.stagedVersionCode = 0;
        state.stagedVersionName = null;
        state.stagedReleaseType = null;
        state.stagedChangelog = null;
        state.stagedFile = null;
    }

    private void save() {
        try {
            Files.createDirectories(dir);
            // Rewrites the whole file; on failure the in-memory state stays and the next save
            // writes it all again.
            Files.write(dir.resolve("state.json"), gson.toJson(state).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            System.err.println("[MyFriends/update] state not saved: " + e);
        }
    }

    private static void background(Runnable r) {
        Thread t = new Thread(r, "MyFriends-Update");
        // Daemon, so a pending check or download never keeps the game from exiting.
        t.setDaemon(true);
        t.start();
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        // Masking to 0 to 255 gives exactly two digits per byte: byte -1 prints ff, so a SHA-256
        // digest gives 64 characters.
        for (byte x : b) sb.append(String.format("%02x", x & 0xFF));
        return sb.toString();
    }
}
