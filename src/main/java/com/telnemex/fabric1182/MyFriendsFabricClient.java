package com.telnemex.fabric1182;

import com.telnemex.core.portal.PortalController;

import net.fabricmc.api.ClientModInitializer;

/**
 * MyFriends Portal — Fabric 1.18.2 client entrypoint.
 *
 * Wires together: sounds, keybind manager, menu button handler, overlay renderer, startup initializer.
 */
public final class MyFriendsFabricClient implements ClientModInitializer {

    private PlatformBridgeFabric1182 platformBridge;
    private PortalController portalController;

    @Override
    public void onInitializeClient() {
        // Config is loaded first, so the server URL is fixed before any portal can be created.
        ClientConfigFabric1182.ensureLoaded();
        SoundsFabric1182.register();

        // The bridge must exist before handlers can trigger getOrCreatePortal, which passes it to
        // the controller.
        platformBridge = new PlatformBridgeFabric1182();

        new KeybindManagerFabric1182(this).register();
        new MenuButtonHandlerFabric1182(this).register();
        new OverlayRendererFabric1182(this).register();
        new StartupInitializerFabric1182(this).register();
    }

    /**
     * Thread-safe getter — returns existing portal or creates a new one.
     * A newly created portal is initialized asynchronously.
     */
    public synchronized PortalController getOrCreatePortal() {
        // Synchronized, so concurrent callers get a single controller and initializeAsync runs
        // once for it.
        if (portalController == null) {
            String serverUrl = ClientConfigFabric1182.getServerUrl();
            portalController = new PortalController(platformBridge, serverUrl);
            portalController.initializeAsync();
        }
        return portalController;
    }

    /** Returns the portal if it has been initialized, otherwise null. */
    public PortalController getPortalIfInitialized() {
        // Never creates a controller, so per-tick and per-frame callers do nothing until a portal
        // has been opened.
        return portalController;
    }

    /** Closes the portal and releases all resources. */
    public void closePortal() {
        if (portalController != null) {
            portalController.close();
            // After closing, the next getOrCreatePortal call builds and initializes a fresh
            // controller.
            portalController = null;
        }
    }

    /** Returns the platform bridge, or null if not yet created. */
    public PlatformBridgeFabric1182 getPlatformBridge() {
        return platformBridge;
    }
}
