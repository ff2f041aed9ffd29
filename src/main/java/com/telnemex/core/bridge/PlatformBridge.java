/*
 * Contract the core code uses to query the game, loader, player and screen, and to trigger
 * platform actions such as opening a URL or closing the portal. Each implementation must supply
 * the abstract methods. The default methods let it omit sound and world or server features.
 */
package com.telnemex.core.bridge;

import com.telnemex.protocol.enums.GameStatus;
import com.telnemex.protocol.enums.LoaderType;

import java.nio.file.Path;
import java.util.List;

public interface PlatformBridge {
    String mcVersion();
    LoaderType loaderType();
    String loaderVersion();
    int loaderVersionMajor();
    List<InstalledMod> installedMods();
    PlayerIdentity playerIdentity();
    GameStatus gameStatus();
    PortalAssets assets();
    Path gameDir();
    int screenWidth();
    int screenHeight();
    int measureTextWidth(String text);
    void openUrl(String url);
    void registerOverlayRenderer(Runnable renderer);
    void requestClosePortal();

    default void playSound(String key, float volume) {}
    default boolean isInSinglePlayer() { return false; }
    default boolean isWorldOpenToLan() { return false; }
    /**
     * By default these report no single player or LAN world and return -1 for ports, and the
     * action methods do nothing.
     */
    default int openWorldToLan(boolean allowCheats) { return -1; }
    default int getLanPort() { return -1; }
    default void saveAndQuitToTitle() {}
    default void closeWorldToLan() {}
    default void connectToServer(String ip, int port) {}
}
