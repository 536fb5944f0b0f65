/*
 * Rewrites classes that have no enclosing class so that attachBaseContext(Context) passes its
 * context through $InternalALPlugin.wrap. ASM calls visitOuterClass before any visitMethod, so
 * isInnerClass is already known when methods arrive. A matching existing method is handed to
 * AttachBaseContextMethodVisitor and flagged. visitEnd reads both flags and, if no match was seen,
 * generates the method before the class is closed.
 */
package com.sydalio.gradle

import com.android.build.api.instrumentation.ClassContext
import com.sydalio.gradle.SydalioPlugin.Companion.ASM_API
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.Label
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Opcodes.ALOAD
import org.objectweb.asm.Opcodes.ASTORE
import org.objectweb.asm.Opcodes.INVOKESPECIAL
import org.objectweb.asm.Opcodes.INVOKESTATIC
import org.objectweb.asm.Opcodes.RETURN

class AttachBaseContextClassVisitor(
    private val classContext: ClassContext,
    cv: ClassVisitor?
) : ClassVisitor(ASM_API, cv) {
    /**
     * This is set when the class file names an enclosing class, and such classes are neither
     * transformed nor given a generated method.
     */
    private var isInnerClass = false
    private var hasAttachBaseContextMethod = false

    private val signatureAttachBaseContext = "(Landroid/content/Context;)V"

    private val methodAttachBaseContext = "attachBaseContext"

    override fun visitOuterClass(
        owner: String?,
        name: String?,
        descriptor: String?
    ) {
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
        ALLog.debug("$logPrefix currentClass: " + classContext.currentClassData.className + ", name: " + name + ", signature: " + signature + ", desc: " + descriptor + ", superClass: " + classContext.currentClassData.superClasses)
        // TODO: somtimes the root class doesnt contain this method, but we should check if any of the superclasses contain the method
        var methodVisitor = cv.visitMethod(access, name, descriptor, signature, exceptions)
        // Both name and descriptor must match, so an overload such as attachBaseContext(Context,
        // Bundle) passes through untouched.
        if(!isInnerClass && ( name == methodAttachBaseContext && descriptor == signatureAttachBaseContext)) {
            // Transform
            methodVisitor = AttachBaseContextMethodVisitor(methodVisitor, classContext.currentClassData.className, classContext.currentClassData.superClasses)
            // Without this flag, visitEnd would add a second attachBaseContext with the same
            // descriptor.
            hasAttachBaseContextMethod = true
        }
        return methodVisitor
    }

    /**
     * Emits the equivalent of protected void attachBaseContext(Context a) { a =
     * $InternalALPlugin.wrap(a); } followed by ContextWrapper.attachBaseContext(a), called through
     * INVOKESPECIAL.
     */
    private fun generateAttachBaseContext() {
        ALLog.debug("$logPrefix modifying... generating attachBaseContext")
        cv.visitMethod(Opcodes.ACC_PROTECTED, methodAttachBaseContext, signatureAttachBaseContext, null, null)
            .run {
                visitCode()

                val l1 = Label()
                visitLabel(l1)

                visitVarInsn(ALOAD, 1) // load first method argument of type 'android.content.Context'

                visitMethodInsn(INVOKESTATIC, "com/sydalio/android/\$InternalALPlugin", "wrap", "(Landroid/content/Context;)Lcom/sydalio/android/ALContextWrapper;", false)
                // The wrapped context replaces the argument in local slot 1.
                visitVarInsn(ASTORE, 1)

                val l2 = Label()
                visitLabel(l2)
                visitVarInsn(ALOAD, 0) // load this
                visitVarInsn(ALOAD, 1) // load first method argument of type 'android.content.Context'

                visitMethodInsn(INVOKESPECIAL, "android/content/ContextWrapper", "attachBaseContext", "(Landroid/content/Context;)V", false)

                val l3 = Label()
                visitLabel(l3)
                // The dotted class name becomes a type descriptor, for example com.example.App
                // gives Lcom/example/App;. Labels l1 to l3 bound the scope of both locals.
                visitLocalVariable("this", "L${classContext.currentClassData.className.replace('.', '/')};", null, l1, l3, 0)
                visitLocalVariable("a", "Landroid/content/Context;", null, l1, l3, 1)
                visitInsn(RETURN)
                // The local slots are 0 for this and 1 for the context.
                visitMaxs(3, 2)
                visitEnd()
            }
    }

    override fun visitEnd() {
        if(!hasAttachBaseContextMethod && !isInnerClass) {
            // Generation must come before super.visitEnd, because the next visitor accepts no more
            // methods once the class has ended.
            generateAttachBaseContext()
        }
        super.visitEnd()
    }

    companion object {
        const val logPrefix = "AttachBaseContextClassVisitor:"
    }
}
