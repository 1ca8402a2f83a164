/*
 * Provides a screen event fired after init and a helper that adds a widget to a screen through its
 * non-public addRenderableWidget method. The helper looks up a method handle on first use, caches
 * it in a static field, and reuses it for later calls.
 */
package dev.priderix.loader.api.event;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;

/** Screen-Lebenszyklus-Ereignisse. */
public final class ScreenEvents {

    public static final Event<AfterInit> AFTER_INIT = new Event<>();

    private ScreenEvents() {}

    /**
     * Registriert {@code widget} beim {@code screen} über die nicht öffentliche
     * Methode {@code addRenderableWidget}. Der {@code MethodHandle} dafür wird
     * einmalig ermittelt und zwischengespeichert.
     */
    public static <T extends GuiEventListener & Renderable & NarratableEntry> T addWidget(Screen screen, T widget) {
        try {
            // Reads the volatile cache once into a local, so the null check and the call use the
            // same handle.
            MethodHandle handle = addRenderableWidget;
            if (handle == null) {
                // Grants access to Screen's non-public members; if access is refused, the
                // exception is wrapped below.
                MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(Screen.class, MethodHandles.lookup());
                handle = lookup.findVirtual(
                        Screen.class, "addRenderableWidget", MethodType.methodType(GuiEventListener.class, GuiEventListener.class));
                addRenderableWidget = handle;
            }
            // The handle's return value is discarded; the caller's own widget reference is
            // returned.
            handle.invoke(screen, (GuiEventListener) widget);
            return widget;
        } catch (Throwable t) {
            // Lookup failures and exceptions thrown by the invoked method both end up here.
            throw new IllegalStateException("Element konnte nicht zum Menü hinzugefügt werden", t);
        }
    }

    /** Nach {@code Screen.init}. */
    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    private static volatile MethodHandle addRenderableWidget;
}
