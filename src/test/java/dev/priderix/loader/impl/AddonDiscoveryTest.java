/*
 * Tests AddonDiscovery against a temporary heldix-addons folder. applyPending must carry out
 * parked updates (a ".neu" file beside a jar), removals listed in ".entfernen" and switch-offs
 * listed in ".ausschalten", then delete both list files. discover must keep one addon per id, the
 * one with the newest version, skipping disabled jars, jars without a manifest and addons with
 * only a Heldix-API entrypoint.
 */
package dev.priderix.loader.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.priderix.loader.api.LoaderAddon;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AddonDiscoveryTest {

    @TempDir
    Path temp;
    Path dir;

    @BeforeEach
    void folder() throws Exception {
        dir = Files.createDirectories(temp.resolve("heldix-addons"));
    }

    @Test
    void appliesParkedUpdatesRemovalsAndSwitchOffs() throws Exception {
        // The parked "update.jar.neu" must replace the existing "update.jar" and then disappear.
        Files.writeString(dir.resolve("update.jar"), "alt");
        Files.writeString(dir.resolve("update.jar.neu"), "neu");
        Files.writeString(dir.resolve("gone.jar"), "");
        Files.writeString(dir.resolve("off.jar"), "");
        Path outside = Files.writeString(temp.resolve("outside.jar"), "");
        // "../outside.jar" points out of the folder and must survive. "notes.txt" names no file
        // there, and that must not stop the other removals.
        Files.writeString(dir.resolve(".entfernen"), "gone.jar\n../outside.jar\nnotes.txt\n");
        // "missing.jar" does not exist, and the switch-off of "off.jar" must still happen: it gets
        // the ".disabled" suffix.
        Files.writeString(dir.resolve(".ausschalten"), "off.jar\nmissing.jar\n");

        AddonDiscovery.applyPending(dir);

        assertEquals("neu", Files.readString(dir.resolve("update.jar")));
        assertFalse(Files.exists(dir.resolve("update.jar.neu")));
        assertFalse(Files.exists(dir.resolve("gone.jar")));
        assertTrue(Files.exists(outside));
        assertTrue(Files.exists(dir.resolve("off.jar.disabled")));
        assertFalse(Files.exists(dir.resolve("off.jar")));
        assertFalse(Files.exists(dir.resolve(".entfernen")));
        assertFalse(Files.exists(dir.resolve(".ausschalten")));
    }

    @Test
    void keepsTheNewestVersionPerIdOfAddonsThatTouchTheGame() throws Exception {
        addon("zoom-a.jar", "zoom", "1.9");
        // "1.10" must beat "1.9", so versions are compared segment by segment as numbers, not as
        // text.
        addon("zoom-b.jar", "zoom", "1.10");
        // "1.10.0" counts as equal to "1.10". The expected result keeps zoom-b, so on a tie the
        // earlier file name wins; same-a over same-b ("2" vs "2.0") shows the same rule.
        addon("zoom-c.jar", "zoom", "1.10.0");
        addon("same-a.jar", "same", "2");
        addon("same-b.jar", "same", "2.0");
        // Only an API "entrypoint" and no game hooks, so this addon is left out of the result.
        TestJars.jar(dir.resolve("api.jar"), Map.of("heldix.addon.json", "{\"id\": \"api\", \"entrypoint\": \"a.B\"}"));
        TestJars.jar(dir.resolve("broken.jar"), Map.of());
        // Version 9 would win for "zoom", but a ".disabled" jar must not be considered at all.
        TestJars.jar(dir.resolve("zoom-d.jar.disabled"), Map.of("heldix.addon.json",
                "{\"id\": \"zoom\", \"version\": \"9\", \"clientEntrypoint\": \"a.B\"}"));

        List<LoaderAddon> addons = AddonDiscovery.discover(dir);

        // The list comes out in file-name order, and broken.jar (no manifest) is silently absent.
        assertEquals(List.of("same-a.jar", "zoom-b.jar"),
                addons.stream().map(a -> a.file().getFileName().toString()).toList());
    }

    private void addon(String file, String id, String version) throws Exception {
        TestJars.jar(dir.resolve(file), Map.of("heldix.addon.json", "{\"id\": \"" + id + "\", \"version\": \""
                + version + "\", \"clientEntrypoint\": \"a.B\"}"));
    }
}
