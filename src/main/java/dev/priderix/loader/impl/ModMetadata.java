package dev.priderix.loader.impl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Inhalt einer {@code heldix.mod.json}.
 */
final class ModMetadata {

  /** Kleingeschriebene Kennung, auf die sich Abhängigkeiten beziehen. */
  String id;
  String name;
  /**
   * A key given as JSON null replaces these defaults with null, which is why the accessors below
   * check for null.
   */
  String version = "0.0.0";
  String description = "";
  List<String> authors = List.of();

  /** Versionsbereich, z.B. "1.21.11" oder ">=1.21 <1.22". */
  String minecraft;
  /** Versionsbereich des Heldix Loaders. */
  String loader;

  /** Einstiegspunkte je Seite; genutzt wird nur "client". */
  Map<String, List<String>> entrypoints = new LinkedHashMap<>();

  /** Byte-Code-Transformer der Mod. */
  List<String> transformers = List.of();

  /** Harte Abhängigkeiten: Mod-ID → Versionsbereich ("minecraft", "java" etc. zählen mit). */
  Map<String, String> depends = new LinkedHashMap<>();

  String displayName() {
    // Falls back to the ID, which is itself null when the metadata has none.
    return name == null || name.isBlank() ? id : name;
  }

  List<String> clientEntrypoints() {
    if (entrypoints == null) {
      return List.of();
    }
    List<String> client = entrypoints.get("client");
    return client != null ? client : List.of();
  }

  List<String> transformers() {
    return transformers != null ? transformers : List.of();
  }

  Map<String, String> depends() {
    return depends != null ? depends : Map.of();
  }
}
