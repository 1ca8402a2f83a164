package dev.priderix.loader.api.transform;

import java.util.Set;

import org.objectweb.asm.tree.ClassNode;

/**
 * Verändert Methoden bestimmter Klassen. Implementierungen nennen die internen
 * Namen der Ziel-Klassen und verändern deren Methoden-Rümpfe über die
 * {@link Patches}-Hilfsmethoden.
 */
public interface ClassTransformer {

    /** Interne Namen der Ziel-Klassen (mit Schrägstrichen, z. B. {@code net/minecraft/client/Minecraft}). */
    Set<String> targets();

    /**
     * Verändert den Code der entsprechenden Klasse über {@link Patches}.
     * Darf {@link PatchException} werfen, wenn der Code nicht mehr der erwarteten
     * Form entspricht.
     */
    void transform(String className, ClassNode clazz);
}
