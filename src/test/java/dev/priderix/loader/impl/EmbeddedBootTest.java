/*
 * Runs LoaderCore.bootEmbedded once for the whole class, in a temporary game folder with two mods
 * and eleven addons. Each addon is built to fail one particular check or to pass. The tests then
 * read the resulting static loader state through HeldixLoader, LoaderCore and LoaderHooks instead
 * of booting again. ON_CLASS_PATH records which addon jars the boot hands to its class-path
 * callback.
 */
package dev.priderix.loader.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.priderix.loader.HeldixLoader;
import dev.priderix.loader.api.KeyMappings;
import dev.priderix.loader.api.LoaderAddon;
import dev.priderix.loader.api.ModInfo;
import dev.priderix.loader.fabric.Targets;
import dev.priderix.loader.fixture.CameraTransformer;
import dev.priderix.loader.fixture.ExampleMod;
import dev.priderix.loader.fixture.FailingInit;
import dev.priderix.loader.fixture.LevelTransformer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The embedded start as FabricBoot calls it, with mods and addons of every kind. */
class EmbeddedBootTest {

    @TempDir
    static Path game;
    private static final List<String> ON_CLASS_PATH = new ArrayList<>();

    @BeforeAll
    static void boot() throws Exception {
        Path example = TestJars.jar(game.resolve("mods/example.jar"), Map.of("heldix.mod.json",
                "{\"id\": \"examplemod\", \"entrypoints\": {\"client\": [\"" + ExampleMod.class.getName() + "\"]}}"));
        Path failing = TestJars.jar(game.resolve("mods/failing.jar"), Map.of("heldix.mod.json",
                "{\"id\": \"failmod\", \"name\": \"Fail Mod\", \"depends\": {\"examplemod\": \"*\"},"
                        + " \"entrypoints\": {\"client\": [\"" + FailingInit.class.getName() + "\"]}}"));
        // Addons are named a- to k- so they are judged in file order. Several break more than one
        // rule to pin which check wins; for example, c-minecraft also needs loader 9 but must be
        // refused for its Minecraft versions.
        addon("a-badid", "{\"id\": \"Bad Id\", \"minecraft\": \"1.0\", \"clientEntrypoint\": \"a.B\"}");
        // Also needs loader 9, but the missing "minecraft" manifest problem must be the reason
        // given.
        addon("b-manifest", "{\"id\": \"manifest\", \"loader\": \">=9\", \"clientEntrypoint\": \"a.B\"}");
        addon("c-minecraft", "{\"id\": \"oldgame\", \"minecraft\": [\"1.0\", \"1.1\"], \"loader\": \">=9\","
                + " \"clientEntrypoint\": \"a.B\"}");
        addon("d-loader", "{\"id\": \"newloader\", \"minecraft\": \"26.3\", \"loader\": \">=9\", \"loaders\": [\"heldix\"],"
                + " \"clientEntrypoint\": \"a.B\"}");
        // Allowed only in Heldix, so the platform check must refuse it before its too-new API 9 is
        // looked at.
        addon("e-platform", "{\"id\": \"heldixonly\", \"minecraft\": \"26.3\", \"loaders\": [\"heldix\"],"
                + " \"entrypoint\": \"a.B\", \"api\": 9, \"clientEntrypoint\": \"a.B\"}");
        addon("f-newapi", "{\"id\": \"newapi\", \"minecraft\": \"26.3\", \"entrypoint\": \"a.B\", \"api\": 5,"
                + " \"clientEntrypoint\": \"a.B\"}");
        // No "api" field counts as API 0, which is refused as outdated.
        addon("g-oldapi", "{\"id\": \"oldapi\", \"minecraft\": \"26.3\", \"entrypoint\": \"a.B\", \"clientEntrypoint\": \"a.B\"}");
        addon("h-targets", "{\"id\": \"level\", \"minecraft\": \"26.3\", \"transformers\": [\""
                + LevelTransformer.class.getName() + "\"]}");
        addon("i-missing", "{\"id\": \"missing\", \"minecraft\": \"26.3\", \"transformers\": [\"a.Missing\"]}");
        // Passes every check, but its clientEntrypoint throws when started.
        addon("j-failing", "{\"id\": \"failing\", \"minecraft\": \"26.3\", \"entrypoint\": \"a.B\", \"api\": 4,"
                + " \"clientEntrypoint\": \"" + FailingInit.class.getName() + "\"}");
        addon("k-camera", "{\"id\": \"camera\", \"minecraft\": \"26.3\", \"transformers\": [\""
                + CameraTransformer.class.getName() + "\"]}");
        // Supported targets are converted to internal slash form to match the names the loader
        // compares against.
        Set<String> supported = Targets.ALL.stream().map(t -> t.replace('.', '/')).collect(Collectors.toSet());

        // Platform "fabric" and game "26.3". "gone.jar" does not exist and must not stop the boot.
        LoaderCore.bootEmbedded("fabric", game, "26.3", List.of(failing, example, game.resolve("gone.jar")),
                EmbeddedBootTest.class.getClassLoader(),
                jar -> ON_CLASS_PATH.add(jar.getFileName().toString()), supported);
    }

