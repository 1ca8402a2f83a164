package dev.priderix.loader.api.transform;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Verlässliche Bytecode-Mutations-Muster. Jede Methode sucht ihren Zielcode,
 * injiziert per {@link Code} und wirft {@link PatchException}, wenn der
 * Zielcode nicht gefunden wird.
 */
public final class Patches implements Opcodes {

    private Patches() {}

    // --- Auswahl ------------------------------------------------------------

    /** Gibt die Methode mit exaktem Namen und Deskriptor zurück, sonst {@link PatchException}. */
    public static MethodNode method(ClassNode owner, String name, String desc) {
        // Returns the first method matching both name and descriptor.
        for (MethodNode m : owner.methods) {
            if (m.name.equals(name) && m.desc.equals(desc)) {
                return m;
            }
        }
        throw new PatchException("Methode " + owner.name + "." + name + desc + " nicht gefunden");
    }

    // --- offene Injizierer --------------------------------------------------

    /** Fügt den Code am Methodenanfang ein. */
    public static void head(MethodNode method, Code code) {
        // Inserted before every existing node, including any leading labels, so it runs first on
        // every entry.
        method.instructions.insert(code.build());
    }

    /**
     * Fügt eine Vorab-Bedingung am Methodenanfang ein: Liefert {@code condition}
     * true, kehrt die Methode sofort zurück; sonst fährt sie fort. Nur für
     * void-Methoden, weil der Abbruch eine void-Rückgabe ist.
     */
    public static void cancelAtHead(MethodNode method, Code condition) {
        if (Type.getReturnType(method.desc) != Type.VOID_TYPE) {
            throw new PatchException(method.name + method.desc + ": cancelAtHead geht nur bei void-Methoden");
        }
        // The condition fragment must push exactly one int; zero means continue and anything else
        // returns.
        head(method, condition.ifTrue(Code.begin().returnVoid()));
    }

    /**
     * Fügt vor jeder Rückgabe ein neu erzeugtes Fragment ein und gibt die Anzahl
     * der gefundenen Stellen zurück.
     */
    public static int beforeReturns(MethodNode method, Supplier<Code> code) {
        // IRETURN through RETURN covers every return opcode, from IRETURN to the void RETURN.
        // ATHROW exits are not matched.
        List<AbstractInsnNode> returns = find(method, op -> op.getOpcode() >= IRETURN && op.getOpcode() <= RETURN);
        if (returns.isEmpty()) {
            throw new PatchException(method.name + method.desc + " hat kein return");
        }
        for (AbstractInsnNode ret : returns) {
            // A fresh fragment per site is needed because inserting a list moves its nodes; one
            // shared Code would end up only at the last site.
            method.instructions.insertBefore(ret, code.get().build());
        }
        return returns.size();
    }

    /** Fügt das Fragment vor der letzten Rückgabe-Instruktion ein. */
    public static void tail(MethodNode method, Code code) {
        List<AbstractInsnNode> returns = find(method, op -> op.getOpcode() >= IRETURN && op.getOpcode() <= RETURN);
        if (returns.isEmpty()) {
            throw new PatchException(method.name + method.desc + " hat kein return");
        }
        // This is last in instruction order, which is not necessarily the last one executed.
        method.instructions.insertBefore(returns.getLast(), code.build());
    }

    /**
     * Ersetzt den Rückgabewert: Vor jeder Rückgabe wird die statische Hook-Methode
     * aufgerufen, die den Rückgabewert vom Stack nimmt und den neuen Wert liefert.
     * Die Hook-Methode muss zum Ziel passen, z. B. ein {@code (Item) -> Item} für
     * ein {@code getItem()}-Ziel.
     */
    public static int modifyReturnValue(MethodNode method, String hookOwner, String hookName, String hookDesc) {
        // The hook must take the method's return type and return it, so the return value on the
        // stack is replaced in place.
        return beforeReturns(method, () -> Code.begin().invokeStatic(hookOwner, hookName, hookDesc));
    }

