/*
 * Registers three ASM class visitor factories on every Android variant when the extension's
 * bytecodeManipulation flag is true, and then logs whether that flag is on. The flag is read
 * inside each onVariants callback, so it reflects the value it holds when variants are configured.
 * Both branches register the same three factories in the same order, each with writeToStdout set
 * to false, and each sets the same frames mode. They differ only in the API they call:
 * variant.instrumentation from Android Gradle Plugin 7.2 on, and the variant-level methods before
 * that.
 */
package com.sydalio.gradle

import com.android.build.api.AndroidPluginVersion
import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationParameters
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.AndroidComponentsExtension
import org.gradle.api.Project
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input

class ByteCodeManipulation {

    interface VisitorParams : InstrumentationParameters {
        @get:Input
        val writeToStdout: Property<Boolean>
    }

    companion object {
        fun applyAllAsmVisitors(project: Project, sydalioExtension: SydalioExtension, androidComponents: AndroidComponentsExtension<*, *, *>) {
            // A plugin version of 7.1 compares below 7.2 and takes the legacy branch, while 7.2 or
            // later uses variant.instrumentation.
            if (androidComponents.pluginVersion >= AndroidPluginVersion(7,2)) {
                androidComponents.onVariants { variant ->
                    val bytecodeManipulation = sydalioExtension.bytecodeManipulation.get()
                    if (bytecodeManipulation) {
                        // InstrumentationScope.PROJECT limits the transform to the project's own
                        // classes, not its dependencies.
                        variant.instrumentation.transformClassesWith(
                            AttachBaseContextClassVisitorFactory::class.java,
                            InstrumentationScope.PROJECT
                        ) { params ->
                            params.writeToStdout.set(false)
                        }
                        variant.instrumentation.transformClassesWith(
                            OnCreateViewClassVisitorFactory::class.java,
                            InstrumentationScope.PROJECT
                        ) { params ->
                            params.writeToStdout.set(false)
                        }
                        variant.instrumentation.transformClassesWith(
                            StringManipulationClassVisitorFactory::class.java,
                            InstrumentationScope.PROJECT
                        ) { params ->
                            params.writeToStdout.set(false)
                        }
                        // Stack map frames are copied from the input classes rather than
                        // recomputed, so the visitors' output has to stay consistent with the
                        // original frames.
                        variant.instrumentation.setAsmFramesComputationMode(FramesComputationMode.COPY_FRAMES)
                    }
                }
            }
            else {
                // legacy instrumentation API for Android Gradle Plugin versions before 7.2
                androidComponents.onVariants { variant ->
                    ALLog.debug("Running legacy code for: ${androidComponents.pluginVersion}")
                    val bytecodeManipulation = sydalioExtension.bytecodeManipulation.get()
                    // The same flag check as in the newer branch, so turning the flag off skips
                    // instrumentation for both plugin API paths.
                    if (bytecodeManipulation) {
                        variant.transformClassesWith(
                            AttachBaseContextClassVisitorFactory::class.java,
                            InstrumentationScope.PROJECT
                        ) { params ->
                            params.writeToStdout.set(false)
                        }
                        variant.transformClassesWith(
                            OnCreateViewClassVisitorFactory::class.java,
                            InstrumentationScope.PROJECT
                        ) { params ->
                            params.writeToStdout.set(false)
                        }
                        variant.transformClassesWith(
                            StringManipulationClassVisitorFactory::class.java,
                            InstrumentationScope.PROJECT
                        ) { params ->
                            params.writeToStdout.set(false)
                        }
                        variant.setAsmFramesComputationMode(FramesComputationMode.COPY_FRAMES)
                    }
                }
            }
            // Runs once after the build script is evaluated, so the log shows the configured flag
            // value rather than its value at plugin apply time.
            project.afterEvaluate {
                val bytecodeManipulation = sydalioExtension.bytecodeManipulation.get()
                if (bytecodeManipulation) {
                    ALLog.debug("Sydalio bytecode manipulation is turned on.")
                } else {
                    ALLog.debug("Sydalio bytecode manipulation is turned off.")
                }
            }
        }
    }
}
