/* Stand-in of the game (Minecraft) for the Heldix Loader: a host program, not rebuilt. */
package net.minecraft.client.multiplayer.chat;

import com.mojang.authlib.GameProfile;

import java.time.Instant;

import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;

/** Shows the messages that arrive. */
public class ChatListener {

    public void handleSystemMessage(Component message, boolean overlay) {
        System.out.println((overlay ? "Actionbar: " : "Chat: ") + message.getString());
    }

    /**
     * Ignores the sender, the secure-chat flag and the time, and always returns true; the game's
     * listener may hide a message.
     */
    public boolean showMessageToPlayer(ChatType.Bound bound, PlayerChatMessage message, Component decorated,
                                       GameProfile sender, boolean onlyShowSecureChat, Instant received) {
        System.out.println("Chat: " + decorated.getString());
        return true;
    }

    public void handleDisguisedChatMessage(Component message, ChatType.Bound bound) {
        System.out.println("Chat: <" + bound.name().getString() + "> " + message.getString());
    }
}
