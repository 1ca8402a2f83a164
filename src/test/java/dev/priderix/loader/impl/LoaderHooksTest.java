/*
 * Drives LoaderHooks the way the patched game would and checks what mods see. Events reach
 * registered listeners in order. Mod key mappings are appended to the game's array until the
 * options are loaded. Mod translations are consulted below the game's own. Mod jars with valid
 * pack.mcmeta become resource packs. Event objects and registered keys are static, so listeners
 * registered in one test stay registered.
 */
package dev.priderix.loader.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.priderix.loader.api.KeyMappings;
import dev.priderix.loader.api.event.ChatEvents;
import dev.priderix.loader.api.event.ClientEvents;
import dev.priderix.loader.api.event.Event;
import dev.priderix.loader.api.event.HudEvents;
import dev.priderix.loader.api.event.ScreenEvents;
import dev.priderix.loader.api.event.WorldEvents;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.GameConfig;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.RepositorySource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the patched game calls: events, keys, translations and resource packs. */
class LoaderHooksTest {

    record Widget() implements GuiEventListener, Renderable, NarratableEntry {}

    @TempDir
    Path dir;

    @Test
    void firesGameEventsForMods() {
        List<String> seen = new ArrayList<>();
        WorldEvents.JOIN.register(client -> seen.add("join"));
        WorldEvents.LEAVE.register(client -> seen.add("leave"));
        HudEvents.RENDER.register((graphics, delta) -> seen.add("hud"));
        ChatEvents.RECEIVE.register((message, overlay) -> seen.add(message.getString() + " " + overlay));
        ClientEvents.TICK_END.register(client -> seen.add("tick"));
        ClientEvents.STOPPING.register(client -> seen.add("stopping"));
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            ScreenEvents.addWidget(screen, new Widget());
            seen.add("screen " + width + "x" + height);
        });
        Screen screen = new Screen(Component.literal("Titel"));
        screen.width = 320;
        screen.height = 240;

        LoaderHooks.worldLeave();
        LoaderHooks.worldJoin();
        // The first argument gates the HUD event: only the true call adds "hud".
        LoaderHooks.hud(true, null, null);
        LoaderHooks.hud(false, null, null);
        LoaderHooks.systemChat(Component.literal("oben"), true);
        LoaderHooks.systemChat(Component.literal("server"), false);
        LoaderHooks.playerChat(Component.literal("<Alex> hallo"));
        LoaderHooks.tickEnd(null);
        // screenInit passes the screen's own 320 by 240 size to AFTER_INIT. The listener's widget
        // ends up in screen.children().
        LoaderHooks.screenInit(screen);
        LoaderHooks.worldLeave();
        LoaderHooks.worldLeave();
        LoaderHooks.stopping(null);

        assertEquals(List.of("join", "hud", "oben true", "server false", "<Alex> hallo false", "tick",
                "screen 320x240", "leave", "stopping"), seen);
        assertEquals(List.of(new Widget()), screen.children());
    }

    @Test
    void runsListenersInOrderUntilOneThrows() {
        List<String> seen = new ArrayList<>();
        Event<Runnable> event = new Event<>();
        // register returns the listener, and the same listener may be registered twice: the first
        // invoke runs a, b, a.
        Runnable first = event.register(() -> seen.add("a"));
        event.register(() -> seen.add("b"));
        event.register(first);
        event.invoke(Runnable::run);
        // Only the first occurrence is removed, leaving [b, a]. So this invoke gives b, a, and the
        // next gives b, a before the throwing listener stops it and "nie" never runs.
        assertTrue(event.unregister(first));
        event.invoke(Runnable::run);
        event.register(() -> {
            throw new IllegalStateException("Listener");
        });
        event.register(() -> seen.add("nie"));

        assertThrows(IllegalStateException.class, () -> event.invoke(Runnable::run));
        assertEquals(List.of("a", "b", "a", "b", "a", "b", "a"), seen);
        // Null listeners are rejected with NullPointerException.
        assertThrows(NullPointerException.class, () -> event.register(null));
    }

    @Test
    void appendsModKeysUntilTheOptionsAreLoaded() {
        KeyMapping[] vanilla = {new KeyMapping("key.jump")};
        // With no mod keys the game's array is returned as is, not copied.
        assertSame(vanilla, LoaderHooks.keyMappings(vanilla));
        KeyMapping wave = KeyMappings.register(new KeyMapping("key.wave"));

        assertArrayEquals(new KeyMapping[] {vanilla[0], wave}, LoaderHooks.keyMappings(vanilla));
        // Creating the Minecraft instance counts as the options being loaded. Later registrations
        // throw, and the earlier key stays.
        new Minecraft(new GameConfig(dir.toFile(), "en_us"));
        assertThrows(IllegalStateException.class, () -> KeyMappings.register(new KeyMapping("key.late")));
        assertEquals(List.of(wave), KeyMappings.registered());
    }

    @Test
    void layersModTranslationsBelowTheGamesOwn() throws Exception {
        // The number 5 becomes "5", the object under "o" is ignored, and "DE_DE.json" is never
        // read because language file names are matched case-sensitively.
        ModTranslations.load(TestJars.jar(dir.resolve("a.jar"), Map.of(
                "assets/a/lang/en_us.json", "{\"key.a\": \"A\", \"key.b\": \"B\", \"key.jump\": \"Hop\", \"n\": 5, \"o\": {}}",
                "assets/a/lang/de_de.json", "{\"key.a\": \"Ä\", \"key.b\": \"Be\"}",
                "assets/a/lang/DE_DE.json", "{\"key.a\": \"nie\"}")));
        ModTranslations.load(TestJars.jar(dir.resolve("b.jar"), Map.of("assets/b/lang/de_de.json", "{\"key.b\": \"Bä\"}")));
        Map<String, String> game = Map.of("key.jump", "Springen");

        // Later languages take priority. With en_us then de_de, key.a gives "Ä". key.b gives "Bä"
        // because b.jar, loaded later, overrides a.jar's "Be".
        LoaderHooks.languages(List.of("en_us", "de_de"));
        assertNull(LoaderHooks.translate(game, "key.jump"));
        assertEquals("Ä", LoaderHooks.translate(game, "key.a"));
        assertEquals("Bä", LoaderHooks.translate(game, "key.b"));
        assertEquals("5", LoaderHooks.translate(game, "n"));
        assertNull(LoaderHooks.translate(game, "o"));
        assertTrue(LoaderHooks.hasModTranslation("key.jump"));
        assertFalse(LoaderHooks.hasModTranslation("key.none"));
        LoaderHooks.languages(List.of("fr_fr"));
        // fr_fr has no mod file, yet "A" comes back from en_us, so en_us is used as a fallback.
        assertEquals("A", LoaderHooks.translate(game, "key.a"));
    }

    @Test
    void offersModsWithPackMetadataAsResourcePacks() throws Exception {
        Path good = TestJars.jar(dir.resolve("good.jar"), Map.of("pack.mcmeta", "{\"pack\": {\"description\": \"Gut\"}}"));
        Path bad = TestJars.jar(dir.resolve("bad.jar"), Map.of("pack.mcmeta", "{\"description\": \"ohne pack\"}"));
        RepositorySource[] vanilla = {consumer -> { }};
        // Without mod packs the game's source array is returned unchanged.
        assertSame(vanilla, LoaderHooks.packSources(vanilla));

        RepositorySource[] sources = ModResourcePacks.append(vanilla, List.of(
                new ModResourcePacks.ModPack("good", "Gut", good), new ModResourcePacks.ModPack("bad", "Schlecht", bad)));
        PackRepository repository = new PackRepository(sources);
        repository.reload();

        // Pack ids are prefixed "heldix:". The pack.mcmeta without a "pack" object is left out.
        assertEquals(List.of("heldix:good"), List.copyOf(repository.getAvailableIds()));
        // The bad pack is reported under its display name, not its id.
        assertEquals(List.of("Schlecht: pack.mcmeta ist ungültig – Ressourcen der Mod fehlen"), LoaderCore.problems());
    }
}
