/* Stand-in of the game (Minecraft) for the Heldix Loader: a host program, not rebuilt. */
package net.minecraft.client;

/** Time passed between frames. */
public interface DeltaTracker {}
