/* Stand-in of the game (Minecraft) for the Heldix Loader: a host program, not rebuilt. */
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.chat.ChatListener;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;

/**
 * Plays one session and prints a line for each thing it shows. Each line of standard input
 * arrives as a chat message: {@code <name> text} from a player, {@code /actionbar text} in the
 * action bar, anything else as a system message.
 */
public final class Main {

    private static final Pattern PLAYER = Pattern.compile("<([^>]+)> (.*)");

    private Main() {}

    public static void main(String[] args) throws IOException {
        String gameDir = ".";
        String language = "en_us";
        // Reads only --gameDir and --lang and skips every other argument; an option in last place
        // is never read because it has no value after it. The game's Main accepts many more
        // options.
        for (int i = 0; i + 1 < args.length; i++) {
            switch (args[i]) {
                case "--gameDir" -> gameDir = args[++i];
                case "--lang" -> language = args[++i];
                default -> { }
            }
        }
        Minecraft minecraft = new Minecraft(new GameConfig(new File(gameDir), language));
        System.out.println("Ressourcenpakete: "
                + String.join(", ", minecraft.getResourcePackRepository().getAvailableIds()));
        for (KeyMapping key : minecraft.options.keyMappings) {
            System.out.println("Steuerung: " + minecraft.getLanguage().getOrDefault(key.getName(), key.getName()));
        }

        Screen screen = new Screen(Component.literal("Titelbildschirm"));
        screen.init(854, 480);
        System.out.println("Menü " + screen.getTitle().getString() + ": " + screen.children().size() + " Element(e)");
        screen.children().forEach(widget -> System.out.println("Element: " + widget));

        new ClientPacketListener().handleLogin(new ClientboundLoginPacket(1));
        Hud hud = new Hud(minecraft);
        DeltaTracker delta = new DeltaTracker() {};
        hud.extractRenderState(new GuiGraphicsExtractor(), delta);
        minecraft.options.hideGui = true;
        hud.extractRenderState(new GuiGraphicsExtractor(), delta);
        minecraft.options.hideGui = false;

        ChatListener chat = new ChatListener();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Runs one tick per line until standard input closes; in the game, chat comes from the
        // server.
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            Matcher player = PLAYER.matcher(line);
            if (player.matches()) {
                chat.showMessageToPlayer(new ChatType.Bound(Component.literal(player.group(1))),
                        new PlayerChatMessage(player.group(2)), Component.literal(line),
                        new GameProfile(UUID.nameUUIDFromBytes(player.group(1).getBytes(StandardCharsets.UTF_8)),
                                player.group(1)), false, Instant.now());
            } else if (line.startsWith("/actionbar ")) {
                chat.handleSystemMessage(Component.literal(line.substring("/actionbar ".length())), true);
            } else {
                chat.handleSystemMessage(Component.literal(line), false);
            }
            minecraft.tick();
        }

        minecraft.disconnect(null, false, false);
        minecraft.clearClientLevel(null);
        minecraft.close();
    }
}
