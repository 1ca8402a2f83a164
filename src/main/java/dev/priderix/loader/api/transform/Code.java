package dev.priderix.loader.api.transform;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Kleiner Fluent-Builder für Bytecode-Fragmente, die über
 * {@link Patches#head(MethodNode, Code)}, {@link Patches#tail(MethodNode, Code)},
 * {@link Patches#beforeReturns(MethodNode, java.util.function.Supplier)},
 * {@link Patches#afterCalls} und {@link Patches#replaceCalls} in eine Methode
 * eingeknüpft werden ({@linkplain #build() erzeugt} eine {@link InsnList}).
 *
 * <h2>Stack-Disziplin</h2>
 * Die Builder stellen <em>nicht</em> sicher, dass das Fragment den Operand-Stack
 * ausbalanciert. Ein Fragment muss den oberen Stack-Eintrag erzeugen, die Methode
 * mit eigener Wertreturn beenden oder ihn vollständig konsumieren ({@code pop}).
 */
public final class Code implements Opcodes {

    private final InsnList insns = new InsnList();

    private Code() {}

    public static Code begin() {
        return new Code();
    }

    /** Lädt die Instanz ({@code this}) auf den Stack. */
    public Code loadThis() {
        // Slot 0 holds this only in instance methods; in a static method it is the first
        // parameter.
        return add(new VarInsnNode(ALOAD, 0));
    }

    /**
     * Lädt einen Methoden-Parameter auf den Stack. Berücksichtigt die int/long-Breite
     * auf dem JVM-lokalen Slot. Der Opcode wird aus dem Parametertyp abgeleitet, daher
     * ist keine typabhängige {@code *load}-Hilfsmethode nötig. Ein long/double belegt
     * zwei Slots.
     */
    public Code loadArg(MethodNode method, int index) {
        Type[] args = Type.getArgumentTypes(method.desc);
        if (index < 0 || index >= args.length) {
            throw new PatchException(method.name + method.desc + " hat keinen Parameter " + index);
        }
        // Example for an instance method with descriptor (JJI)V: index 2 gives slot 1 + 2 + 2 = 5.
        int slot = (method.access & ACC_STATIC) != 0 ? 0 : 1; // 0 statisch, 1 dieses Objekt
        for (int i = 0; i < index; i++) {
            slot += args[i].getSize();
        }
        // Type.getOpcode picks the load matching the type, e.g. LLOAD for long and ALOAD for
        // objects and arrays.
        return add(new VarInsnNode(args[index].getOpcode(ILOAD), slot));
    }

    /** Lädt die Parameter der Reihe nach in der gegebenen Reihenfolge (long/double: zwei Slots). */
    public Code loadArgs(MethodNode method, int... indices) {
        for (int index : indices) {
            loadArg(method, index);
        }
        return this;
    }

    /** Liest ein Instanzfeld des Objekts oben auf dem Stack. */
    public Code getField(String owner, String name, String desc) {
        return add(new FieldInsnNode(GETFIELD, owner, name, desc));
    }

    public Code invokeStatic(String owner, String name, String desc) {
        return add(new MethodInsnNode(INVOKESTATIC, owner, name, desc, false));
    }

    public Code invokeVirtual(String owner, String name, String desc) {
        return add(new MethodInsnNode(INVOKEVIRTUAL, owner, name, desc, false));
    }

    public Code invokeSpecial(String owner, String name, String desc) {
        return add(new MethodInsnNode(INVOKESPECIAL, owner, name, desc, false));
    }

    public Code insn(int opcode) {
        return add(new InsnNode(opcode));
    }

    public Code returnVoid() {
        return insn(RETURN);
    }

    /** Multi-Instruktion-Bedingung: {@code then} ausführen, wenn der boolesche Stack-Wert true ist, sonst fortfahren. */
    public Code ifTrue(Code then) {
        LabelNode skip = new LabelNode();
        // IFEQ pops the int, so the condition value is consumed on both paths.
        add(new JumpInsnNode(IFEQ, skip));
        // Adding an InsnList moves its nodes, so the then-builder is left empty and must not be
        // reused.
        add(then.build());
        return add(skip);
    }

    /**
     * Falls der Objektszeiger oben auf dem Stack nicht {@code null} ist, als
     * Methodenwert ({@code areturn}) zurückgeben, sonst fortfahren. Entfernt den
     * Zeiger nur in der zweiten Variante.
     */
    public Code returnIfNonNull() {
        LabelNode skip = new LabelNode();
        // Both paths leave the stack one entry lower: ARETURN leaves the method, POP drops the
        // null.
        add(new InsnNode(DUP)); // Stack: [obj, obj]
        add(new JumpInsnNode(IFNULL, skip)); // konsumiert einen; Stack: [obj]
        add(new InsnNode(ARETURN));
        add(skip);
        return insn(POP); // hier ist obj null; der übrige Zeiger wird entfernt
    }

    public Code add(AbstractInsnNode node) {
        insns.add(node);
        return this;
    }

    public Code add(InsnList list) {
        insns.add(list);
        return this;
    }

    public InsnList build() {
        // Returns the live list, not a copy. Inserting it into a method moves the nodes out, so
        // each Code can be injected only once.
        return insns;
    }
}
