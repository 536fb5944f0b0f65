/*
 * Limits the build's ASM instrumentation to one SDK class. isInstrumentable filters classes by
 * name, and for each class it accepts, createClassVisitor puts a SydalioPluginTransformClass in
 * front of the next visitor in the chain.
 */
package com.sydalio.gradle

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import org.objectweb.asm.ClassVisitor

abstract class SydalioPluginTransformClassVisitorFactory :
    AsmClassVisitorFactory<ByteCodeManipulation.VisitorParams> {
    override fun createClassVisitor(
        classContext: ClassContext,
        nextClassVisitor: ClassVisitor
    ): ClassVisitor {
        return SydalioPluginTransformClass(nextClassVisitor)
    }

    /**
     * Only the SDK's SydalioPlugin class is rewritten, and every other class passes through
     * unchanged.
     */
    override fun isInstrumentable(classData: ClassData): Boolean {
        // Every class checked is logged at debug level, whether it matches or not.
        ALLog.debug("$logPrefix ${classData.className}")
        return classData.className == "com.sydalio.android.SydalioPlugin"
    }

    companion object {
        const val logPrefix = "SydalioPluginTransformClassVisitorFactory:"
    }
}
