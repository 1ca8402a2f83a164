/* Stand-in of the game (Minecraft) for the Heldix Loader: a host program, not rebuilt. */
package net.minecraft.server.packs.resources;

import java.io.InputStream;

/** Opens the game's resources; null where one is missing. */
public interface ResourceManager {

    /**
     * Gives null when a resource is missing; the game's open throws FileNotFoundException.
     */
    InputStream open(String path);
}
