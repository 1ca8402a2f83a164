package dev.priderix.loader.impl;

import dev.priderix.loader.api.transform.ClassTransformer;
import dev.priderix.loader.api.transform.Code;
import dev.priderix.loader.api.transform.Patches;

import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * The built-in mod-hook patches. Each patch injects a call into a
 * {@link LoaderHooks} method into a Minecraft client method. A patch that fails to apply is
 * reported as a startup problem but does not abort the launch.
 */
final class BuiltinPatches implements ClassTransformer, Opcodes {
    /**
     * Injected invokeStatic calls name this class, so it must match LoaderHooks' internal name or
     * every hook fails when first called.
     */
    private static final String HOOKS = "dev/priderix/loader/impl/LoaderHooks";
    private static final String MINECRAFT = "net/minecraft/client/Minecraft";
    private static final String OPTIONS = "net/minecraft/client/Options";
    private static final String LANGUAGE = "net/minecraft/client/resources/language/ClientLanguage";
    private static final String HUD = "net/minecraft/client/gui/Hud";
    private static final String SCREEN = "net/minecraft/client/gui/screens/Screen";
    private static final String CHAT = "net/minecraft/client/multiplayer/chat/ChatListener";
    private static final String PACKETS = "net/minecraft/client/multiplayer/ClientPacketListener";
    private static final String L_MINECRAFT = "Lnet/minecraft/client/Minecraft;";
    private static final String L_SCREEN = "Lnet/minecraft/client/gui/screens/Screen;";
    private static final String L_GRAPHICS = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;";
    private static final String L_DELTA = "Lnet/minecraft/client/DeltaTracker;";
    private static final String L_COMPONENT = "Lnet/minecraft/network/chat/Component;";
    private static final String L_KEYS = "[Lnet/minecraft/client/KeyMapping;";
    private static final String PACK_REPOSITORY = "net/minecraft/server/packs/repository/PackRepository";
    private static final String L_SOURCES = "[Lnet/minecraft/server/packs/repository/RepositorySource;";

    /** @return the only classes this transformer ever modifies. */
    @Override
    public Set<String> targets() {
        // A class is patched only if it is listed here and also has a case in transform().
        return Set.of(
                MINECRAFT, OPTIONS, LANGUAGE, HUD, SCREEN, CHAT, PACKETS);
    }

    /** Dispatches to the per-class patch.
     *
     * @param className internal name of the loaded class
     * @param node the class node to patch in place
     */
    @Override
    public void transform(String className, ClassNode node) {
        switch (className) {
            case MINECRAFT -> minecraft(node);
            case OPTIONS -> options(node);
            case LANGUAGE -> language(node);
            case HUD -> hud(node);
            case SCREEN -> screen(node);
            case CHAT -> chat(node);
            case PACKETS -> packets(node);
            default -> {
                /* not a target */
            }
        }
    }

