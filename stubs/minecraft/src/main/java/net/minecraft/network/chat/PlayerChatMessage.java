/* Stand-in of the game (Minecraft) for the Heldix Loader: a host program, not rebuilt. */
package net.minecraft.network.chat;

/** A message a player sent. */
public record PlayerChatMessage(String content) {}
