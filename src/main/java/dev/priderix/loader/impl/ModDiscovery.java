/*
 * Reads heldix.mod.json from mod jars into Candidate records and turns the candidates into a
 * checked load order. discover scans a folder and read takes a given list of jars. resolve then
 * rejects bad ids, duplicates and version mismatches, repeatedly drops mods whose dependencies are
 * absent, and sorts the rest depth-first so that dependencies come first. Rejections go to the
 * problems consumer as messages rather than as exceptions, so callers get a possibly shorter list.
 */
package dev.priderix.loader.impl;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Liest die Mods eines Ordners, prüft sie gegen Minecraft, Loader und
 * Abhängigkeiten und liefert eine Lade-Reihenfolge, in der Abhängigkeiten vor
 * den Mods stehen, die sie brauchen. Mods mit fehlenden Abhängigkeiten werden
 * zusammen mit den Mods, die von ihnen abhängen, aussortiert, statt den Start
 * zu verhindern.
 */
final class ModDiscovery {

  static final String METADATA = "heldix.mod.json";

  /**
   * One lowercase letter plus 1 to 63 letters, digits, underscores or hyphens, so ids are 2 to 64
   * characters long: "a" fails and "my_mod" passes.
   */
  private static final Pattern ID = Pattern.compile("[a-z][a-z0-9_-]{1,63}");
  /**
   * missingDependency resolves these names before it looks up any mod, so a mod with such an id
   * could never be matched as a dependency.
   */
  private static final Set<String> RESERVED = Set.of("minecraft", "java", "heldixloader");
  private static final Gson GSON = new Gson();

  record Candidate(Path file, ModMetadata meta) {}

  private ModDiscovery() {}

  /**
   * A missing folder yields an empty list with no report, and a listing failure yields an empty
   * list with one report.
   */
  static List<Candidate> discover(Path dir, Consumer<String> problems) {
    List<Candidate> result = new ArrayList<>();
    if (!Files.isDirectory(dir)) {
      return result;
    }
    List<Path> jars;
    try (Stream<Path> files = Files.list(dir)) {
      // The extension test ignores case, so "Mod.JAR" counts. Sorting fixes the order, and with it
      // which copy of a duplicate id wins in resolve.
      jars = files.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
          .sorted()
          .toList();
    } catch (Exception e) {
      problems.accept("Ordner " + dir + " nicht lesbar: " + e.getMessage());
      return result;
    }
    for (Path jar : jars) {
      String file = jar.getFileName().toString();
      try (JarFile archive = new JarFile(jar.toFile())) {
        JarEntry entry = archive.getJarEntry(METADATA);
        if (entry == null) {
          // Keine Heldix-Mod: melden, was die Datei stattdessen ist.
          if (archive.getJarEntry("fabric.mod.json") != null) {
            problems.accept(file + ": Fabric-Mod – läuft nur in einer Fabric-Instanz, nicht mit dem Heldix Loader");
          } else if (archive.getJarEntry("heldix.addon.json") != null) {
            problems.accept(file + ": Heldix-Addon – gehört in den Ordner heldix-addons, nicht nach mods");
          } else {
            problems.accept(file + ": keine Heldix-Mod (heldix.mod.json fehlt)");
          }
          continue;
        }
        try (Reader reader = new InputStreamReader(archive.getInputStream(entry), StandardCharsets.UTF_8)) {
          ModMetadata meta = GSON.fromJson(reader, ModMetadata.class);
          // Gson gives null rather than an object for empty content. Throwing here sends that case
          // to the same unreadable report, so no candidate ever has null metadata.
          if (meta == null) {
            throw new IllegalStateException(METADATA + " ist leer");
          }
          result.add(new Candidate(jar, meta));
        }
      } catch (Exception e) {
        problems.accept(file + ": nicht lesbar (" + e.getMessage() + ")");
      }
    }
    return result;
  }

  /**
   * Liest die Mod-Metadaten einzelner JARs, ohne sie zu laden. Fehlende Dateien
   * und JARs ohne heldix.mod.json werden übersprungen.
   */
  static List<Candidate> read(List<Path> jars, Consumer<String> problems) {
    List<Candidate> result = new ArrayList<>();
    for (Path jar : jars) {
      // Unlike discover, absent paths and jars without metadata are skipped without a report.
      if (!Files.isRegularFile(jar)) {
        continue;
      }
      try (JarFile archive = new JarFile(jar.toFile())) {
        JarEntry entry = archive.getJarEntry(METADATA);
        if (entry == null) {
          continue;
        }
        try (Reader reader = new InputStreamReader(archive.getInputStream(entry), StandardCharsets.UTF_8)) {
          ModMetadata meta = GSON.fromJson(reader, ModMetadata.class);
          if (meta == null) {
            throw new IllegalStateException(METADATA + " ist leer");
          }
          result.add(new Candidate(jar, meta));
        }
      } catch (Exception e) {
        problems.accept(jar.getFileName() + ": nicht lesbar (" + e.getMessage() + ")");
      }
    }
    return result;
  }

