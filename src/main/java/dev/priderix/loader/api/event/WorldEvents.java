package dev.priderix.loader.api.event;

import net.minecraft.client.Minecraft;

/** Welt-/Serververbindungs-Zustandsänderungen. */
public final class WorldEvents {

    /** Beim Betreten einer Welt (Einzelspieler oder Server). */
    public static final Event<Join> JOIN = new Event<>();

    /** Beim Verlassen der Welt. */
    public static final Event<Leave> LEAVE = new Event<>();

    private WorldEvents() {}

    @FunctionalInterface
    public interface Join {
        /**
         * A listener exception reaches the code that fires JOIN, because Event.invoke catches
         * nothing.
         */
        void onJoin(Minecraft client);
    }

    @FunctionalInterface
    public interface Leave {
        /**
         * A listener exception reaches the code that fires LEAVE, because Event.invoke catches
         * nothing.
         */
        void onLeave(Minecraft client);
    }
}
