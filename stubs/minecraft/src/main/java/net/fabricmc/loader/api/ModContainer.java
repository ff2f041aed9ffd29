// Stand-in for Fabric Loader's ModContainer: a loaded mod (or the game, Java and the loader themselves).
package net.fabricmc.loader.api;

import java.util.Optional;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class ModContainer {
    private final ModMetadata metadata;

    public ModContainer(String id, String version) { this.metadata = new ModMetadata(id, version); }

    public ModMetadata getMetadata() { return metadata; }

    /** The mod this one is nested in (jar-in-jar); the stand-in loads top-level mods only. */
    public Optional<ModContainer> getContainingMod() { return Optional.empty(); }
}
