/*
 * Instruments Activity classes at build time so that onCreateView(String, Context, AttributeSet)
 * first passes its three arguments to a static hook. As ASM streams each method, a matching
 * override is wrapped in OnCreateViewMethodVisitor, which inserts the hook call. If no such
 * override was seen by visitEnd, a public override is generated that calls the hook and then
 * Activity's implementation. Local and anonymous classes, flagged by visitOuterClass, are skipped.
 */
package com.sydalio.gradle

import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.Label
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

class OnCreateViewClassVisitor(private val classContext: ClassContext, private val superClass: String, cv: ClassVisitor?)
    : ClassVisitor(SydalioPlugin.ASM_API, cv) {
    companion object {
        const val logPrefix = "OnCreateViewClassVisitor:"
    }

    /**
     * ASM calls visitOuterClass before any method, so visitMethod and visitEnd see the final
     * value.
     */
    private var isInnerClass = false
    /**
     * Stops visitEnd from adding a second method with the same name and descriptor.
     */
    private var hasOnCreateViewMethod = false
    /**
     * Only this exact descriptor matches, so the overload that also takes a parent View passes
     * through unchanged.
     */
    private val signatureOnCreateView = "(Ljava/lang/String;Landroid/content/Context;Landroid/util/AttributeSet;)Landroid/view/View;"
    private val methodOnCreateView = "onCreateView"

    override fun visitOuterClass(owner: String?, name: String?, descriptor: String?) {
        isInnerClass = true
        super.visitOuterClass(owner, name, descriptor)
    }

    override fun visitMethod(
        access: Int,
        name: String?,
        descriptor: String?,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor {
        ALLog.debug("$logPrefix currentClass: ${classContext.currentClassData.className}, name: $name, signature: $signature, desc: $descriptor, superClass: ${classContext.currentClassData.superClasses}")
        val methodVisitor = cv.visitMethod(access, name, descriptor, signature, exceptions)
        return if (!isInnerClass && (name == methodOnCreateView && descriptor == signatureOnCreateView)) {
            ALLog.debug("$logPrefix has OnCreateView Method!")
            hasOnCreateViewMethod = true
            OnCreateViewMethodVisitor(methodVisitor)
        } else {
            methodVisitor
        }
    }

    override fun visitEnd() {
        // Only here, after every existing method has been streamed, is a missing override known.
        if (!hasOnCreateViewMethod && !isInnerClass) {
            generateOnCreateView()
        }
        super.visitEnd()
    }

    private fun generateOnCreateView() {
        ALLog.debug("$logPrefix modifying... generating OnCreateView")
        val mv = cv.visitMethod(Opcodes.ACC_PUBLIC, methodOnCreateView, signatureOnCreateView, null, null)
        mv.visitCode()
        val l1 = Label()
        mv.visitLabel(l1)
        // Slot 0 is this and slots 1 to 3 are name, context and attrs; the hook returns void, so
        // the stack is empty again before the super call.
        mv.visitVarInsn(Opcodes.ALOAD, 1)
        mv.visitVarInsn(Opcodes.ALOAD, 2)
        mv.visitVarInsn(Opcodes.ALOAD, 3)
        mv.visitMethodInsn(/* int opcode*/ Opcodes.INVOKESTATIC,
            /* String owner*/               "com/sydalio/android/\$InternalALPlugin",
            /* String name*/                "onCreateView",
            /* String descriptor*/          "(Ljava/lang/String;Landroid/content/Context;Landroid/util/AttributeSet;)V",
            /* boolean isInterface*/        false)

        val l2 = Label()
        mv.visitLabel(l2)
        // INVOKESPECIAL runs Activity's version directly rather than dispatching back to this
        // method, and the View it returns stays on the stack for ARETURN.
        mv.visitVarInsn(Opcodes.ALOAD, 0)
        mv.visitVarInsn(Opcodes.ALOAD, 1)
        mv.visitVarInsn(Opcodes.ALOAD, 2)
        mv.visitVarInsn(Opcodes.ALOAD, 3)
        mv.visitMethodInsn( /* opcode*/            Opcodes.INVOKESPECIAL,
            /* owner*/                             "android/app/Activity",
            /* name*/                              "onCreateView",
            /* descriptor*/                        "(Ljava/lang/String;Landroid/content/Context;Landroid/util/AttributeSet;)Landroid/view/View;",
            /* isInterface, ex:true if Interface*/ false)
        val l3 = Label()
        mv.visitLabel(l3)
        // Dotted class names are turned into internal form, for example com.example.Main gives
        // Lcom/example/Main;.
        mv.visitLocalVariable("this", "L${classContext.currentClassData.className.replace('.', '/')};", null, l1, l3, 0)
        mv.visitLocalVariable("name", "Ljava/lang/String;", null, l1, l3, 1)
        mv.visitLocalVariable("context", "Landroid/content/Context;", null, l1, l3, 2)
        mv.visitLocalVariable("attrs", "Landroid/util/AttributeSet;", null, l1, l3, 3)
        mv.visitInsn(Opcodes.ARETURN)
        // At most four values are on the stack (this plus three arguments), and four local slots
        // are used.
        mv.visitMaxs(4, 4)
        mv.visitEnd()
    }
}
