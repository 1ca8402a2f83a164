/*
 * Tests AddonManifest. read takes heldix.addon.json out of a jar and throws IOException when it is
 * missing. parse collects every fault as a German message instead of throwing. minecraftProblem,
 * loaderProblem and platformProblem each return a German reason why the addon cannot run in the
 * given setting, or null when it can. The static helpers behind these texts are checked on their
 * own too.
 */
package dev.priderix.loader.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.priderix.loader.api.AddonManifest;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AddonManifestTest {

    @Test
    void readsAndJudgesAManifest(@TempDir Path dir) throws Exception {
        // Authors are trimmed and deduplicated, so "Ann" and " Ann " give one entry. The
        // entrypoint " a.B " is trimmed to "a.B".
        AddonManifest manifest = AddonManifest.read(TestJars.jar(dir.resolve("a.jar"), Map.of("heldix.addon.json",
                "{\"id\": \"zoom\", \"version\": \"2.1\", \"authors\": [\"Ann\", \" Ann \"], \"clientEntrypoint\": \" a.B \","
                        + " \"minecraft\": [\"26.1\", \"26.2\"], \"loader\": \">=1.2\", \"loaders\": [\"heldix\"]}")));

        assertEquals(List.of(), manifest.problems());
        assertEquals(List.of("Ann"), manifest.authors());
        assertEquals("a.B", manifest.clientEntrypoint());
        assertEquals(AddonManifest.ACCESS_MINECRAFT, manifest.access());
        assertEquals("Nur für Minecraft 26.1 und 26.2", manifest.minecraftProblem("26.3"));
        assertNull(manifest.minecraftProblem("26.2"));
        assertEquals("Braucht Heldix Loader 1.2 oder neuer", manifest.loaderProblem("1.0"));
        assertNull(manifest.loaderProblem("1.2"));
        assertEquals("Läuft nur in Heldix-Instanzen", manifest.platformProblem("fabric"));
        assertNull(manifest.platformProblem("heldix"));
        assertThrows(IOException.class, () -> AddonManifest.read(TestJars.jar(dir.resolve("b.jar"), Map.of())));
    }

    @Test
    void collectsProblemsInsteadOfThrowing() {
        assertEquals(List.of("heldix.addon.json ist leer oder kein JSON-Objekt"), AddonManifest.parse("").problems());
        // Only the first 40 characters are fixed; the rest carries the JSON parser's own message.
        assertEquals("heldix.addon.json ist kein gültiges JSON", AddonManifest.parse("{").problems().getFirst().substring(0, 40));
        // Type faults come first, in field order. "transformers" gets one message for the blank "
        // " and one for 3, so blank strings do not count as text. Content checks follow, such as
        // the class name "a-b.C". The missing-"minecraft" rule comes last: the number 26 is
        // rejected and then treated as absent.
        assertEquals(List.of(
                "„id“ muss ein Text sein",
                "„api“ muss eine Zahl sein (die Stufe der Heldix-API, z. B. 4)",
                "„transformers“ darf nur Texte enthalten",
                "„transformers“ darf nur Texte enthalten",
                "„minecraft“ muss eine Liste sein, z. B. [\"…\"]",
                "„loaders“ darf nur „heldix“ und „fabric“ enthalten",
                "„transformers“ ist kein gültiger Klassenname: „a-b.C“",
                "„minecraft“ fehlt – ein Addon mit „clientEntrypoint“ oder „transformers“ muss angeben, für welche"
                        + " Minecraft-Versionen es gebaut ist (z. B. \"minecraft\": [\"26.3\"])"),
                AddonManifest.parse("{\"id\": 5, \"api\": \"4\", \"transformers\": [\"a-b.C\", \" \", 3],"
                        + " \"minecraft\": 26, \"loaders\": [\"forge\"]}").problems());
        // A single string is accepted for "minecraft", so the only fault left is the missing entry
        // point.
        assertEquals(List.of("Kein Einstiegspunkt: „entrypoint“ (Heldix-API), „clientEntrypoint“ oder „transformers“ fehlt"),
                AddonManifest.parse("{\"id\": \"x\", \"minecraft\": \"26.3\"}").problems());
        // " fabric" is trimmed before the duplicate check.
        assertEquals(List.of("„loaders“ enthält „fabric“ doppelt"),
                AddonManifest.parse("{\"entrypoint\": \"a.B\", \"loaders\": [\"fabric\", \" fabric\"]}").problems());
        assertEquals(List.of("„loaders“ darf nicht leer sein (weglassen = überall, wo es geht)"),
                AddonManifest.parse("{\"entrypoint\": \"a.B\", \"loaders\": []}").problems());

        // An id with an upper-case letter is not a parse problem. validId reports it separately,
        // so the caller decides what to do.
        AddonManifest api = AddonManifest.parse("{\"id\": \"Bad\", \"entrypoint\": \"a.B\", \"api\": 4}");
        assertEquals(List.of(), api.problems());
        assertFalse(api.validId());
        assertEquals(AddonManifest.ACCESS_API, api.access());
    }

    @Test
    void explainsWhyAnAddonDoesNotRunHere() {
        // versionList joins with commas and a final "und", giving an empty string for an empty
        // list.
        assertEquals("", AddonManifest.versionList(List.of()));
        assertEquals("5", AddonManifest.versionList(List.of("5")));
        assertEquals("5, 6 und 7", AddonManifest.versionList(List.of("5", "6", "7")));
        assertNull(AddonManifest.loaderProblem(" ", "1.0"));
        assertNull(AddonManifest.loaderProblem(">=2", null));
        assertEquals("Braucht Heldix Loader >= 2", AddonManifest.loaderProblem(">= 2", "1.0"));
        assertEquals("Braucht Heldix Loader >=2 || 1.5", AddonManifest.loaderProblem(">=2 || 1.5", "1.0"));
        assertEquals("Läuft nur in Fabric-Instanzen", AddonManifest.platformProblem(List.of("fabric"), "heldix"));
        // Platforms without a known German phrase are listed by name.
        assertEquals("Läuft hier nicht (nur quilt)", AddonManifest.platformProblem(List.of("quilt"), "heldix"));
        // Without a known platform there is nothing to judge against, so no problem is reported.
        assertNull(AddonManifest.platformProblem(List.of("fabric"), null));
    }
}
