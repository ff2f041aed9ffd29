/*
 * Answers the core's queries about the running client (versions, installed mods, player, game
 * status, screen metrics) from FabricLoader and class_310.method_1551(), and forwards actions such
 * as opening URLs, playing sounds and closing screens to the game. LAN and single-player control
 * is handed to WorldSessionHandlerFabric1165's static methods. registerOverlayRenderer does
 * nothing because OverlayRendererFabric1165 draws through Fabric events instead.
 */
package com.telnemex.fabric1165;

import com.telnemex.core.bridge.InstalledMod;
import com.telnemex.core.bridge.PlatformBridge;
import com.telnemex.core.bridge.PlayerIdentity;
import com.telnemex.core.bridge.PortalAssets;
import com.telnemex.protocol.enums.GameStatus;
import com.telnemex.protocol.enums.LoaderType;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_1109;
import net.minecraft.class_1132;
import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_442;

/**
 * Fabric 1.16.5 implementation of the loader-neutral {@link PlatformBridge}.
 */
public class PlatformBridgeFabric1165 implements PlatformBridge {

    /**
     * Ids that installedMods() leaves out; ids starting with "fabric-" are skipped separately in
     * that loop.
     */
    private static final Set<String> EXCLUDED_MOD_IDS;

    static {
        HashSet<String> s = new HashSet<String>();
        s.add("java");
        s.add("minecraft");
        s.add("fabricloader");
        // mixinextras is a library, not a user-facing mod.
        s.add("mixinextras");
        EXCLUDED_MOD_IDS = Collections.unmodifiableSet(s);
    }

    @Override
    public String mcVersion() {
        return "1.16.5";
    }

    @Override
    public LoaderType loaderType() {
        return LoaderType.FABRIC;
    }

    @Override
    public String loaderVersion() {
        Optional<ModContainer> loader = FabricLoader.getInstance().getModContainer("fabricloader");
        if (loader.isPresent()) {
            return loader.get().getMetadata().getVersion().getFriendlyString();
        }
        // Used only when no "fabricloader" container is found, so callers get a fixed string
        // instead of an error.
        return "0.11.7";
    }

    @Override
    public int loaderVersionMajor() {
        String ver = loaderVersion();
        try {
            // Keeps digits and dots, then takes the first dot-separated part: "v0.11.7" becomes
            // "0.11.7" and then 0. A version with no digits leaves "", parseInt throws, and the
            // catch returns 0.
            String num = ver.replaceAll("[^0-9.]", "").split("\\.")[0];
            return Integer.parseInt(num);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public List<InstalledMod> installedMods() {
        Collection<ModContainer> all = FabricLoader.getInstance().getAllMods();
        List<InstalledMod> mods = new ArrayList<InstalledMod>(all.size());
        for (ModContainer mc : all) {
            String id = mc.getMetadata().getId();
            if (EXCLUDED_MOD_IDS.contains(id)) continue;
            if (id.startsWith("fabric-")) continue;
            mods.add(new InstalledMod(id, mc.getMetadata().getVersion().getFriendlyString()));
        }
        // Sorted by id with case-sensitive String.compareTo, so the order does not depend on the
        // loader's iteration order.
        Collections.sort(mods, new Comparator<InstalledMod>() {
            public int compare(InstalledMod a, InstalledMod b) {
                return a.getId().compareTo(b.getId());
            }
        });
        return mods;
    }

    @Override
    public PlayerIdentity playerIdentity() {
        class_310 mc = class_310.method_1551();
        // Returns null when method_1548() is null, so callers must handle a missing identity.
        if (mc.method_1548() != null) {
            return new PlayerIdentity(mc.method_1548().method_1673(), mc.method_1548().method_1676());
        }
        return null;
    }

    @Override
    public GameStatus gameStatus() {
        class_310 mc = class_310.method_1551();
        // Check order decides the result: no field_1687 means MAIN_MENU, a non-null method_1576()
        // means IN_WORLD before method_1558() is consulted, and IN_WORLD is also the final
        // default.
        if (mc.field_1687 == null) {
            return GameStatus.MAIN_MENU;
        }
        class_1132 integrated = mc.method_1576();
        if (integrated != null) {
            return GameStatus.IN_WORLD;
        }
        if (mc.method_1558() != null) {
            return GameStatus.ON_SERVER;
        }
        return GameStatus.IN_WORLD;
    }

    @Override
    public PortalAssets assets() {
        // A new instance each call; PortalAssetsFabric1165 keeps no state.
        return new PortalAssetsFabric1165();
    }

    @Override
    public Path gameDir() {
        return class_310.method_1551().field_1697.toPath();
    }

    @Override
    public void registerOverlayRenderer(Runnable onRender) {
        // Handled by OverlayRendererFabric1165 via Fabric events.
    }

    @Override
    public int screenWidth() {
        class_310 mc = class_310.method_1551();
        return mc.method_22683().method_4486();
    }

    @Override
    public int screenHeight() {
        class_310 mc = class_310.method_1551();
        return mc.method_22683().method_4502();
    }

    @Override
    public int measureTextWidth(String text) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1772 != null) {
            return mc.field_1772.method_1727(text);
        }
        // Rough estimate when field_1772 is null: "hello" measures 5 * 6 = 30.
        return text.length() * 6;
    }

