/*
 * Writes structured network-session events in two ways: through LogManager, and as JSON lines in
 * per-session files under a world's network folder. init turns logging on once, and session and
 * peek hand out Session objects keyed by id and role. Each Session method funnels into emit, which
 * stamps the event, masks secret-looking keys and forwards it. File writes are queued to a single
 * daemon thread that owns all open files, so callers never block on disk. Session.end queues the
 * closing of its file after its final event.
 */
package com.telnemex.core.network.world.netlog;

import com.google.gson.Gson;
import com.telnemex.core.network.LogManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class NetLog {

    private NetLog() {}

    /**
     * Role strings form part of the session map key and of each file name.
     */
    public static final String ROLE_HOST = "host", ROLE_GUEST = "guest";

    /**
     * Phase names travel in the "phase" field of every event.
     */
    public static final String P_SESSION     = "SESSION";
    public static final String P_SIGNALING   = "SIGNALING";
    public static final String P_STUN        = "STUN";
    public static final String P_CANDIDATES  = "CANDIDATES";
    public static final String P_DIRECT      = "DIRECT";
    public static final String P_TCP         = "TCP";
    public static final String P_TURN_ALLOC  = "TURN_ALLOC";
    public static final String P_TURN_HS     = "TURN_HS";
    public static final String P_TUNNEL      = "TUNNEL";
    public static final String P_TEARDOWN    = "TEARDOWN";
    public static final String P_PREFLIGHT   = "PREFLIGHT";

    private static final String LVL_INFO = "INFO", LVL_ERROR = "ERROR";

    /**
     * Passed as the container argument to LogManager.log for every event.
     */
    private static final String CONTAINER = "NETWORK";

    private static final Gson GSON = new Gson();

    // Key fragments whose values are masked before logging.
    private static final String[] SECRET_KEYS = {"token","jwt","password","passwd","secret","privkey",
            "priv_key","hmac","cred","epk","esig","signature","aeskey","enckey"};

    /**
     * Enforced only by pruneDir, which runs once from init; files written afterwards are not
     * limited.
     */
    private static final int  MAX_FILES = 60;
    private static final long MAX_TOTAL_BYTES = 32L * 1024 * 1024;
    /**
     * Once this many commands are pending, further lines and closes are dropped.
     */
    private static final int  WRITE_QUEUE_CAP = 8192;

    /**
     * Volatile because emit reads these fields without the lock that init holds.
     */
    private static volatile boolean enabled = false;
    private static volatile boolean verbose = false;
    private static volatile LogManager lm = null;
    private static volatile String clientVersion = "";
    private static volatile LocalWriter writer = null;

    /**
     * Keyed "sid|role", so a host and a guest in the same session get separate entries and files.
     */
    private static final ConcurrentHashMap<String, Session> SESSIONS = new ConcurrentHashMap<>();

    /**
     * Synchronized, and a no-op once enabled. With the property set to "off" it returns before
     * enabling, so a later call can retry. A missing world directory or a failed writer setup
     * still enables logging, but only through LogManager.
     */
    public static synchronized void init(LogManager logManager, Path worldDir, String clientVer) {
        if (enabled) return;
        lm = logManager;
        clientVersion = clientVer == null ? "" : clientVer;
        verbose = flag("myfriends.netlog.verbose");
        if (flag2("myfriends.netlog", "off")) { enabled = false; return; }
        try {
            if (worldDir != null) {
                Path dir = worldDir.resolve("network");
                Files.createDirectories(dir);
                pruneDir(dir);
                writer = new LocalWriter(dir);
                writer.start();
            }
        } catch (Throwable t) {
            writer = null;
        }
        enabled = true;
    }

    public static boolean enabled() { return enabled; }
    public static boolean verbose() { return verbose; }
    public static String clientVersionTag() { return clientVersion; }

    /**
     * Returns the live session when one exists. putIfAbsent ensures that, when two threads race,
     * only the winner emits NET_SESSION_BEGIN, with the environment fields first and then the
     * caller's pairs.
     */
    public static Session session(String sid, String role, Object... headerKv) {
        if (!enabled || sid == null || role == null) return NOOP;
        String key = sid + "|" + role;
        Session s = SESSIONS.get(key);
        if (s != null) return s;
        Session created = new Session(sid, role);
        Session prev = SESSIONS.putIfAbsent(key, created);
        if (prev != null) return prev;
        Object[] hdr = concat(new Object[]{
                "clientVersion", clientVersion,
                "os", System.getProperty("os.name", "?"),
                "osVersion", System.getProperty("os.version", "?"),
                "arch", System.getProperty("os.arch", "?"),
                "java", System.getProperty("java.version", "?")}, headerKv);
        created.evt(P_SESSION, "NET_SESSION_BEGIN", hdr);
        return created;
    }

    /**
     * Looks up without creating, so no BEGIN event is emitted.
     */
    public static Session peek(String sid, String role) {
        if (!enabled || sid == null || role == null) return NOOP;
        Session s = SESSIONS.get(sid + "|" + role);
        return s != null ? s : NOOP;
    }

    /**
     * Each instance carries a start time for relative timestamps and its own sequence counter.
     */
    public static final class Session {
        final String sid;
        final String role;
        final long start;
        final String fileKey;
        final AtomicInteger seq = new AtomicInteger(0);

        Session(String sid, String role) {
            this.sid = sid; this.role = role; this.start = System.currentTimeMillis();
            // Example: start 1234, role "host", id "ab:cd/ef-ghij" gives the prefix "ab:cd/ef" and
            // the file key "1234-host-ab_cd_ef".
            String s8 = sid.length() > 8 ? sid.substring(0, 8) : sid;
            this.fileKey = start + "-" + role + "-" + sanitize(s8);
        }

        public void evt(String phase, String code, Object... kv) {
            NetLog.emit(this, phase, code, LVL_INFO, kv);
        }
        public void warn(String phase, String code, Object... kv) {
            NetLog.emit(this, phase, code, LVL_INFO, kv);
        }
        public void err(String phase, String code, Object... kv) {
            NetLog.emit(this, phase, code, LVL_ERROR, kv);
        }
        /**
         * ok selects the level, INFO or ERROR, and "ok" and "reason" are placed ahead of the
         * caller's pairs.
         */
        public void outcome(String phase, String code, boolean ok, String reason, Object... kv) {
            Object[] all = NetLog.concat(new Object[]{"ok", ok, "reason", reason == null ? "" : reason}, kv);
            NetLog.emit(this, phase, code, ok ? LVL_INFO : LVL_ERROR, all);
        }
        public void metric(String phase, Object... kv) {
            NetLog.emit(this, phase, "NET_METRIC", LVL_INFO, kv);
        }
        /**
         * Dropped entirely unless verbose was set at init.
         */
        public void trace(String phase, String code, Object... kv) {
            if (verbose) NetLog.emit(this, phase, code, LVL_INFO, kv);
        }
        /**
         * The two-argument remove only evicts this instance, so it cannot remove a newer session
         * under the same key. The CLOSE command is queued after the END line, so the single writer
         * thread writes that line before closing the file.
         */
        public void end(String reason, Object... kv) {
            Object[] all = NetLog.concat(new Object[]{"reason", reason == null ? "" : reason}, kv);
            NetLog.emit(this, P_TEARDOWN, "NET_SESSION_END", LVL_INFO, all);
            SESSIONS.remove(sid + "|" + role, this);
            LocalWriter w = writer; if (w != null) w.close(fileKey);
        }
        public String sid() { return sid; }
        public String role() { return role; }
    }

    private static final Session NOOP = new Session("", "noop");

    /**
     * Builds a fixed field order (sid, role, phase, mono, seq) followed by the caller's pairs; a
     * caller key such as "sid" overwrites the value in place. mono is milliseconds since the
     * session began, and seq counts this session's events from 0.
     */
    static void emit(Session s, String phase, String code, String level, Object[] kv) {
        if (!enabled || s == null) return;
        try {
            long mono = System.currentTimeMillis() - s.start;
            int  seq  = s.seq.getAndIncrement();
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("sid", s.sid); params.put("role", s.role); params.put("phase", phase);
            params.put("mono", mono); params.put("seq", seq);
            putKv(params, kv);

            LogManager m = lm;
            if (m != null) m.log(CONTAINER, code, params, level);

            LocalWriter w = writer;
            if (w != null) {
                // The file line puts the wall time, event code and level ahead of the same params.
                Map<String, Object> line = new LinkedHashMap<>();
                line.put("t", System.currentTimeMillis());
                line.put("evt", code);
                line.put("lvl", level);
                line.putAll(params);
                w.enqueue(s.fileKey, GSON.toJson(line));
            }
        } catch (Throwable e) {
            // logging must never disturb the caller
        }
    }

    private static void putKv(Map<String, Object> params, Object[] kv) {
        if (kv == null) return;
        // Pairs are read two at a time, so a trailing key without a value is ignored; null keys
        // are skipped.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object k = kv[i];
            if (k == null) continue;
            String key = String.valueOf(k);
            Object val = kv[i + 1];
            if (isSecret(key)) val = "***";
            params.put(key, val);
        }
    }

    private static boolean isSecret(String key) {
        String lk = key.toLowerCase(Locale.ROOT);
        for (int i = 0; i < SECRET_KEYS.length; i++) {
            if (lk.contains(SECRET_KEYS[i])) return true;
        }
        return false;
    }

    private static Object[] concat(Object[] a, Object[] b) {
        // Returns a itself, not a copy, when there is nothing to append.
        if (b == null || b.length == 0) return a;
        Object[] out = new Object[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static boolean flag(String prop) {
        String v = System.getProperty(prop);
        // Accepts "1", "true" or "on", with case ignored for the last two.
        return v != null && (v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("on"));
    }
    private static boolean flag2(String prop, String want) {
        String v = System.getProperty(prop);
        return v != null && v.equalsIgnoreCase(want);
    }

    private static String sanitize(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Keeps letters, digits, '-' and '_', and replaces everything else with '_' so the id
            // is safe in a file name.
            sb.append(Character.isLetterOrDigit(c) || c == '-' || c == '_' ? c : '_');
        }
        return sb.toString();
    }

    private static final class WriteCmd {
        static final int WRITE = 0, CLOSE = 1;
        final int type;
        final String fileKey;
        final String line;
        WriteCmd(int type, String fileKey, String line) {
            this.type = type; this.fileKey = fileKey; this.line = line;
        }
    }

    private static final class LocalWriter {
        private final Path dir;
        private final ArrayBlockingQueue<WriteCmd> queue = new ArrayBlockingQueue<>(WRITE_QUEUE_CAP);
        /**
         * Touched only by the drain thread, so it needs no synchronization.
         */
        private final Map<String, BufferedWriter> open = new HashMap<>();
        private volatile Thread thread;

        LocalWriter(Path dir) { this.dir = dir; }

        void start() {
            Thread t = new Thread(new Runnable() { public void run() { drain(); } },
                    "MyFriends-NetLog-Writer");
            // Daemon, so a blocked take never keeps the JVM alive.
            t.setDaemon(true);
            thread = t;
            t.start();
        }

        // Lines are dropped when the queue is full.
        void enqueue(String fileKey, String line) { queue.offer(new WriteCmd(WriteCmd.WRITE, fileKey, line)); }
        void close(String fileKey) { queue.offer(new WriteCmd(WriteCmd.CLOSE, fileKey, null)); }

        private void drain() {
            while (true) {
                WriteCmd cmd;
                // Interruption is the only way out of the loop.
                try { cmd = queue.take(); } catch (InterruptedException ie) { return; }
                try {
                    if (cmd.type == WriteCmd.WRITE) {
                        BufferedWriter w = open.get(cmd.fileKey);
                        if (w == null) {
                            // Opens in append mode, so a key that is written after its close
                            // reopens the same file instead of truncating it.
                            Path f = dir.resolve(cmd.fileKey + ".jsonl");
                            w = new BufferedWriter(new OutputStreamWriter(
                                    Files.newOutputStream(f, StandardOpenOption.CREATE,
                                            StandardOpenOption.APPEND), StandardCharsets.UTF_8));
                            open.put(cmd.fileKey, w);
                        }
                        // Flushes after every line so the file stays current even if the process
                        // dies.
                        w.write(cmd.line); w.write('\n'); w.flush();
                    } else {
                        BufferedWriter w = open.remove(cmd.fileKey);
                        if (w != null) w.close();
                    }
                } catch (Throwable e) {
                    // keep draining after a failed write
                }
            }
        }
    }

    // Deletes the oldest log files until both the file count and total size limits hold.
    private static void pruneDir(Path dir) {
        try {
            List<Path> files = new ArrayList<>();
            File[] arr = dir.toFile().listFiles();
            if (arr == null) return;
            for (int i = 0; i < arr.length; i++) {
                if (arr[i].isFile() && arr[i].getName().endsWith(".jsonl")) files.add(arr[i].toPath());
            }
            files.sort(new Comparator<Path>() {
                public int compare(Path a, Path b) {
                    return Long.compare(a.toFile().lastModified(), b.toFile().lastModified());
                }
            });
            long total = 0;
            for (int i = 0; i < files.size(); i++) total += files.get(i).toFile().length();
            int idx = 0;
            while ((files.size() - idx > MAX_FILES || total > MAX_TOTAL_BYTES) && idx < files.size()) {
                Path victim = files.get(idx);
                long len = victim.toFile().length();
                if (victim.toFile().delete()) total -= len;
                idx++;
            }
        } catch (Throwable ignored) {}
    }
}
