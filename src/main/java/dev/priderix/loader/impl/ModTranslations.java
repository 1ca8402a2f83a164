/*
 * Collects translation strings per language code from the lang files in mod jars and exposes one
 * merged map for lookups. load adds a jar's entries and resets the active map to en_us. select
 * rebuilds it from en_us plus the chosen languages. get reads it without locking, because active
 * is volatile and is always replaced by a finished map.
 */
package dev.priderix.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sammelt die Übersetzungen aus den Sprachdateien der Mods. Fehlende Einträge
 * fallen auf English (US) zurück.
 */
final class ModTranslations {

  /**
   * Group 1 is the language code, so "assets/mymod/lang/de_de.json" gives "de_de". Uppercase or
   * nested names don't match.
   */
  private static final Pattern LANG_FILE = Pattern.compile("assets/[^/]+/lang/([a-z0-9_]+)\\.json");

  /**
   * Accessed only inside the synchronized methods; get never reads it.
   */
  private static final Map<String, Map<String, String>> BY_LANGUAGE = new HashMap<>();
  private static volatile Map<String, String> active = Map.of();

  private ModTranslations() {}

  /** Liest alle Sprachdateien eines Mods in den Sammelspeicher ein. */
  static synchronized void load(Path jar) {
    try (JarFile archive = new JarFile(jar.toFile())) {
      Enumeration<JarEntry> entries = archive.entries();
      while (entries.hasMoreElements()) {
        JarEntry entry = entries.nextElement();
        Matcher matcher = LANG_FILE.matcher(entry.getName());
        if (!matcher.matches()) {
          continue;
        }
        try (InputStreamReader reader = new InputStreamReader(archive.getInputStream(entry), StandardCharsets.UTF_8)) {
          JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
          // Entries for the same language from several jars share one map, so a later jar
          // overwrites equal keys.
          Map<String, String> target = BY_LANGUAGE.computeIfAbsent(matcher.group(1), k -> new HashMap<>());
          for (Map.Entry<String, JsonElement> value : json.entrySet()) {
            // Objects, arrays and JSON null are skipped, while numbers and booleans are stored as
            // strings.
            if (value.getValue().isJsonPrimitive()) {
              target.put(value.getKey(), value.getValue().getAsString());
            }
          }
        } catch (Exception e) {
          LoaderCore.LOG.warn("Sprachdatei {} in {} nicht lesbar", entry.getName(), jar.getFileName(), e);
        }
      }
    } catch (Exception e) {
      LoaderCore.LOG.warn("Übersetzungen aus {} nicht lesbar", jar.getFileName(), e);
    }
    // After every load only en_us is active, so a language chosen earlier through select must be
    // selected again.
    select(List.of("en_us"));
  }

  /** Legt en_us und die gewünschten Sprachen übereinander; spätere überschreiben frühere. */
  static synchronized void select(List<String> languages) {
    Map<String, String> merged = new HashMap<>(BY_LANGUAGE.getOrDefault("en_us", Map.of()));
    for (String language : languages) {
      // Later languages win: for ["de_de", "de_at"], a key present in both takes de_at's text.
      merged.putAll(BY_LANGUAGE.getOrDefault(language, Map.of()));
    }
    active = merged;
  }

  /** Übersetzung des Schlüssels in der aktiven Sprache, sonst {@code null}. */
  static String get(String key) {
    return active.get(key);
  }
}
