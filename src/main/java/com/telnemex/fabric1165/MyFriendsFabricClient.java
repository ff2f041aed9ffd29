package com.telnemex.fabric1165;

import com.telnemex.core.portal.PortalController;

import net.fabricmc.api.ClientModInitializer;

/**
 * Fabric 1.16.5 client entry point.
 */
public final class MyFriendsFabricClient implements ClientModInitializer {

    private PlatformBridgeFabric1165 platformBridge;
    private PortalController portalController;

    @Override
    public void onInitializeClient() {
        // Load the client config before anything else so the first request
        // already targets the configured server.
        ClientConfigFabric1165.ensureLoaded();
        // Register the sound events played by the platform bridge.
        SoundsFabric1165.register();

        // Created before the handlers are registered because getOrCreatePortal passes it to the
        // controller.
        platformBridge = new PlatformBridgeFabric1165();

        new KeybindManagerFabric1165(this).register();
        new MenuButtonHandlerFabric1165(this).register();
        new OverlayRendererFabric1165(this).register();
        new StartupInitializerFabric1165(this).register();
    }

    /**
     * Synchronized so concurrent callers get one controller and initializeAsync runs once per
     * instance.
     */
    public synchronized PortalController getOrCreatePortal() {
        if (portalController == null) {
            // Server URL comes from the client-side config file.
            String serverUrl = ClientConfigFabric1165.getServerUrl();
            portalController = new PortalController(platformBridge, serverUrl);
            portalController.initializeAsync();
        }
        return portalController;
    }

    /**
     * Null until the first getOrCreatePortal call and again after closePortal.
     */
    public PortalController getPortalIfInitialized() {
        return portalController;
    }

    public void closePortal() {
        if (portalController != null) {
            portalController.close();
            // Cleared so the next getOrCreatePortal builds and initializes a fresh controller.
            portalController = null;
        }
    }

    public PlatformBridgeFabric1165 getPlatformBridge() {
        return platformBridge;
    }
}
