package net.belrivex.loader;

import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * With no delegate, learns the game's names from the String constants of an XRay<version> class.
 * With one, passes a class through and hooks ModController into the named game code.
 * The writer is made from the class's reader with no flags, so every hook is straight-line code
 * (no new stack map frame) and raises the method's max stack itself.
 */
public final class ClassPatcher extends ClassVisitor {
    private static final String CONTROLLER = "net/belrivex/ModController";

    // Static, as the instance that learns them is thrown away.
    private static final Map<String, String> names = new HashMap<String, String>();

    private String className;

    public ClassPatcher(ClassVisitor classVisitor) {
        super(Opcodes.ASM9, classVisitor);
    }

    @Override
    public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        this.className = name;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public final FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
        // Only static final fields with a constant value report one here, as XRay1122's Strings
        // do. In patch mode cv is set, so nothing is learned.
        if (this.cv == null && value instanceof String) {
            names.put(name, (String) value);
        }
        return super.visitField(access, name, descriptor, signature, value);
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        final MethodVisitor methodVisitor = super.visitMethod(access, name, descriptor, signature, exceptions);
        // With no delegate the super call gives null, so learning never looks at method code.
        if (methodVisitor == null) {
            return null;
        }
        // Before learning, names.get gives null and equals(null) is false, so no class matches and
        // nothing is hooked.
        final boolean settingsClass = this.className.equals(names.get("SETTINGS_CLASS"));
        if (settingsClass && name.equals("<init>")) {
            return new MethodVisitor(Opcodes.ASM9, methodVisitor) {
                @Override
                public void visitInsn(int opcode) {
                    // The settings are complete just before the constructor returns.
                    if (opcode == Opcodes.RETURN) {
                        // Pushing this takes one stack slot, matched by the +1 in visitMaxs.
                        super.visitVarInsn(Opcodes.ALOAD, 0);
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, CONTROLLER, "start", "(Ljava/lang/Object;)V", false);
                    }
                    super.visitInsn(opcode);
                }

                @Override
                public void visitMaxs(int maxStack, int maxLocals) {
                    super.visitMaxs(maxStack + 1, maxLocals);
                }
            };
        }
        if (this.className.equals(names.get("MINECRAFT_CLASS")) && name.equals(names.get("RUN_TICK_METHOD"))) {
            return new MethodVisitor(Opcodes.ASM9, methodVisitor) {
                @Override
                public void visitCode() {
                    super.visitCode();
                    // Runs before the method's first instruction and needs no stack, so max stack
                    // is left alone.
                    super.visitMethodInsn(Opcodes.INVOKESTATIC, CONTROLLER, "tick", "()V", false);
                }
            };
        }
        if (this.className.equals(names.get("BLOCK_CLASS")) && name.equals(names.get("SHOULD_SIDE_BE_RENDERED_METHOD"))) {
            return new MethodVisitor(Opcodes.ASM9, methodVisitor) {
                @Override
                public void visitInsn(int opcode) {
                    // The result on the stack is handed to ModController with the block's name.
                    if (opcode == Opcodes.IRETURN) {
                        // Stack goes result; result, this; result, name; boolean. That is one slot
                        // above the original at most, hence the +1.
                        super.visitVarInsn(Opcodes.ALOAD, 0);
                        // A virtual call on the hooked class, so a subclass's override of the name
                        // method is the one run.
                        super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassPatcher.this.className, names.get("GET_UNLOCALIZED_NAME_METHOD"), "()Ljava/lang/String;", false);
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, CONTROLLER, "shouldSideBeRendered", "(ZLjava/lang/String;)Z", false);
                    }
                    super.visitInsn(opcode);
                }

                @Override
                public void visitMaxs(int maxStack, int maxLocals) {
                    super.visitMaxs(maxStack + 1, maxLocals);
                }
            };
        }
        if (settingsClass) {
            // The settings keep the user's own gamma; only what the game reads is raised.
            return methodVisitor;
        }
        // Every method of every other class passes through this gamma hook.
        return new MethodVisitor(Opcodes.ASM9, methodVisitor) {
            @Override
            public void visitFieldInsn(int opcode, String owner, String fieldName, String fieldDescriptor) {
                super.visitFieldInsn(opcode, owner, fieldName, fieldDescriptor);
                // Only reads are hooked. getGamma takes the float and leaves a float, so max stack
                // is unchanged.
                if (opcode == Opcodes.GETFIELD && owner.equals(names.get("SETTINGS_CLASS")) && fieldName.equals(names.get("GAMMA_FIELD"))) {
                    super.visitMethodInsn(Opcodes.INVOKESTATIC, CONTROLLER, "getGamma", "(F)F", false);
                }
            }
        };
    }
}
