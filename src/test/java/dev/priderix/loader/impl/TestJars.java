/*
 * Writes jar files from text entries and from compiled classes read back from the class path, so
 * the tests can build mods and addons in a temporary folder.
 */
package dev.priderix.loader.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/** Builds mod and addon jars as a user would: text files and compiled classes. */
final class TestJars {

    private TestJars() {}

    /** Writes {@code file} with the texts (path to content) and the classes with their nested ones. */
    static Path jar(Path file, Map<String, String> texts, Class<?>... classes) throws IOException {
        // Creates missing parent folders, since a fresh temporary directory has none.
        Files.createDirectories(file.getParent());
        try (OutputStream stream = Files.newOutputStream(file); JarOutputStream out = new JarOutputStream(stream)) {
            for (Map.Entry<String, String> text : texts.entrySet()) {
                out.putNextEntry(new JarEntry(text.getKey()));
                out.write(text.getValue().getBytes(StandardCharsets.UTF_8));
            }
            for (Class<?> type : classes) {
                // getNestMembers also returns the host and every nested, inner or anonymous class,
                // so a class's helpers ship with it; a.b.C$D becomes the entry a/b/C$D.class.
                for (Class<?> member : type.getNestMembers()) {
                    String name = member.getName().replace('.', '/') + ".class";
                    out.putNextEntry(new JarEntry(name));
                    try (InputStream in = member.getClassLoader().getResourceAsStream(name)) {
                        in.transferTo(out);
                    }
                }
            }
        }
        return file;
    }
}
