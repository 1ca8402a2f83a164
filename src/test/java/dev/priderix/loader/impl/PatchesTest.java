/*
 * Reads the fixture class Target into an ASM tree and applies each Patches helper to its methods.
 * The changed class is then written, defined and run through reflection, checking return values
 * and the texts logged into LOG. record, twice and stop are what the injected code calls by SELF's
 * internal name and the given descriptors, so they must stay public and static. The second test
 * checks that each helper throws PatchException when the code it anchors to is absent.
 */
package dev.priderix.loader.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.objectweb.asm.Opcodes.POP;

import dev.priderix.loader.api.transform.Code;
import dev.priderix.loader.api.transform.PatchException;
import dev.priderix.loader.api.transform.Patches;
import dev.priderix.loader.fixture.Target;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodNode;

/** The patch helpers on a real class that is then loaded and run. */
public class PatchesTest {

    private static final String SELF = "dev/priderix/loader/impl/PatchesTest";
    private static final String TARGET = "dev/priderix/loader/fixture/Target";
    private static final String TEXT = "(Ljava/lang/String;)V";
    /**
     * Static so the injected calls to record can reach it. Only the first test runs patched code
     * that writes to it.
     */
    private static final List<String> LOG = new ArrayList<>();

    public static void record(String text) {
        LOG.add(text);
    }

    public static int twice(int value) {
        return value * 2;
    }

    public static boolean stop(String text) {
        return text.equals("stop");
    }

    @Test
    void injectsCodeThatRuns() throws Exception {
        ClassNode node = node();
        MethodNode pick = Patches.method(node, "pick", "(IJLjava/lang/String;)I");
        MethodNode act = Patches.method(node, "act", TEXT);
        // loadArg counts parameters, not local slots. Index 2 is the String even though the long
        // before it takes two slots, so "s" and "t" get logged.
        Patches.head(pick, Code.begin().loadArg(pick, 2).invokeStatic(SELF, "record", TEXT));
        // Returns the number of writes to field it wrapped. Each value passes through twice before
        // it is stored.
        assertEquals(2, Patches.beforeFieldWrite(pick, TARGET, "field", () -> Code.begin().invokeStatic(SELF, "twice", "(I)I")));
        Patches.afterFirstFieldWrite(pick, TARGET, "field", say("written"));
        // The single call to note in pick is replaced by a call to record with the same arguments.
        assertEquals(1, Patches.replaceCalls(pick, TARGET, "note", TEXT, i -> Code.begin().invokeStatic(SELF, "record", TEXT)));
        assertEquals(2, Patches.beforeReturns(pick, () -> say("return")));
        // Both return paths pass the int through twice; with the other patches, pick(3, 5L, "s")
        // returns 6.
        assertEquals(2, Patches.modifyReturnValue(pick, SELF, "twice", "(I)I"));
        // The head code must leave a boolean. When stop returns true, act returns at once, so
        // act("stop") logs nothing.
        Patches.cancelAtHead(act, Code.begin().loadArg(act, 0).invokeStatic(SELF, "stop", "(Ljava/lang/String;)Z"));
        assertEquals(1, Patches.afterCalls(act, TARGET, "note", TEXT, () -> say("noted")));
        // Loads field and pops it again, leaving the stack as it was, then logs "end".
        Patches.tail(act, Code.begin().loadThis().getField(TARGET, "field", "I").insn(POP).add(new LdcInsnNode("end"))
                .invokeStatic(SELF, "record", TEXT));

        Class<?> type = load(node);
        Object target = type.getConstructor().newInstance();
        Method run = type.getMethod("pick", int.class, long.class, String.class);
        assertEquals(6, run.invoke(target, 3, 5L, "s"));
        assertEquals(8, type.getField("field").get(target));
        assertEquals(4, run.invoke(target, -2, 0L, "t"));
        type.getMethod("act", String.class).invoke(target, "stop");
        type.getMethod("act", String.class).invoke(target, "go");
        // Each pick call logs its argument, "written" and "return". Only act("go") logs "noted"
        // and "end".
        assertEquals(List.of("s", "written", "s", "return", "t", "written", "t", "return", "noted", "end"), LOG);
    }

    @Test
    void throwsWhereTheTargetCodeIsMissing() throws Exception {
        ClassNode node = node();
        MethodNode pick = Patches.method(node, "pick", "(IJLjava/lang/String;)I");
        MethodNode note = Patches.method(node, "note", TEXT);

        assertEquals("Methode dev/priderix/loader/fixture/Target.gone()V nicht gefunden",
                assertThrows(PatchException.class, () -> Patches.method(node, "gone", "()V")).getMessage());
        // Each call points a helper at code that lacks its anchor. note calls no note and writes
        // no field, loadArg index 1 is past note's single parameter, and after clearing, note has
        // no return for tail or beforeReturns.
        assertThrows(PatchException.class, () -> Patches.cancelAtHead(pick, Code.begin()));
        assertThrows(PatchException.class, () -> Patches.afterCalls(note, TARGET, "note", TEXT, Code::begin));
        assertThrows(PatchException.class, () -> Patches.replaceCalls(note, TARGET, "note", TEXT, i -> Code.begin()));
        assertThrows(PatchException.class, () -> Patches.beforeFieldWrite(note, TARGET, "field", Code::begin));
        assertThrows(PatchException.class, () -> Patches.afterFirstFieldWrite(note, TARGET, "other", Code.begin()));
        assertThrows(PatchException.class, () -> Code.begin().loadArg(note, 1));
        note.instructions.clear();
        assertThrows(PatchException.class, () -> Patches.tail(note, Code.begin()));
        assertThrows(PatchException.class, () -> Patches.beforeReturns(note, Code::begin));
    }

    private static Code say(String text) {
        return Code.begin().add(new LdcInsnNode(text)).invokeStatic(SELF, "record", TEXT);
    }

    private static ClassNode node() throws Exception {
        ClassNode node = new ClassNode();
        try (InputStream in = Target.class.getResourceAsStream("Target.class")) {
            // Stack map frames are skipped on reading because the patches change the code they
            // describe.
            new ClassReader(in).accept(node, ClassReader.SKIP_FRAMES);
        }
        return node;
    }

    private static Class<?> load(ClassNode node) {
        ClassWriter writer = new HierarchyClassWriter(PatchesTest.class.getClassLoader());
        node.accept(writer);
        byte[] bytes = writer.toByteArray();
        // A fresh loader is needed because Target is already defined by the test loader.
        // Subclassing exposes the protected defineClass. With the test loader as parent, the
        // patched class's calls into PatchesTest resolve to the real LOG.
        return new ClassLoader(PatchesTest.class.getClassLoader()) {
            Class<?> define() {
                return defineClass(null, bytes, 0, bytes.length);
            }
        }.define();
    }
}
