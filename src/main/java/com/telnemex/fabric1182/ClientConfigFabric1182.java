/*
 * Resolves the portal API base URL once per process from a properties file in the Fabric config
 * directory, and creates that file holding the default value when it does not exist. getServerUrl
 * calls ensureLoaded first, so callers never have to call ensureLoaded themselves. The two
 * volatile statics hold the resolved URL and whether loading has already run.
 */
package com.telnemex.fabric1182;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Reads Fabric config directory file {@code myfriends-client.properties} for the portal API base URL.
 */
public final class ClientConfigFabric1182 {

    private static final String FILE_NAME = "myfriends-client.properties";
    private static final String KEY_SERVER_URL = "serverUrl";
    private static final String DEFAULT_SERVER_URL = "https://api.portal-service.example";

    private static volatile String serverUrl = DEFAULT_SERVER_URL;
    private static volatile boolean loaded = false;

    private ClientConfigFabric1182() {}

    public static synchronized void ensureLoaded() {
        if (loaded) return;
        // The flag is set before any I/O, so a failed read or write is never retried; later calls
        // return at once with whatever serverUrl already holds.
        loaded = true;

        Path configFile = FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
        Properties props = new Properties();

        if (Files.exists(configFile)) {
            try (InputStream in = Files.newInputStream(configFile)) {
                props.load(in);
            } catch (IOException ignored) {
                // fall through to defaults
            }
            String fromFile = props.getProperty(KEY_SERVER_URL);
            // A missing, empty or whitespace-only value keeps the default; for example, "   "
            // trims to "" and is skipped.
            if (fromFile != null && !fromFile.trim().isEmpty()) {
                serverUrl = stripTrailingSlash(fromFile.trim());
            }
            // Returning here means an existing file is never rewritten, even when it lacks the key
            // or could not be read.
            return;
        }

        props.setProperty(KEY_SERVER_URL, DEFAULT_SERVER_URL);
        try {
            Files.createDirectories(configFile.getParent());
            try (OutputStream out = Files.newOutputStream(configFile)) {
                props.store(out, "MyFriends portal client settings");
            }
        } catch (IOException ignored) {
            // best-effort only
        }
    }

    /**
     * @return API base URL without trailing slash
     */
    public static String getServerUrl() {
        ensureLoaded();
        return serverUrl;
    }

    private static String stripTrailingSlash(String url) {
        // Removes every trailing slash, so "host/api//" becomes "host/api"; a value made only of
        // slashes ends up as "".
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
