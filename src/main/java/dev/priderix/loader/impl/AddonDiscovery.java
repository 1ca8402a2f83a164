package dev.priderix.loader.impl;

import dev.priderix.loader.api.AddonManifest;
import dev.priderix.loader.api.LoaderAddon;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Reads the {@code heldix-addons} folder.
 *
 * <p>Files that cannot be moved or deleted get another try on the next start.
 */
final class AddonDiscovery {

    static final String DIR = "heldix-addons";
    /** Suffix of a switched-off addon jar. */
    static final String DISABLED = ".disabled";
    /** Suffix of a parked update, swapped in by {@link #applyPending}. */
    static final String REPLACEMENT = ".neu";
    /** List of addon file names whose jar is deleted on the next start. */
    static final String PENDING_REMOVAL = ".entfernen";
    /** List of addon file names to switch off on the next start. */
    static final String PENDING_DISABLE = ".ausschalten";

    private AddonDiscovery() {}

    /** Applies in-place updates and removals that postponed themselves. */
    static void applyPending(Path dir) {
        if (!Files.isDirectory(dir)) return;

        try (Stream<Path> files = Files.list(dir)) {
            // Collected into a list before moving, so the directory is not changed while its
            // stream is being read.
            for (Path file : files
                    .filter(p -> p.getFileName().toString().endsWith(".jar" + REPLACEMENT))
                    .toList()) {
                String name = file.getFileName().toString();
                try {
                    // foo.jar.neu becomes foo.jar, overwriting the old jar.
                    Files.move(file,
                            dir.resolve(name.substring(0, name.length() - REPLACEMENT.length())),
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    // Not swapped in this turn, retried on the next start.
                    LoaderCore.LOG.warn("Heldix-Addons: {} nicht eingesetzt", name, e);
                }
            }
        } catch (IOException e) {
            LoaderCore.LOG.warn("Heldix-Addons: Ordner {} nicht lesbar", dir, e);
        }

        // Entries that could not be removed stay on the list and get another try.
        Set<String> left = new LinkedHashSet<>();
        for (String name : readList(dir, PENDING_REMOVAL)) {
            try {
                Files.deleteIfExists(dir.resolve(name));
            } catch (IOException e) {
                left.add(name);
            }
        }
        writeList(dir, PENDING_REMOVAL, left);

        // Discovery only sees *.jar, so a renamed *.jar.disabled jar is inert.
        left.clear();
        for (String name : readList(dir, PENDING_DISABLE)) {
            // Names already ending in .disabled are dropped without action.
            if (name.endsWith(DISABLED)) continue;
            Path file = dir.resolve(name);
            try {
                if (Files.exists(file)) {
                    // foo.jar becomes foo.jar.disabled; a name whose file is already gone is
                    // dropped from the list.
                    Files.move(file, dir.resolve(name + DISABLED),
                            StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                // Not switched off this turn, retried on the next start.
                left.add(name);
            }
        }
        writeList(dir, PENDING_DISABLE, left);
    }

    /** Newest version per addon id from {@code heldix-addons}, broken jars ignored. */
    static List<LoaderAddon> discover(Path dir) {
        List<LoaderAddon> result = new ArrayList<>();
        if (!Files.isDirectory(dir)) return result;

        List<Path> jars;
        try (Stream<Path> files = Files.list(dir)) {
            // Matches only names ending in .jar, so parked .jar.neu and switched-off .jar.disabled
            // files are never discovered.
            jars = files.filter(p -> p.getFileName().toString().endsWith(".jar"))
                    .sorted() // deterministic order
                    .toList();
        } catch (IOException e) {
            LoaderCore.problem("Ordner " + dir + " nicht lesbar: " + e.getMessage());
            return result;
        }

        // Keep the single newest version per id — an id that is present twice must not activate
        // twice. Jars whose manifest cannot be read are skipped quietly.
        Map<String, LoaderAddon> newest = new LinkedHashMap<>();
        for (Path jar : jars) {
            AddonManifest manifest;
            try {
                manifest = AddonManifest.read(jar);
            } catch (Exception e) {
                continue;
            }
            if (manifest.id() == null) continue;

            LoaderAddon other = newest.get(manifest.id());
            // On equal versions the earlier jar in sorted path order wins, since only a strictly
            // greater version replaces it.
            if (other != null && compare(manifest.version(), other.version()) <= 0) continue;
            newest.put(manifest.id(), new LoaderAddon(jar, manifest));
        }

        // Only addons that touch the game are returned.
        for (LoaderAddon addon : newest.values()) {
            // Filtered after picking the newest per id: if the newest jar lacks minecraftAccess,
            // no older version of that id is returned instead.
            if (addon.manifest().minecraftAccess()) result.add(addon);
        }
        return result;
    }

    /** Compares dotted versions numerically piece by piece; {@code "-"} and {@code "+"} also split. */
    static int compare(String a, String b) {
        if (a == null) a = "";
        if (b == null) b = "";
        // Example: 1.10.0 vs 1.9 splits into 1,10,0 and 1,9; 10 > 9, so the result is positive.
        // Missing pieces count as 0, so 1.2 equals 1.2.0.
        String[] x = a.split("[.+-]");
        String[] y = b.split("[.+-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(number(x, i), number(y, i));
            if (diff != 0) return diff;
        }
        return 0;
    }

    private static int number(String[] parts, int index) {
        if (index >= parts.length) return 0;
        try {
            // Keeps only the leading digits: 3rc1 gives 3, while rc1 or a number too large for int
            // gives 0. A null version compares as all zeros.
            return Integer.parseInt(parts[index].replaceAll("\\D.*", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Reads a pending-list file — a missing file is an empty list. */
    static Set<String> readList(Path dir, String file) {
        Set<String> names = new LinkedHashSet<>();
        try {
            // A missing file throws an IOException and yields an empty set.
            for (String line : Files.readAllLines(dir.resolve(file), StandardCharsets.UTF_8)) {
                String name = line.strip();
                // Only plain *.jar file names are accepted — nothing that could ever leave the
                // addons folder, even if the file were corrupted.
                if (name.isEmpty() || name.contains("/") || name.contains("\\")
                        || name.contains("..") || !name.matches(".+\\.jar(\\.disabled)?")) {
                    continue;
                }
                // Duplicate lines collapse in the set; first-seen order is kept.
                names.add(name);
            }
        } catch (IOException e) {
            // No list — the normal case.
        }
        return names;
    }

    /** Writes a pending-list file — or removes it once it is empty. */
    static void writeList(Path dir, String file, Set<String> names) {
        try {
            if (names.isEmpty()) {
                Files.deleteIfExists(dir.resolve(file));
            } else {
                Files.writeString(dir.resolve(file), String.join("\n", names) + "\n",
                        StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // A failed write is only logged; the old list stays, and a rerun finds deleted or
            // renamed files gone and skips them.
            LoaderCore.LOG.warn("Heldix-Addons: {} nicht schreibbar", file, e);
        }
    }
}
