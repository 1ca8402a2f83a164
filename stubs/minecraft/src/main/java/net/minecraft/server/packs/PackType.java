/* Stand-in of the game (Minecraft) for the Heldix Loader: a host program, not rebuilt. */
package net.minecraft.server.packs;

/** What a pack holds. */
public enum PackType {
    /**
     * The game also has SERVER_DATA.
     */
    CLIENT_RESOURCES
}
