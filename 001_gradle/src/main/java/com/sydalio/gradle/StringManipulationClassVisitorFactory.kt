/*
 * Gives the Android Gradle plugin's ASM instrumentation a StringManipulationClassVisitor for each
 * class and filters which classes are visited at all. isInstrumentable excludes a class annotated
 * NoSydalio outright. A class that is only enclosed by such a class is still passed in and handled
 * by the visitor's outer-class check.
 */
package com.sydalio.gradle

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import org.objectweb.asm.ClassVisitor

/**
 * ClassVisitor Factory to manipulate classes
 *
 */
abstract class StringManipulationClassVisitorFactory:
    AsmClassVisitorFactory<ByteCodeManipulation.VisitorParams>
{
	companion object {
		/**
		 * Fully qualified name, matched against the entries of classAnnotations.
		 */
		const val noSydalio = "com.sydalio.annotation.NoSydalio"
		const val logPrefix = "StringManipulationClassVisitorFactory:"
	}
    override fun createClassVisitor(
        classContext: ClassContext,
        nextClassVisitor: ClassVisitor
    ): ClassVisitor {
        ALLog.debug("$logPrefix className: ${classContext.currentClassData.className}, superClasses: ${classContext.currentClassData.superClasses}, " +
                "classAnnotations: ${classContext.currentClassData.classAnnotations}, interfaces: ${classContext.currentClassData.interfaces}")
        return StringManipulationClassVisitor(
            classContext,
            nextClassVisitor,
        )
    }

    /**
     * Only the class's own annotations are checked; returning false keeps the class from reaching
     * createClassVisitor.
     */
    override fun isInstrumentable(classData: ClassData): Boolean {
		// skip class if it has the NoSydalio annotation
		if (classData.classAnnotations.contains(noSydalio)) {
			ALLog.debug("$logPrefix @NoSydalio found for class: ${classData.className}")
			return false
		}

        return true
    }
}
