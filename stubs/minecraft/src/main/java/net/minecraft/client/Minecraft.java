/* Stand-in of the game (Minecraft) for the Heldix Loader: a host program, not rebuilt. */
package net.minecraft.client;

import java.io.File;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.GameConfig;
import net.minecraft.client.resources.language.ClientLanguage;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.ResourceManager;

/** The game client. */
public class Minecraft {

    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    private final PackRepository resourcePackRepository;
    private final ClientLanguage language;
    private int ticks;

    public Minecraft(GameConfig config) {
        instance = this;
        this.gameDirectory = config.gameDirectory();
        ResourceManager resources = path -> Minecraft.class.getResourceAsStream("/" + path);
        // The game's own pack; the packs of the resource pack folder are left out here.
        this.resourcePackRepository = new PackRepository(consumer -> consumer.accept(new Pack(
                new PackLocationInfo("vanilla", Component.literal("Minecraft"), PackSource.BUILT_IN,
                        Optional.empty()),
                new PackSelectionConfig(true, Pack.Position.BOTTOM, true))));
        resourcePackRepository.reload();
        this.options = new Options(this, new File(gameDirectory, "options.txt"));
        this.language = ClientLanguage.loadFrom(resources, List.of("en_us", config.language()), false);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public PackRepository getResourcePackRepository() {
        return resourcePackRepository;
    }

    public ClientLanguage getLanguage() {
        return language;
    }

    /**
     * Only counts ticks; the game's tick also advances the world, screens and input.
     */
    public void tick() {
        ticks++;
    }

    /**
     * Only prints; the game's disconnect also closes the connection and unloads the level.
     */
    public void disconnect(Screen nextScreen, boolean keepResourcePacks, boolean stopSound) {
        System.out.println("Verbindung getrennt");
    }

    public void clearClientLevel(Screen nextScreen) {
        System.out.println("Welt entladen nach " + ticks + " Tick(s)");
    }

    /**
     * Only prints; the game's close also shuts down the window and sound.
     */
    public void close() {
        System.out.println("Spiel beendet");
    }
}
