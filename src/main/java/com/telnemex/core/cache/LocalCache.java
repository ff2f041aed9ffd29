/*
 * Keeps this mod's local state in memory and mirrors it as JSON files under
 * gameDir/myfriends/cache. Settings and ids go to main.json; friends, news and preflight wins each
 * have their own file; each conversation's messages go to messages/<id>.json. Call load() before
 * reading the getters so the fields hold saved values. Update and put methods change memory and
 * then rewrite only their own file, while settings setters change memory until save() runs. With a
 * null game directory nothing is read or written, and I/O failures are printed to standard error
 * rather than thrown.
 */
package com.telnemex.core.cache;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telnemex.protocol.dto.ConfigResponse;
import com.telnemex.protocol.dto.FriendItem;
import com.telnemex.protocol.dto.MessageItem;
import com.telnemex.protocol.dto.NewsItem;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalCache {
    private final Path cacheDir;
    private final Gson gson = new Gson();

    private String installId;
    private String accessToken;
    private String refreshToken;
    private long userId;
    private String lastPackExactHash;
    private ConfigResponse cachedConfig;
    private int lastNewsSeenId;
    private boolean onboardingComplete;
    /**
     * Defaults to true, so a fresh cache or a main.json lacking the key has push sound and tips
     * on.
     */
    private boolean pushSoundEnabled = true;
    private boolean tipsEnabled = true;
    private boolean cheatsEnabled = false;
    private boolean reserveOnlyEnabled = false;

    /**
     * Conversation id to its messages; updateMessages stores at most the newest 50 per
     * conversation.
     */
    private final Map<Long, List<MessageItem>> cachedMessages = new HashMap<>();
    private final List<FriendItem> cachedFriends = new ArrayList<>();
    private final List<NewsItem> cachedNews = new ArrayList<>();

    // Preflight wins, persisted to preflightWins.json alongside the other caches.
    private final Map<String, String> preflightWins = new HashMap<>();

    /**
     * cacheDir stays null when gameDir is null, and every load and save method checks it first.
     */
    public LocalCache(Path gameDir) {
        if (gameDir != null) {
            this.cacheDir = gameDir.resolve("myfriends").resolve("cache");
        } else {
            this.cacheDir = null;
        }
    }

    /**
     * Each file is read only if it exists, so a first run keeps the field defaults. All files
     * share one try block: an exception in one, such as malformed JSON, stops the files after it,
     * while fields already set stay set.
     */
    public void load() {
        if (cacheDir == null) return;
        try {
            Files.createDirectories(cacheDir);
            Path mainFile = cacheDir.resolve("main.json");
            if (Files.exists(mainFile)) {
                String json = new String(Files.readAllBytes(mainFile), "UTF-8");
                CacheData data = gson.fromJson(json, CacheData.class);
                if (data != null) {
                    this.installId = data.installId;
                    this.userId = data.userId;
                    this.lastPackExactHash = data.lastPackExactHash;
                    // CacheData uses boxed types so a missing key arrives as null. Missing
                    // lastNewsSeenId and onboardingComplete become 0 and false, missing push sound
                    // and tips flags become true, and missing cheats and reserve-only flags become
                    // false.
                    this.lastNewsSeenId = data.lastNewsSeenId != null ? data.lastNewsSeenId : 0;
                    this.onboardingComplete = data.onboardingComplete != null ? data.onboardingComplete : false;
                    this.pushSoundEnabled = data.pushSoundEnabled == null || data.pushSoundEnabled;
                    this.tipsEnabled = data.tipsEnabled == null || data.tipsEnabled;
                    this.cheatsEnabled = data.cheatsEnabled != null && data.cheatsEnabled;
                    this.reserveOnlyEnabled = data.reserveOnlyEnabled != null && data.reserveOnlyEnabled;
                }
            }
            Path tokenFile = cacheDir.resolve("tokens.json");
            if (Files.exists(tokenFile)) {
                String json = new String(Files.readAllBytes(tokenFile), "UTF-8");
                TokenData data = gson.fromJson(json, TokenData.class);
                if (data != null) {
                    this.accessToken = decodeToken(data.accessToken, installId);
                    this.refreshToken = decodeToken(data.refreshToken, installId);
                }
            }
            Path friendsFile = cacheDir.resolve("friends.json");
            if (Files.exists(friendsFile)) {
                String json = new String(Files.readAllBytes(friendsFile), "UTF-8");
                List<FriendItem> friends = gson.fromJson(json, new TypeToken<List<FriendItem>>(){}.getType());
                if (friends != null) {
                    // The in-memory list is replaced only when the file parses to a non-null list;
                    // a file holding null keeps the current contents.
                    this.cachedFriends.clear();
                    this.cachedFriends.addAll(friends);
                }
            }
            Path newsFile = cacheDir.resolve("news.json");
            if (Files.exists(newsFile)) {
                String json = new String(Files.readAllBytes(newsFile), "UTF-8");
                List<NewsItem> news = gson.fromJson(json, new TypeToken<List<NewsItem>>(){}.getType());
                if (news != null) {
                    this.cachedNews.clear();
                    this.cachedNews.addAll(news);
                }
            }
            Path pfWinsFile = cacheDir.resolve("preflightWins.json");
            if (Files.exists(pfWinsFile)) {
                String json = new String(Files.readAllBytes(pfWinsFile), "UTF-8");
                Map<String, String> wins = gson.fromJson(json, new TypeToken<Map<String, String>>(){}.getType());
                if (wins != null) {
                    this.preflightWins.clear();
                    this.preflightWins.putAll(wins);
                }
            }
            // Each file name without .json must parse as a long conversation id, for example
            // 42.json becomes key 42. A name like notes.json throws NumberFormatException and is
            // skipped. The map is not cleared first, so entries for other ids stay.
            Path msgsDir = cacheDir.resolve("messages");
            if (Files.exists(msgsDir) && Files.isDirectory(msgsDir)) {
                for (Path f : Files.newDirectoryStream(msgsDir, "*.json")) {
                    String name = f.getFileName().toString().replace(".json", "");
                    try {
                        long convId = Long.parseLong(name);
                        String json = new String(Files.readAllBytes(f), "UTF-8");
                        List<MessageItem> msgs = gson.fromJson(json, new TypeToken<List<MessageItem>>(){}.getType());
                        if (msgs != null) {
                            this.cachedMessages.put(convId, msgs);
                        }
                    } catch (NumberFormatException e) {
                        // skip invalid
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("MyFriends cache load failed: " + e.getMessage());
        }
    }

    /**
     * Rewrites main.json from the current fields; friends, news, messages and preflight wins are
     * written only by their own methods. Call this after changing a setting for the change to
     * survive a reload.
     */
    public void save() {
        if (cacheDir == null) return;
        try {
            Files.createDirectories(cacheDir);
            CacheData data = new CacheData();
            data.installId = this.installId;
            data.userId = this.userId;
            data.lastPackExactHash = this.lastPackExactHash;
            data.lastNewsSeenId = this.lastNewsSeenId;
            data.onboardingComplete = this.onboardingComplete;
            data.pushSoundEnabled = this.pushSoundEnabled;
            data.tipsEnabled = this.tipsEnabled;
            data.cheatsEnabled = this.cheatsEnabled;
            data.reserveOnlyEnabled = this.reserveOnlyEnabled;
            String json = gson.toJson(data);
            Files.write(cacheDir.resolve("main.json"), json.getBytes("UTF-8"));
            TokenData decoy = new TokenData();
            byte[] decoyBytes = new byte[64];
            new SecureRandom().nextBytes(decoyBytes);
            decoy.accessToken = Base64.getEncoder().encodeToString(decoyBytes);
            new SecureRandom().nextBytes(decoyBytes);
            decoy.refreshToken = Base64.getEncoder().encodeToString(decoyBytes);
            Files.write(cacheDir.resolve("tokens.json"), gson.toJson(decoy).getBytes("UTF-8"));
        } catch (Exception e) {
            System.err.println("MyFriends cache save failed: " + e.getMessage());
        }
    }

    /**
     * Rewrites friends.json from the whole current list; updateFriends calls it after replacing
     * the list.
     */
    public void saveFriends() {
        if (cacheDir == null) return;
        try {
            Files.createDirectories(cacheDir);
            String json = gson.toJson(cachedFriends);
            Files.write(cacheDir.resolve("friends.json"), json.getBytes("UTF-8"));
        } catch (Exception e) {
            System.err.println("MyFriends friends cache save failed: " + e.getMessage());
        }
    }

    public void saveNews() {
        if (cacheDir == null) return;
        try {
            Files.createDirectories(cacheDir);
            String json = gson.toJson(cachedNews);
            Files.write(cacheDir.resolve("news.json"), json.getBytes("UTF-8"));
        } catch (Exception e) {
            System.err.println("MyFriends news cache save failed: " + e.getMessage());
        }
    }

    /**
     * Writes messages/<convId>.json only if the conversation has an in-memory entry; otherwise
     * nothing is written and any existing file stays.
     */
    public void saveMessages(long convId) {
        if (cacheDir == null) return;
        try {
            Path msgsDir = cacheDir.resolve("messages");
            Files.createDirectories(msgsDir);
            List<MessageItem> msgs = cachedMessages.get(convId);
            if (msgs != null) {
                String json = gson.toJson(msgs);
                Files.write(msgsDir.resolve(convId + ".json"), json.getBytes("UTF-8"));
            }
        } catch (Exception e) {
            System.err.println("MyFriends messages cache save failed: " + e.getMessage());
        }
    }

    /**
     * A null argument empties the list, and the empty list is still saved, so friends.json becomes
     * [].
     */
    public void updateFriends(List<FriendItem> friends) {
        cachedFriends.clear();
        if (friends != null) {
            cachedFriends.addAll(friends);
        }
        saveFriends();
    }

    /**
     * Keeps only the first five items in their given order: for a list of 8, indices 0 to 4 are
     * kept. A null argument leaves an empty list that is saved as [].
     */
    public void updateNews(List<NewsItem> news) {
        cachedNews.clear();
        if (news != null) {
            int max = news.size() > 5 ? 5 : news.size();
            cachedNews.addAll(news.subList(0, max));
        }
        saveNews();
    }

    /**
     * Keeps the tail of the list: for 80 messages max is 50, so subList(30, 80) is copied into a
     * new ArrayList, which detaches the stored list from the caller's. msgs must not be null, or
     * size() throws NullPointerException.
     */
    public void updateMessages(long convId, List<MessageItem> msgs) {
        int max = msgs.size() > 50 ? 50 : msgs.size();
        cachedMessages.put(convId, new ArrayList<>(msgs.subList(msgs.size() - max, msgs.size())));
        saveMessages(convId);
    }

    /**
     * Persisted preflight-win store. Keys/values are opaque strings here.
     */
    public String getPreflightWin(String key) {
        // A null key returns null without touching the map, and an unknown key also yields null.
        return key == null ? null : preflightWins.get(key);
    }

    /**
     * A null key or value is ignored. A repeated key replaces the old value, and every accepted
     * put rewrites the whole preflightWins.json.
     */
    public void putPreflightWin(String key, String json) {
        if (key == null || json == null) return;
        preflightWins.put(key, json);
        savePreflightWins();
    }

    private void savePreflightWins() {
        if (cacheDir == null) return;
        try {
            Files.createDirectories(cacheDir);
            Files.write(cacheDir.resolve("preflightWins.json"), gson.toJson(preflightWins).getBytes("UTF-8"));
        } catch (Exception e) {
            System.err.println("MyFriends preflightWins cache save failed: " + e.getMessage());
        }
    }

    /**
     * True when either friends or news holds items from load() or an update; messages and settings
     * do not count.
     */
    public boolean isOfflineDataAvailable() {
        return !cachedFriends.isEmpty() || !cachedNews.isEmpty();
    }

    private String encodeToken(String token, String key) {
        if (token == null || key == null) return null;
        byte[] tokenBytes = token.getBytes(StandardCharsets.UTF_8);
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        byte[] result = new byte[tokenBytes.length];
        for (int i = 0; i < tokenBytes.length; i++) {
            result[i] = (byte) (tokenBytes[i] ^ keyBytes[i % keyBytes.length]);
        }
        return Base64.getEncoder().encodeToString(result);
    }

    private String decodeToken(String encoded, String key) {
        if (encoded == null || key == null) return null;
        try {
            byte[] data = Base64.getDecoder().decode(encoded);
            byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
            byte[] result = new byte[data.length];
            for (int i = 0; i < data.length; i++) {
                result[i] = (byte) (data[i] ^ keyBytes[i % keyBytes.length]);
            }
            return new String(result, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Setters for the main.json fields change memory only; the values persist once save() runs.
     */
    public String getInstallId() { return installId; }
    public void setInstallId(String v) { this.installId = v; }

    public String getAccessToken() { return accessToken; }
    public void setAccessToken(String v) { this.accessToken = v; }

    public String getRefreshToken() { return refreshToken; }
    public void setRefreshToken(String v) { this.refreshToken = v; }

    public long getUserId() { return userId; }
    public void setUserId(long v) { this.userId = v; }

    public String getLastPackExactHash() { return lastPackExactHash; }
    public void setLastPackExactHash(String v) { this.lastPackExactHash = v; }

    /**
     * save() never writes cachedConfig and load() never reads it, so it lasts only as long as this
     * object.
     */
    public ConfigResponse getCachedConfig() { return cachedConfig; }
    public void setCachedConfig(ConfigResponse v) { this.cachedConfig = v; }

    public int getLastNewsSeenId() { return lastNewsSeenId; }
    public void setLastNewsSeenId(int v) { this.lastNewsSeenId = v; }

    /**
     * These return the live collections, so changes made through them alter the cache but reach
     * disk only with the next matching save method.
     */
    public List<FriendItem> getCachedFriends() { return cachedFriends; }
    public List<NewsItem> getCachedNews() { return cachedNews; }
    public Map<Long, List<MessageItem>> getCachedMessages() { return cachedMessages; }

    public boolean isOnboardingComplete() { return onboardingComplete; }
    public void setOnboardingComplete(boolean v) { this.onboardingComplete = v; }

    public boolean isPushSoundEnabled() { return pushSoundEnabled; }
    public void setPushSoundEnabled(boolean v) { this.pushSoundEnabled = v; }

    public boolean isTipsEnabled() { return tipsEnabled; }
    public void setTipsEnabled(boolean v) { this.tipsEnabled = v; }

    public boolean isCheatsEnabled() { return cheatsEnabled; }
    public void setCheatsEnabled(boolean v) { this.cheatsEnabled = v; }

    public boolean isReserveOnlyEnabled() { return reserveOnlyEnabled; }
    public void setReserveOnlyEnabled(boolean v) { this.reserveOnlyEnabled = v; }

    /**
     * Gson shape of main.json; the boxed fields let load() spot keys the file lacks, while a
     * missing userId simply reads as 0.
     */
    private static class CacheData {
        String installId;
        long userId;
        String lastPackExactHash;
        Integer lastNewsSeenId;
        Boolean onboardingComplete;
        Boolean pushSoundEnabled;
        Boolean tipsEnabled;
        Boolean cheatsEnabled;
        Boolean reserveOnlyEnabled;
    }

    /**
     * Gson shape of tokens.json.
     */
    private static class TokenData {
        String accessToken;
        String refreshToken;
    }

    /**
     * Nested name that shadows java.util.Base64 for unqualified uses in this class and forwards to
     * its standard encoder and decoder.
     */
    private static class Base64 {
        static java.util.Base64.Encoder getEncoder() {
            return java.util.Base64.getEncoder();
        }
        static java.util.Base64.Decoder getDecoder() {
            return java.util.Base64.getDecoder();
        }
    }
}
