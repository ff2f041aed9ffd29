package com.telnemex.fabric1165;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Client-side configuration for the Portal, loaded from
 * {@code myfriends-client.properties} in the Fabric config directory.
 * The only key is the target server URL.
 *
 * <p>If the file does not exist it is created with the default URL so the
 * user can edit it.
 */
public final class ClientConfigFabric1165 {

    /**
     * The file name is resolved against the Fabric config directory, not the working directory.
     */
    private static final String FILE_NAME = "myfriends-client.properties";
    private static final String KEY_SERVER_URL = "serverUrl";
    private static final String DEFAULT_SERVER_URL = "https://api.service-host.example";

    /**
     * Volatile so a reader calling getServerUrl sees the value written by whichever thread ran
     * ensureLoaded.
     */
    private static volatile String serverUrl = DEFAULT_SERVER_URL;
    private static volatile boolean loaded = false;

    private ClientConfigFabric1165() {
    }

    /** Load once on first access. Thread-safe. */
    public static synchronized void ensureLoaded() {
        if (loaded) return;
        // Set before any I/O, so a failed read or write is never retried and the in-memory default
        // stays.
        loaded = true;

        Path configFile = FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
        Properties props = new Properties();

        if (Files.exists(configFile)) {
            try (InputStream in = Files.newInputStream(configFile)) {
                props.load(in);
            } catch (IOException ignored) {
                // fall through with defaults
            }
            String fromFile = props.getProperty(KEY_SERVER_URL);
            // A missing, empty or whitespace-only value keeps the default URL.
            if (fromFile != null && !fromFile.trim().isEmpty()) {
                serverUrl = stripTrailingSlash(fromFile.trim());
            }
        } else {
            // Persist defaults so the user can discover & edit the file.
            props.setProperty(KEY_SERVER_URL, DEFAULT_SERVER_URL);
            try {
                Files.createDirectories(configFile.getParent());
                try (OutputStream out = Files.newOutputStream(configFile)) {
                    props.store(out, "MyFriends portal client settings");
                }
            } catch (IOException ignored) {
                // Non-fatal — defaults still usable in-memory.
            }
        }
    }

    public static String getServerUrl() {
        ensureLoaded();
        return serverUrl;
    }

    private static String stripTrailingSlash(String url) {
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }
}
