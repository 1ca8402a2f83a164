/*
 * Holds, as constants, the fully qualified dotted names of the game classes the loader weaves, and
 * gathers them in ALL. FabricBoot reads only ALL. It converts the list to slash form to pass the
 * supported set into bootEmbedded, and then checks LoaderCore.embeddedTargets against it.
 * TransformTargets names the same constants in its Mixin targets. A constant that is left out of
 * ALL is therefore neither offered as supported nor counted as covered, and the startup check
 * reports it as a problem.
 */
package dev.priderix.loader.fabric;

import java.util.List;

/**
 * The game classes the loader weaves. Everything here has to stay registered in
 * {@code TransformTargets} as well.
 */
public final class Targets {

    /**
     * Each value is a dotted class name; FabricBoot swaps '.' for '/' before comparing, so these
     * strings must not already use slashes.
     */
    public static final String MINECRAFT = "net.minecraft.client.Minecraft";
    public static final String OPTIONS = "net.minecraft.client.Options";
    public static final String CLIENT_LANGUAGE = "net.minecraft.client.resources.language.ClientLanguage";
    public static final String HUD = "net.minecraft.client.gui.Hud";
    public static final String SCREEN = "net.minecraft.client.gui.screens.Screen";
    public static final String CHAT_LISTENER = "net.minecraft.client.multiplayer.chat.ChatListener";
    public static final String CLIENT_PACKET_LISTENER = "net.minecraft.client.multiplayer.ClientPacketListener";
    public static final String CAMERA = "net.minecraft.client.Camera";
    public static final String MOUSE_HANDLER = "net.minecraft.client.MouseHandler";

    /**
     * Both GUI component classes below are woven alongside the core client classes above and are
     * matched by exact name, like every other entry.
     */
    public static final String GUI_GRAPHICS_EXTRACTOR = "net.minecraft.client.gui.GuiGraphicsExtractor";
    public static final String ABSTRACT_SELECTION_LIST = "net.minecraft.client.gui.components.AbstractSelectionList";

    public static final String TITLE_SCREEN = "net.minecraft.client.gui.screens.TitleScreen";
    public static final String GAME_RENDERER = "net.minecraft.client.renderer.GameRenderer";
    public static final String DEBUG_SCREEN_OVERLAY = "net.minecraft.client.gui.components.DebugScreenOverlay";
    /**
     * Not every target lives under net.minecraft; this renderer-platform class is matched the same
     * way, purely by its exact name.
     */
    public static final String FRAMERATE_LIMIT_TRACKER =
            "com.mojang.blaze3d.platform.FramerateLimitTracker";
    public static final String LOADING_OVERLAY = "net.minecraft.client.gui.screens.LoadingOverlay";
    public static final String GUI = "net.minecraft.client.gui.Gui";
    public static final String ABSTRACT_CLIENT_PLAYER =
            "net.minecraft.client.player.AbstractClientPlayer";
    public static final String CAPE_LAYER =
            "net.minecraft.client.renderer.entity.layers.CapeLayer";
    /**
     * Entity sits outside the client package, so weaving reaches shared game code as well as
     * client-only classes.
     */
    public static final String ENTITY = "net.minecraft.world.entity.Entity";
    public static final String KEYBOARD_INPUT = "net.minecraft.client.player.KeyboardInput";
    public static final String CHAT_COMPONENT = "net.minecraft.client.gui.components.ChatComponent";
    public static final String CHAT_SCREEN = "net.minecraft.client.gui.screens.ChatScreen";
    public static final String PLAYER_TAB_OVERLAY = "net.minecraft.client.gui.components.PlayerTabOverlay";
    public static final String ENTITY_RENDERER = "net.minecraft.client.renderer.entity.EntityRenderer";
    public static final String LEVEL_LOADING_SCREEN =
            "net.minecraft.client.gui.screens.LevelLoadingScreen";
    public static final String CONNECT_SCREEN =
            "net.minecraft.client.gui.screens.ConnectScreen";
    public static final String ITEM_ENTITY_RENDERER =
            "net.minecraft.client.renderer.entity.ItemEntityRenderer";
    public static final String ITEM_ENTITY_RENDER_STATE =
            "net.minecraft.client.renderer.entity.state.ItemEntityRenderState";
    /**
     * The player-list and integrated-server classes sit in server packages, yet they are woven on
     * the client through the same list.
     */
    public static final String PLAYER_LIST =
            "net.minecraft.server.players.PlayerList";
    public static final String INTEGRATED_SERVER =
            "net.minecraft.client.server.IntegratedServer";
    public static final String INTEGRATED_PLAYER_LIST =
            "net.minecraft.client.server.IntegratedPlayerList";

    /** All targets; the startup check compares the loader's embedded targets against this list. */
    public static final List<String> ALL = List.of(
            MINECRAFT, OPTIONS, CLIENT_LANGUAGE, HUD, SCREEN,
            CHAT_LISTENER, CLIENT_PACKET_LISTENER, CAMERA, MOUSE_HANDLER,
            GUI_GRAPHICS_EXTRACTOR, ABSTRACT_SELECTION_LIST,
            TITLE_SCREEN, GAME_RENDERER, DEBUG_SCREEN_OVERLAY, FRAMERATE_LIMIT_TRACKER,
            LOADING_OVERLAY, GUI, ABSTRACT_CLIENT_PLAYER, CAPE_LAYER,
            ENTITY, KEYBOARD_INPUT, CHAT_COMPONENT, CHAT_SCREEN, PLAYER_TAB_OVERLAY,
            ENTITY_RENDERER, LEVEL_LOADING_SCREEN, CONNECT_SCREEN,
            ITEM_ENTITY_RENDERER, ITEM_ENTITY_RENDER_STATE,
            PLAYER_LIST, INTEGRATED_SERVER, INTEGRATED_PLAYER_LIST);

    /**
     * The private constructor blocks instantiation, since the class only carries constants.
     */
    private Targets() {
    }
}
