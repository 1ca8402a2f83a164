/* Stand-in of the game (Minecraft) for the Heldix Loader: a host program, not rebuilt. */
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

/** A source of resource packs. */
public interface RepositorySource {

    void loadPacks(Consumer<Pack> consumer);
}
