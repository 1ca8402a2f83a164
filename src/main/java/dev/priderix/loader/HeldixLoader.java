package dev.priderix.loader;

import dev.priderix.loader.api.LoaderAddon;
import dev.priderix.loader.api.ModInfo;
import dev.priderix.loader.impl.LoaderCore;
import dev.priderix.loader.impl.Versions;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/**
 * Public entry point of the loader: the loaded mods and addons and the folders the game uses.
 */
public final class HeldixLoader {

    private HeldixLoader() {
    }

    /** Heldix Loader version. */
    public static String version() {
        return LoaderCore.version();
    }

    /** The Minecraft version running. */
    public static String minecraftVersion() {
        return LoaderCore.minecraftVersion();
    }

    /** The platform running the loader. */
    public static String platform() {
        return LoaderCore.platform();
    }

    /** The Minecraft folder. */
    public static Path gameDir() {
        return LoaderCore.gameDir();
    }

    /** The configuration folder: {@code config} inside the game folder. */
    public static Path configDir() {
        // Derived from gameDir(), so it always follows whatever folder that returns.
        return gameDir().resolve("config");
    }

    /** The {@code mods} folder. */
    public static Path modsDir() {
        return LoaderCore.modsDir();
    }

    /** All successfully loaded mods. */
    public static List<ModInfo> mods() {
        return LoaderCore.mods();
    }

    /** The loaded mod with the given id, if any. */
    public static Optional<ModInfo> mod(String id) {
        // The first mod with an equal id wins; a null id matches nothing, but a mod whose own id
        // is null would throw here.
        return LoaderCore.mods().stream().filter(m -> m.id().equals(id)).findFirst();
    }

    /** Is a mod with the given id loaded? Useful as {@code HeldixLoader.isLoaded("sodium")}. */
    public static boolean isLoaded(String id) {
        // Looks at mods() and platformMods(); addons are found through addon(), not through this
        // check.
        return mod(id).isPresent() || platformMods().stream().anyMatch(m -> m.id().equals(id));
    }

    /**
     * All registered addons.
     */
    public static List<LoaderAddon> addons() {
        return LoaderCore.addons();
    }

    /**
     * The addon with the given id, if any.
     */
    public static Optional<LoaderAddon> addon(String id) {
        // Unlike mod(), a null id throws here. Addons whose manifest had no id never match.
        return LoaderCore.addons().stream().filter(a -> id.equals(a.id())).findFirst();
    }

    /** Mods provided by the platform. */
    public static List<ModInfo> platformMods() {
        return LoaderCore.platformMods();
    }

    /**
     * Checks a version against a version range.
     */
    public static boolean versionMatches(String version, String range) {
        return Versions.matches(version, range);
    }

    /** Problems that occurred during loader start. */
    public static List<String> problems() {
        return LoaderCore.problems();
    }
}
