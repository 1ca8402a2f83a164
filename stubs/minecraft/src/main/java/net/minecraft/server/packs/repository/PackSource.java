/* Stand-in of the game (Minecraft) for the Heldix Loader: a host program, not rebuilt. */
package net.minecraft.server.packs.repository;

/** Who offers a pack. */
public enum PackSource {
    /**
     * The game has more sources.
     */
    BUILT_IN
}
