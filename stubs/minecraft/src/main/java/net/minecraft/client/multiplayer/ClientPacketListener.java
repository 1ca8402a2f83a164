/* Stand-in of the game (Minecraft) for the Heldix Loader: a host program, not rebuilt. */
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.game.ClientboundLoginPacket;

/** Handles what the server sends. */
public class ClientPacketListener {

    /**
     * Only prints; the game builds the level and player here.
     */
    public void handleLogin(ClientboundLoginPacket packet) {
        System.out.println("Welt betreten als Spieler " + packet.playerId());
    }
}
