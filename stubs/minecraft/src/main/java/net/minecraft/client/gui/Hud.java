/* Stand-in of the game (Minecraft) for the Heldix Loader: a host program, not rebuilt. */
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;

/** The in-game overlay. */
public class Hud {

    private final Minecraft minecraft;

    public Hud(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        System.out.println(isHidden() ? "HUD versteckt" : "HUD gezeichnet");
    }

    public boolean isHidden() {
        return minecraft.options.hideGui;
    }
}