    private static void minecraft(ClassNode node) {
        patch("Mods starten", () -> {
            // Mods start right after the constructor first sets gameDirectory.
            Patches.afterFirstFieldWrite(
                    Patches.method(node, "<init>", "(Lnet/minecraft/client/main/GameConfig;)V"),
                    MINECRAFT,
                    "gameDirectory",
                    Code.begin().invokeStatic(HOOKS, "initMods", "()V"));
        });
        // The replacement sits where the PackRepository constructor call was, after its NEW and
        // argument code. It must consume and leave the same stack, so packSources has to return an
        // array for the invokeSpecial that follows.
        patch("Ressourcen der Mods", () -> {
            // The pack sources passed to the pack repository are extended by the mods.
            Patches.replaceCalls(
                    Patches.method(node, "<init>", "(Lnet/minecraft/client/main/GameConfig;)V"),
                    PACK_REPOSITORY,
                    "<init>",
                    "(" + L_SOURCES + ")V",
                    call -> Code.begin()
                            // Stack: [repository this (from NEW), sources]
                            .invokeStatic(HOOKS, "packSources", "(" + L_SOURCES + ")" + L_SOURCES)
                            // Stack: [repository this, extended sources]
                            .invokeSpecial(PACK_REPOSITORY, "<init>", "(" + L_SOURCES + ")V"));
        });
        // This takes a supplier so each return site gets a fresh code sequence, because an ASM
        // instruction node can belong to only one list.
        patch("Tick-Event", () -> Patches.beforeReturns(
                Patches.method(node, "tick", "()V"),
                () -> Code.begin().loadThis().invokeStatic(HOOKS, "tickEnd", "(" + L_MINECRAFT + ")V")));
        // At the head, so stopping runs before any of close()'s own shutdown work.
        patch("Beenden-Event", () -> Patches.head(
                Patches.method(node, "close", "()V"),
                Code.begin().loadThis().invokeStatic(HOOKS, "stopping", "(" + L_MINECRAFT + ")V")));
        // worldLeave is hooked in both methods, so if both run for one exit, it fires twice.
        patch("Welt-verlassen-Event", () -> {
            // Both lookups come before either injection, so if a lookup throws, neither method is
            // patched.
            var disconnect = Patches.method(node, "disconnect",
                    "(Lnet/minecraft/client/gui/screens/Screen;ZZ)V");
            var clearLevel = Patches.method(node, "clearClientLevel",
                    "(Lnet/minecraft/client/gui/screens/Screen;)V");
            Patches.head(disconnect, Code.begin().invokeStatic(HOOKS, "worldLeave", "()V"));
            Patches.head(clearLevel, Code.begin().invokeStatic(HOOKS, "worldLeave", "()V"));
        });
    }

    // The key mapping array is passed through the mods before it is stored.
    private static void options(ClassNode node) {
        // The array the hook returns, not the original, is what gets written to keyMappings.
        patch("Tastenbelegungen", () -> Patches.beforeFieldWrite(
                Patches.method(node, "<init>", "(Lnet/minecraft/client/Minecraft;Ljava/io/File;)V"),
                OPTIONS,
                "keyMappings",
                () -> Code.begin().invokeStatic(
                        HOOKS,
                        "keyMappings",
                        "(" + L_KEYS + ")" + L_KEYS // Stack: [array] -> [array]
                )));
    }

