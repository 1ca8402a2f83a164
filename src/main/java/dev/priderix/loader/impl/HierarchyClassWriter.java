package dev.priderix.loader.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

/**
 * A {@link ClassWriter} that computes stack-map frames using a given class loader.
 * Hierarchy lookups are answered from the class-file bytes, so no class is loaded.
 */
final class HierarchyClassWriter extends ClassWriter {
    private static final String OBJECT = "java/lang/Object";

    private record Info(String superName, String[] interfaces, boolean isInterface) {}

    /**
     * Static and keyed by name only, so it is shared across writers and loaders, and the first
     * loader to resolve a name wins. Misses are not cached and are retried.
     */
    private static final Map<String, Info> CACHE = new ConcurrentHashMap<>();

    private final ClassLoader loader;

    /**
     * @param loader class loader resolving the class hierarchy, or
     *               {@code null} for the JVM system loader
     */
    HierarchyClassWriter(ClassLoader loader) {
        super(COMPUTE_FRAMES);
        // The null fallback means info() never dereferences a null loader.
        this.loader = loader != null ? loader : ClassLoader.getSystemClassLoader();
    }

    /** @return the class loader used for hierarchy lookups, never {@code null}. */
    @Override
    protected ClassLoader getClassLoader() {
        return loader;
    }

    /**
     * @return the most specific common superclass (internal name), computed from the
     *         class-file bytes instead of loading the classes.
     */
    @Override
    protected String getCommonSuperClass(String a, String b) {
        if (a.equals(b)) {
            return a;
        }
        if (a.equals(OBJECT) || b.equals(OBJECT)) {
            return OBJECT;
        }
        Info ia = info(a);
        Info ib = info(b);
        // A class whose bytes cannot be found ends the search with Object.
        if (ia == null || ib == null) {
            return OBJECT;
        }
        if (isAssignable(a, b)) {
            return a;
        }
        if (isAssignable(b, a)) {
            return b;
        }
        // When an interface is involved and neither type is assignable to the other, the only
        // common type used is Object.
        if (ia.isInterface() || ib.isInterface()) {
            return OBJECT;
        }
        // Walks a's superclasses until one is a supertype of b. For example, ArrayList and
        // LinkedList give AbstractList.
        String current = a;
        while (true) {
            Info info = info(current);
            if (info == null || info.superName() == null) {
                return OBJECT;
            }
            current = info.superName();
            if (isAssignable(current, b)) {
                return current;
            }
        }
    }

    /**
     * True if type is target or reaches it through its superclass or interface chain.
     */
    private boolean isAssignable(String target, String type) {
        if (target.equals(type)) {
            return true;
        }
        Info info = info(type);
        if (info == null) {
            return false;
        }
        if (info.superName() != null && isAssignable(target, info.superName())) {
            return true;
        }
        for (String parent : info.interfaces()) {
            if (isAssignable(target, parent)) {
                return true;
            }
        }
        return false;
    }

    private Info info(String name) {
        Info cached = CACHE.get(name);
        if (cached != null) {
            return cached;
        }
        try (InputStream in = loader.getResourceAsStream(name + ".class")) {
            if (in == null) {
                return null;
            }
            ClassReader reader = new ClassReader(in);
            Info info = new Info(reader.getSuperName(), reader.getInterfaces(), (reader.getAccess() & Opcodes.ACC_INTERFACE) != 0);
            CACHE.put(name, info);
            return info;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
