/* Stand-in of Fabric Loader for the Heldix Loader: a host program, not rebuilt. */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

/** A loaded mod. */
public interface ModContainer {

    ModMetadata getMetadata();

    /** A file inside the mod, if it has one of that name. */
    Optional<Path> findPath(String file);

    ModOrigin getOrigin();

    /** The mod this one is nested in. */
    Optional<ModContainer> getContainingMod();
}
