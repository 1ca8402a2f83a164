/*
 * Starts the loader exactly once, either as a Java agent through boot or inside another platform
 * through bootEmbedded, and both paths fill the same static state: versions, game and mods
 * directories, the mod and addon lists and the problem list. Each path builds a TransformerChain
 * that starts with the built-in patches, adds mod transformers through register and then addon
 * transformers through registerAddons. In agent mode the chain is installed on the
 * Instrumentation, while embedded mode keeps it in embeddedChain for transformEmbedded. After
 * booting, initMods runs addon client entrypoints first and mod entrypoints second, relying on the
 * lists that boot filled.
 */
package dev.priderix.loader.impl;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.priderix.loader.api.AddonManifest;
import dev.priderix.loader.api.HeldixModInitializer;
import dev.priderix.loader.api.LoaderAddon;
import dev.priderix.loader.api.ModInfo;
import dev.priderix.loader.api.transform.ClassTransformer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.Instrumentation;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.jar.JarFile;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Zentrale Lade-Logik des Heldix Loaders: findet die installierten Mods und
 * Addons, meldet ihre Transformer an und startet ihre Client-Einstiegspunkte.
 * Wird als Java-Agent ({@link #boot}) oder eingebettet ({@link #bootEmbedded})
 * gestartet.
 */
public final class LoaderCore {

    /**
     * Owner label under which the built-in patches are added to each chain.
     */
    public static final String ID = "heldixloader";
    public static final Logger LOG = LoggerFactory.getLogger("Heldix Loader");

    /**
     * Keeps the parsed metadata, which supplies transformer and entrypoint class names, next to
     * the public ModInfo that is exposed through mods().
     */
    private record LoadedMod(ModMetadata meta, ModInfo info) {}

    /**
     * Stays "dev" unless a boot method reads a version from heldix-loader.properties.
     */
    private static String version = "dev";
    private static String minecraftVersion = "unbekannt";
    /** Plattform: {@code "heldix"} oder der Name der einbettenden Plattform. */
    private static String platform = "heldix";
    /** Klassenlader, über den Mods und Addons geladen werden. */
    private static ClassLoader modClassLoader = ClassLoader.getSystemClassLoader();

    /**
     * Defaults to the working directory; both boot methods replace it, and modsDir is then
     * recomputed from the new value.
     */
    private static Path gameDir = Path.of("").toAbsolutePath();
    private static Path modsDir = gameDir.resolve("mods");

    /**
     * Holds every discovered addon, rejected ones included, so initMods has to check active() on
     * each.
     */
    private static final List<LoaderAddon> ADDONS = new ArrayList<>();
    /**
     * Replaced as a whole by setPlatformMods; volatile so a reader always gets a complete,
     * already-copied list.
     */
    private static volatile List<ModInfo> platformMods = List.of();
    private static final List<LoadedMod> LOADED = new ArrayList<>();
    private static final List<ModInfo> MODS = new ArrayList<>();
    /**
     * A CopyOnWriteArrayList lets problems() callers iterate while problem() keeps appending.
     */
    private static final List<String> PROBLEMS = new CopyOnWriteArrayList<>();
    private static final List<ModResourcePacks.ModPack> RESOURCE_PACKS = new ArrayList<>();
    /**
     * Set only by bootEmbedded; in agent mode it stays null, so transformEmbedded does nothing and
     * embeddedTargets is empty.
     */
    private static TransformerChain embeddedChain;

    /**
     * Shared by boot and bootEmbedded, so whichever runs first wins and the other returns without
     * effect.
     */
    private static boolean booted;
    private static boolean initialized;

    private LoaderCore() {}

    // ---- Start als Java-Agent (Heldix-Instanzen) ----

    static synchronized void boot(String agentArgs, Instrumentation instrumentation) {
        if (booted) {
            return;
        }
        booted = true;

        // Order matters: modsDir depends on gameDir, and register and registerAddons need
        // minecraftVersion and version to check compatibility.
        version = readLoaderVersion();
        gameDir = resolveGameDir(agentArgs);
        modsDir = gameDir.resolve("mods");
        minecraftVersion = detectMinecraftVersion();

        LOG.info("Heldix Loader {} startet (Minecraft {}, Java {})",
                version, minecraftVersion, Runtime.version().feature());

        // dumpDir() is null unless the heldix.dumpClasses property is set.
        TransformerChain chain = new TransformerChain(dumpDir());
        // Added before any mod or addon transformer is registered.
        chain.add(new BuiltinPatches(), ID);

        List<ModDiscovery.Candidate> found = ModDiscovery.discover(modsDir, LoaderCore::problem);
        // Appends each mod JAR to the system class loader search; if the JAR cannot be opened the
        // predicate returns false and register reports the mod as not loadable.
        register(found, jar -> {
            try {
                instrumentation.appendToSystemClassLoaderSearch(new JarFile(jar.toFile()));
                return true;
            } catch (Exception exception) {
                return false;
            }
        }, chain);

        // Passing null for supportedTargets skips the transformer target check, so in agent mode
        // addons are limited only by their manifest checks.
        registerAddons(chain, jar -> {
            try {
                instrumentation.appendToSystemClassLoaderSearch(new JarFile(jar.toFile()));
                return true;
            } catch (Exception exception) {
                return false;
            }
        }, null);

        // Installed only after all transformers are in the chain; false means the chain is not
        // used for retransformation.
        instrumentation.addTransformer(chain, false);

        logSummary();
    }

    // ---- Eingebetteter Start ----

    /**
     * Startet den Loader innerhalb einer anderen Plattform. Die Mods werden aus
     * {@code jars} gelesen und über {@code loader} geladen; Klassen werden über
     * {@link #transformEmbedded} gepatcht. Ist {@code supportedTargets} gesetzt,
     * werden Addons, deren Transformer andere Ziele brauchen, abgelehnt.
     */
    public static synchronized void bootEmbedded(String platformName, Path game, String minecraft,
                                                 List<Path> jars, ClassLoader loader,
                                                 Predicate<Path> addToClassPath,
                                                 Set<String> supportedTargets) {
        if (booted) {
            return;
        }
        booted = true;
        // platform must be set before registerAddons because platformProblem checks against it,
        // and modClassLoader is what transformer and entrypoint classes load through.
        platform = platformName;
        modClassLoader = loader;
        version = readLoaderVersion();
        gameDir = game.toAbsolutePath().normalize();
        modsDir = gameDir.resolve("mods");
        minecraftVersion = minecraft;

        LOG.info("Heldix Loader {} startet in {} (Minecraft {}, Java {})",
                version, platformName, minecraftVersion, Runtime.version().feature());

        TransformerChain chain = new TransformerChain(dumpDir());
        chain.add(new BuiltinPatches(), ID);

        // The embedding platform already made the jars reachable through loader, so every mod
        // counts as added to the class path.
        register(ModDiscovery.read(jars, LoaderCore::problem), jar -> true, chain);

        registerAddons(chain, addToClassPath, supportedTargets);

        // Published only after all registrations, so transformEmbedded calls made during
        // registration patch nothing.
        embeddedChain = chain;

        logSummary();
    }

    /** Patcht eine Klasse in eingebetteten Instanzen. */
    public static void transformEmbedded(String internalName, ClassNode node) {
        // Reads the field once so the null check and the call use the same chain.
        TransformerChain chain = embeddedChain;
        if (chain != null) {
            chain.apply(internalName, node);
        }
    }

    /** Bytecode-Namen aller aktuell registrierten Transformer-Ziele. */
    public static Set<String> embeddedTargets() {
        return embeddedChain == null ? Set.of() : embeddedChain.targets();
    }

    // ---- Gemeinsame Mod-Erkennung ----

    private static void register(List<ModDiscovery.Candidate> found, Predicate<Path> addToClasspath,
                                 TransformerChain chain) {
        // resolve filters the candidates against loader and Minecraft version and reports rejected
        // ones through problem().
        for (ModDiscovery.Candidate candidate : ModDiscovery.resolve(found, version,
                minecraftVersion, LoaderCore::problem)) {
            ModMetadata meta = candidate.meta();
            // A mod whose JAR cannot be added is left out of LOADED and MODS, so it never gets
            // transformers or entrypoints.
            if (!addToClasspath.test(candidate.file())) {
                problem(meta.displayName() + ": JAR konnte nicht geladen werden");
                continue;
            }
            // A missing description becomes "" and missing authors become an empty list.
            ModInfo info = new ModInfo(meta.id, meta.displayName(), meta.version,
                    meta.description == null ? "" : meta.description,
                    meta.authors == null ? List.of() : meta.authors, candidate.file());
            LOADED.add(new LoadedMod(meta, info));
            MODS.add(info);
            ModTranslations.load(candidate.file());
            // Only standalone instances offer mod JARs containing pack.mcmeta as resource packs.
            if (isStandalone() && hasPackMeta(candidate.file())) {
                RESOURCE_PACKS.add(new ModResourcePacks.ModPack(meta.id, meta.displayName(),
                        candidate.file()));
            }
        }

        // Transformers are created in a second pass, after every accepted mod JAR was added, so a
        // transformer class can resolve classes from any of them.
        for (LoadedMod mod : LOADED) {
            for (String name : mod.meta().transformers()) {
                try {
                    // Loads and initializes the class, which runs its static initializer, and
                    // needs a no-argument constructor.
                    Object instance = Class.forName(name, true, modClassLoader)
                            .getDeclaredConstructor().newInstance();
                    if (instance instanceof ClassTransformer transformer) {
                        chain.add(transformer, mod.info().id());
                    } else {
                        throw new IllegalStateException(name + " implementiert ClassTransformer nicht");
                    }
                } catch (Throwable t) {
                    problem(mod.info().name() + ": Transformer " + name
                            + " konnte nicht geladen werden (" + describe(t) + ")");
                    LOG.error("Transformer {} von {} konnte nicht geladen werden", name, mod.info().id(), t);
                }
            }
        }
    }

    // ---- Greif-Addons (heldix-addons/) ----

    /**
     * Findet die Addons in {@code <gameDir>/heldix-addons/}, prüft ID, Manifest,
     * Minecraft-, Loader-, Plattform- und API-Version und meldet die Transformer
     * geeigneter Addons an.
     */
    private static void registerAddons(TransformerChain chain, Predicate<Path> addToClassPath,
                                       Set<String> supportedTargets) {
        Path dir = gameDir.resolve(AddonDiscovery.DIR);
        // Ausstehende Updates vor der Erkennung einspielen.
        AddonDiscovery.applyPending(dir);

        for (LoaderAddon addon : AddonDiscovery.discover(dir)) {
            // Added before any check, so addons() also lists addons that are rejected below.
            ADDONS.add(addon);
            // Each check in the reason chain below runs only when the earlier ones passed.
            // Example: an addon with a valid ID, no manifest problems and a matching Minecraft
            // version but a loader mismatch gets the loader reason, and its platform and API are
            // never checked.
            AddonManifest manifest = addon.manifest();

            // Erster gefundener Grund, aus dem das Addon nicht geladen wird.
            String reason = !manifest.validId()
                    ? "Ungültige Addon-ID: " + manifest.id()
                    : !manifest.problems().isEmpty()
                    ? manifest.problems().getFirst()
                    : manifest.minecraftProblem(minecraftVersion) != null
                    ? manifest.minecraftProblem(minecraftVersion)
                    : manifest.loaderProblem(version) != null
                    ? manifest.loaderProblem(version)
                    : manifest.platformProblem(platform) != null
                    ? manifest.platformProblem(platform)
                    : apiProblem(manifest);

            // Transformer-Ziele gegen die von dieser Instanz unterstützten
            // Ziele prüfen, bevor das Addon auf den Klassenpfad kommt.
            if (reason == null && supportedTargets != null) {
                reason = unsupportedTargets(addon, supportedTargets);
            }

            if (reason != null) {
                skipAddon(addon, reason);
                continue;
            }

            // Only addons that passed every check reach the class path.
            if (!addToClassPath.test(addon.file())) {
                skipAddon(addon, "JAR konnte nicht geladen werden");
                continue;
            }
            // Called only after the JAR is on the class path; initMods later loads the entrypoint
            // through addon.classLoader().
            addon.markLoaded(modClassLoader);

            // Alle Transformer zuerst erzeugen; scheitert einer, wird keiner
            // des Addons angemeldet.
            List<ClassTransformer> transformers = new ArrayList<>();
            try {
                for (String name : manifest.transformers()) {
                    transformers.add(createTransformer(name, modClassLoader));
                }
            } catch (Throwable t) {
                // Reached after markLoaded, and no transformer of this addon is added to the
                // chain.
                addon.fail("Transformer konnte nicht geladen werden (" + describe(t) + ")");
                problem("Addon " + addon.name() + ": " + addon.problem());
                LOG.error("Transformer von Addon {} konnte nicht geladen werden", addon.id(), t);
                continue;
            }

            for (ClassTransformer transformer : transformers) {
                // Every transformer of the addon is added under the same owner label.
                chain.add(transformer, "Addon " + addon.name(), addon::warn);
            }

            LOG.info("Heldix Loader: Addon {} {} (greift in Minecraft ein) angemeldet",
                    addon.name(), addon.version());
        }
    }

    /**
     * Prüft die vom Addon verlangte Heldix-API-Version gegen diesen PrideRix.
     * Addons ohne Entrypoint brauchen keine API und passen immer.
     */
    private static String apiProblem(AddonManifest manifest) {
        // Without an entrypoint the API class is never looked up, so such an addon passes even
        // when the class is absent.
        if (manifest.entrypoint() == null) {
            return null;
        }
        int available;
        try {
            // initialize=false only looks up the class; API_VERSION is read as a static int field.
            Class<?> api = Class.forName("dev.priderix.api.HeldixApi", false, modClassLoader);
            available = api.getField("API_VERSION").getInt(null);
        } catch (Throwable t) {
            return "Braucht PrideRix (für die Heldix-API)";
        }
        // The upper bound is checked first. With available 3, api 4 asks for an update and api 0
        // is rejected as outdated. Any failure to find the class or field is reported as needing
        // PrideRix.
        if (manifest.api() > available) {
            return "Braucht Heldix-API " + manifest.api() + ", dieser PrideRix kann bis API "
                    + available + " – bitte PrideRix aktualisieren";
        }
        if (manifest.api() < 1) {
            return "Gebaut für die veraltete Heldix-API " + manifest.api()
                    + ", unterstützt wird ab API 1";
        }
        return null;
    }

    /**
     * The prefix must match the message built in unsupportedTargets; if either text changes,
     * Heldix-only addons are reported as failed.
     */
    private static void skipAddon(LoaderAddon addon, String reason) {
        // Heldix-only-Addons werden gesondert markiert statt als fehlerhaft.
        if (reason.startsWith("Läuft nur in Heldix-Instanzen")) {
            addon.markHeldixOnly(reason);
        } else {
            addon.fail(reason);
        }
        problem("Addon " + addon.name() + ": " + reason);
    }

    private static ClassTransformer createTransformer(String name, ClassLoader loader)
            throws ReflectiveOperationException {
        // Throws instead of reporting, so registerAddons and unsupportedTargets each decide how a
        // failure is handled.
        Object instance = Class.forName(name, true, loader).getDeclaredConstructor().newInstance();
        if (instance instanceof ClassTransformer transformer) {
            return transformer;
        }
        throw new IllegalStateException(name + " implementiert ClassTransformer nicht");
    }

    /**
     * Meldet, welche Ziele der Transformer eines Addons in dieser Instanz nicht
     * unterstützt werden. Die Transformer werden dazu in einem eigenen,
     * anschließend geschlossenen Prüf-Klassenlader erzeugt.
     */
    private static String unsupportedTargets(LoaderAddon addon, Set<String> supported) {
        // Addons without transformers need no probe class loader.
        if (addon.manifest().transformers().isEmpty()) {
            return null;
        }
        // Keeps first-seen order without duplicates. Example: two transformers that both target
        // net/minecraft/client/Minecraft add the single entry net.minecraft.client.Minecraft.
        Set<String> missing = new LinkedHashSet<>();
        // The probe loader holds only the addon JAR, with modClassLoader as parent; the
        // transformers created here only supply targets() and are discarded once the loader is
        // closed.
        try (URLClassLoader probe = new URLClassLoader("heldix-addon-pruefung-" + addon.id(),
                new URL[]{addon.file().toUri().toURL()}, modClassLoader)) {
            for (String name : addon.manifest().transformers()) {
                for (String target : createTransformer(name, probe).targets()) {
                    if (!supported.contains(target)) {
                        // Internal names are turned into dotted class names for the message.
                        missing.add(target.replace('/', '.'));
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure becomes the rejection reason; it lacks the Heldix-only prefix, so
            // skipAddon marks the addon as failed.
            LOG.error("Transformer von Addon {} konnte nicht geladen werden", addon.id(), t);
            return "Transformer konnte nicht geladen werden (" + describe(t) + ")";
        }
        if (missing.isEmpty()) {
            return null;
        }
        return "Läuft nur in Heldix-Instanzen – in Fabric unterstützt der Heldix Loader keine"
                + " Eingriffe in " + String.join(", ", missing);
    }

    /**
     * Called at the end of each boot; collected problems are printed here because problem() only
     * logs on its own once initMods has started.
     */
    private static void logSummary() {
        LOG.info("Heldix Loader {}: {} Mod(s) gefunden{}",
                version, MODS.size(), MODS.isEmpty() ? ""
                        : ": " + String.join(", ", MODS.stream().map(m -> m.id() + " " + m.version()).toList()));
        // Counts only addons whose loaded() is true; the line is written only when at least one
        // addon was found.
        long addons = ADDONS.stream().filter(LoaderAddon::loaded).count();
        if (!ADDONS.isEmpty()) {
            LOG.info("Heldix Loader: {} von {} Addon(s) mit Zugriff auf Minecraft angemeldet",
                    addons, ADDONS.size());
        }
        for (String problem : PROBLEMS) {
            LOG.warn("Heldix Loader: {}", problem);
        }
    }

    // ---- Mod-Initialisierung ----

    /**
     * Startet einmalig die Client-Einstiegspunkte der Addons und danach der Mods.
     * Ein fehlschlagender Mod-Einstiegspunkt bricht mit einer Ausnahme ab, ein
     * fehlschlagendes Addon wird nur als fehlerhaft markiert.
     */
    static synchronized void initMods() {
        // Set before any entrypoint runs, so a second call never restarts entrypoints, even after
        // an exception.
        if (initialized) {
            return;
        }
        initialized = true;

        for (LoaderAddon addon : ADDONS) {
            // Skips addons that are not active(), such as rejected or failed ones.
            if (!addon.active()) {
                continue;
            }
            String entrypoint = addon.manifest().clientEntrypoint();
            // An addon without a client entrypoint counts as started right away.
            if (entrypoint == null) {
                addon.markStarted();
                continue;
            }
            try {
                // Addon entrypoints load through the addon's own class loader; mod entrypoints use
                // modClassLoader.
                Object instance = Class.forName(entrypoint, true, addon.classLoader())
                        .getDeclaredConstructor().newInstance();
                if (instance instanceof HeldixModInitializer initializer) {
                    initializer.onInitialize();
                    addon.markStarted();
                    LOG.info("Heldix Loader: Addon {} {} gestartet", addon.name(), addon.version());
                } else {
                    throw new IllegalStateException(
                            entrypoint + " implementiert HeldixModInitializer nicht");
                }
            } catch (Throwable t) {
                addon.fail("Start fehlgeschlagen (" + entrypoint + "): " + describe(t));
                // Adds directly instead of calling problem(), which would also log a warning now
                // that initialized is true; LOG.error below reports it.
                PROBLEMS.add("Addon " + addon.name() + ": " + addon.problem());
                LOG.error("Heldix Loader: Addon {} konnte nicht gestartet werden ({})",
                        addon.name(), entrypoint, t);
            }
        }

        // Runs in LOADED order; the RuntimeException below stops every later entrypoint and mod.
        for (LoadedMod mod : LOADED) {
            for (String entrypoint : mod.meta().clientEntrypoints()) {
                try {
                    Object instance = Class.forName(entrypoint, true, modClassLoader)
                            .getDeclaredConstructor().newInstance();
                    if (instance instanceof HeldixModInitializer initializer) {
                        initializer.onInitialize();
                    } else {
                        throw new IllegalStateException(
                                entrypoint + " implementiert HeldixModInitializer nicht");
                    }
                } catch (Throwable t) {
                    throw new RuntimeException("Heldix Loader: Mod \"" + mod.info().name()
                            + "\" konnte nicht gestartet werden (" + entrypoint + ")", t);
                }
            }
            // Logged only after all entrypoints of the mod succeeded.
            LOG.info("Heldix Loader: Mod {} {} geladen", mod.info().name(), mod.info().version());
        }
    }

    // ---- Zugriff ----

    /** Merkt sich ein Problem; nach dem Mod-Start wird es zusätzlich sofort geloggt. */
    public static void problem(String message) {
        // A message arriving after boot's summary but before initMods is stored without being
        // logged.
        PROBLEMS.add(message);
        if (booted && initialized) {
            LOG.warn("Heldix Loader: {}", message);
        }
    }

    public static String version() {
        return version;
    }

    public static String minecraftVersion() {
        return minecraftVersion;
    }

    public static String platform() {
        return platform;
    }

    /** Ob der Loader in einer eigenständigen Heldix-Instanz läuft. */
    static boolean isStandalone() {
        // True only for the default platform, or when bootEmbedded was passed "heldix".
        return "heldix".equals(platform);
    }

    public static Path gameDir() {
        return gameDir;
    }

    public static Path modsDir() {
        return modsDir;
    }

    public static List<ModInfo> mods() {
        // A read-only view, so later additions to MODS show up through the returned list.
        return Collections.unmodifiableList(MODS);
    }

    /** Alle gefundenen Greif-Addons in Ladereihenfolge, auch abgelehnte. */
    public static List<LoaderAddon> addons() {
        return Collections.unmodifiableList(ADDONS);
    }

    /** Von der Plattform gemeldete Module; leer, solange keine gemeldet wurden. */
    public static List<ModInfo> platformMods() {
        return platformMods;
    }

    public static void setPlatformMods(List<ModInfo> mods) {
        // Copies the list, so later changes to the caller's list do not show; List.copyOf throws
        // on a null list or null elements.
        platformMods = List.copyOf(mods);
    }

    /**
     * Mods mit {@code pack.mcmeta}, die als Ressourcenpakete angeboten werden;
     * nur in eigenständigen Heldix-Instanzen gefüllt.
     */
    static List<ModResourcePacks.ModPack> resourcePacks() {
        return Collections.unmodifiableList(RESOURCE_PACKS);
    }

    private static boolean hasPackMeta(Path jar) {
        // A JAR that cannot be opened counts as having no pack.mcmeta.
        try (JarFile archive = new JarFile(jar.toFile())) {
            return archive.getJarEntry("pack.mcmeta") != null;
        } catch (Exception exception) {
            return false;
        }
    }

    public static List<String> problems() {
        return Collections.unmodifiableList(PROBLEMS);
    }

    static String describe(Throwable t) {
        // Walks to the deepest cause; the self-cause check stops a throwable that names itself as
        // cause. Example: a RuntimeException wrapping a ClassNotFoundException with message "a.B"
        // yields "a.B", and a cause without a message yields its simple class name.
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root.getMessage() != null ? root.getMessage() : root.getClass().getSimpleName();
    }

    private static String readLoaderVersion() {
        // Falls back to "dev" when the resource is missing, cannot be read, or has no version key.
        try (InputStream in = LoaderCore.class.getResourceAsStream("/heldix-loader.properties")) {
            if (in == null) {
                return "dev";
            }
            Properties properties = new Properties();
            properties.load(in);
            return properties.getProperty("version", "dev");
        } catch (Exception exception) {
            return "dev";
        }
    }

    private static Path resolveGameDir(String agentArgs) {
        // Order of sources: the heldix.gameDir property, then an agent argument "gameDir=...",
        // then --gameDir in the launch command, then the working directory. Example: with the
        // property unset and agentArgs "gameDir=/games/a", the result is /games/a.
        String value = System.getProperty("heldix.gameDir");
        if ((value == null || value.isBlank()) && agentArgs != null && agentArgs.startsWith("gameDir=")) {
            value = agentArgs.substring("gameDir=".length());
        }
        if (value == null || value.isBlank()) {
            String command = System.getProperty("sun.java.command", "");
            String[] parts = command.split(" ");
            // Example: for the command "Main --gameDir /home/a b --width 800" the value becomes
            // "/home/a b"; if --gameDir occurs twice, the last occurrence wins.
            for (int i = 0; i < parts.length - 1; i++) {
                if (parts[i].equals("--gameDir")) {
                    value = parts[i + 1];
                    // The command is joined with spaces: the path runs on to the next "--" option.
                    for (int j = i + 2; j < parts.length && !parts[j].startsWith("--"); j++) {
                        value += " " + parts[j];
                    }
                }
            }
        }
        // A blank or missing value resolves to the working directory.
        Path dir = value == null || value.isBlank() ? Path.of("") : Path.of(value);
        return dir.toAbsolutePath().normalize();
    }

    private static String detectMinecraftVersion() {
        try {
            // version.json liegt neben der Main-Klasse im Minecraft-JAR.
            String main = "net/minecraft/client/main/Main.class";
            // Looks up Main.class on the system class path and swaps that entry name for
            // version.json in the URL. Example:
            // "jar:file:/mc.jar!/net/minecraft/client/main/Main.class" becomes
            // "jar:file:/mc.jar!/version.json".
            URL mainClass = ClassLoader.getSystemResource(main);
            if (mainClass == null) {
                return "unbekannt";
            }
            URL versionJson = URI.create(mainClass.toString().replace(main, "version.json")).toURL();
            try (InputStreamReader reader = new InputStreamReader(versionJson.openStream(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                // Prefers "id" over "name"; if both are missing, the exception that follows is
                // caught and "unbekannt" is returned.
                return json.has("id") ? json.get("id").getAsString() : json.get("name").getAsString();
            }
        } catch (Exception exception) {
            LOG.warn("Minecraft-Version nicht erkannt", exception);
            return "unbekannt";
        }
    }

    private static Path dumpDir() {
        String value = System.getProperty("heldix.dumpClasses");
        // A null result means no dump directory is passed to the chains.
        return value == null || value.isBlank() ? null : Path.of(value).toAbsolutePath();
    }
}
