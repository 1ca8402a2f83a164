package dev.priderix.loader.api.event;

import net.minecraft.client.Minecraft;

/** Tick- und Lebenszyklus-Ereignisse des Clients. */
public final class ClientEvents {

    /** Nach jedem abgeschlossenen Client-Tick. */
    public static final Event<Tick> TICK_END = new Event<>();

    /** Beim Herunterfahren des Clients. */
    public static final Event<Stopping> STOPPING = new Event<>();

    /**
     * Only a holder for static event fields; never instantiated.
     */
    private ClientEvents() {}

    @FunctionalInterface
    public interface Tick {
        /**
         * A listener exception reaches the code that fires TICK_END, because Event.invoke catches
         * nothing.
         */
        void onTick(Minecraft client);
    }

    @FunctionalInterface
    public interface Stopping {
        void onStopping(Minecraft client);
    }
}
