/* Stand-in of the game (Minecraft) for the Heldix Loader: a host program, not rebuilt. */
package net.minecraft.client.gui.narration;

/** Something on a screen the narrator reads. */
public interface NarratableEntry {}
