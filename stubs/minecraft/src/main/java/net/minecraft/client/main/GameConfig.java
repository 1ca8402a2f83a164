/* Stand-in of the game (Minecraft) for the Heldix Loader: a host program, not rebuilt. */
package net.minecraft.client.main;

import java.io.File;

/** What the launch command chose: the game folder and the language. */
public record GameConfig(File gameDirectory, String language) {}
