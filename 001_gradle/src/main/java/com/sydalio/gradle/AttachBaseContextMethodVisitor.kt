/*
 * Rewrites a method so that, before an attachBaseContext call whose owner resolves to
 * ContextWrapper, the Context on the stack is first passed through a static wrap helper.
 * Instructions are forwarded to the target writer as they stream in. A NoSydalio annotation on the
 * method turns rewriting off, and visitMaxs widens the stack limit.
 */
package com.sydalio.gradle

import org.objectweb.asm.AnnotationVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

class AttachBaseContextMethodVisitor(
        private val targetWriter: MethodVisitor,
        private val currentClass: String,
        private val superClasses: List<String>
) : MethodVisitor(SydalioPlugin.ASM_API, targetWriter) {
    companion object {
        const val logPrefix = "AttachBaseContextMethodVisitor:"

    }

    // Slot of the Context argument of attachBaseContext(Context); slot 0 holds this.
    private val contextVar = 1
    /**
     * Set by visitAnnotation; ASM reports method annotations before any instruction, so the flag
     * is settled by the first visitMethodInsn.
     */
    private var noSydalioFound = false

    /**
     * The owner is converted from slash form to dot form. "android/content/ContextWrapper" matches
     * at once. Otherwise the superclass list decides only when the owner is this class or one of
     * its superclasses, so an unrelated owner returns false.
     */
    private fun checkForClass(className: String, classNames: List<String>): Boolean {
        val normalisedClass = className.replace("/", ".")
        if (classNames.any { normalisedClass == it })
            return true

        if (!(currentClass == normalisedClass || superClasses.contains(normalisedClass))) {
            return false
        }

        superClasses.forEach {
            if (classNames.contains(it))
                return true
        }
        return false
    }

    private fun isCallFromContextWrapper(owner: String): Boolean {
        return checkForClass(owner, listOf("android.content.ContextWrapper"))
    }

    override fun visitAnnotation(descriptor: String?, visible: Boolean): AnnotationVisitor {

        // Descriptor form of the NoSydalio annotation, matching what ASM passes here.
        if ("Lcom/sydalio/annotation/NoSydalio;" == descriptor) {
            noSydalioFound = true
        }

        return super.visitAnnotation(descriptor, visible)
    }

    override fun visitMethodInsn(
        opcode: Int,
        owner: String?,
        name: String?,
        descriptor: String?,
        isInterface: Boolean
    ) {

        // Methods annotated NoSydalio pass every call through untouched.
        if (noSydalioFound) {
            targetWriter.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
            return
        }

        ALLog.debug("$logPrefix methodVisitor: $opcode $owner, $name, $descriptor, $isInterface")
        if (owner != null && isCallFromContextWrapper(owner))
            ALLog.debug("$logPrefix is from ContextWrapper!")

        if ("attachBaseContext" == name)
            ALLog.debug("$logPrefix is attachBaseContext!")

        // Before the super call, the argument already on the stack is wrapped, stored into the
        // method's Context argument slot, then reloaded, so the original call receives the wrapper.
        if ("attachBaseContext" == name && owner != null && isCallFromContextWrapper(owner)) {
            ALLog.debug("$logPrefix super method called!")
            //replace parameter with ALContextWrapper
            targetWriter.visitMethodInsn(
                Opcodes.INVOKESTATIC,
                "com/sydalio/android/\$InternalALPlugin",
                "wrap",
                "(Landroid/content/Context;)Lcom/sydalio/android/ALContextWrapper;",
                false
            )
            // Overwriting slot 1 means that later reads of the argument in this method also see
            // the wrapper, not the original Context.
            targetWriter.visitVarInsn(Opcodes.ASTORE, contextVar)
            targetWriter.visitVarInsn(Opcodes.ALOAD, contextVar)
        }
        // The original instruction is forwarded in every case, after the inserted ones when
        // rewriting applied.
        targetWriter.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
    }

    override fun visitMaxs(maxStack: Int, maxLocals: Int) {
        ALLog.debug("$logPrefix visitMaxs: $maxStack, $maxLocals")
        // One extra operand stack slot is reserved for every method this visitor handles, whether
        // or not a call was rewritten.
        super.visitMaxs(maxStack + 1, maxLocals)
    }
}
