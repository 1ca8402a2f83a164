/* Stand-in of the game (Minecraft) for the Heldix Loader: a host program, not rebuilt. */
package net.minecraft.network.protocol.game;

/** The server's answer when a world is joined. */
public record ClientboundLoginPacket(int playerId) {}
