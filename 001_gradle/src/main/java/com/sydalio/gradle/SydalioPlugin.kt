package com.sydalio.gradle

import com.android.build.api.variant.AndroidComponentsExtension
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.UnknownDomainObjectException
import org.gradle.api.artifacts.UnknownConfigurationException
import org.objectweb.asm.Opcodes

/**
 *  Meant to be applied to an Android project or module, after the Android Gradle plugin.
 */
class SydalioPlugin: Plugin<Project> {

    companion object {
        /**
         * The name of the extension
         */
        const val SYDALIO_EXTENSION_NAME: String = "sydalio"

        /**
         * The version of the plugin
         */
        const val SYDALIO_PLUGIN_VERSION_NR: String = "4.0.219"

        /**
         * The API value to be used for the AsmVisitors
         */
        const val ASM_API = Opcodes.ASM9
    }

    /**
     * A missing AndroidComponentsExtension throws UnknownDomainObjectException, which sends
     * control to the deferred error reporting below.
     */
    override fun apply(project: Project) {
        try {
            val androidComponents = project.extensions.getByType(AndroidComponentsExtension::class.java)
            ALLog.debug(":" + project.name + ": Sydalio Plugin version $SYDALIO_PLUGIN_VERSION_NR, " + androidComponents.pluginVersion)

            // Now we can assume that this is an Android project

            val sydalioExtension = project.extensions.create(SYDALIO_EXTENSION_NAME,
                SydalioExtension::class.java)


            // Register the Sydalio tasks and the bytecode manipulation
            SettingsFileAutoUpdateTask.apply(project, sydalioExtension, androidComponents)
            // Task registration has to happen here, before evaluation ends, so the variant
            // callbacks are still accepted.
            SydalioMetaTask.apply(project)
            ByteCodeManipulation.applyAllAsmVisitors(project, sydalioExtension, androidComponents)

            // Dependencies are only complete after the build script is evaluated, so the SDK check
            // waits until then.
            project.afterEvaluate {
                // check for com.sydalio.android:Sydalio
                var sydalioDependency = project.configurations.getByName("implementation").allDependencies.firstOrNull { it.name == "Sydalio" }
                // Falls back to searching every project of the build, because the SDK may be
                // declared in another module.
                if (sydalioDependency == null) {
                    // Perhaps it's declared in another project of the build
                    project.rootProject.allprojects.forEach {
                        // Projects without an "implementation" configuration are skipped.
                        try {
                            val configuration = it.configurations.getByName("implementation")
                            val tmpSydalioDependency = configuration.allDependencies.firstOrNull { it.name == "Sydalio" }
                            // When several projects declare it, the last one found wins.
                            if(tmpSydalioDependency != null) {
                                sydalioDependency = tmpSydalioDependency
                            }
                        } catch (e: UnknownConfigurationException) {
                            // ignore
                        }
                    }
                }

                val dependency = sydalioDependency
                if(dependency == null) {
                    throw MissingSydalioSDKException()
                } else {
                    // Only check the version if it's our library
                    if("com.sydalio.android" == dependency.group) {
                        //Verify if compatible version
                        if(SYDALIO_PLUGIN_VERSION_NR != dependency.version) {
                            throw IncompatibleSydalioVersionException(dependency.version, SYDALIO_PLUGIN_VERSION_NR)
                        }
                    }
                }
            }
        } catch (e: UnknownDomainObjectException) {
            // Android components are not available, report the problem after evaluation
            project.afterEvaluate {
                // If the extension is present by now, the Android plugin was applied after this
                // plugin; otherwise the Android Gradle plugin is absent or incompatible.
                try {
                    project.extensions.getByType(AndroidComponentsExtension::class.java)
                    throw AGPNotAvailableException()
                } catch (e: UnknownDomainObjectException) {
                    throw IncompatibleAGPException()
                }
            }
        }
    }
}
