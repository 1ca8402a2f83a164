/* Stand-in of the game (Minecraft) for the Heldix Loader: a host program, not rebuilt. */
package net.minecraft.client.gui.components;

/** Something a screen draws. */
public interface Renderable {}
