/* Stand-in of the game (Minecraft) for the Heldix Loader: a host program, not rebuilt. */
package net.minecraft.network.chat;

/** Kinds of chat messages. */
public final class ChatType {

    private ChatType() {}

    /** A chat type bound to the sender's name. */
    public record Bound(Component name) {}
}
