/*
 * Implements PlatformBridge for the shared portal core on Fabric 1.18.2. It reports versions,
 * installed mods, player identity and game state, and performs client actions such as opening
 * links, playing the push sound, closing the current screen and quitting to the title screen. Most
 * methods look up class_310.method_1551() at call time and keep no state of their own. LAN and
 * server-connection calls are forwarded unchanged to WorldSessionHandlerFabric1182, and assets()
 * returns a fresh PortalAssetsFabric1182 on each call.
 */
package com.telnemex.fabric1182;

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

public class PlatformBridgeFabric1182 implements PlatformBridge {

    @Override
    public String mcVersion() {
        return "1.18.2";
    }

    @Override
    public LoaderType loaderType() {
        return LoaderType.FABRIC;
    }

    @Override
    public String loaderVersion() {
        // Reads the running loader's own metadata; the literal below is returned only when no
        // "fabricloader" container is found.
        Optional<ModContainer> loader = FabricLoader.getInstance().getModContainer("fabricloader");
        if (loader.isPresent()) {
            return loader.get().getMetadata().getVersion().getFriendlyString();
        }
        return "0.14.24";
    }

    @Override
    public int loaderVersionMajor() {
        String ver = loaderVersion();
        try {
            // Extract major portion: "0.16.9" -> 0, "0.17.2" -> 0, "1.0.0" -> 1
            String num = ver.replaceAll("[^0-9.]", "");
            return Integer.parseInt(num.split("\\.")[0]);
        } catch (Exception e) {
            return 0;
        }
    }

    /** Platform and loader entries left out of the installed-mods list. */
    private static final Set<String> EXCLUDED_MOD_IDS;
    static {
        HashSet<String> s = new HashSet<String>();
        s.add("java");
        s.add("minecraft");
        s.add("fabricloader");
        s.add("mixinextras");
        // The set is wrapped read-only because every installedMods call shares it.
        EXCLUDED_MOD_IDS = Collections.unmodifiableSet(s);
    }

    @Override
    public List<InstalledMod> installedMods() {
        Collection<ModContainer> all = FabricLoader.getInstance().getAllMods();
        List<InstalledMod> mods = new ArrayList<InstalledMod>(all.size());
        for (ModContainer mc : all) {
            // Mods nested inside another mod are skipped, so only top-level containers are listed.
            if (mc.getContainingMod().isPresent()) continue;
            String id = mc.getMetadata().getId();
            if (EXCLUDED_MOD_IDS.contains(id)) continue;
            mods.add(new InstalledMod(id, mc.getMetadata().getVersion().getFriendlyString()));
        }
        // String.compareTo is case-sensitive, so an id "Zeta" sorts before "alpha".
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
        // When method_1548 returns null, the result is null rather than a placeholder identity.
        if (mc.method_1548() != null) {
            return new PlayerIdentity(
                    mc.method_1548().method_1677().getId().toString(),
                    mc.method_1548().method_1676());
        }
        return null;
    }

    @Override
    public GameStatus gameStatus() {
        class_310 mc = class_310.method_1551();
        // Order matters here: a null field_1687 gives MAIN_MENU before anything else is checked. A
        // non-null method_1576 result then gives IN_WORLD ahead of the method_1558 check, so
        // ON_SERVER appears only when the first is null and the second is not. If both are null,
        // the fallback is also IN_WORLD.
        if (mc.field_1687 == null) return GameStatus.MAIN_MENU;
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
        return new PortalAssetsFabric1182();
    }

    @Override
    public Path gameDir() {
        return class_310.method_1551().field_1697.toPath();
    }

    @Override
    public void registerOverlayRenderer(Runnable onRender) {
        // Overlay rendering is driven by OverlayRendererFabric1182.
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
        // When field_1772 is null, the width is estimated at 6 pixels per character, so "hello"
        // measures 30.
        return text.length() * 6;
    }

    @Override
    public void openUrl(String url) {
        // Null or empty URLs return without trying either launcher.
        if (url == null || url.isEmpty()) return;
        try {
            java.net.URI uri = new java.net.URI(url);
            // Any exception here, including a malformed URI, leads to the reflective path; for a
            // malformed URI, building the same URI there throws again and the call ends silently.
            class_156.method_668().method_673(uri);
        } catch (Exception e) {
            // Fall back to java.awt.Desktop, looked up reflectively.
            try {
                URI uri = new URI(url);
                // The lookup is reflective, so this class has no compile-time reference to
                // java.awt.Desktop.
                Class<?> clazz = Class.forName("java.awt.Desktop");
                Object desktop = clazz.getMethod("getDesktop").invoke(null);
                clazz.getMethod("browse", URI.class).invoke(desktop, uri);
            } catch (Exception ignored) {
                // ignored
            }
        }
    }

    @Override
    public void requestClosePortal() {
        class_310 mc = class_310.method_1551();
        mc.method_1507(null);
    }

    @Override
    public void playSound(String key, float volume) {
        if (key == null) return;
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.method_1483() == null) return;
        // Only the "push" key plays anything; any other key returns silently.
        if ("push".equals(key)) {
            // Sound event registered by SoundsFabric1182.
            class_3414 ev = SoundsFabric1182.PUSH;
            if (ev == null) return;
            float v = volume;
            // Volume is clamped to 0..1, so 1.5 plays at 1 and -0.2 plays at 0.
            if (v < 0f) v = 0f;
            if (v > 1f) v = 1f;
            mc.method_1483().method_4873(class_1109.method_4757(ev, 1.0f, v));
        }
    }

    @Override
    public boolean isInSinglePlayer() {
        return WorldSessionHandlerFabric1182.isInSinglePlayer();
    }

    @Override
    public boolean isWorldOpenToLan() {
        return WorldSessionHandlerFabric1182.isWorldOpenToLan();
    }

    @Override
    public int openWorldToLan(boolean allowCheats) {
        return WorldSessionHandlerFabric1182.openWorldToLan(allowCheats);
    }

    @Override
    public int getLanPort() {
        return WorldSessionHandlerFabric1182.getLanPort();
    }

    @Override
    public void closeWorldToLan() {
        WorldSessionHandlerFabric1182.closeWorldToLan();
    }

    @Override
    public void connectToServer(String ip, int port) {
        WorldSessionHandlerFabric1182.connectToServer(ip, port);
    }

    @Override
    public void saveAndQuitToTitle() {
        class_310 mc = class_310.method_1551();
        // Does nothing when field_1687 is null; otherwise it calls method_8525 on it, then
        // method_18099, then sets a new class_442 as the current screen.
        if (mc.field_1687 != null) {
            mc.field_1687.method_8525();
            mc.method_18099();
            mc.method_1507(new class_442());
        }
    }
}
