// Stand-in of the MyFriends backend: the in-memory state behind StubServer (users, tokens,
// relations, conversations, news, reports, world sessions). Nothing is persisted.
package com.telnemex.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telnemex.core.identity.DeviceProof;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All state of the stand-in. Every access happens while holding this object's monitor.
 */
final class State {

    /** Compat codes best first, and the directory filter key of each. */
    static final String[] CODES = {"GREEN", "TEAL_VERSIONS_DIFFER", "CYAN_MODS_DIFFER", "LOADER_VERSION_DIFFERS", "YELLOW", "RED"};
    static final String[] FILTER_KEYS = {"GREEN", "TEAL", "CYAN", "ORANGE", "YELLOW", "RED"};

    private static final SecureRandom RND = new SecureRandom();
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    static final class User {
        long id;
        String installId, name, recoveryCode, banReason, challengeNonce;
        int disc, clientVersion;
        Integer licenseType;
        PublicKey key;
        String keyB64, machineGuidHash;
        boolean tos, privacy, onboarded, discoverable = true, push = true, worldInvitesDisabled, keyRotation, banned;
        long banUntil, challengeTs, challengeAt, lastSeen, newsReadId, lastTicketAt;
        JsonObject pack;
        final Set<String> usedNonces = new HashSet<>();
    }

    static final class Token {
        final long userId;
        long expiresAt;
        final boolean refresh;
        Token(long userId, long expiresAt, boolean refresh) { this.userId = userId; this.expiresAt = expiresAt; this.refresh = refresh; }
    }

    static final class Msg {
        long id, convId, senderId, at, readAt;
        String text, clientMsgId;
    }

    static final class Conv {
        long id, a, b;
        final List<Msg> msgs = new ArrayList<>();
        long other(long me) { return a == me ? b : a; }
    }

    static final class Report {
        long id, reporter, accused;
        boolean resolved;
    }

    static final class Session {
        String id, status = "OPEN", closeReason, mcVersion, loaderType, packExactHash, externalIp;
        long hostId, createdAt;
        int licenseType, lanPort, externalPort;
        final Map<Long, Long> invites = new HashMap<>();
        final Set<Long> joined = new LinkedHashSet<>(), connected = new HashSet<>();
    }

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, User> byInstall = new HashMap<>();
    final Map<String, Token> tokens = new HashMap<>();
    final Map<Long, Set<Long>> friends = new HashMap<>(), outgoing = new HashMap<>(), blocks = new HashMap<>();
    final Map<Long, Conv> convs = new LinkedHashMap<>();
    final Map<Long, Map<Long, Integer>> votes = new HashMap<>();
    final List<JsonObject> news = new ArrayList<>();
    final List<JsonObject> releases = new ArrayList<>();
    final Map<Long, Report> reports = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final List<JsonObject> tickets = new ArrayList<>();
    long seq = 1;

