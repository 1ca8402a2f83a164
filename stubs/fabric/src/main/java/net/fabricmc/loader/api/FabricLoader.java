/* Stand-in of Fabric Loader for the Heldix Loader: a host program, not rebuilt. */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;

import net.fabricmc.loader.impl.launch.FabricLauncherBase;

/** The mods of the running game. */
public interface FabricLoader {

    static FabricLoader getInstance() {
        return (FabricLoader) FabricLauncherBase.getLauncher();
    }

    Optional<ModContainer> getModContainer(String id);

    Collection<ModContainer> getAllMods();

    Path getGameDir();
}