    @Override
    public void openUrl(String url) {
        if (url == null || url.isEmpty()) return;
        // On any exception, including a malformed URI, it retries through java.awt.Desktop looked
        // up by reflection. Failures there are swallowed too, so the caller gets no signal either
        // way.
        try {
            URI uri = new URI(url);
            class_156.method_668().method_673(uri);
        } catch (Exception ignored) {
            // Fall back to java.awt.Desktop via reflection.
            try {
                URI uri = new URI(url);
                Class<?> clazz = Class.forName("java.awt.Desktop");
                Object desktop = clazz.getMethod("getDesktop").invoke(null);
                clazz.getMethod("browse", URI.class).invoke(desktop, uri);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    @Override
    public void requestClosePortal() {
        class_310 mc = class_310.method_1551();
        // Passes null to method_1507, the same method used elsewhere to open the portal screen, so
        // no screen remains shown.
        mc.method_1507(null);
    }

    @Override
    public void playSound(String key, float volume) {
        if (key == null) return;
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.method_1483() == null) return;

        class_3414 ev = null;
        // Only the "push" key maps to a sound; other keys, or a PUSH that is still null, return
        // without playing anything.
        if ("push".equals(key)) {
            ev = SoundsFabric1165.PUSH;
            if (ev == null) return;
        } else {
            return;
        }

        // Clamps volume to [0, 1] (1.5 becomes 1 and -0.2 becomes 0) before passing it as the
        // third argument to method_4757.
        float v = volume;
        if (v < 0f) v = 0f;
        if (v > 1f) v = 1f;
        mc.method_1483().method_4873(
            class_1109.method_4757(ev, 1.0f, v)
        );
    }

    // -- LAN / SP world control ---------------------------------------------
    //
    // Implementations live in WorldSessionHandlerFabric1165.

    @Override
    public boolean isInSinglePlayer() {
        // These LAN and single-player methods only delegate, so their behavior comes entirely from
        // WorldSessionHandlerFabric1165.
        return WorldSessionHandlerFabric1165.isInSinglePlayer();
    }

    @Override
    public boolean isWorldOpenToLan() {
        return WorldSessionHandlerFabric1165.isWorldOpenToLan();
    }

    @Override
    public int openWorldToLan(boolean allowCheats) {
        return WorldSessionHandlerFabric1165.openWorldToLan(allowCheats);
    }

    @Override
    public int getLanPort() {
        return WorldSessionHandlerFabric1165.getLanPort();
    }

    @Override
    public void closeWorldToLan() {
        WorldSessionHandlerFabric1165.closeWorldToLan();
    }

    @Override
    public void connectToServer(String ip, int port) {
        WorldSessionHandlerFabric1165.connectToServer(ip, port);
    }

    @Override
    public void saveAndQuitToTitle() {
        class_310 mc = class_310.method_1551();
        // Does nothing without a field_1687. Otherwise it calls method_8525 on it, then
        // method_18099, and only then opens a new class_442.
        if (mc.field_1687 == null) return;
        mc.field_1687.method_8525();
        mc.method_18099();
        mc.method_1507(new class_442());
    }
}