    /** Fügt {@code code} unmittelbar nach jedem passenden Methodenaufruf ein, gibt deren Anzahl zurück. */
    public static int afterCalls(MethodNode method, String owner, String name, String desc, Supplier<Code> code) {
        List<AbstractInsnNode> calls = find(method, isCall(owner, name, desc));
        if (calls.isEmpty()) {
            throw new PatchException(method.name + method.desc + " ruft " + owner + "." + name + desc + " nicht auf");
        }
        for (AbstractInsnNode call : calls) {
            // The call's return value, if any, is still on the stack when the fragment starts.
            method.instructions.insert(call, code.get().build());
        }
        return calls.size();
    }

    /**
     * Ersetzt passende Methodenaufrufe. Das Ersatz-Fragment findet Empfänger und
     * Argumente des Aufrufs auf dem Stack vor.
     *
     * <p>Der {@code IntFunction}-Index ist die 0-basierte Treffernummer. Liefert sie
     * {@code null}, bleibt dieser Aufruf unverändert, sodass ein Callsite gezielt
     * adressiert werden kann. Gibt die Anzahl ersetzter Aufrufe zurück.
     */
    public static int replaceCalls(
            MethodNode method, String owner, String name, String desc, IntFunction<Code> replacement) {
        List<AbstractInsnNode> calls = find(method, isCall(owner, name, desc));
        if (calls.isEmpty()) {
            throw new PatchException(method.name + method.desc + " ruft " + owner + "." + name + desc + " nicht auf");
        }
        int replaced = 0;
        for (int i = 0; i < calls.size(); i++) {
            // The index counts every match in instruction order, skipped ones included, so it
            // stays stable regardless of what earlier calls returned.
            Code code = replacement.apply(i);
            if (code == null) {
                continue; // unverändert lassen
            }
            // The fragment is inserted first and the call removed after, which keeps the position.
            // The fragment must leave the stack exactly as the call would.
            method.instructions.insertBefore(calls.get(i), code.build());
            method.instructions.remove(calls.get(i));
            replaced++;
        }
        return replaced;
    }

    /** Fügt {@code code} vor jedem passenden Feldschreibzugriff ein, gibt deren Anzahl zurück. */
    public static int beforeFieldWrite(MethodNode method, String owner, String name, Supplier<Code> code) {
        List<AbstractInsnNode> writes = find(method, isFieldWrite(owner, name));
        if (writes.isEmpty()) {
            throw new PatchException(method.name + method.desc + " schreibt " + owner + "." + name + " nicht");
        }
        for (AbstractInsnNode write : writes) {
            // The value being written is already on the stack here, above the receiver for
            // PUTFIELD.
            method.instructions.insertBefore(write, code.get().build());
        }
        return writes.size();
    }

    /** Fügt {@code code} unmittelbar nach dem ersten passenden Feldschreibzugriff ein. */
    public static void afterFirstFieldWrite(MethodNode method, String owner, String name, Code code) {
        List<AbstractInsnNode> writes = find(method, isFieldWrite(owner, name));
        if (writes.isEmpty()) {
            throw new PatchException(method.name + method.desc + " schreibt " + owner + "." + name + " nicht");
        }
        // First in instruction order, not necessarily the first write executed.
        method.instructions.insert(writes.getFirst(), code.build());
    }

    // --- Auswahlhilfen ------------------------------------------------------

    public static List<AbstractInsnNode> find(MethodNode method, Predicate<AbstractInsnNode> filter) {
        List<AbstractInsnNode> result = new ArrayList<>();
        // Matches are collected before any change, so nodes inserted later are never matched again
        // by the same call.
        for (AbstractInsnNode insn : method.instructions) {
            if (filter.test(insn)) {
                result.add(insn);
            }
        }
        return result;
    }

    public static Predicate<AbstractInsnNode> isCall(String owner, String name, String desc) {
        return insn -> insn instanceof MethodInsnNode call
                && call.owner.equals(owner)
                && call.name.equals(name)
                && call.desc.equals(desc);
    }

    public static Predicate<AbstractInsnNode> isFieldWrite(String owner, String name) {
        // Matches both static and instance writes, but only with the exact owner; writes through a
        // subclass owner are missed.
        return insn -> insn instanceof FieldInsnNode field
                && (field.getOpcode() == PUTFIELD || field.getOpcode() == PUTSTATIC)
                && field.owner.equals(owner)
                && field.name.equals(name);
    }
}
