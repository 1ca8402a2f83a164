/*
 * Declares one shared HUD render event; listeners receive the graphics target and the frame's
 * delta tracker each time it is invoked.
 */
package dev.priderix.loader.api.event;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Ereignisse des HUD-Zeichenpfads. */
public final class HudEvents {

    public static final Event<Render> RENDER = new Event<>();

    private HudEvents() {}

    @FunctionalInterface
    public interface Render {
        void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);
    }
}
