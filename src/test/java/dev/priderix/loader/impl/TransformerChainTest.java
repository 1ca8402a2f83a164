/*
 * Exercises TransformerChain on real class files from the test class path. The first test uses the
 * built-in patches and a dump folder; the second puts a transformer that throws between two that
 * work. transform takes a loader, an internal name, two nulls and the class bytes, and returns new
 * bytes, or null when nothing targets the class. apply runs the same transformers on a ClassNode.
 * Both tests read LoaderCore.problems(), where the chain records each failure under the name it
 * was added with.
 */
package dev.priderix.loader.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.priderix.loader.api.transform.ClassTransformer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;

class TransformerChainTest {

    private static final ClassLoader LOADER = TransformerChainTest.class.getClassLoader();
    private static final String KEY = "net/minecraft/client/KeyMapping";

    @Test
    void patchesEveryGameClassWithTheBuiltinPatchesAndDumpsThem(@TempDir Path dump) throws Exception {
        TransformerChain chain = new TransformerChain(dump);
        BuiltinPatches builtin = new BuiltinPatches();
        chain.add(builtin, LoaderCore.ID);

        for (String target : builtin.targets()) {
            byte[] patched = chain.transform(LOADER, target, null, null, bytes(target));
            // ISO_8859_1 maps each byte to one character, so the bytes can be searched as text for
            // the internal name of LoaderHooks in the constant pool.
            assertTrue(new String(patched, StandardCharsets.ISO_8859_1).contains("dev/priderix/loader/impl/LoaderHooks"), target);
            assertTrue(Files.exists(dump.resolve(target + ".class")), target);
        }
        // Null here means the chain changed nothing for KeyMapping.
        assertNull(chain.transform(LOADER, KEY, null, null, bytes(KEY)));
        assertEquals(List.of(), LoaderCore.problems());
    }

    @Test
    void leavesAFailingTransformerOutAndKeepsTheOthers() throws Exception {
        List<String> warnings = new ArrayList<>();
        TransformerChain chain = new TransformerChain(null);
        chain.add(adding("before"), "Mod A");
        chain.add(new ClassTransformer() {
            @Override
            public Set<String> targets() {
                return Set.of(KEY);
            }

            @Override
            public void transform(String className, ClassNode clazz) {
                clazz.fields.add(new FieldNode(Opcodes.ACC_PUBLIC, "halfDone", "I", null, null));
                // The field added before the throw is missing from the result below, so a failing
                // transformer's partial work is dropped while the ones before and after it keep
                // theirs.
                throw new IllegalStateException("kaputt");
            }
        }, "Addon B", warnings::add);
        chain.add(adding("after"), "Mod C");

        ClassNode result = new ClassNode();
        new ClassReader(chain.transform(LOADER, KEY, null, null, bytes(KEY))).accept(result, 0);
        ClassNode embedded = new ClassNode();
        new ClassReader(bytes(KEY)).accept(embedded, 0);
        chain.apply(KEY, embedded);

        assertEquals(List.of("name", "before", "after"), result.fields.stream().map(f -> f.name).toList());
        assertTrue(embedded.fields.stream().map(f -> f.name).toList().containsAll(List.of("before", "after")));
        String reason = "net.minecraft.client.KeyMapping konnte nicht verändert werden – java.lang.IllegalStateException: kaputt";
        // One warning for each of the two paths, and problems() holds the same text prefixed with
        // the name the transformer was added under.
        assertEquals(List.of(reason, reason), warnings);
        assertEquals(List.of("Addon B: " + reason, "Addon B: " + reason), LoaderCore.problems());
    }

    private static ClassTransformer adding(String field) {
        return new ClassTransformer() {
            @Override
            public Set<String> targets() {
                return Set.of(KEY);
            }

            @Override
            public void transform(String className, ClassNode clazz) {
                clazz.fields.add(new FieldNode(Opcodes.ACC_PUBLIC, field, "I", null, null));
            }
        };
    }

    private static byte[] bytes(String internalName) throws Exception {
        try (InputStream in = LOADER.getResourceAsStream(internalName + ".class")) {
            return in.readAllBytes();
        }
    }
}
