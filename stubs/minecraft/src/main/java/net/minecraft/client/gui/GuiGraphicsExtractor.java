/* Stand-in of the game (Minecraft) for the Heldix Loader: a host program, not rebuilt. */
package net.minecraft.client.gui;

/** What a frame draws. */
public class GuiGraphicsExtractor {}
