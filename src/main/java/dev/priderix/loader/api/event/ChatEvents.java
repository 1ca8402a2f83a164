/*
 * Declares one shared chat event; listeners receive each message and whether it is an actionbar
 * message.
 */
package dev.priderix.loader.api.event;

import net.minecraft.network.chat.Component;

/** Chat-Ereignisse. */
public final class ChatEvents {

    /**
     * Listeners run in registration order.
     */
    public static final Event<Receive> RECEIVE = new Event<>();

    private ChatEvents() {}

    @FunctionalInterface
    public interface Receive {
        /** @param overlay true für Actionbar-Nachrichten */
        void onMessage(Component message, boolean overlay);
    }
}
