/* Stand-in of the game (Minecraft) for the Heldix Loader: a host program, not rebuilt. */
package net.minecraft.client;

import java.io.File;

/** The game's options: the controls and whether the HUD is hidden. */
public class Options {

    public final KeyMapping[] keyMappings;
    public boolean hideGui;

    /**
     * Ignores the file; the game's Options loads it here.
     */
    public Options(Minecraft minecraft, File file) {
        this.keyMappings = new KeyMapping[] {
                new KeyMapping("key.forward"), new KeyMapping("key.jump"), new KeyMapping("key.inventory")};
    }
}
