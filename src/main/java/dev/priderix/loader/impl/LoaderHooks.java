package dev.priderix.loader.impl;

import dev.priderix.loader.api.KeyMappings;
import dev.priderix.loader.api.event.ChatEvents;
import dev.priderix.loader.api.event.ClientEvents;
import dev.priderix.loader.api.event.HudEvents;
import dev.priderix.loader.api.event.ScreenEvents;
import dev.priderix.loader.api.event.WorldEvents;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.RepositorySource;

/**
 * Brücke von Minecraft in den Heldix Loader: Einstiegspunkte, die aus dem
 * gepatchten Minecraft-Code aufgerufen werden und die Loader-Ereignisse auslösen.
 */
public final class LoaderHooks {

    /** Ob gerade eine Welt betreten ist; Leave feuert nur nach einem Join. */
    private static boolean inWorld;

    private LoaderHooks() {}

    /** Startet die Client-Einstiegspunkte der Mods und Addons. */
    public static void initMods() {
        LoaderCore.initMods();
    }

    // ---- Tasten ----

    /** Hängt die Tasten der Mods an die Tastenbelegungs-Liste an. */
    public static KeyMapping[] keyMappings(KeyMapping[] vanilla) {
        List<KeyMapping> modded = KeyMappings.registered();
        // With no mod keys, the vanilla array itself is returned, not a copy.
        if (modded.isEmpty()) {
            return vanilla;
        }
        // Arrays.copyOf pads the new slots with null, and the loop fills them. With 30 vanilla and
        // 2 mod keys, the mod keys go to indexes 30 and 31.
        KeyMapping[] all = Arrays.copyOf(vanilla, vanilla.length + modded.size());
        for (int i = 0; i < modded.size(); i++) {
            all[vanilla.length + i] = modded.get(i);
        }
        return all;
    }

    // ---- Client-Ereignisse ----

    public static void tickEnd(Minecraft minecraft) {
        ClientEvents.TICK_END.invoke(listener -> listener.onTick(minecraft));
    }

    public static void stopping(Minecraft minecraft) {
        ClientEvents.STOPPING.invoke(listener -> listener.onStopping(minecraft));
    }

    /** Zeichnet das Mod-HUD; nichts wird gezeichnet, solange das HUD versteckt ist. */
    public static void hud(boolean hidden, GuiGraphicsExtractor graphics, DeltaTracker delta) {
        if (hidden) {
            return;
        }
        HudEvents.RENDER.invoke(listener -> listener.render(graphics, delta));
    }

    /** {@code AFTER_INIT}, nachdem ein Bildschirm aufgebaut wurde. */
    public static void screenInit(Screen screen) {
        Minecraft minecraft = Minecraft.getInstance();
        ScreenEvents.AFTER_INIT.invoke(listener ->
                listener.afterInit(minecraft, screen, screen.width, screen.height));
    }

    /** Eine Welt wurde betreten. */
    public static void worldJoin() {
        // The flag is set before listeners run, so a leave triggered from a join listener still
        // fires.
        inWorld = true;
        Minecraft minecraft = Minecraft.getInstance();
        WorldEvents.JOIN.invoke(listener -> listener.onJoin(minecraft));
    }

    /** Die Welt wurde verlassen. Feuert nur nach einem vorherigen Beitritt. */
    public static void worldLeave() {
        // Leave fires once per join; repeated leave calls or a leave without a join are ignored.
        if (!inWorld) {
            return;
        }
        inWorld = false;
        Minecraft minecraft = Minecraft.getInstance();
        WorldEvents.LEAVE.invoke(listener -> listener.onLeave(minecraft));
    }

    // ---- Chat ----

    /** Systemnachricht im Chat; {@code overlay} ist true für Actionbar-Nachrichten. */
    public static void systemChat(Component message, boolean overlay) {
        ChatEvents.RECEIVE.invoke(listener -> listener.onMessage(message, overlay));
    }

    /** Spielernachricht im Chat. */
    public static void playerChat(Component message) {
        // Player messages never go to the action bar.
        ChatEvents.RECEIVE.invoke(listener -> listener.onMessage(message, false));
    }

    // ---- Übersetzungen ----

    public static void languages(List<String> languages) {
        ModTranslations.select(languages);
    }

    /**
     * Liefert die Mod-Übersetzung eines Schlüssels, aber nur, wenn der
     * Schlüssel nicht schon in {@code storage} steht; sonst {@code null}.
     */
    public static String translate(Map<String, String> storage, String key) {
        // Keys already in storage win over mod translations; null leaves the existing entry to the
        // caller.
        if (storage.containsKey(key)) {
            return null;
        }
        return ModTranslations.get(key);
    }

    // ---- Ressourcenpakete ----

    /** Hängt die Ressourcenpakete der Mods an die von Minecraft gesammelten Quellen. */
    public static RepositorySource[] packSources(RepositorySource[] vanilla) {
        return ModResourcePacks.append(vanilla, LoaderCore.resourcePacks());
    }

    /** Ob mindestens eine Mod den Schlüssel übersetzt. */
    public static boolean hasModTranslation(String key) {
        // True if any mod translates the key in the selected languages, whether or not storage
        // already has it.
        return ModTranslations.get(key) != null;
    }
}
