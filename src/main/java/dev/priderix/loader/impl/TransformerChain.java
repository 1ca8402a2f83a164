/*
 * Lets registered ClassTransformer instances rewrite classes through the JVM's
 * ClassFileTransformer hook, and also on already parsed ClassNode objects. add files each
 * transformer under every class name it targets. transform and apply run them in registration
 * order, so each one sees the previous one's result. Failures are reported per transformer through
 * Entry.failed.
 */
package dev.priderix.loader.impl;

import dev.priderix.loader.api.transform.ClassTransformer;

import java.lang.instrument.ClassFileTransformer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;

/**
 * Verkettet alle Byte-Code-Transformer zu einem {@link ClassFileTransformer}.
 * Scheitert ein Transformer, wird er gemeldet und seine Änderung ausgelassen;
 * der Rest der Kette läuft weiter.
 */
final class TransformerChain implements ClassFileTransformer {

  /**
   * Reports a failure to the problem list, to the log and to the optional per-registration
   * consumer, using the dotted class name.
   */
  private record Entry(ClassTransformer transformer, String source, Consumer<String> onProblem) {
    void failed(String className, Throwable t) {
      String reason = className.replace('/', '.') + " konnte nicht verändert werden – " + t;
      LoaderCore.problem(source + ": " + reason);
      LoaderCore.LOG.error("Transformer von {} ist an {} gescheitert", source, className, t);
      if (onProblem != null) {
        onProblem.accept(reason);
      }
    }
  }

  /**
   * Keys are compared with the class name the JVM passes to transform, so targets must be in
   * slash-separated internal form.
   */
  private final Map<String, List<Entry>> byTarget = new ConcurrentHashMap<>();
  private final Path dumpDir;

  TransformerChain(Path dumpDir) {
    this.dumpDir = dumpDir;
  }

  void add(ClassTransformer transformer, String source) {
    add(transformer, source, null);
  }

  /**
   * Meldet gescheiterte Änderungen zusätzlich über {@code onProblem}.
   */
  void add(ClassTransformer transformer, String source, Consumer<String> onProblem) {
    for (String target : transformer.targets()) {
      byTarget.computeIfAbsent(target, k -> new ArrayList<>()).add(new Entry(transformer, source, onProblem));
    }
  }

  /** Klassen, für die Transformer registriert sind. */
  Set<String> targets() {
    return Set.copyOf(byTarget.keySet());
  }

  /** Wendet alle Transformer auf einen bereits geparsten Knoten an. */
  void apply(String className, ClassNode node) {
    // All transformers share one node without reparsing, so unlike in transform, a failing
    // transformer's partial changes stay in the node.
    List<Entry> entries = byTarget.get(className);
    if (entries == null) {
      return;
    }
    for (Entry entry : entries) {
      try {
        entry.transformer().transform(className, node);
      } catch (Throwable t) {
        entry.failed(className, t);
      }
    }
  }

  @Override
  public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                          ProtectionDomain domain, byte[] original) {
    if (className == null) {
      // Returning null tells the JVM to keep the class bytes unchanged.
      return null;
    }
    List<Entry> entries = byTarget.get(className);
    if (entries == null) {
      return null;
    }
    byte[] current = original;
    boolean changed = false;
    for (Entry entry : entries) {
      try {
        // Each transformer parses the bytes left by the previous one into a fresh node. If it
        // throws, current still holds the last good result and its partial changes are dropped.
        ClassNode node = new ClassNode();
        new ClassReader(current).accept(node, ClassReader.SKIP_FRAMES);
        entry.transformer().transform(className, node);
        ClassWriter writer = new HierarchyClassWriter(loader);
        node.accept(writer);
        current = writer.toByteArray();
        changed = true;
      } catch (Throwable t) {
        entry.failed(className, t);
      }
    }
    // Only classes that were changed are written, and only when a dump folder was given.
    if (changed && dumpDir != null) {
      dump(className, current);
    }
    // If every transformer failed, null keeps the JVM's original bytes.
    return changed ? current : null;
  }

  private void dump(String className, byte[] bytes) {
    try {
      // Slashes in the class name become subfolders, so "a/b/C" is written to dumpDir/a/b/C.class.
      Path file = dumpDir.resolve(className + ".class");
      Files.createDirectories(file.getParent());
      Files.write(file, bytes);
    } catch (Exception e) {
      LoaderCore.LOG.warn("Konnte {} nicht speichern", className, e);
    }
  }
}
