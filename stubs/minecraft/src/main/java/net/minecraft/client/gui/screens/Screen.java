/* Stand-in of the game (Minecraft) for the Heldix Loader: a host program, not rebuilt. */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

/** A menu with its widgets. */
public class Screen {

    private final Component title;
    private final List<GuiEventListener> children = new ArrayList<>();
    public int width;
    public int height;

    public Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    public List<GuiEventListener> children() {
        return children;
    }

    public void init(int width, int height) {
        this.width = width;
        this.height = height;
        children.clear();
        init();
    }

    protected void rebuildWidgets() {
        children.clear();
        init();
    }

    /** Builds the widgets; this screen has none of its own. */
    protected void init() {}

    /**
     * Keeps the widget only in children; the game's Screen also lists it for drawing and
     * narration.
     */
    protected <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }
}
