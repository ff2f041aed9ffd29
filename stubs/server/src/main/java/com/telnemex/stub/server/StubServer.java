// Stand-in of the MyFriends backend: HTTP /v1/..., the API WebSocket /v1/ws and the world
// signaling relay /v1/world/signal on one port on 127.0.0.1, with in-memory state (State).
// Seed content comes from data.json, settings from server.properties; moderation comes as
// lines on stdin or through the public methods below.
package com.telnemex.stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnemex.protocol.ProtocolConstants;
import com.telnemex.protocol.dto.AuthRefreshRequest;
import com.telnemex.protocol.dto.AuthRegisterRequest;
import com.telnemex.stub.server.State.Conv;
import com.telnemex.stub.server.State.Msg;
import com.telnemex.stub.server.State.Report;
import com.telnemex.stub.server.State.Session;
import com.telnemex.stub.server.State.User;
import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.websocket.WsContext;
import org.eclipse.jetty.websocket.api.WriteCallback;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The stand-in server. {@link #start(String...)} takes the command-line options (--port N,
 * --settings F, --data F; port 0 picks a free port), {@link #main} also reads moderation commands
 * from stdin.
 */
public final class StubServer {

    private static final Gson G = new GsonBuilder().disableHtmlEscaping().create();
    private static final int AUTH = 1, GATE = 2;
    private static final String[] NATIVE_PLATFORMS = {"linux-x86_64", "linux-aarch64"};

    private final State st = new State();
    private final Properties props = new Properties();
    private final Map<Long, Set<WsContext>> conns = new HashMap<>();
    private final Map<Long, Integer> opened = new HashMap<>();
    private final Map<String, WsContext> sigHost = new HashMap<>();
    private final Map<String, Set<WsContext>> sigGuests = new HashMap<>();
    private final Map<String, JsonObject> natives = new HashMap<>();
    private final Map<Long, byte[]> images = new HashMap<>();
    private final Map<String, Path> downloads = new HashMap<>();
    /** Release version code to Minecraft version ("" for every version) to its jar's downloadUrl, size and sha256. */
    private final Map<Integer, JsonObject> releaseJars = new HashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private JsonArray announcements = new JsonArray(), backgrounds = new JsonArray();
    private int rotateSeconds = 30, minVersion, configVersion = 1, newsVersion = 1;
    private boolean webrtcEnabled;
    private Path dataDir;
    private Javalin app;

    /** An error answer: status plus {code, message, ...}. */
    static final class Fail extends RuntimeException {
        final int status;
        final JsonObject body;

        Fail(int status, String code, Object... kv) {
            super(code);
            this.status = status;
            this.body = o("code", code, "message", code);
            JsonObject extra = o(kv);
            for (String k : extra.keySet()) body.add(k, extra.get(k));
        }
    }

    private interface Route {
        Object run(Context ctx, User me) throws Exception;
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (!line.isBlank()) System.out.println(s.command(line));
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
    }

    /** Starts the server with the command-line options; port 0 picks a free port. */
    public static StubServer start(String... args) throws Exception {
        System.getProperties().putIfAbsent("org.slf4j.simpleLogger.defaultLogLevel", "warn");
        System.getProperties().putIfAbsent("java.awt.headless", "true");
        StubServer s = new StubServer();
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i], args[i + 1]);
        Path settings = opt.containsKey("--settings") ? Paths.get(opt.get("--settings")) : locate("server.properties");
        if (settings != null) {
            try (Reader r = Files.newBufferedReader(settings, StandardCharsets.UTF_8)) {
                s.props.load(r);
            }
        }
        if (opt.containsKey("--port")) s.props.setProperty("port", opt.get("--port"));
        s.minVersion = Integer.parseInt(s.prop("min.client.version", "0"));
        s.webrtcEnabled = Boolean.parseBoolean(s.prop("webrtc.enabled", "false"));
        Path data = opt.containsKey("--data") ? Paths.get(opt.get("--data")) : locate("data.json");
        if (data != null) s.loadData(data);
        s.run(Integer.parseInt(s.prop("port", "8787")));
        return s;
    }

    public int getPort() {
        return app.port();
    }

    public void stop() {
        timer.shutdownNow();
        app.stop();
    }

    private static Path locate(String name) {
        List<Path> c = new ArrayList<>(List.of(Paths.get(name), Paths.get("stubs", "server", name)));
        try {
            Path p = Paths.get(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (int i = 0; i < 3 && p != null; i++, p = p.getParent()) c.add(p.resolve(name));
        } catch (Exception ignored) {
        }
        for (Path p : c) if (Files.isRegularFile(p)) return p;
        return null;
    }

    private String prop(String key, String def) {
        return props.getProperty(key, def).trim();
    }

    private void loadData(Path file) throws Exception {
        dataDir = file.toAbsolutePath().getParent();
        JsonObject d = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        if (d.has("announcements")) announcements = d.getAsJsonArray("announcements");
        if (d.has("backgrounds")) {
            JsonObject b = d.getAsJsonObject("backgrounds");
            rotateSeconds = b.get("rotateSeconds").getAsInt();
            backgrounds = b.getAsJsonArray("items");
        }
        for (JsonElement e : d.has("news") ? d.getAsJsonArray("news") : new JsonArray()) addNews(e.getAsJsonObject());
        for (JsonElement e : d.has("releases") ? d.getAsJsonArray("releases") : new JsonArray()) {
            JsonElement files = e.getAsJsonObject().remove("files");
            addRelease(e.getAsJsonObject(), files == null ? List.of() : Arrays.asList(G.fromJson(files, String[].class)));
        }
    }

    // ---------------------------------------------------------------- JSON helpers

    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            j.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : G.toJsonTree(kv[i + 1]));
        }
        return j;
    }

    private static JsonObject body(Context ctx) {
        String b = ctx.body();
        return b.isBlank() ? new JsonObject() : JsonParser.parseString(b).getAsJsonObject();
    }

    private static long num(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull()) throw new Fail(400, "MISSING_" + k.toUpperCase());
        return e.getAsLong();
    }

    private static String bearer(String header) {
        return header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : null;
    }

    private static int qint(Context ctx, String k, int def) {
        String v = ctx.queryParam(k);
        return v == null || v.isEmpty() ? def : Integer.parseInt(v);
    }

    private static String now() {
        return State.iso(System.currentTimeMillis());
    }

    // ---------------------------------------------------------------- server

    private void run(int port) {
        app = Javalin.create(c -> {
            c.showJavalinBanner = false;
            c.jetty.modifyWebSocketServletFactory(f -> {
                // Longer than the client's 45 s heartbeat interval.
                f.setIdleTimeout(Duration.ofSeconds(135));
                f.setMaxTextMessageSize(1 << 20);
            });
        });
        app.exception(Fail.class, (e, ctx) -> ctx.status(e.status).contentType("application/json").result(G.toJson(e.body)));
        app.exception(Exception.class, (e, ctx) -> ctx.status(400).contentType("application/json")
                .result(G.toJson(o("code", "BAD_REQUEST", "message", String.valueOf(e.getMessage())))));
        authRoutes();
        socialRoutes();
        messageRoutes();
        contentRoutes();
        worldRoutes();
        apiSocket();
        signalSocket();
        app.start("127.0.0.1", port);
        timer.scheduleAtFixedRate(this::expireBans, 5, 5, TimeUnit.SECONDS);
        System.out.println("stub server listening on http://127.0.0.1:" + getPort());
    }

    private void route(String method, String path, int flags, Route r) {
        io.javalin.http.Handler h = ctx -> {
            Object res;
            String ver = ctx.header("X-Client-Version");
            synchronized (st) {
                if ((flags & GATE) != 0 && ver != null && Integer.parseInt(ver.trim()) < minVersion) {
                    throw forceUpdate(st.byToken(bearer(ctx.header("Authorization")), false));
                }
                User me = null;
                if ((flags & AUTH) != 0) {
                    me = st.byToken(bearer(ctx.header("Authorization")), false);
                    if (me == null) throw new Fail(401, "UNAUTHORIZED");
                    checkBan(me);
                }
                res = r.run(ctx, me);
            }
            ctx.contentType("application/json").result(res == null ? "{}" : G.toJson(res));
        };
        if ("GET".equals(method)) app.get(path, h);
        else app.post(path, h);
    }

    /** 426 with the download of the newest release for u's Minecraft version (u null: a player not known yet). */
    private Fail forceUpdate(User u) {
        return new Fail(426, "UPDATE_REQUIRED", "message", prop("force.update.message", "Обновите мод"), "downloadUrl", forceUpdateUrl(u));
    }

    private String forceUpdateUrl(User u) {
        String url = prop("force.update.url", "");
        if (!url.isEmpty()) return url;
        JsonObject r = releaseFor(u);
        return r == null ? null : "http://127.0.0.1:" + getPort() + State.str(r, "downloadUrl");
    }

    private void checkBan(User u) {
        if (u.banned) throw new Fail(403, "BANNED", "reason", u.banReason, "expiresAt", State.iso(u.banUntil));
    }

    private User target(JsonObject body, String key, User me) {
        User u = st.user(num(body, key));
        if (u == null) throw new Fail(404, "USER_NOT_FOUND");
        if (u == me) throw new Fail(400, "SELF");
        return u;
    }

    // ---------------------------------------------------------------- pushes

    private boolean online(long uid) {
        Set<WsContext> s = conns.get(uid);
        return s != null && !s.isEmpty();
    }

    private static void send(WsContext c, String text) {
        if (c.session.isOpen()) c.session.getRemote().sendString(text, WriteCallback.NOOP);
    }

    private void push(long uid, String type, JsonObject data) {
        String text = G.toJson(o("type", type, "data", data == null ? new JsonObject() : data));
        for (WsContext c : conns.getOrDefault(uid, Set.of())) send(c, text);
    }

    private void pushAll(String type, JsonObject data, long except) {
        for (long uid : new ArrayList<>(conns.keySet())) if (uid != except) push(uid, type, data);
    }

    private JsonObject unreadData(User u) {
        return o("conversations", st.unreadConversations(u.id), "news", st.unreadNews(u));
    }

    private void presence(User u, boolean on) {
        for (long f : State.set(st.friends, u.id)) push(f, "PRESENCE_UPDATE", o("userId", u.id, "online", on));
    }

    // ---------------------------------------------------------------- auth, config, pack, logs

    private void authRoutes() {
        route("POST", "/v1/auth/register-challenge", GATE, (ctx, none) -> {
            User u = st.byInstall.get(State.str(body(ctx), "installId"));
            if (u == null) return o("existing", false);
            u.challengeNonce = State.random(16);
            u.challengeTs = System.currentTimeMillis() / 1000;
            u.challengeAt = System.currentTimeMillis();
            return o("existing", true, "nonce", u.challengeNonce, "ts", u.challengeTs);
        });
        route("POST", "/v1/auth/register", GATE, (ctx, none) -> {
            AuthRegisterRequest r = G.fromJson(ctx.body(), AuthRegisterRequest.class);
            if (r.getInstallId() == null || r.getInstallId().isEmpty()) throw new Fail(400, "INVALID_INSTALL_ID");
            User u = st.byInstall.get(r.getInstallId());
            if (r.getClientVersion() < minVersion) throw forceUpdate(u);
            boolean isNew = u == null;
            if (u != null) {
                checkBan(u);
                boolean fresh = r.getChallengeNonce() != null && r.getChallengeNonce().equals(u.challengeNonce)
                        && r.getChallengeTs() == u.challengeTs && System.currentTimeMillis() - u.challengeAt < 300_000;
                u.challengeNonce = null;
                if (u.keyRotation || !fresh || !State.verify(u.key, u.installId, r.getChallengeTs(), r.getChallengeNonce(), r.getChallengeProof())) {
                    throw new Fail(401, "DEVICE_KEY_ROTATION_REQUIRED");
                }
            } else {
                PublicKey key = r.getDevicePublicKey() == null ? null : State.parseKey(r.getDevicePublicKey());
                if (key == null) throw new Fail(400, "INVALID_DEVICE_KEY");
                String guid = r.getFingerprint() != null ? r.getFingerprint().getMachineGuidHash() : null;
                for (User o : st.users.values()) {
                    if (guid != null && !guid.isEmpty() && guid.equals(o.machineGuidHash)) throw new Fail(409, "FINGERPRINT_MATCH");
                }
                String name = r.getMcName() == null || r.getMcName().isBlank() ? "Player" : r.getMcName().trim();
                u = st.create(r.getInstallId(), name, key, r.getDevicePublicKey());
                u.machineGuidHash = guid;
                System.out.println("user registered: " + ProtocolConstants.formatNick(u.name, u.disc) + " (id " + u.id + ")");
            }
            u.clientVersion = r.getClientVersion();
            return o("userId", u.id, "name", u.name, "discriminator", u.disc,
                    "accessToken", st.issue(u, false, ttl()), "refreshToken", st.issue(u, true, ProtocolConstants.REFRESH_TOKEN_TTL_SECONDS),
                    "isNew", isNew, "recoveryCode", isNew ? u.recoveryCode : null, "onboardingComplete", u.onboarded,
                    "tosAccepted", u.tos, "privacyAccepted", u.privacy, "worldInvitesDisabled", u.worldInvitesDisabled,
                    "discoverable", u.discoverable, "licenseType", u.licenseType);
        });
        route("POST", "/v1/auth/refresh", GATE, (ctx, none) -> {
            AuthRefreshRequest r = G.fromJson(ctx.body(), AuthRefreshRequest.class);
            User u = st.byToken(r.getRefreshToken(), true);
            if (u == null) throw new Fail(401, "INVALID_REFRESH_TOKEN");
            checkBan(u);
            if (u.keyRotation) throw new Fail(401, "DEVICE_KEY_ROTATION_REQUIRED");
            if (r.getProof() != null) {
                boolean ok = Math.abs(System.currentTimeMillis() / 1000 - r.getTs()) <= 300 && u.usedNonces.add(r.getNonce())
                        && State.verify(u.key, u.installId, r.getTs(), r.getNonce(), r.getProof());
                if (!ok) throw new Fail(401, "INVALID_PROOF");
            }
            st.tokens.remove(r.getRefreshToken());
            return o("accessToken", st.issue(u, false, ttl()), "refreshToken", st.issue(u, true, ProtocolConstants.REFRESH_TOKEN_TTL_SECONDS));
        });
        route("POST", "/v1/auth/accept_tos", AUTH | GATE, (ctx, me) -> {
            me.tos = true;
            return null;
        });
        route("POST", "/v1/auth/accept_privacy", AUTH | GATE, (ctx, me) -> {
            me.privacy = true;
            return null;
        });
        route("POST", "/v1/auth/onboard", AUTH | GATE, (ctx, me) -> {
            int lt = (int) num(body(ctx), "licenseType");
            if (lt != 1 && lt != 2) throw new Fail(400, "INVALID_LICENSE_TYPE");
            me.licenseType = lt;
            me.onboarded = true;
            pushAll("DIRECTORY_UPDATED", null, me.id);
            return null;
        });
        route("GET", "/v1/config", AUTH, (ctx, me) -> o("configVersion", configVersion, "newsVersion", newsVersion,
                "minClientVersion", minVersion, "forceUpdateMessage", prop("force.update.message", "Обновите мод"),
                "forceUpdateUrl", forceUpdateUrl(me), "announcements", announcements, "webrtcEnabled", webrtcEnabled));
        route("POST", "/v1/pack/update", AUTH | GATE, (ctx, me) -> {
            JsonObject p = body(ctx);
            p.remove("installId");
            boolean changed = me.pack == null || !State.same(State.str(me.pack, "packExactHash"), State.str(p, "packExactHash"));
            me.pack = p;
            if (changed) pushAll("DIRECTORY_UPDATED", null, me.id);
            return null;
        });
        route("POST", "/v1/logs", AUTH, (ctx, me) -> {
            JsonArray entries = body(ctx).getAsJsonArray("entries");
            int errors = 0;
            for (JsonElement e : entries) if ("ERROR".equals(State.str(e.getAsJsonObject(), "level"))) errors++;
            System.out.println("logs from " + ProtocolConstants.formatNick(me.name, me.disc) + ": " + entries.size()
                    + " entries, " + errors + " errors" + (entries.size() > 0 ? ", first " + entries.get(0) : ""));
            return null;
        });
    }

    private long ttl() {
        return Long.parseLong(prop("access.token.ttl.seconds", String.valueOf(ProtocolConstants.ACCESS_TOKEN_TTL_SECONDS)));
    }

    // ---------------------------------------------------------------- friends, blocks, reports, support, directory, profiles, settings

    /** The fields every user row carries (Gson on the client ignores the ones its DTO lacks). */
    private JsonObject card(User viewer, User u) {
        JsonObject p = u.pack;
        return o("userId", u.id, "name", u.name, "discriminator", u.disc, "online", online(u.id),
                "lastSeenAt", State.iso(online(u.id) ? System.currentTimeMillis() : u.lastSeen),
                "compatCode", State.compat(viewer, u), "mcVersion", State.str(p, "mcVersion"), "loaderType", State.str(p, "loaderType"),
                "loaderVersionMajor", p != null && p.has("loaderVersionMajor") ? p.get("loaderVersionMajor").getAsInt() : 0,
                "licenseType", u.licenseType == null ? 0 : u.licenseType, "clientVersion", u.clientVersion);
    }

    private void befriend(User accepter, User requester) {
        st.unlink(accepter.id, requester.id);
        State.set(st.friends, accepter.id).add(requester.id);
        State.set(st.friends, requester.id).add(accepter.id);
        push(requester.id, "FRIEND_ACCEPTED", o("userId", accepter.id, "name", accepter.name, "discriminator", accepter.disc));
    }

    private void socialRoutes() {
        route("GET", "/v1/friends", AUTH | GATE, (ctx, me) -> {
            JsonArray friends = new JsonArray(), requests = new JsonArray();
            for (long id : State.set(st.friends, me.id)) {
                User u = st.user(id);
                JsonObject c = card(me, u);
                c.addProperty("canInviteToWorld", online(id) && !u.worldInvitesDisabled && me.pack != null && u.pack != null
                        && State.same(State.str(me.pack, "mcVersion"), State.str(u.pack, "mcVersion"))
                        && State.same(State.str(me.pack, "loaderType"), State.str(u.pack, "loaderType")));
                friends.add(c);
            }
            for (User u : st.users.values()) {
                String dir = State.set(st.outgoing, u.id).contains(me.id) ? "incoming" : State.set(st.outgoing, me.id).contains(u.id) ? "outgoing" : null;
                if (dir == null) continue;
                JsonObject c = card(me, u);
                c.addProperty("direction", dir);
                requests.add(c);
            }
            return o("friends", friends, "requests", requests);
        });
        route("POST", "/v1/friends/request", AUTH | GATE, (ctx, me) -> {
            User u = target(body(ctx), "userId", me);
            if (st.blockedEither(me.id, u.id)) throw new Fail(403, "BLOCKED");
            if (st.friends(me.id, u.id)) throw new Fail(409, "ALREADY_FRIENDS");
            if (State.set(st.friends, me.id).size() >= ProtocolConstants.MAX_FRIENDS) throw new Fail(409, "FRIEND_LIMIT");
            if (State.set(st.outgoing, u.id).contains(me.id)) {
                befriend(me, u);
            } else if (State.set(st.outgoing, me.id).add(u.id)) {
                push(u.id, "FRIEND_REQUEST", o("direction", "incoming", "fromUserId", me.id, "fromName", me.name, "discriminator", me.disc));
                push(me.id, "FRIEND_REQUEST", o("direction", "outgoing", "toUserId", u.id));
            }
            return null;
        });
        route("POST", "/v1/friends/accept", AUTH | GATE, (ctx, me) -> {
            User u = target(body(ctx), "userId", me);
            if (!State.set(st.outgoing, u.id).contains(me.id)) throw new Fail(404, "REQUEST_NOT_FOUND");
            befriend(me, u);
            return null;
        });
        route("POST", "/v1/friends/cancel", AUTH | GATE, (ctx, me) -> {
            User u = target(body(ctx), "userId", me);
            // Cancels our own request or declines theirs; either way the other side drops it.
            if (!State.set(st.outgoing, me.id).remove(u.id) && !State.set(st.outgoing, u.id).remove(me.id)) {
                throw new Fail(404, "REQUEST_NOT_FOUND");
            }
            push(u.id, "FRIEND_REQUEST_CANCELLED", o("userId", me.id));
            return null;
        });
        route("POST", "/v1/friends/remove", AUTH | GATE, (ctx, me) -> {
            User u = target(body(ctx), "userId", me);
            if (!st.friends(me.id, u.id)) throw new Fail(404, "NOT_FRIENDS");
            st.unlink(me.id, u.id);
            push(u.id, "FRIEND_REMOVED", o("userId", me.id));
            return null;
        });
        route("POST", "/v1/block", AUTH | GATE, (ctx, me) -> {
            User u = target(body(ctx), "userId", me);
            State.set(st.blocks, me.id).add(u.id);
            int was = st.unlink(me.id, u.id);
            if (was > 0) push(u.id, was == 2 ? "FRIEND_REMOVED" : "FRIEND_REQUEST_CANCELLED", o("userId", me.id));
            return null;
        });
        route("POST", "/v1/unblock", AUTH | GATE, (ctx, me) -> {
            State.set(st.blocks, me.id).remove(num(body(ctx), "userId"));
            return null;
        });
        route("GET", "/v1/blocked", AUTH | GATE, (ctx, me) -> {
            JsonArray a = new JsonArray();
            for (long id : State.set(st.blocks, me.id)) a.add(o("userId", id, "name", st.user(id).name, "discriminator", st.user(id).disc));
            return a;
        });
        route("POST", "/v1/reports", AUTH | GATE, (ctx, me) -> {
            JsonObject b = body(ctx);
            User u = target(b, "accusedId", me);
            String reason = State.str(b, "reason");
            if (reason == null || reason.isBlank()) throw new Fail(400, "EMPTY_REASON");
            if (st.openReport(me.id, u.id) != null) throw new Fail(409, "ALREADY_REPORTED");
            Report r = new Report();
            r.id = st.seq++;
            r.reporter = me.id;
            r.accused = u.id;
            st.reports.put(r.id, r);
            System.out.println("report " + r.id + ": " + ProtocolConstants.formatNick(me.name, me.disc) + " -> "
                    + ProtocolConstants.formatNick(u.name, u.disc) + ": " + reason);
            return null;
        });
        route("GET", "/v1/support/ticket/status", AUTH | GATE, (ctx, me) -> {
            long next = nextTicketAt(me), left = Math.max(0, next - System.currentTimeMillis());
            return o("canSend", left == 0, "cooldownSeconds", (left + 999) / 1000, "nextAllowedAt", left == 0 ? null : next,
                    "lastTicketAt", me.lastTicketAt == 0 ? null : me.lastTicketAt);
        });
        route("POST", "/v1/support/ticket", AUTH | GATE, (ctx, me) -> {
            JsonObject b = body(ctx);
            int topic = b.has("topic") ? b.get("topic").getAsInt() : 0;
            String text = State.str(b, "text");
            if (topic < 1 || topic > 3) throw new Fail(400, "INVALID_TOPIC");
            if (text == null || text.isBlank()) throw new Fail(400, "EMPTY_TEXT");
            if (text.length() > Integer.parseInt(prop("support.max.length", "2000"))) throw new Fail(400, "TEXT_TOO_LONG");
            long now = System.currentTimeMillis();
            if (nextTicketAt(me) > now) throw new Fail(429, "COOLDOWN", "nextAllowedAt", nextTicketAt(me));
            me.lastTicketAt = now;
            JsonObject t = o("id", st.seq++, "topic", topic, "status", "OPEN", "createdAt", now, "nextAllowedAt", nextTicketAt(me));
            st.tickets.add(t);
            System.out.println("support ticket " + t.get("id") + " from " + ProtocolConstants.formatNick(me.name, me.disc)
                    + " topic " + topic + ": " + text);
            return t;
        });
        route("GET", "/v1/directory", AUTH | GATE, (ctx, me) -> {
            int limit = Math.max(1, Math.min(50, qint(ctx, "limit", ProtocolConstants.DIRECTORY_PAGE_SIZE)));
            int offset = qint(ctx, "cursor", 0);
            Set<String> filters = new HashSet<>(Arrays.asList(String.valueOf(ctx.queryParam("filter")).toUpperCase().split(",")));
            List<List<String>> groups = List.of(Arrays.asList(State.FILTER_KEYS), List.of("LICENSED", "PIRATE"), List.of("ONLINE", "OFFLINE"));
            String q = ctx.queryParam("query") == null ? "" : ctx.queryParam("query").toLowerCase().replace(" ", "");
            List<User> list = new ArrayList<>();
            for (User u : visible(me, ctx.queryParam("mcVersion"), ctx.queryParam("loaderType"), ctx.queryParam("loaderVer"))) {
                String[] values = {State.FILTER_KEYS[State.rank(State.compat(me, u))],
                        u.licenseType != null && u.licenseType == 1 ? "LICENSED" : "PIRATE", online(u.id) ? "ONLINE" : "OFFLINE"};
                boolean pass = (u.name + "#" + String.format("%04d", u.disc)).toLowerCase().contains(q);
                for (int g = 0; g < groups.size(); g++) {
                    if (groups.get(g).stream().anyMatch(filters::contains) && !filters.contains(values[g])) pass = false;
                }
                if (pass) list.add(u);
            }
            Comparator<User> byName = Comparator.comparing((User u) -> u.name.toLowerCase()).thenComparingInt(u -> u.disc);
            Comparator<User> bySeen = Comparator.comparingLong((User u) -> online(u.id) ? Long.MAX_VALUE : u.lastSeen).reversed();
            Comparator<User> byOnline = Comparator.comparing((User u) -> !online(u.id));
            String sort = String.valueOf(ctx.queryParam("sort"));
            list.sort("NAME".equals(sort) ? byName : "LAST_SEEN".equals(sort) ? bySeen.thenComparing(byName)
                    : "COMPAT_FIRST".equals(sort) ? Comparator.comparingInt((User u) -> State.rank(State.compat(me, u))).thenComparing(byOnline).thenComparing(byName)
                    : byOnline.thenComparing(bySeen).thenComparing(byName));
            JsonArray items = new JsonArray();
            for (int i = offset; i < Math.min(list.size(), offset + limit); i++) items.add(card(me, list.get(i)));
            boolean more = offset + limit < list.size();
            return o("items", items, "hasMore", more, "nextCursor", more ? String.valueOf(offset + limit) : null);
        });
        route("GET", "/v1/directory/facets", AUTH | GATE, (ctx, me) -> {
            String mc = ctx.queryParam("mcVersion"), lt = ctx.queryParam("loaderType");
            Set<String> mcs = new TreeSet<>(State.NEWEST_FIRST), lts = new TreeSet<>(), lvs = new TreeSet<>(State.NEWEST_FIRST);
            for (User u : visible(me, null, null, null)) {
                String umc = State.str(u.pack, "mcVersion"), ult = State.str(u.pack, "loaderType"), ulv = State.str(u.pack, "loaderVersion");
                if (umc != null) mcs.add(umc);
                if (ult != null && (mc == null || mc.equals(umc))) lts.add(ult);
                if (ulv != null && (mc == null || mc.equals(umc)) && (lt == null || lt.equals(ult))) lvs.add(ulv);
            }
            return o("mcVersions", mcs, "loaderTypes", lts, "loaderVersions", lvs);
        });
        route("GET", "/v1/users/{uid}/profile", AUTH | GATE, (ctx, me) -> {
            User u = st.user(Long.parseLong(ctx.pathParam("uid")));
            if (u == null) throw new Fail(404, "USER_NOT_FOUND");
            JsonObject p = card(me, u);
            JsonArray mods = u.pack != null && u.pack.get("mods") instanceof JsonArray ? u.pack.getAsJsonArray("mods") : new JsonArray();
            p.add("mods", mods);
            p.addProperty("modCount", u.pack != null && u.pack.has("modCount") ? u.pack.get("modCount").getAsInt() : mods.size());
            p.addProperty("loaderVersion", State.str(u.pack, "loaderVersion"));
            p.addProperty("myLoaderType", State.str(me.pack, "loaderType"));
            p.addProperty("modVersion", u.clientVersion);
            p.add("differences", G.toJsonTree(State.differences(me, u)));
            return p;
        });
        route("POST", "/v1/settings/discoverable", AUTH | GATE, (ctx, me) -> {
            me.discoverable = body(ctx).get("discoverable").getAsBoolean();
            pushAll("DIRECTORY_UPDATED", null, me.id);
            return null;
        });
        route("POST", "/v1/settings/push-notifications", AUTH | GATE, (ctx, me) -> {
            me.push = body(ctx).get("enabled").getAsBoolean();
            return null;
        });
        route("POST", "/v1/settings/world-invites", AUTH | GATE, (ctx, me) -> {
            me.worldInvitesDisabled = body(ctx).get("disabled").getAsBoolean();
            return null;
        });
    }

    private long nextTicketAt(User u) {
        return u.lastTicketAt == 0 ? 0 : u.lastTicketAt + Long.parseLong(prop("support.cooldown.seconds", "600")) * 1000;
    }

    /** Users the directory shows to me: onboarded, discoverable, not me, not blocking me, matching the advanced filters. */
    private List<User> visible(User me, String mc, String lt, String lv) {
        List<User> out = new ArrayList<>();
        for (User u : st.users.values()) {
            if (u == me || !u.onboarded || !u.discoverable || State.set(st.blocks, u.id).contains(me.id)) continue;
            if ((mc != null && !mc.equals(State.str(u.pack, "mcVersion"))) || (lt != null && !lt.equals(State.str(u.pack, "loaderType")))
                    || (lv != null && !lv.equals(State.str(u.pack, "loaderVersion")))) continue;
            out.add(u);
        }
        return out;
    }

    // ---------------------------------------------------------------- messages

    private JsonObject msgJson(Msg m) {
        User s = st.user(m.senderId);
        return o("id", m.id, "convId", m.convId, "senderId", m.senderId, "senderName", s.name, "senderDiscriminator", s.disc,
                "text", m.text, "clientMsgId", m.clientMsgId, "ts", State.iso(m.at), "readAt", State.iso(m.readAt));
    }

    private Conv member(long convId, User me) {
        Conv c = st.convs.get(convId);
        if (c == null || (c.a != me.id && c.b != me.id)) throw new Fail(404, "CONVERSATION_NOT_FOUND");
        return c;
    }

    private void messageRoutes() {
        route("POST", "/v1/messages/send", AUTH | GATE, (ctx, me) -> {
            JsonObject b = body(ctx);
            User u = target(b, "toUserId", me);
            String text = State.str(b, "text"), cmid = State.str(b, "clientMsgId");
            if (text == null || text.isBlank()) throw new Fail(400, "EMPTY_TEXT");
            if (text.length() > ProtocolConstants.MAX_MESSAGE_LENGTH) throw new Fail(400, "TEXT_TOO_LONG");
            if (st.blockedEither(me.id, u.id)) throw new Fail(403, "BLOCKED");
            Conv c = st.conv(me.id, u.id, true);
            Msg m = c.msgs.stream().filter(x -> cmid != null && x.senderId == me.id && cmid.equals(x.clientMsgId)).findFirst().orElse(null);
            if (m == null) {
                m = new Msg();
                m.id = st.seq++;
                m.convId = c.id;
                m.senderId = me.id;
                m.text = text;
                m.clientMsgId = cmid;
                m.at = System.currentTimeMillis();
                c.msgs.add(m);
                JsonObject data = msgJson(m);
                push(u.id, "MESSAGE", data);
                push(me.id, "MESSAGE", data);
                push(u.id, "UNREAD_UPDATE", unreadData(u));
            }
            return o("id", m.id, "convId", c.id, "ts", State.iso(m.at), "clientMsgId", cmid);
        });
        route("POST", "/v1/messages/read", AUTH | GATE, (ctx, me) -> {
            Conv c = member(num(body(ctx), "convId"), me);
            long now = System.currentTimeMillis();
            boolean any = false;
            for (Msg m : c.msgs) {
                if (m.senderId != me.id && m.readAt == 0) {
                    m.readAt = now;
                    any = true;
                }
            }
            if (any) {
                push(c.other(me.id), "MESSAGES_READ", o("convId", c.id, "readAt", State.iso(now)));
                push(me.id, "UNREAD_UPDATE", unreadData(me));
            }
            return null;
        });
        route("GET", "/v1/messages/conversations", AUTH | GATE, (ctx, me) -> {
            List<Conv> list = new ArrayList<>();
            for (Conv c : st.convs.values()) if ((c.a == me.id || c.b == me.id) && !c.msgs.isEmpty()) list.add(c);
            list.sort(Comparator.comparingLong((Conv c) -> c.msgs.get(c.msgs.size() - 1).at).reversed());
            JsonArray a = new JsonArray();
            for (Conv c : list) {
                User u = st.user(c.other(me.id));
                Msg last = c.msgs.get(c.msgs.size() - 1);
                a.add(o("convId", c.id, "otherUserId", u.id, "otherName", u.name, "otherDiscriminator", u.disc,
                        "lastMessageText", last.text, "lastMessageTs", State.iso(last.at), "lastMessageSenderId", last.senderId,
                        "unreadCount", st.unread(c, me.id), "compatCode", State.compat(me, u), "online", online(u.id)));
            }
            return o("conversations", a);
        });
        route("GET", "/v1/messages/conversations/{convId}", AUTH | GATE, (ctx, me) -> {
            Conv c = member(Long.parseLong(ctx.pathParam("convId")), me);
            int limit = Math.max(1, Math.min(100, qint(ctx, "limit", ProtocolConstants.MESSAGES_PAGE_SIZE)));
            String before = ctx.queryParam("beforeCursor");
            int end = c.msgs.size();
            if (before != null && !before.isEmpty()) {
                long id = Long.parseLong(before);
                end = 0;
                while (end < c.msgs.size() && c.msgs.get(end).id < id) end++;
            }
            int start = Math.max(0, end - limit);
            JsonArray a = new JsonArray();
            for (Msg m : c.msgs.subList(start, end)) a.add(msgJson(m));
            return o("messages", a, "nextCursor", start > 0 ? String.valueOf(c.msgs.get(start).id) : null);
        });
        route("GET", "/v1/messages/unread", AUTH | GATE, (ctx, me) -> {
            JsonArray a = new JsonArray();
            for (Conv c : st.convs.values()) {
                if ((c.a != me.id && c.b != me.id) || st.unread(c, me.id) == 0) continue;
                User u = st.user(c.other(me.id));
                a.add(o("convId", c.id, "otherName", u.name, "otherDiscriminator", u.disc, "count", st.unread(c, me.id)));
            }
            return o("conversationCount", a.size(), "newsCount", st.unreadNews(me), "conversations", a);
        });
    }

    // ---------------------------------------------------------------- news, backgrounds, updates, WebRTC library

    private void addNews(JsonObject n) {
        long id = n.has("id") ? n.get("id").getAsLong() : st.news.stream().mapToLong(x -> x.get("id").getAsLong()).max().orElse(0) + 1;
        n.addProperty("id", id);
        if (!n.has("createdAt")) n.addProperty("createdAt", now());
        st.news.add(n);
        st.news.sort(Comparator.comparingLong((JsonObject x) -> x.get("id").getAsLong()).reversed());
    }

    /**
     * Adds release r with its mod jars, each kept under the Minecraft version its fabric.mod.json depends on. A
     * version published again replaces the earlier entry and keeps its jars for the game versions not given now.
     */
    private void addRelease(JsonObject r, List<String> files) throws Exception {
        if (!r.has("publishedAt")) r.addProperty("publishedAt", now());
        int code = r.get("versionCode").getAsInt();
        st.releases.removeIf(old -> old.get("versionCode").getAsInt() == code);
        JsonObject jars = releaseJars.computeIfAbsent(code, c -> new JsonObject());
        for (String f : files) {
            Path p = dataFile(f);
            byte[] data = Files.readAllBytes(p);
            String url = "/downloads/" + p.getFileName();
            jars.add(mcVersionOf(p), o("downloadUrl", url, "size", data.length, "sha256", sha256(data)));
            downloads.put(url, p);
        }
        st.releases.add(r);
        st.releases.sort(Comparator.comparingInt((JsonObject x) -> x.get("versionCode").getAsInt()).reversed());
    }

    /** The Minecraft version a mod jar's fabric.mod.json depends on; "" (every version) when it names none. */
    private static String mcVersionOf(Path jar) {
        try (ZipFile z = new ZipFile(jar.toFile())) {
            ZipEntry e = z.getEntry("fabric.mod.json");
            JsonObject mod = e == null ? null : JsonParser.parseReader(new InputStreamReader(z.getInputStream(e), StandardCharsets.UTF_8)).getAsJsonObject();
            String v = State.str(mod == null ? null : mod.getAsJsonObject("depends"), "minecraft");
            return v == null ? "" : v;
        } catch (IOException notAZip) {
            return "";
        }
    }

    /**
     * The newest release offered to u's Minecraft version (from its pack), with the download URL, size and sha256 of
     * its jar; a release that has jars, none of them for that version, is passed over. Null when there is none.
     */
    private JsonObject releaseFor(User u) {
        String mc = u == null ? null : State.str(u.pack, "mcVersion");
        for (JsonObject r : st.releases) {
            JsonObject jars = releaseJars.get(r.get("versionCode").getAsInt());
            JsonElement jar = mc != null && jars.has(mc) ? jars.get(mc) : jars.get("");
            if (jar == null && jars.size() > 0) continue;
            JsonObject out = r.deepCopy();
            if (jar == null) out.addProperty("downloadUrl", "/downloads/myfriends-" + State.str(r, "versionName") + ".jar");
            else for (Map.Entry<String, JsonElement> f : jar.getAsJsonObject().entrySet()) out.add(f.getKey(), f.getValue());
            return out;
        }
        return null;
    }

    /** A file named in data.json (or by mod-update), relative to data.json's folder. */
    private Path dataFile(String name) {
        return name == null ? null : dataDir == null ? Paths.get(name) : dataDir.resolve(name);
    }

    private static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    private void contentRoutes() {
        route("GET", "/v1/news", AUTH | GATE, (ctx, me) -> {
            int limit = Math.max(1, Math.min(50, qint(ctx, "limit", ProtocolConstants.NEWS_PAGE_SIZE)));
            String after = ctx.queryParam("afterCursor");
            long below = after == null || after.isEmpty() ? Long.MAX_VALUE : Long.parseLong(after);
            JsonArray items = new JsonArray();
            boolean more = false;
            for (JsonObject n : st.news) {
                long id = n.get("id").getAsLong();
                if (id >= below) continue;
                if (items.size() == limit) {
                    more = true;
                    break;
                }
                Map<Long, Integer> v = st.votes.getOrDefault(id, Map.of());
                JsonObject item = n.deepCopy();
                item.addProperty("likes", v.values().stream().filter(x -> x == 1).count());
                item.addProperty("dislikes", v.values().stream().filter(x -> x == -1).count());
                item.addProperty("myVote", v.get(me.id));
                items.add(item);
            }
            return o("items", items, "nextCursor", more ? items.get(items.size() - 1).getAsJsonObject().get("id").getAsString() : null);
        });
        route("POST", "/v1/news/{id}/vote", AUTH | GATE, (ctx, me) -> {
            long id = Long.parseLong(ctx.pathParam("id"));
            int vote = (int) num(body(ctx), "vote");
            if (st.news.stream().noneMatch(n -> n.get("id").getAsLong() == id)) throw new Fail(404, "NEWS_NOT_FOUND");
            if (vote < -1 || vote > 1) throw new Fail(400, "INVALID_VOTE");
            Map<Long, Integer> v = st.votes.computeIfAbsent(id, x -> new HashMap<>());
            // The same vote again takes it back, as does 0.
            if (vote == 0 || Integer.valueOf(vote).equals(v.get(me.id))) v.remove(me.id);
            else v.put(me.id, vote);
            return null;
        });
        route("POST", "/v1/news/read", AUTH | GATE, (ctx, me) -> {
            me.newsReadId = st.news.isEmpty() ? 0 : st.news.get(0).get("id").getAsLong();
            push(me.id, "UNREAD_UPDATE", unreadData(me));
            return null;
        });
        route("GET", "/v1/backgrounds/list", AUTH, (ctx, me) -> {
            JsonArray items = new JsonArray();
            for (JsonElement e : backgrounds) {
                JsonObject b = e.getAsJsonObject();
                long id = b.get("id").getAsLong();
                items.add(o("id", id, "imageUrl", b.has("imageUrl") ? State.str(b, "imageUrl") : "/v1/backgrounds/img/" + id + ".png",
                        "updatedAt", State.str(b, "updatedAt")));
            }
            return o("rotateSeconds", rotateSeconds, "items", items);
        });
        app.get("/v1/backgrounds/img/{file}", ctx -> {
            long id = Long.parseLong(ctx.pathParam("file").replace(".png", ""));
            byte[] png;
            synchronized (st) {
                png = images.computeIfAbsent(id, this::renderBackground);
            }
            if (png == null) throw new Fail(404, "NOT_FOUND");
            ctx.contentType("image/png").result(png);
        });
        route("GET", "/v1/mod-update", AUTH, (ctx, me) -> {
            JsonObject r = releaseFor(me);
            if (r == null) throw new Fail(404, "NO_RELEASE");
            return r;
        });
        route("GET", "/v1/mod-releases", AUTH, (ctx, me) -> o("releases", G.toJsonTree(st.releases)));
        app.get("/downloads/{file}", ctx -> {
            Path p;
            synchronized (st) {
                p = downloads.get("/downloads/" + ctx.pathParam("file"));
            }
            if (p == null) throw new Fail(404, "NOT_FOUND");
            ctx.contentType("application/java-archive").result(Files.readAllBytes(p));
        });
        app.get("/v1/webrtc-native/manifest", ctx -> {
            if (qint(ctx, "abi", 1) != 1) throw new Fail(404, "ABI_NOT_SUPPORTED");
            JsonObject platforms = new JsonObject();
            for (String p : NATIVE_PLATFORMS) {
                JsonObject entry = nativeEntry(p);
                if (entry != null) platforms.add(p, entry);
            }
            ctx.contentType("application/json").result(G.toJson(o("abiVersion", 1, "platforms", platforms)));
        });
        app.get("/v1/webrtc-native/lib/{platform}", ctx -> {
            if (nativeEntry(ctx.pathParam("platform")) == null) throw new Fail(404, "NOT_FOUND");
            ctx.contentType("application/octet-stream").result(nativeStream(ctx.pathParam("platform")));
        });
    }

    private byte[] renderBackground(long id) {
        for (JsonElement e : backgrounds) {
            JsonObject b = e.getAsJsonObject();
            if (b.get("id").getAsLong() != id || !b.has("colors")) continue;
            JsonArray colors = b.getAsJsonArray("colors");
            BufferedImage img = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setPaint(new GradientPaint(0, 0, Color.decode(colors.get(0).getAsString()), 640, 360,
                    Color.decode(colors.get(colors.size() - 1).getAsString())));
            g.fillRect(0, 0, 640, 360);
            g.dispose();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(img, "png", out);
                return out.toByteArray();
            } catch (Exception ex) {
                return null;
            }
        }
        return null;
    }

    private static InputStream nativeStream(String platform) {
        return StubServer.class.getClassLoader().getResourceAsStream("libwebrtc-java-" + platform + ".so");
    }

    /** Manifest entry of a native library on the class path (from the webrtc-java natives jars), or null. */
    private JsonObject nativeEntry(String platform) throws Exception {
        synchronized (natives) {
            if (!natives.containsKey(platform)) {
                JsonObject e = null;
                try (InputStream in = nativeStream(platform)) {
                    if (in != null) {
                        byte[] lib = in.readAllBytes();
                        e = o("url", "/v1/webrtc-native/lib/" + platform, "sha256", sha256(lib), "size", lib.length);
                    }
                }
                natives.put(platform, e);
            }
            return natives.get(platform);
        }
    }

    // ---------------------------------------------------------------- world sessions

    private JsonObject sessionJson(Session s, boolean already) {
        User h = st.user(s.hostId);
        return o("sessionId", s.id, "hostUserId", h.id, "hostName", h.name, "hostDiscriminator", h.disc, "mcVersion", s.mcVersion,
                "loaderType", s.loaderType, "licenseType", s.licenseType, "packExactHash", s.packExactHash, "externalIp", s.externalIp,
                "externalPort", s.externalPort, "lanPort", s.lanPort, "hostPubKeyPem", State.pem(h.keyB64), "status", s.status,
                "createdAt", State.iso(s.createdAt), "closeReason", s.closeReason, "alreadyInSession", already);
    }

    private Session session(Context ctx) {
        Session s = st.sessions.get(ctx.pathParam("id"));
        if (s == null) throw new Fail(404, "SESSION_NOT_FOUND");
        return s;
    }

    private void closeSession(Session s, String reason) {
        s.status = "CLOSED";
        s.closeReason = reason;
        Set<Long> told = new HashSet<>(s.joined);
        told.addAll(s.invites.keySet());
        for (long g : told) push(g, "WORLD_SESSION_CLOSE", o("sessionId", s.id, "closeReason", reason));
        WsContext h = sigHost.remove(s.id);
        if (h != null) h.closeSession();
        for (WsContext c : new ArrayList<>(sigGuests.getOrDefault(s.id, Set.of()))) c.closeSession();
        sigGuests.remove(s.id);
        System.out.println("world " + s.id + " closed: " + reason);
    }

    private void worldRoutes() {
        route("POST", "/v1/world/session/create", AUTH | GATE, (ctx, me) -> {
            JsonObject b = body(ctx);
            Session old = st.hosted(me.id);
            if (old != null) closeSession(old, "replaced");
            Session s = new Session();
            s.id = UUID.randomUUID().toString();
            s.hostId = me.id;
            s.createdAt = System.currentTimeMillis();
            s.mcVersion = State.str(b, "mcVersion");
            s.loaderType = State.str(b, "loaderType");
            s.licenseType = (int) num(b, "licenseType");
            s.packExactHash = State.str(b, "packExactHash");
            s.lanPort = (int) num(b, "lanPort");
            s.externalIp = State.str(b, "externalIp");
            s.externalPort = (int) num(b, "externalPort");
            st.sessions.put(s.id, s);
            System.out.println("world " + s.id + " created by " + ProtocolConstants.formatNick(me.name, me.disc) + " lanPort " + s.lanPort);
            return sessionJson(s, false);
        });
        route("GET", "/v1/world/session/{id}", AUTH | GATE, (ctx, me) -> {
            Session s = session(ctx);
            if (s.hostId != me.id && !s.joined.contains(me.id) && !s.invites.containsKey(me.id)) throw new Fail(404, "SESSION_NOT_FOUND");
            return sessionJson(s, s.connected.contains(me.id));
        });
        route("POST", "/v1/world/session/{id}/invite", AUTH | GATE, (ctx, me) -> {
            Session s = session(ctx);
            User g = target(body(ctx), "guestUserId", me);
            if (s.hostId != me.id || !"OPEN".equals(s.status)) throw new Fail(403, "NOT_HOST");
            if (!st.friends(me.id, g.id)) throw new Fail(403, "NOT_FRIENDS");
            if (g.worldInvitesDisabled) throw new Fail(403, "WORLD_INVITES_DISABLED");
            long expires = System.currentTimeMillis() + 10 * 60_000;
            s.invites.put(g.id, expires);
            push(g.id, "WORLD_RELAY_OFFER", o("sessionId", s.id, "hostUserId", me.id, "hostName", me.name, "hostDiscriminator", me.disc,
                    "mcVersion", s.mcVersion, "loaderType", s.loaderType, "licenseType", s.licenseType, "expiresAt", State.iso(expires)));
            return null;
        });
        route("POST", "/v1/world/session/{id}/accept", AUTH | GATE, (ctx, me) -> {
            Session s = session(ctx);
            JsonObject b = body(ctx);
            Long exp = s.invites.get(me.id);
            if (!"OPEN".equals(s.status) || exp == null || (exp < System.currentTimeMillis() && !s.joined.contains(me.id))) {
                throw new Fail(404, "INVITE_NOT_FOUND");
            }
            if (s.connected.contains(me.id)) return sessionJson(s, true);
            if (!s.joined.contains(me.id) && s.joined.size() >= 2) throw new Fail(409, "SESSION_FULL");
            s.joined.add(me.id);
            push(s.hostId, "WORLD_SESSION_CONNECT", o("sessionId", s.id, "guestUserId", me.id, "guestName", me.name,
                    "guestExternalIp", State.str(b, "externalIp"), "guestExternalPort", b.has("externalPort") ? b.get("externalPort").getAsInt() : 0));
            return sessionJson(s, false);
        });
        route("POST", "/v1/world/session/{id}/close", AUTH | GATE, (ctx, me) -> {
            Session s = session(ctx);
            if (s.hostId != me.id) throw new Fail(403, "NOT_HOST");
            if ("OPEN".equals(s.status)) closeSession(s, "host_closed");
            return null;
        });
        route("POST", "/v1/world/session/{id}/leave", AUTH | GATE, (ctx, me) -> {
            Session s = session(ctx);
            s.connected.remove(me.id);
            if (s.joined.remove(me.id)) push(s.hostId, "WORLD_GUEST_LEFT", o("sessionId", s.id, "guestUserId", me.id));
            return null;
        });
        route("POST", "/v1/world/session/{id}/connection-log", AUTH | GATE, (ctx, me) -> {
            Session s = session(ctx);
            JsonObject b = body(ctx);
            boolean ok = b.has("success") && b.get("success").getAsBoolean();
            if (s.joined.contains(me.id)) {
                if (ok) s.connected.add(me.id);
                else s.connected.remove(me.id);
            }
            System.out.println("world " + s.id + " connection of " + ProtocolConstants.formatNick(me.name, me.disc) + ": " + b);
            return null;
        });
        route("POST", "/v1/world/session/{id}/quality", AUTH | GATE, (ctx, me) -> {
            System.out.println("world " + session(ctx).id + " quality from " + ProtocolConstants.formatNick(me.name, me.disc) + ": " + body(ctx));
            return null;
        });
        route("GET", "/v1/world/turn-credentials", AUTH | GATE, (ctx, me) -> {
            String user = (System.currentTimeMillis() / 1000 + Long.parseLong(prop("turn.ttl.seconds", "86400"))) + ":" + me.id;
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(prop("turn.secret", "myfriends-turn-secret").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String pass = Base64.getEncoder().encodeToString(mac.doFinal(user.getBytes(StandardCharsets.UTF_8)));
            return o("turnUri", prop("turn.uri", "turn:127.0.0.1:3478"), "turnUriTls", prop("turn.uri.tls", "turns:127.0.0.1:5349"),
                    "guestTurnUri", prop("guest.turn.uri", prop("turn.uri", "turn:127.0.0.1:3478")),
                    "guestTurnUriTls", prop("guest.turn.uri.tls", prop("turn.uri.tls", "turns:127.0.0.1:5349")),
                    "username", user, "password", pass);
        });
    }

    // ---------------------------------------------------------------- WebSockets

    private void apiSocket() {
        app.wsBeforeUpgrade("/v1/ws", ctx -> {
            synchronized (st) {
                if (st.byToken(bearer(ctx.header("Authorization")), false) == null) throw new Fail(401, "UNAUTHORIZED");
            }
        });
        app.ws("/v1/ws", ws -> {
            ws.onConnect(c -> {
                synchronized (st) {
                    User u = st.byToken(bearer(c.header("Authorization")), false);
                    if (u == null) {
                        c.closeSession(4401, "UNAUTHORIZED");
                        return;
                    }
                    c.attribute("uid", u.id);
                    boolean first = !online(u.id);
                    conns.computeIfAbsent(u.id, k -> new LinkedHashSet<>()).add(c);
                    opened.merge(u.id, 1, Integer::sum);
                    if (first) presence(u, true);
                }
            });
            ws.onMessage(c -> {
                JsonElement parsed = JsonParser.parseString(c.message());
                JsonObject m = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
                synchronized (st) {
                    Long uid = c.attribute("uid");
                    if (uid != null && "HEARTBEAT".equals(State.str(m, "type"))) st.user(uid).lastSeen = System.currentTimeMillis();
                }
            });
            ws.onClose(c -> {
                synchronized (st) {
                    Long uid = c.attribute("uid");
                    if (uid == null || !conns.getOrDefault(uid, new HashSet<>()).remove(c)) return;
                    st.user(uid).lastSeen = System.currentTimeMillis();
                    if (!online(uid)) presence(st.user(uid), false);
                }
            });
        });
    }

    private void signalSocket() {
        app.wsBeforeUpgrade("/v1/world/signal", ctx -> {
            synchronized (st) {
                User u = st.byToken(bearer(ctx.header("Authorization")), false);
                if (u == null) throw new Fail(401, "UNAUTHORIZED");
                Session s = st.sessions.get(ctx.queryParam("sessionId"));
                boolean host = "host".equals(ctx.queryParam("role"));
                if (s == null || !"OPEN".equals(s.status) || (host ? s.hostId != u.id : !s.invites.containsKey(u.id))) {
                    throw new Fail(403, "NOT_IN_SESSION");
                }
            }
        });
        app.ws("/v1/world/signal", ws -> {
            ws.onConnect(c -> {
                synchronized (st) {
                    String sid = c.queryParam("sessionId");
                    if ("host".equals(c.queryParam("role"))) sigHost.put(sid, c);
                    else sigGuests.computeIfAbsent(sid, k -> new LinkedHashSet<>()).add(c);
                }
            });
            ws.onMessage(c -> {
                String sid = c.queryParam("sessionId");
                synchronized (st) {
                    if ("host".equals(c.queryParam("role"))) {
                        for (WsContext g : sigGuests.getOrDefault(sid, Set.of())) send(g, c.message());
                    } else if (sigHost.get(sid) != null) {
                        send(sigHost.get(sid), c.message());
                    }
                }
            });
            ws.onClose(c -> {
                synchronized (st) {
                    String sid = c.queryParam("sessionId");
                    if (sigHost.get(sid) != null && sigHost.get(sid).equals(c)) sigHost.remove(sid);
                    sigGuests.getOrDefault(sid, new HashSet<>()).remove(c);
                }
            });
        });
    }

    // ---------------------------------------------------------------- moderation (stdin and Java)

    private User need(String spec) {
        User u = st.find(spec);
        if (u == null) throw new IllegalArgumentException("no such user: " + spec);
        return u;
    }

    /** Bans the user (hours 0: no expiry) and tells the client. */
    public void ban(String user, String reason, int hours) {
        synchronized (st) {
            User u = need(user);
            u.banned = true;
            u.banReason = reason;
            u.banUntil = hours > 0 ? System.currentTimeMillis() + hours * 3_600_000L : 0;
            push(u.id, "USER_BANNED", o("reason", reason, "expiresAt", State.iso(u.banUntil)));
        }
    }

    public void unban(String user) {
        synchronized (st) {
            lift(need(user));
        }
    }

    private void lift(User u) {
        u.banned = false;
        u.banUntil = 0;
        push(u.id, "USER_UNBANNED", null);
    }

    private void expireBans() {
        synchronized (st) {
            for (User u : st.users.values()) if (u.banned && u.banUntil > 0 && u.banUntil < System.currentTimeMillis()) lift(u);
        }
    }

    /** Sets the minimum client version: clients below it get FORCE_UPDATE, everyone CONFIG_UPDATE. */
    public void setMinClientVersion(int version) {
        synchronized (st) {
            minVersion = version;
            configVersion++;
            for (long uid : conns.keySet()) {
                if (st.user(uid).clientVersion < version) {
                    push(uid, "FORCE_UPDATE", o("message", prop("force.update.message", "Обновите мод"), "downloadUrl", forceUpdateUrl(st.user(uid))));
                }
            }
            pushAll("CONFIG_UPDATE", o("configVersion", configVersion), 0);
        }
    }

    /** Expires the user's access tokens: the next config poll gets 401 and refreshes. */
    public void expireTokens(String user) {
        synchronized (st) {
            st.expireTokens(need(user), false);
        }
    }

    /** Requires a new device key: all tokens die and the next register gets DEVICE_KEY_ROTATION_REQUIRED. */
    public void rotateKey(String user) {
        synchronized (st) {
            User u = need(user);
            u.keyRotation = true;
            st.expireTokens(u, true);
        }
    }

    public void resolveReport(long id) {
        synchronized (st) {
            Report r = st.reports.get(id);
            if (r == null || r.resolved) throw new IllegalArgumentException("no open report " + id);
            r.resolved = true;
            push(r.reporter, "REPORT_RESOLVED", o("reportId", r.id, "accusedId", r.accused));
        }
    }

    /** Publishes a news item and tells every connected client. */
    public void addNews(String title) {
        synchronized (st) {
            addNews(o("title", title, "summary", title, "body", title));
            newsVersion++;
            pushAll("NEWS_UPDATED", null, 0);
            for (long uid : conns.keySet()) push(uid, "UNREAD_UPDATE", unreadData(st.user(uid)));
        }
    }

    /**
     * Publishes a mod release (releaseType "major" or "minor"; jars: the files served for download, one for each
     * Minecraft version, or none) and tells every connected client.
     */
    public void addModRelease(int versionCode, String versionName, String releaseType, List<String> jars, String changelog) throws Exception {
        synchronized (st) {
            JsonObject segment = o("text", changelog == null || changelog.isEmpty() ? versionName : changelog);
            addRelease(o("versionCode", versionCode, "versionName", versionName, "releaseType", releaseType,
                    "changelog", o("segments", G.toJsonTree(List.of(segment)))), jars);
            pushAll("MOD_UPDATE_AVAILABLE", o("versionCode", versionCode, "versionName", versionName), 0);
        }
    }

    /** How many API WebSockets the user has opened so far (a test waits with it for a reconnect to be served). */
    public int connectionsOpened(String user) {
        synchronized (st) {
            return opened.getOrDefault(need(user).id, 0);
        }
    }

    public void setWebrtcEnabled(boolean enabled) {
        synchronized (st) {
            webrtcEnabled = enabled;
            configVersion++;
            pushAll("CONFIG_UPDATE", o("configVersion", configVersion), 0);
        }
    }

    /** Runs one stdin command and returns the reply line. */
    public String command(String line) throws Exception {
        // "Name #0002" as the client shows it becomes one word.
        String[] w = line.trim().replaceAll("\\s+#", "#").split("\\s+");
        String rest = w.length > 1 ? line.trim().substring(w[0].length()).trim() : "";
        switch (w[0]) {
            case "ban": {
                boolean hasHours = w.length > 3 && w[w.length - 1].matches("\\d+");
                int end = hasHours ? w.length - 1 : w.length;
                ban(w[1], end > 2 ? String.join(" ", Arrays.copyOfRange(w, 2, end)) : "Нарушение правил", hasHours ? Integer.parseInt(w[w.length - 1]) : 0);
                return "banned " + w[1];
            }
            case "unban": unban(w[1]); return "unbanned " + w[1];
            case "min-version": setMinClientVersion(Integer.parseInt(w[1])); return "min client version " + w[1];
            case "expire-tokens": expireTokens(w[1]); return "tokens expired for " + w[1];
            case "rotate-key": rotateKey(w[1]); return "key rotation required for " + w[1];
            case "resolve-report": resolveReport(Long.parseLong(w[1])); return "report " + w[1] + " resolved";
            case "news": addNews(rest); return "news added";
            case "mod-update": {
                List<String> jars = new ArrayList<>();
                int from = 4;
                for (; from < w.length && w[from].endsWith(".jar"); from++) jars.add(Paths.get(w[from]).toAbsolutePath().toString());
                addModRelease(Integer.parseInt(w[1]), w[2], w[3], jars, String.join(" ", Arrays.copyOfRange(w, from, w.length)));
                return "release " + w[2] + " published";
            }
            case "webrtc": setWebrtcEnabled("on".equals(w[1])); return "webrtc " + w[1];
            case "users": {
                StringBuilder sb = new StringBuilder();
                synchronized (st) {
                    for (User u : st.users.values()) {
                        sb.append(u.id).append(' ').append(ProtocolConstants.formatNick(u.name, u.disc)).append(online(u.id) ? " online" : " offline")
                                .append(u.banned ? " banned" : "").append(u.onboarded ? " onboarded" : "").append('\n');
                    }
                }
                return sb.append(st.users.size()).append(" users").toString();
            }
            default:
                return "commands: ban <user> [reason...] [hours] | unban <user> | min-version <n> | expire-tokens <user> | rotate-key <user>"
                        + " | resolve-report <id> | news <title> | mod-update <code> <name> <major|minor> [file.jar ...] [changelog] | webrtc on|off | users";
        }
    }
}