    private static void addon(String file, String manifest) throws Exception {
        TestJars.jar(game.resolve("heldix-addons/" + file + ".jar"), Map.of("heldix.addon.json", manifest));
    }

    @Test
    void startsAddonsThenModsAndStopsAtAFailingMod() {
        // initMods starts addons before mods. The failing addon is only recorded, but the failing
        // mod aborts with a RuntimeException naming the mod and its entrypoint class.
        RuntimeException failure = assertThrows(RuntimeException.class, LoaderHooks::initMods);

        assertEquals("Heldix Loader: Mod \"Fail Mod\" konnte nicht gestartet werden (" + FailingInit.class.getName() + ")",
                failure.getMessage());
        // Exactly one key mapping is registered by the time the start is aborted.
        assertEquals(1, KeyMappings.registered().size());
        LoaderAddon failing = HeldixLoader.addon("failing").orElseThrow();
        // The addon's exception is caught and stored as its problem text: the "absichtlich"
        // message thrown by FailingInit.
        assertFalse(failing.active());
        assertEquals("Start fehlgeschlagen (" + FailingInit.class.getName() + "): absichtlich", failing.problem());
        assertTrue(HeldixLoader.addon("camera").orElseThrow().started());
    }

    @Test
    void refusesAddonsWithTheFirstReasonAndRegistersTheRest() {
        // Only the two addons that passed every check reach the class-path callback, in file
        // order.
        assertEquals(List.of("j-failing.jar", "k-camera.jar"), ON_CLASS_PATH);
        // camera's transformer target is added in internal form to the set of classes the Fabric
        // side must hand over.
        assertTrue(LoaderCore.embeddedTargets().contains("net/minecraft/client/Camera"));
        // Every refused addon is kept in the list with its first refusal reason.
        Map<String, String> reasons = HeldixLoader.addons().stream().filter(a -> !a.loaded())
                .collect(Collectors.toMap(a -> a.file().getFileName().toString(), LoaderAddon::problem));
        assertEquals(Map.of(
                "a-badid.jar", "Ungültige Addon-ID: Bad Id",
                "b-manifest.jar", "„minecraft“ fehlt – ein Addon mit „clientEntrypoint“ oder „transformers“ muss angeben,"
                        + " für welche Minecraft-Versionen es gebaut ist (z. B. \"minecraft\": [\"26.3\"])",
                "c-minecraft.jar", "Nur für Minecraft 1.0 und 1.1",
                "d-loader.jar", "Braucht Heldix Loader 9 oder neuer",
                "e-platform.jar", "Läuft nur in Heldix-Instanzen",
                "f-newapi.jar", "Braucht Heldix-API 5, dieser PrideRix kann bis API 4 – bitte PrideRix aktualisieren",
                "g-oldapi.jar", "Gebaut für die veraltete Heldix-API 0, unterstützt wird ab API 1",
                "h-targets.jar", "Läuft nur in Heldix-Instanzen – in Fabric unterstützt der Heldix Loader keine Eingriffe"
                        + " in net.minecraft.client.renderer.LevelRenderer",
                "i-missing.jar", "Transformer konnte nicht geladen werden (a.Missing)"), reasons);
        // heldixOnly is set when the only obstacle is missing Fabric support, unlike newapi, which
        // is refused for its API level.
        assertTrue(HeldixLoader.addon("level").orElseThrow().heldixOnly());
        assertFalse(HeldixLoader.addon("newapi").orElseThrow().heldixOnly());
    }

    @Test
    void answersQueries() {
        // Platform mods count for isLoaded and platformMods but stay out of mods().
        LoaderCore.setPlatformMods(List.of(new ModInfo("plainmod", "Plain", "2.0", "", List.of(), game.resolve("p.jar"))));

        assertEquals("26.3", HeldixLoader.minecraftVersion());
        assertEquals("fabric", HeldixLoader.platform());
        assertFalse(HeldixLoader.version().equals("dev"));
        assertEquals(game.resolve("config"), HeldixLoader.configDir());
        assertEquals(game.resolve("mods"), HeldixLoader.modsDir());
        // Mods are listed in resolved start order, so examplemod comes before failmod.
        assertEquals(List.of("examplemod", "failmod"), HeldixLoader.mods().stream().map(ModInfo::id).toList());
        assertEquals("Fail Mod", HeldixLoader.mod("failmod").orElseThrow().name());
        assertTrue(HeldixLoader.isLoaded("examplemod"));
        assertTrue(HeldixLoader.isLoaded("plainmod"));
        // Addon ids are not mod ids, so isLoaded is false for "camera".
        assertFalse(HeldixLoader.isLoaded("camera"));
        assertFalse(HeldixLoader.isLoaded("nix"));
        // All eleven addons are listed, refused ones included.
        assertEquals(11, HeldixLoader.addons().size());
        assertTrue(HeldixLoader.addon("nix").isEmpty());
        assertEquals(List.of("plainmod"), HeldixLoader.platformMods().stream().map(ModInfo::id).toList());
        assertTrue(HeldixLoader.versionMatches("26.3", "26.x"));
        // Addon problems are prefixed with "Addon", followed by the id from the manifest, even
        // when that id is invalid.
        assertTrue(HeldixLoader.problems().contains("Addon Bad Id: Ungültige Addon-ID: Bad Id"));
    }
}