    // Mods add their entries to the list of languages to load.
    private static void language(ClassNode node) {
        patch("\u00dcbersetzungen der Mods", () -> {
            // All three lookups come before any injection. If one throws, none of the translation
            // hooks is added, and get and has stay consistent.
            MethodNode load = Patches.method(node, "loadFrom",
                    "(Lnet/minecraft/server/packs/resources/ResourceManager;Ljava/util/List;Z)"
                            + "Lnet/minecraft/client/resources/language/ClientLanguage;");
            MethodNode get = Patches.method(node, "getOrDefault", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
            MethodNode has = Patches.method(node, "has", "(Ljava/lang/String;)Z");

            // loadArg counts parameters from 0, so index 1 is the List that follows the
            // ResourceManager.
            Patches.head(load, Code.begin()
                    .loadArg(load, 1) // the list of languages to load
                    .invokeStatic(HOOKS, "languages", "(Ljava/util/List;)V"));
            // A translation a mod defines is returned directly, before Minecraft's own lookup.
            Patches.head(get, Code.begin()
                    .loadThis()
                    .getField(LANGUAGE, "storage", "Ljava/util/Map;") // Stack: [storage]
                    .loadArg(get, 0)                                  // Stack: [storage, key]
                    .invokeStatic(HOOKS, "translate",
                            "(Ljava/util/Map;Ljava/lang/String;)Ljava/lang/String;")
                    .returnIfNonNull());
            // ...and has() returns true for those keys.
            Patches.head(has, Code.begin()
                    .loadArg(has, 0)
                    .invokeStatic(HOOKS, "hasModTranslation", "(Ljava/lang/String;)Z")
                    .ifTrue(Code.begin().insn(ICONST_1).insn(IRETURN)));
        });
    }

    private static void hud(ClassNode node) {
        patch("HUD-Event", () -> {
            var extract = Patches.method(node, "extractRenderState", "(" + L_GRAPHICS + L_DELTA + ")V");
            // At the tail, after the vanilla state is extracted. The hook runs even when the HUD
            // is hidden and receives that flag to decide for itself.
            Patches.tail(extract, Code.begin()
                    .loadThis() // Stack: [this]
                    .invokeVirtual(HUD, "isHidden", "()Z") // Stack: [hidden]
                    .loadArgs(extract, 0, 1) // Stack: [hidden, graphics, delta]
                    .invokeStatic(HOOKS, "hud", "(Z" + L_GRAPHICS + L_DELTA + ")V"));
        });
    }

    private static void screen(ClassNode node) {
        patch("Men\u00fc-Event", () -> {
            var init = Patches.method(node, "init", "(II)V");
            var rebuild = Patches.method(node, "rebuildWidgets", "()V");
            // Both methods are patched, so screenInit fires whichever path calls init().
            for (var method : new MethodNode[] {init, rebuild}) {
                // The hook runs after every call to Screen.init() in both methods.
                Patches.afterCalls(method, SCREEN, "init", "()V",
                        () -> Code.begin()
                                .loadThis() // Stack: [this]
                                .invokeStatic(HOOKS, "screenInit", "(" + L_SCREEN + ")V"));
            }
        });
    }

    private static void chat(ClassNode node) {
        patch("Chat-Event", () -> {
            var system = Patches.method(node, "handleSystemMessage",
                    "(" + L_COMPONENT + "Z)V");
            var player = Patches.method(node, "showMessageToPlayer",
                    "(Lnet/minecraft/network/chat/ChatType$Bound;"
                            + "Lnet/minecraft/network/chat/PlayerChatMessage;"
                            + L_COMPONENT
                            + "Lcom/mojang/authlib/GameProfile;ZLjava/time/Instant;)Z");
            var disguised = Patches.method(node, "handleDisguisedChatMessage",
                    "(" + L_COMPONENT + "Lnet/minecraft/network/chat/ChatType$Bound;)V");
            // The chat hooks return void and nothing is checked, so they observe messages but
            // cannot cancel them.
            Patches.head(system, Code.begin()
                    .loadArgs(system, 0, 1) // Stack: [message, overlay]
                    .invokeStatic(HOOKS, "systemChat", "(" + L_COMPONENT + "Z)V"));
            // Index 2 is the Component parameter, after ChatType.Bound and PlayerChatMessage.
            Patches.head(player, Code.begin()
                    .loadArg(player, 2) // Stack: [message]
                    .invokeStatic(HOOKS, "playerChat", "(" + L_COMPONENT + ")V"));
            // Disguised messages use the same playerChat hook, so mods cannot tell them apart from
            // player messages.
            Patches.head(disguised, Code.begin()
                    .loadArg(disguised, 0) // Stack: [message]
                    .invokeStatic(HOOKS, "playerChat", "(" + L_COMPONENT + ")V"));
        });
    }

    private static void packets(ClassNode node) {
        // Fires when the login packet has been handled.
        patch("Welt-betreten-Event", () -> Patches.beforeReturns(
                Patches.method(node, "handleLogin",
                        "(Lnet/minecraft/network/protocol/game/ClientboundLoginPacket;)V"),
                () -> Code.begin().invokeStatic(HOOKS, "worldJoin", "()V")));
    }

    /**
     * Each patch is isolated, so a RuntimeException disables only that feature and the others
     * still apply. Injections made before the throw are not reverted.
     */
    private static void patch(String name, Runnable patch) {
        try {
            patch.run();
        } catch (RuntimeException e) {
            // The problem list gets the short message; the log keeps the stack trace.
            LoaderCore.problem("Patch \"" + name + "\" fehlgeschlagen: " + e.getMessage());
            LoaderCore.LOG.error("Heldix Loader: Patch \"{}\" fehlgeschlagen", name, e);
        }
    }
}
