/*
 * An ASM class visitor that makes each class not reporting an outer class pass its
 * attachBaseContext(Context) argument through SydalioPlugin.wrap. Every method is forwarded to the
 * next visitor in visitMethod, and an exact attachBaseContext(Context) match is flagged and routed
 * through AttachBaseContextMethodVisitor. At visitEnd, if no match was seen, a protected
 * attachBaseContext is generated instead. Both flags rely on ASM calling visitOuterClass before
 * visitMethod and visitEnd for a class.
 */
package com.sydalio.gradle

import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.Label
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes.ACC_PROTECTED
import org.objectweb.asm.Opcodes.ALOAD
import org.objectweb.asm.Opcodes.ASTORE
import org.objectweb.asm.Opcodes.INVOKESPECIAL
import org.objectweb.asm.Opcodes.INVOKESTATIC
import org.objectweb.asm.Opcodes.RETURN

class AttachBaseContextAdder constructor(private val classContext: ClassContext, cv: ClassVisitor?): ClassVisitor(SydalioPlugin.ASM_API, cv)
{
    companion object {
        const val logPrefix = "AttachBaseContextAdder:"
    }
    /**
     * Set only by visitOuterClass, so classes reporting an enclosing class are neither wrapped nor
     * given a generated method.
     */
    private var isInnerClass = false
    private var hasAttachBaseContextMethod = false
    private val signatureAttachBaseContext = "(Landroid/content/Context;)V"
    private val methodAttachBaseContext = "attachBaseContext"

    override fun visitOuterClass(owner: String?, name: String?, descriptor: String?)
    {
        isInnerClass = true
        super.visitOuterClass(owner, name, descriptor)
    }

    override fun visitMethod(
        access: Int,
        name: String?,
        descriptor: String?,
        signature: String?,
        exceptions: Array<String>?
    ): MethodVisitor {
        ALLog.debug("$logPrefix currentClass: ${classContext.currentClassData.className}, name: ${name}, signature: ${signature}, desc: ${descriptor}, superClass: ${classContext.currentClassData.superClasses}")

        var methodVisitor = cv.visitMethod(access, name, descriptor, signature, exceptions)
        // Name and descriptor must match exactly, so overloads with other parameter types are
        // forwarded untouched, whatever their access flags.
        if (!isInnerClass && name.equals(methodAttachBaseContext, ignoreCase = false) && descriptor.equals(signatureAttachBaseContext, ignoreCase = false))
        {
            hasAttachBaseContextMethod = true
            // The class name and superclass list come from the build's class context for the class
            // currently being visited.
            methodVisitor = AttachBaseContextMethodVisitor(methodVisitor, classContext.currentClassData.className, classContext.currentClassData.superClasses)
        }

        return methodVisitor
    }

    override fun visitEnd() {
        // Generation happens before super.visitEnd so the new method is written while the class is
        // still open.
        if (!hasAttachBaseContextMethod && !isInnerClass)
        {
           generateAttachBaseContext()
        }
        super.visitEnd()
    }


    // Emits: protected void attachBaseContext(Context base) { super.attachBaseContext(SydalioPlugin.wrap(base)); }
    private fun generateAttachBaseContext()
    {
        ALLog.debug("$logPrefix modifying... generating attachBaseContext")
        val mv: MethodVisitor = cv.visitMethod(
            ACC_PROTECTED,
            methodAttachBaseContext,
            signatureAttachBaseContext,
            null,
            null)
        mv.visitCode()
        val l1 = Label()
        mv.visitLabel(l1)
        // Slot 1 holds the Context argument; storing the wrapped result back into it makes the
        // following super call receive the wrapper.
        mv.visitVarInsn(ALOAD, 1)
        mv.visitMethodInsn(INVOKESTATIC, "com/sydalio/android/SydalioPlugin", "wrap", "(Landroid/content/Context;)Lcom/sydalio/android/ALContextWrapper;", false)
        mv.visitVarInsn(ASTORE, 1)
        val l2 = Label()
        mv.visitLabel(l2)
        mv.visitVarInsn(ALOAD, 0)
        mv.visitVarInsn(ALOAD, 1)
        mv.visitMethodInsn(INVOKESPECIAL, "android/content/ContextWrapper", "attachBaseContext", "(Landroid/content/Context;)V", false)
        val l3 = Label()
        mv.visitLabel(l3)
        mv.visitLocalVariable("this", "LcheckASM/MethodCall;", null, l1, l3, 0)
        mv.visitLocalVariable("a", "Landroid/content/Context;", null, l1, l3, 1)
        mv.visitInsn(RETURN)
        // Two local slots cover this and the Context parameter.
        mv.visitMaxs(3, 2)
        mv.visitEnd()
    }
}