    /** Version strings by their numbers, newest first: 1.18.2 before 1.16.5 before 1.9. */
    static final Comparator<String> NEWEST_FIRST = (x, y) -> {
        String[] a = x.split("\\D+"), b = y.split("\\D+");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            BigInteger p = new BigInteger(i < a.length && !a[i].isEmpty() ? a[i] : "0"), q = new BigInteger(i < b.length && !b[i].isEmpty() ? b[i] : "0");
            if (p.compareTo(q) != 0) return q.compareTo(p);
        }
        return y.compareTo(x);
    };

    static String iso(long ms) {
        return ms <= 0 ? null : ISO.format(Instant.ofEpochMilli(ms));
    }

    static String random(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static Set<Long> set(Map<Long, Set<Long>> m, long k) {
        return m.computeIfAbsent(k, x -> new LinkedHashSet<>());
    }

    User user(long id) {
        return users.get(id);
    }

    /** "Name", "Name#0002" or "Name #0002", as the client shows the nick. */
    User find(String spec) {
        String s = spec.trim();
        int hash = s.lastIndexOf('#');
        String name = hash >= 0 ? s.substring(0, hash).trim() : s;
        User only = null;
        int n = 0;
        for (User u : users.values()) {
            if (!u.name.equalsIgnoreCase(name)) continue;
            if (hash >= 0 ? u.disc == Integer.parseInt(s.substring(hash + 1).trim()) : u.disc == 1) return u;
            only = u;
            n++;
        }
        return hash < 0 && n == 1 ? only : null;
    }

    User create(String installId, String name, PublicKey key, String keyB64) {
        User u = new User();
        u.id = seq++;
        u.installId = installId;
        u.name = name;
        Set<Integer> taken = new HashSet<>();
        for (User o : users.values()) if (o.name.equalsIgnoreCase(name)) taken.add(o.disc);
        u.disc = 1;
        while (taken.contains(u.disc)) u.disc++;
        u.key = key;
        u.keyB64 = keyB64;
        u.recoveryCode = random(12);
        users.put(u.id, u);
        byInstall.put(installId, u);
        return u;
    }

    String issue(User u, boolean refresh, long ttlSec) {
        String t = (refresh ? "rt." : "at.") + random(32);
        tokens.put(t, new Token(u.id, System.currentTimeMillis() + ttlSec * 1000, refresh));
        return t;
    }

    /** The user of a live token of the given kind, or null. */
    User byToken(String token, boolean refresh) {
        Token t = token == null ? null : tokens.get(token);
        if (t == null || t.refresh != refresh || t.expiresAt < System.currentTimeMillis()) return null;
        return users.get(t.userId);
    }

    void expireTokens(User u, boolean alsoRefresh) {
        for (Token t : tokens.values()) if (t.userId == u.id && (alsoRefresh || !t.refresh)) t.expiresAt = 0;
    }

    static PublicKey parseKey(String b64) {
        try {
            String body = b64.replaceAll("-----[A-Z ]+-----", "");
            return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(body)));
        } catch (Exception e) {
            return null;
        }
    }

    static String pem(String keyB64) {
        if (keyB64 == null || keyB64.contains("-----BEGIN")) return keyB64;
        return "-----BEGIN PUBLIC KEY-----\n" + keyB64.replaceAll("(.{64})", "$1\n").trim() + "\n-----END PUBLIC KEY-----\n";
    }

    /** Checks a device proof: raw r||s ECDSA P-256 over DeviceProof.challenge, with SHA-256. */
    static boolean verify(PublicKey key, String installId, long ts, String nonce, String proofB64) {
        if (key == null || installId == null || nonce == null || proofB64 == null) return false;
        try {
            Signature s = Signature.getInstance("SHA256withECDSAinP1363Format");
            s.initVerify(key);
            s.update(DeviceProof.challenge(installId, ts, nonce));
            return s.verify(Base64.getDecoder().decode(proofB64));
        } catch (Exception e) {
            return false;
        }
    }

    boolean friends(long a, long b) {
        return set(friends, a).contains(b);
    }

    boolean blockedEither(long a, long b) {
        return set(blocks, a).contains(b) || set(blocks, b).contains(a);
    }

    /** Drops friendship and requests both ways; returns what existed: 2 friends, 1 a request, 0 none. */
    int unlink(long a, long b) {
        int was = friends(a, b) ? 2 : set(outgoing, a).contains(b) || set(outgoing, b).contains(a) ? 1 : 0;
        set(friends, a).remove(b);
        set(friends, b).remove(a);
        set(outgoing, a).remove(b);
        set(outgoing, b).remove(a);
        return was;
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Compat code of other's pack as seen by viewer; RED when either pack is unknown. */
    static String compat(User viewer, User other) {
        JsonObject a = viewer.pack, b = other.pack;
        if (a == null || b == null || !same(str(a, "loaderType"), str(b, "loaderType"))) return "RED";
        if (!same(str(a, "mcVersion"), str(b, "mcVersion"))) return "YELLOW";
        if (!same(str(a, "loaderVersionMajor"), str(b, "loaderVersionMajor"))) return "LOADER_VERSION_DIFFERS";
        if (!same(str(a, "packModsetHash"), str(b, "packModsetHash"))) return "CYAN_MODS_DIFFER";
        if (!same(str(a, "packExactHash"), str(b, "packExactHash"))) return "TEAL_VERSIONS_DIFFER";
        return "GREEN";
    }

    static int rank(String code) {
        for (int i = 0; i < CODES.length; i++) if (CODES[i].equals(code)) return i;
        return CODES.length;
    }

    static Map<String, String> mods(JsonObject pack) {
        Map<String, String> m = new HashMap<>();
        JsonArray arr = pack != null && pack.get("mods") instanceof JsonArray ? pack.getAsJsonArray("mods") : new JsonArray();
        for (JsonElement e : arr) if (e.isJsonObject()) m.put(str(e.getAsJsonObject(), "id"), str(e.getAsJsonObject(), "ver"));
        return m;
    }

    /** The profile's difference codes of other's pack against viewer's. */
    static List<String> differences(User viewer, User other) {
        List<String> d = new ArrayList<>();
        JsonObject a = viewer.pack, b = other.pack;
        if (a == null || b == null) return d;
        if (!same(str(a, "loaderType"), str(b, "loaderType"))) d.add("LOADER_TYPE");
        else if (!same(str(a, "loaderVersion"), str(b, "loaderVersion"))) d.add("LOADER_VERSION");
        if (!same(str(a, "mcVersion"), str(b, "mcVersion"))) d.add("MC_VERSION");
        Map<String, String> ma = mods(a), mb = mods(b);
        if (!ma.keySet().equals(mb.keySet())) d.add("MODS");
        for (Map.Entry<String, String> e : ma.entrySet()) {
            if (mb.containsKey(e.getKey()) && !same(e.getValue(), mb.get(e.getKey()))) {
                d.add("MOD_VERSIONS");
                break;
            }
        }
        return d;
    }

    Conv conv(long a, long b, boolean create) {
        for (Conv c : convs.values()) if ((c.a == a && c.b == b) || (c.a == b && c.b == a)) return c;
        if (!create) return null;
        Conv c = new Conv();
        c.id = seq++;
        c.a = a;
        c.b = b;
        convs.put(c.id, c);
        return c;
    }

    int unread(Conv c, long me) {
        int n = 0;
        for (Msg m : c.msgs) if (m.senderId != me && m.readAt == 0) n++;
        return n;
    }

    int unreadConversations(long me) {
        int n = 0;
        for (Conv c : convs.values()) if ((c.a == me || c.b == me) && unread(c, me) > 0) n++;
        return n;
    }

    int unreadNews(User u) {
        int n = 0;
        for (JsonObject item : news) if (item.get("id").getAsLong() > u.newsReadId) n++;
        return n;
    }

    Report openReport(long reporter, long accused) {
        for (Report r : reports.values()) if (!r.resolved && r.reporter == reporter && r.accused == accused) return r;
        return null;
    }

    /** The open session hosted by the user, or null. */
    Session hosted(long hostId) {
        for (Session s : sessions.values()) if (s.hostId == hostId && "OPEN".equals(s.status)) return s;
        return null;
    }
}
