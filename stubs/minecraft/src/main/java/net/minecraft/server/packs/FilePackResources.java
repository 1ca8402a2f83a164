/* Stand-in of the game (Minecraft) for the Heldix Loader: a host program, not rebuilt. */
package net.minecraft.server.packs;

import java.nio.file.Path;

/** Resources read from a zip file. */
public final class FilePackResources {

    private FilePackResources() {}

    /** Opens the resources of one zip file. */
    public record FileResourcesSupplier(Path path) {}
}
