/*
 * Immutable record of one loaded mod's id, name, version, description, authors and file path.
 */
package dev.priderix.loader.api;

import java.nio.file.Path;
import java.util.List;

/**
 * A loaded mod.
 */
public record ModInfo(String id, String name, String version, String description, List<String> authors,
                      Path file) {

    public ModInfo {
        // List.copyOf fixes the authors list, and throws on a null list or null entry.
        authors = List.copyOf(authors);
    }
}
