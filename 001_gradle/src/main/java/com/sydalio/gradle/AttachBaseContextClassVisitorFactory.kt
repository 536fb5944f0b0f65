/*
 * Decides which classes the Android build instruments, and hands each accepted class to an
 * AttachBaseContextClassVisitor chained before the next visitor. isInstrumentable filters first,
 * and the build calls createClassVisitor only for classes it accepts.
 */
package com.sydalio.gradle

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import org.objectweb.asm.ClassVisitor

abstract class AttachBaseContextClassVisitorFactory :
        AsmClassVisitorFactory<ByteCodeManipulation.VisitorParams> {

    companion object {
        const val logPrefix = "AttachBaseContextClassVisitorFactory:"

        /**
         * Dot-form annotation name, checked against ClassData.classAnnotations in
         * isInstrumentable.
         */
        const val noSydalio = "com.sydalio.annotation.NoSydalio"

    }

    override fun createClassVisitor(classContext: ClassContext, nextClassVisitor: ClassVisitor): ClassVisitor {
        ALLog.debug("$logPrefix className: ${classContext.currentClassData.className}, " +
                "superclasses: ${classContext.currentClassData.superClasses}")
        return AttachBaseContextClassVisitor(classContext, nextClassVisitor)
    }

    /**
     * True when the class is one of the two listed names or has either among its superclasses, so
     * subclasses at any depth qualify; names are compared in dot form.
     */
    private fun isClassActivity(className: String, superClasses: List<String>): Boolean {
        val activityClassNames = listOf("android.app.Activity", "android.support.v4.app.ActivityCompat")

        return activityClassNames.any {
            className == it || superClasses.contains(it)
        }
    }


    /**
     * Only activities without the NoSydalio class annotation are rewritten; every other class
     * passes through the plugin unchanged.
     */
    override fun isInstrumentable(classData: ClassData): Boolean {
        return isClassActivity(classData.className, classData.superClasses) &&
                !classData.classAnnotations.contains(noSydalio)
    }


}
