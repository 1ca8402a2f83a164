/*
 * Runs once during Fabric pre-launch. It gathers the jars of every mod that contains
 * heldix.mod.json and hands them to LoaderCore.bootEmbedded. Along with them go the game
 * directory, the Minecraft version, a callback that appends a jar to the launcher classpath, and
 * the slash-form names from Targets.ALL. It then passes the remaining plain Fabric mods from the
 * mods folder to LoaderCore as ModInfo records, sets the booted flag and reports any embedded
 * target that Targets.ALL does not cover. boot is synchronized and checks the flag first, so a
 * repeated call returns without doing anything.
 */
package dev.priderix.loader.fabric;

import dev.priderix.loader.api.ModInfo;
import dev.priderix.loader.impl.LoaderCore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.fabricmc.loader.api.metadata.Person;
import net.fabricmc.loader.impl.launch.FabricLauncherBase;

/**
 * Connects the loader to the Fabric launch as a pre-launch entrypoint.
 */
public final class FabricBoot implements PreLaunchEntrypoint {

    /**
     * Set only as the last state change in boot, after bootEmbedded and setPlatformMods have
     * returned; volatile so isBooted can read it without taking the boot lock.
     */
    private static volatile boolean booted;

    /** Whether {@link #boot} has run. */
    public static boolean isBooted() {
        return booted;
    }

    @Override
    public void onPreLaunch() {
        boot();
    }

    static synchronized void boot() {
        if (booted) return;
        FabricLoader fabric = FabricLoader.getInstance();

        // Falls back to the placeholder text when no container with id "minecraft" exists, so
        // bootEmbedded always receives a non-null version string.
        String minecraft = fabric.getModContainer("minecraft")
                .map(m -> m.getMetadata().getVersion().getFriendlyString())
                .orElse("unbekannt");

        // Only jars that carry a heldix.mod.json are handed to the loader as addons.
        List<Path> jars = new ArrayList<>();
        for (ModContainer mod : fabric.getAllMods()) {
            if (mod.findPath("heldix.mod.json").isEmpty()) continue;
            // An origin can list several paths, and only regular files are collected, so directory
            // paths of such a mod never reach bootEmbedded.
            for (Path path : mod.getOrigin().getPaths()) {
                if (Files.isRegularFile(path)) jars.add(path);
            }
        }

        Set<String> supported = new HashSet<>();
        for (String target : Targets.ALL) {
            // Dotted names become internal names, e.g. "net.minecraft.client.Camera" becomes
            // "net/minecraft/client/Camera", the same form reportMissingTargets checks
            // embeddedTargets against.
            supported.add(target.replace('.', '/'));
        }

        LoaderCore.bootEmbedded("fabric", fabric.getGameDir(), minecraft, jars,
                FabricBoot.class.getClassLoader(), jar -> {
                    try {
                        FabricLauncherBase.getLauncher().addToClassPath(jar);
                        return true;
                    } catch (Throwable e) {
                        LoaderCore.LOG.error("Heldix Loader: {} nicht auf den Classpath gelegt", jar, e);
                        return false;
                    }
                }, Set.copyOf(supported));

        // Fabric mods are passed on as a read-only list.
        try {
            // A failure while reading Fabric metadata only logs a warning; boot still sets the
            // flag and runs the target check.
            LoaderCore.setPlatformMods(fabricMods(fabric));
        } catch (Throwable t) {
            LoaderCore.LOG.warn("Heldix Loader: Fabric-Mods nicht lesbar", t);
        }

        booted = true;
        reportMissingTargets();
    }

    /**
     * Real Fabric mods found in {@code /mods} — without the loader itself and without
     * jars that carry a heldix.mod.json.
     */
    private static List<ModInfo> fabricMods(FabricLoader fabric) {
        Path modsDir = fabric.getGameDir().resolve("mods").toAbsolutePath().normalize();
        List<ModInfo> list = new ArrayList<>();
        for (ModContainer mod : fabric.getAllMods()) {
            // Nested jar-in-jar mods, non-PATH origins and heldix addon jars are skipped, so only
            // top-level Fabric mods remain.
            if (mod.getContainingMod().isPresent()) continue;
            if (mod.getOrigin().getKind() != ModOrigin.Kind.PATH) continue;
            if (mod.findPath("heldix.mod.json").isPresent()) continue;

            ModMetadata meta = mod.getMetadata();
            if ("heldixloader".equals(meta.getId())) continue;

            // Only a mod with at least one normalized origin path inside gameDir/mods is listed,
            // which leaves out mods loaded from anywhere else.
            Path file = mod.getOrigin().getPaths().stream()
                    .map(p -> p.toAbsolutePath().normalize())
                    .filter(p -> p.startsWith(modsDir))
                    .findFirst().orElse(null);
            if (file == null) continue;

            List<String> authors = meta.getAuthors().stream().map(Person::getName).toList();
            // The display name falls back to the id when it is null or blank, and a null
            // description becomes "".
            list.add(new ModInfo(
                    meta.getId(),
                    meta.getName() != null && !meta.getName().isBlank() ? meta.getName() : meta.getId(),
                    meta.getVersion().getFriendlyString(),
                    meta.getDescription() == null ? "" : meta.getDescription(),
                    authors, file));
        }
        // Sorted case-insensitively with Locale.ROOT, so "apple" sorts before "Zebra" regardless
        // of the system locale.
        list.sort(Comparator.comparing(m -> m.name().toLowerCase(Locale.ROOT)));
        return list;
    }

    private static void reportMissingTargets() {
        Set<String> covered = new HashSet<>();
        for (String target : Targets.ALL) {
            covered.add(target.replace('.', '/'));
        }
        // Each embedded target missing from Targets.ALL yields one problem message, with its name
        // turned back into dotted form for readability.
        for (String target : LoaderCore.embeddedTargets()) {
            if (!covered.contains(target)) {
                LoaderCore.problem("In Fabric kann " + target.replace('/', '.')
                        + " nicht verändert werden (fehlt in TransformTargets)");
            }
        }
    }
}
