/*
 * Decides which classes get the onCreateView instrumentation and creates the visitor for each one.
 * The build calls isInstrumentable first. For accepted classes, createClassVisitor hands the class
 * context and the first entry of its superclass list to OnCreateViewClassVisitor.
 */
package com.sydalio.gradle

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import org.objectweb.asm.ClassVisitor

abstract class OnCreateViewClassVisitorFactory : AsmClassVisitorFactory<ByteCodeManipulation.VisitorParams> {

    companion object {
        const val logPrefix = "OnCreateViewClassVisitorFactory:"
        const val noSydalio = "com.sydalio.annotation.NoSydalio"
    }


    override fun createClassVisitor(
        classContext: ClassContext,
        nextClassVisitor: ClassVisitor
    ): ClassVisitor {
        ALLog.debug("$logPrefix className: ${classContext.currentClassData.className}, superclasses: ${classContext.currentClassData.superClasses}")
        return OnCreateViewClassVisitor(
            classContext,
            classContext.currentClassData.superClasses.first(),
            nextClassVisitor
        )
    }

    /**
     * True when the class itself is one of the two listed names, or lists one of them among its
     * superclasses; for example, a class whose superclasses contain android.app.Activity matches.
     */
    private fun isClassActivity(className: String, superClasses: List<String>): Boolean {
        val activityClassNames = listOf("android.app.Activity", "android.support.v4.app.ActivityCompat")
        return activityClassNames.any { className == it || superClasses.contains(it) }
    }


    /**
     * A class-level NoSydalio annotation excludes the class entirely, even if it extends
     * Activity.
     */
    override fun isInstrumentable(classData: ClassData): Boolean {
        return (isClassActivity(classData.className, classData.superClasses) && !classData.classAnnotations.contains(
            noSydalio
        ))
    }
}
