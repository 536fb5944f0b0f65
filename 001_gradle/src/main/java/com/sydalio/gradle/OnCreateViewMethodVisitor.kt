package com.sydalio.gradle

import org.objectweb.asm.AnnotationVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * Wraps an existing onCreateView override and inserts the hook call at the start of its body
 * unless the method carries NoSydalio.
 */
class OnCreateViewMethodVisitor(private val targetWriter: MethodVisitor)
    : MethodVisitor(SydalioPlugin.ASM_API, targetWriter) {
    companion object {
        const val logPrefix = "OnCreateViewMethodVisitor:"
    }

    /**
     * Method annotations are visited before visitCode, so this flag is final when visitCode checks
     * it.
     */
    private var noSydalioFound = false

    override fun visitAnnotation(
        descriptor: String?,
        visible: Boolean
    ): AnnotationVisitor {
        if ("Lcom/sydalio/annotation/NoSydalio;" == descriptor) {
            noSydalioFound = true
        }
        return super.visitAnnotation(descriptor, visible)
    }

    override fun visitCode() {
        super.visitCode()
        // The inserted call leaves nothing on the stack and reads only argument slots, so the
        // original body runs exactly as before.
        if (!noSydalioFound) {
            ALLog.debug("$logPrefix visitCode adding \$InternalAlPlugin.onCreateView()")
            targetWriter.visitVarInsn(Opcodes.ALOAD, 1)
            targetWriter.visitVarInsn(Opcodes.ALOAD, 2)
            targetWriter.visitVarInsn(Opcodes.ALOAD, 3)
            targetWriter.visitMethodInsn(/* int opcode*/     Opcodes.INVOKESTATIC,
                /* String owner*/               "com/sydalio/android/\$InternalALPlugin",
                /* String name*/                "onCreateView",
                /* String descriptor*/          "(Ljava/lang/String;Landroid/content/Context;Landroid/util/AttributeSet;)V",
                /* boolean isInterface*/        false)
        }
    }
}
