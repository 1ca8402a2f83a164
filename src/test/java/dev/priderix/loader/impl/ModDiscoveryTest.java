/*
 * Tests the two stages of ModDiscovery. discover scans a mods folder for jars with heldix.mod.json
 * and reports every other jar through a problem callback. resolve filters the candidates by id,
 * duplicates, Minecraft and loader versions and dependencies, then orders them so dependencies
 * start first. The resolve helper builds candidates straight from JSON strings, named by position,
 * so problem texts can be matched exactly.
 */
package dev.priderix.loader.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModDiscoveryTest {

    /**
     * Collects every reported message in the order the callback receives it; a new instance per
     * test starts it empty.
     */
    private final List<String> problems = new ArrayList<>();

    @Test
    void findsHeldixModsAndReportsOtherJars(@TempDir Path mods) throws Exception {
        TestJars.jar(mods.resolve("a.jar"), Map.of("heldix.mod.json", "{\"id\": \"alpha\", \"depends\": {\"beta\": \">=1\"}}"));
        // The ".JAR" extension is matched regardless of case.
        TestJars.jar(mods.resolve("b.JAR"), Map.of("heldix.mod.json", "{\"id\": \"beta\", \"version\": \"1.5\"}"));
        TestJars.jar(mods.resolve("c.jar"), Map.of("fabric.mod.json", "{}"));
        TestJars.jar(mods.resolve("d.jar"), Map.of("heldix.addon.json", "{}"));
        TestJars.jar(mods.resolve("e.jar"), Map.of());
        TestJars.jar(mods.resolve("f.jar"), Map.of("heldix.mod.json", "{kaputt"));

        List<ModDiscovery.Candidate> found = ModDiscovery.discover(mods, problems::add);
        List<ModDiscovery.Candidate> ordered = ModDiscovery.resolve(found, "1.0.0", "26.3", problems::add);

        // alpha depends on beta ">=1", and beta is 1.5, so beta starts first.
        assertEquals(List.of("beta", "alpha"), ordered.stream().map(c -> c.meta().id).toList());
        assertEquals(4, problems.size(), problems.toString());
        // Problems follow file-name order. Fabric mods and addons get their own hints; a jar with
        // no known metadata gets a generic one.
        assertEquals("c.jar: Fabric-Mod – läuft nur in einer Fabric-Instanz, nicht mit dem Heldix Loader", problems.get(0));
        assertEquals("d.jar: Heldix-Addon – gehört in den Ordner heldix-addons, nicht nach mods", problems.get(1));
        assertEquals("e.jar: keine Heldix-Mod (heldix.mod.json fehlt)", problems.get(2));
        assertTrue(problems.get(3).startsWith("f.jar: nicht lesbar ("), problems.get(3));
    }

    @Test
    void refusesBadIdsDuplicatesAndWrongVersions() {
        // "a", "Groß", the reserved "minecraft" and a missing id (shown as "null") are all refused
        // with the same message.
        List<ModDiscovery.Candidate> kept = resolve(
                "{\"id\": \"a\"}", "{\"id\": \"Groß\"}", "{\"id\": \"minecraft\"}", "{}",
                "{\"id\": \"good\"}", "{\"id\": \"good\"}",
                "{\"id\": \"old\", \"minecraft\": \"1.21.x\"}",
                "{\"id\": \"future\", \"name\": \"Future\", \"loader\": \">=2\"}");

        assertEquals(List.of("good"), kept.stream().map(c -> c.meta().id).toList());
        // The second "good" is refused as a duplicate and names the first file. Version refusals
        // name the mod, not the jar: "old" by id, "Future" by its name.
        assertEquals(List.of(
                "0.jar: ungültige Mod-ID \"a\" (erlaubt: a-z, 0-9, _ und -)",
                "1.jar: ungültige Mod-ID \"Groß\" (erlaubt: a-z, 0-9, _ und -)",
                "2.jar: ungültige Mod-ID \"minecraft\" (erlaubt: a-z, 0-9, _ und -)",
                "3.jar: ungültige Mod-ID \"null\" (erlaubt: a-z, 0-9, _ und -)",
                "5.jar: Mod \"good\" ist doppelt installiert (auch 4.jar)",
                "old: gebaut für Minecraft 1.21.x, gestartet ist 26.3",
                "Future: braucht Heldix Loader >=2, installiert ist 1.0.0"), problems);
    }

    @Test
    void dropsModsWhoseDependenciesAreMissingAlsoThroughRefusedMods() {
        // Refusals cascade: bottom lacks "absent", so middle, then top, lose their dependency.
        // picky needs base 2 but finds 1.9 and is dropped, while base stays. "java",
        // "heldixloader" and "minecraft" are built-in ids; modern's "1.x" matches the loader
        // version "1.0.0".
        List<ModDiscovery.Candidate> kept = resolve(
                "{\"id\": \"top\", \"depends\": {\"middle\": \"*\"}}",
                "{\"id\": \"middle\", \"depends\": {\"bottom\": \"*\"}}",
                "{\"id\": \"bottom\", \"depends\": {\"absent\": \">=2\"}}",
                "{\"id\": \"picky\", \"depends\": {\"base\": \">=2\", \"java\": \">=21\", \"minecraft\": \"26.x\"}}",
                "{\"id\": \"base\", \"version\": \"1.9\"}",
                "{\"id\": \"modern\", \"depends\": {\"java\": \">=21\", \"heldixloader\": \"1.x\", \"minecraft\": \"26.x\"}}");

        assertEquals(List.of("base", "modern"), kept.stream().map(c -> c.meta().id).toList());
        // Direct faults are reported first, in list order (bottom, picky). The mods dropped
        // because of them follow in the order the cascade reaches them.
        assertEquals(List.of(
                "bottom: braucht die Mod \"absent\" >=2",
                "picky: braucht base >=2, vorhanden ist 1.9",
                "middle: braucht die Mod \"bottom\"",
                "top: braucht die Mod \"middle\""), problems);
    }

    @Test
    void ordersDependenciesFirstAndEndsCycles() {
        List<ModDiscovery.Candidate> kept = resolve(
                "{\"id\": \"app\", \"depends\": {\"lib\": \"*\", \"util\": \"*\"}}",
                "{\"id\": \"ping\", \"depends\": {\"pong\": \"*\"}}",
                "{\"id\": \"lib\", \"depends\": {\"util\": \"*\"}}",
                "{\"id\": \"pong\", \"depends\": {\"ping\": \"*\"}}",
                "{\"id\": \"util\"}");

        // Depth-first from input order: app pulls in lib, which pulls in util. ping visits pong,
        // whose dependency on ping is already in progress, so pong is placed first. The cycle ends
        // there without a problem.
        assertEquals(List.of("util", "lib", "app", "pong", "ping"), kept.stream().map(c -> c.meta().id).toList());
        assertEquals(List.of(), problems);
    }

    private List<ModDiscovery.Candidate> resolve(String... metadata) {
        List<ModDiscovery.Candidate> candidates = new ArrayList<>();
        for (String json : metadata) {
            // The path is only a name for messages and need not exist. Gson fills ModMetadata's
            // fields straight from the JSON.
            candidates.add(new ModDiscovery.Candidate(Path.of(candidates.size() + ".jar"),
                    new Gson().fromJson(json, ModMetadata.class)));
        }
        return ModDiscovery.resolve(candidates, "1.0.0", "26.3", problems::add);
    }
}