  static List<Candidate> resolve(List<Candidate> candidates, String loaderVersion,
                                 String minecraftVersion, Consumer<String> problems) {
    Map<String, Candidate> byId = new LinkedHashMap<>();
    for (Candidate candidate : candidates) {
      ModMetadata meta = candidate.meta();
      String file = candidate.file().getFileName().toString();
      // A failed check skips the remaining ones, so each rejected mod gets exactly one message.
      if (meta.id == null || !ID.matcher(meta.id).matches() || RESERVED.contains(meta.id)) {
        problems.accept(file + ": ungültige Mod-ID \"" + meta.id + "\" (erlaubt: a-z, 0-9, _ und -)");
        continue;
      }
      // The first accepted copy wins. A copy rejected below for its Minecraft or loader range
      // never enters byId, so a later copy of that id is checked on its own.
      Candidate existing = byId.get(meta.id);
      if (existing != null) {
        problems.accept(file + ": Mod \"" + meta.id + "\" ist doppelt installiert (auch "
            + existing.file().getFileName() + ")");
        continue;
      }
      // A missing range matches any version, because Versions.matches accepts a null or blank
      // range.
      if (!Versions.matches(minecraftVersion, meta.minecraft)) {
        problems.accept(meta.displayName() + ": gebaut für Minecraft " + meta.minecraft
            + ", gestartet ist " + minecraftVersion);
        continue;
      }
      if (!Versions.matches(loaderVersion, meta.loader)) {
        problems.accept(meta.displayName() + ": braucht Heldix Loader " + meta.loader
            + ", installiert ist " + loaderVersion);
        continue;
      }
      byId.put(meta.id, candidate);
    }

    // Mods mit fehlenden Abhängigkeiten entfernen, bis keine mehr wegfällt.
    // Fällt eine Mod weg, kann sie dadurch einer anderen fehlen.
    boolean changed = true;
    // Example: A needs B, and B needs the absent C. Pass one keeps A, since B is still there, and
    // removes B. Pass two removes A, and pass three changes nothing.
    while (changed) {
      changed = false;
      for (Iterator<Candidate> it = byId.values().iterator(); it.hasNext(); ) {
        Candidate candidate = it.next();
        String missing = missingDependency(candidate.meta(), byId, loaderVersion, minecraftVersion);
        if (missing != null) {
          problems.accept(candidate.meta().displayName() + ": " + missing);
          it.remove();
          changed = true;
        }
      }
    }

    // Abhängigkeiten zuerst einordnen. Bei Schleifen endet die Suche an der
    // bereits besuchten Mod.
    List<Candidate> ordered = new ArrayList<>();
    Set<String> visited = new HashSet<>();
    for (Candidate candidate : byId.values()) {
      visit(candidate, byId, visited, ordered);
    }
    return ordered;
  }

  /**
   * Reports the first unmet dependency in declaration order, or returns null. The reserved keys
   * are compared against the running Minecraft, the loader and the Java feature release such as
   * "21". Any other key must name a mod still in mods, so mods removed earlier count as absent.
   */
  private static String missingDependency(ModMetadata meta, Map<String, Candidate> mods,
                                          String loaderVersion, String minecraftVersion) {
    for (Map.Entry<String, String> dependency : meta.depends().entrySet()) {
      String id = dependency.getKey();
      String range = dependency.getValue();
      String installed = switch (id) {
        case "minecraft" -> minecraftVersion;
        case "heldixloader" -> loaderVersion;
        case "java" -> String.valueOf(Runtime.version().feature());
        default -> mods.containsKey(id) ? mods.get(id).meta().version : null;
      };
      if (installed == null) {
        return "braucht die Mod \"" + id + "\"" + (range == null || range.equals("*") ? "" : " " + range);
      }
      if (!Versions.matches(installed, range)) {
        return "braucht " + id + " " + range + ", vorhanden ist " + installed;
      }
    }
    return null;
  }

  private static void visit(Candidate candidate, Map<String, Candidate> mods,
                            Set<String> visited, List<Candidate> ordered) {
    // Marking before recursing stops cycles. If A and B need each other, visiting A marks it and
    // appends B, whose walk ends at A, and then appends A.
    if (!visited.add(candidate.meta().id)) {
      return;
    }
    for (String dependency : candidate.meta().depends().keySet()) {
      Candidate other = mods.get(dependency);
      if (other != null) {
        visit(other, mods, visited, ordered);
      }
    }
    // Appending after the dependencies puts each mod behind everything it needs that is still
    // present.
    ordered.add(candidate);
  }
}
