/*
 * Classifies the OS once, from the lower-cased os.name property, and maps it to the per-user
 * identity folder; identityDir recomputes the path on every call, and any OS that is neither
 * Windows nor macOS, Linux or not, takes the XDG branch.
 */
package com.telnemex.core.identity;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

/**
 * The host OS and the per-user folder that holds the identity files. The folder is not created
 * here.
 * <ul>
 *   <li>Windows: {@code <AppData>\MyFriends}, AppData from the registry, else %APPDATA%.</li>
 *   <li>macOS: {@code ~/Library/Application Support/MyFriends}.</li>
 *   <li>Other: {@code $XDG_DATA_HOME/myfriends}, else {@code ~/.local/share/myfriends}.</li>
 * </ul>
 */
public final class OsPaths {

    /**
     * An absent os.name becomes "", which matches no prefix; "Mac OS X" lower-cases to "mac os x"
     * and so counts as macOS.
     */
    private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    private OsPaths() {}

    public static boolean isWindows() { return OS.startsWith("windows"); }
    public static boolean isMac() { return OS.startsWith("mac"); }
    public static boolean isLinux() { return OS.startsWith("linux"); }

    public static Path identityDir() {
        // Without user.home the fallbacks become relative paths such as .local/share/myfriends.
        String home = System.getProperty("user.home", "");
        if (isWindows()) {
            String appData = WindowsAppDataResolver.resolve();
            if (appData == null || appData.isEmpty()) appData = System.getenv("APPDATA");
            if (appData == null || appData.isEmpty()) return Paths.get(home, "AppData", "Roaming", "MyFriends");
            return Paths.get(appData, "MyFriends");
        }
        if (isMac()) return Paths.get(home, "Library", "Application Support", "MyFriends");
        String data = System.getenv("XDG_DATA_HOME");
        if (data == null || data.isEmpty()) return Paths.get(home, ".local", "share", "myfriends");
        return Paths.get(data, "myfriends");
    }
}
