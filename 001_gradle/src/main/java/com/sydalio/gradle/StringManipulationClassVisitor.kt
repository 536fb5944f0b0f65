/*
 * Rewrites each instrumented class's methods through StringManipulationMethodVisitor and adds the
 * private static proxy methods those method visitors ask for. visit creates a connector bound to
 * the class name. Method visitors call addProxyMethod on it, which records a ProxyMethod in
 * proxyMethods, and visitEnd then emits one method per record before the class closes. In ASM's
 * visiting order visitOuterClass comes before any visitMethod, so the NoSydalio flag it sets
 * decides whether methods are wrapped at all. Each generated proxy sends a TextView receiver to a
 * static helper on internalALPluginOwner and any other receiver to its own setter.
 */
package com.sydalio.gradle

import com.android.build.api.instrumentation.ClassContext
import com.sydalio.gradle.ProxyMethodType.SET_HINT
import com.sydalio.gradle.ProxyMethodType.SET_TEXT
import com.sydalio.gradle.ProxyMethodType.SET_TEXT_BUFFER
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.Label
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

class StringManipulationClassVisitor(
    private val classContext: ClassContext,
    cv: ClassVisitor) : ClassVisitor(SydalioPlugin.ASM_API, cv) {

    companion object {
        const val logPrefix = "StringManipulationClassVisitor:"

        /**
         * Base for generated proxy names with the list index appended, so the first registered
         * proxy is glstringsProxyMethod0 and the next glstringsProxyMethod1.
         */
        const val proxySetTextMethodName = "glstringsProxyMethod"
        const val textViewOwner = "android/widget/TextView"
        /**
         * Owner of the static setText and setHint helpers the proxies call; the dollar sign is
         * escaped so it stays a literal part of the internal name.
         */
        const val internalALPluginOwner = "com/sydalio/android/\$InternalALPlugin"
    }

    /**
     * Set by visitOuterClass when the enclosing class carries NoSydalio. It stays false when ASM
     * reports no enclosing class, which it does only for classes with an EnclosingMethod
     * attribute, and when the outer class data cannot be loaded.
     */
    private var noSydalioFound = false

    /**
     * Proxies registered while this class's methods are visited, in order; a proxy's index here is
     * the numeric suffix of its name, so entries must not be removed or reordered before visitEnd.
     */
    private val proxyMethods: MutableList<ProxyMethod> = mutableListOf()

    /**
     * Created in visit and dereferenced with !! in visitMethod, which relies on ASM calling visit
     * first.
     */
    private var classAndMethodVisitorConnector: ClassAndMethodVisitorConnector? = null
    override fun visit(
        version: Int,
        access: Int,
        name: String?,
        signature: String?,
        superName: String?,
        interfaces: Array<String>?
    ) {
        val className = name ?: ""
        classAndMethodVisitorConnector = object:
            ClassAndMethodVisitorConnector(className) {

            override fun addProxyMethod(
                owner: String,
                type: ProxyMethodType
            ): ProxyMethod {
                // Reading the size and adding happen under one lock so two registrations cannot
                // get the same suffix.
                synchronized(proxyMethods) {
                    val proxyMethodName =
                        "${proxySetTextMethodName}${proxyMethods.size}"
                    val proxyMethod = ProxyMethod(
                        proxyMethodName,
                        owner,
                        type
                    )
                    proxyMethods.add(proxyMethod)
                    return proxyMethod
                }
            }
        }

        super.visit(version, access, name, signature, superName, interfaces)
    }

    override fun visitOuterClass(owner: String?, name: String?, descriptor: String?) {
        ALLog.debug("$logPrefix visitOuterClass: $owner, $name, $descriptor")
        owner?.let {
            // Internal names use slashes while loadClassData takes a dotted name, for example
            // a/b/Outer becomes a.b.Outer; a null result leaves the flag unchanged.
            classContext.loadClassData(owner.replace("/", "."))?.run {
                noSydalioFound = classAnnotations.contains(StringManipulationClassVisitorFactory.noSydalio)
                if (noSydalioFound) {
                    ALLog.debug("$logPrefix @NoSydalio found for class: $name")
                }
            }
        }
        super.visitOuterClass(owner, name, descriptor)
    }

    override fun visitMethod(
        access: Int,
        name: String?,
        desc: String?,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor {
        // The downstream visitor is created first so that a skipped method is copied through
        // unchanged.
        var methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions)

        // leave methods untouched if the outer class has the NoSydalio annotation
        if (noSydalioFound) return methodVisitor

        ALLog.debug("$logPrefix currentClass: ${classContext.currentClassData.className}, name: $name, signature: $signature, desc: $desc, " +
                "superClass: ${classContext.currentClassData.superClasses}, annotations: ${classContext.currentClassData.classAnnotations}")
        // The wrapper gets the connector so the proxies it registers are emitted by visitEnd into
        // this same class.
        methodVisitor = StringManipulationMethodVisitor(
            methodVisitor,
            name,
            classContext,
            classContext.currentClassData.className,
            classContext.currentClassData.superClasses,
            classAndMethodVisitorConnector!!
        )

        return methodVisitor
    }

    override fun visitEnd() {
        ALLog.debug("${classContext.currentClassData.className} // visitEnd with ${proxyMethods.size} proxyMethods")
        // Proxies are written before super.visitEnd, since no methods can be added once the class
        // has ended.
        proxyMethods.forEach {
            ALLog.debug("$logPrefix creating proxy method: ${it.proxyMethodName} for class: ${it.customClassOwner} and type: ${it.type}" )
            createProxyMethod(it)
        }
        super.visitEnd()
    }

    private fun createProxyMethod(
        proxyMethod: ProxyMethod
    ) {
        // Any other type produces no method.
        if(proxyMethod.type == SET_TEXT || proxyMethod.type == SET_HINT) {
            createSetTextMethod(proxyMethod.proxyMethodName, proxyMethod.customClassOwner, proxyMethod.type)
        } else if(proxyMethod.type == SET_TEXT_BUFFER) {
            createSetTextWithBufferMethod(proxyMethod.proxyMethodName, proxyMethod.customClassOwner)
        }
    }


    private fun createSetTextMethod(proxyMethodName: String, customClassOwner: String, proxyMethodType: ProxyMethodType) {
        assert(proxyMethodType == SET_TEXT || proxyMethodType == SET_HINT)
        val methodName = when (proxyMethodType) {
            SET_TEXT -> "setText"
            else -> "setHint"
        }
        val internalALPluginSetTextDescriptor = "(L${textViewOwner};I)V"
        val customClassDescriptor = "(I)V"

        // The generated method is private and static; the receiver is its first parameter in local
        // 0 and the int is local 1.
        val methodVisitor = cv.visitMethod(
            Opcodes.ACC_PRIVATE or Opcodes.ACC_STATIC,
            proxyMethodName,
            "(L$customClassOwner;I)V", null, null
        )

        methodVisitor.visitCode()

        // INSTANCEOF leaves 1 for a TextView, which falls through to the helper call, and 0
        // otherwise, which jumps to notTextView.
        methodVisitor.visitVarInsn(Opcodes.ALOAD, 0)
        methodVisitor.visitTypeInsn(Opcodes.INSTANCEOF, textViewOwner)
        val notTextView = Label()
        methodVisitor.visitJumpInsn(Opcodes.IFEQ, notTextView)

        methodVisitor.visitVarInsn(Opcodes.ALOAD, 0)
        // The cast lets the verifier accept the receiver as the TextView parameter in the helper's
        // descriptor.
        methodVisitor.visitTypeInsn(Opcodes.CHECKCAST, textViewOwner)
        methodVisitor.visitVarInsn(Opcodes.ILOAD, 1)
        methodVisitor.visitMethodInsn(
            Opcodes.INVOKESTATIC,
            internalALPluginOwner,
            methodName,
            internalALPluginSetTextDescriptor,
            false
        )
        val end = Label()
        methodVisitor.visitJumpInsn(Opcodes.GOTO, end)

        methodVisitor.visitLabel(notTextView)
        // F_SAME declares the same locals as at method entry and an empty stack, which holds at
        // both labels because neither branch leaves anything on the stack.
        methodVisitor.visitFrame(Opcodes.F_SAME, 0, null, 0, null)
        methodVisitor.visitVarInsn(Opcodes.ALOAD, 0)
        // A non-TextView receiver calls the owner's own method with the (I)V descriptor.
        methodVisitor.visitTypeInsn(Opcodes.CHECKCAST, customClassOwner)
        methodVisitor.visitVarInsn(Opcodes.ILOAD, 1)
        methodVisitor.visitMethodInsn(
            Opcodes.INVOKEVIRTUAL,
            customClassOwner,
            methodName,
            customClassDescriptor,
            false
        )

        methodVisitor.visitLabel(end)
        methodVisitor.visitFrame(Opcodes.F_SAME, 0, null, 0, null)
        methodVisitor.visitInsn(Opcodes.RETURN)
        // Two stack slots hold the receiver and the int; two locals hold the two parameters.
        methodVisitor.visitMaxs(2, 2)
        methodVisitor.visitEnd()
    }

    /**
     * Uses the same branching as createSetTextMethod, but for setText with a TextView.BufferType
     * third argument held in local 2; only setText is emitted here.
     */
    private fun createSetTextWithBufferMethod(proxyMethodName: String, customClassOwner: String) {
        val internalALPluginOwnerMethodName = "setText"
        val internalALPluginSetTextDescriptor =
            "(L${textViewOwner};IL${textViewOwner}\$BufferType;)V"

        val customClassMethodName = "setText"
        val customClassDescriptor =
            "(IL${textViewOwner}\$BufferType;)V" // descriptor of the custom class's setText

        val methodVisitor = cv.visitMethod(
            Opcodes.ACC_PRIVATE or Opcodes.ACC_STATIC,
            proxyMethodName,
            "(L$customClassOwner;IL${textViewOwner}\$BufferType;)V", null, null
        )
        methodVisitor.visitCode()
        methodVisitor.visitVarInsn(Opcodes.ALOAD, 0)
        methodVisitor.visitTypeInsn(Opcodes.INSTANCEOF, textViewOwner)
        val notTextView = Label()
        methodVisitor.visitJumpInsn(Opcodes.IFEQ, notTextView)
        methodVisitor.visitVarInsn(Opcodes.ALOAD, 0)
        methodVisitor.visitTypeInsn(Opcodes.CHECKCAST, textViewOwner)
        methodVisitor.visitVarInsn(Opcodes.ILOAD, 1)
        methodVisitor.visitVarInsn(Opcodes.ALOAD, 2)
        methodVisitor.visitMethodInsn(
            Opcodes.INVOKESTATIC,
            internalALPluginOwner,
            internalALPluginOwnerMethodName,
            internalALPluginSetTextDescriptor,
            false
        )
        val end = Label()
        methodVisitor.visitJumpInsn(Opcodes.GOTO, end)
        methodVisitor.visitLabel(notTextView)
        methodVisitor.visitFrame(Opcodes.F_SAME, 0, null, 0, null)
        methodVisitor.visitVarInsn(Opcodes.ALOAD, 0)
        methodVisitor.visitTypeInsn(Opcodes.CHECKCAST, customClassOwner)
        methodVisitor.visitVarInsn(Opcodes.ILOAD, 1)
        methodVisitor.visitVarInsn(Opcodes.ALOAD, 2)
        methodVisitor.visitMethodInsn(
            Opcodes.INVOKEVIRTUAL,
            customClassOwner,
            customClassMethodName,
            customClassDescriptor,
            false
        )
        methodVisitor.visitLabel(end)
        methodVisitor.visitFrame(Opcodes.F_SAME, 0, null, 0, null)
        methodVisitor.visitInsn(Opcodes.RETURN)
        // Three stack slots hold the receiver, the int and the buffer type for either call.
        methodVisitor.visitMaxs(3, 4)
        methodVisitor.visitEnd()
    }
}
