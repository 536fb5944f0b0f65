/*
 * Checks that applying the plugin registers its four tasks and hooks them under preBuild, clean
 * and the assemble tasks. It also checks that modules the plugin cannot serve fail with the
 * plugin's own exception messages.
 */
package com.sydalio.gradle

import com.sydalio.gradle.Launcher.buildScript
import com.sydalio.gradle.Launcher.module
import com.sydalio.gradle.Launcher.run
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PluginJobsTest {

    @TempDir
    lateinit var tmp: File

    /**
     * Groovy task that prints, for each listed task, the sorted names of its direct dependencies,
     * then whether each of the four plugin tasks exists.
     */
    private val printWiring = """
        task printWiring {
            doLast {
                ['preBuild', 'clean', 'assembleDebug', 'assembleRelease'].each { name ->
                    def task = tasks.getByName(name)
                    println name + ' -> ' + task.taskDependencies.getDependencies(task)*.name.sort().join(',')
                }
                println 'registered: ' + ['generateSydalioMetaDebug', 'generateSydalioMetaRelease',
                    'sydalioMetaClean', 'updateSydalioSettingsFiles'].collect { tasks.findByName(it) != null }
            }
        }
    """

    private fun wiring(sydalio: String): String {
        // The letters of the setting name the module folder, so each call gets its own:
        // settingsFileAutoUpdate = true gives settingsFileAutoUpdatetrue.
        val dir = module(File(tmp, sydalio.filter { it.isLetter() }), mapOf(
            "build.gradle" to buildScript(body = "sydalio { $sydalio }\n$printWiring"),
            "src/main/AndroidManifest.xml" to "<manifest/>"
        ))
        val result = run(dir, "printWiring")
        assertEquals(0, result.exitCode, result.output)
        return result.output
    }

    @Test
    fun applyingRegistersAndWiresTheTasks() {
        val all = wiring("settingsFileAutoUpdate = true")
        assertTrue(all.contains("registered: [true, true, true, true]"), all)
        // Dependency names are sorted, so the two meta tasks stand next to each other with Debug
        // first.
        assertTrue(Regex("preBuild -> .*generateSydalioMetaDebug,generateSydalioMetaRelease").containsMatchIn(all), all)
        assertTrue(Regex("clean -> .*sydalioMetaClean").containsMatchIn(all), all)
        assertTrue(Regex("assembleDebug -> .*updateSydalioSettingsFiles").containsMatchIn(all), all)
        assertTrue(Regex("assembleRelease -> .*updateSydalioSettingsFiles").containsMatchIn(all), all)

        // The release-only setting hooks the update task under assembleRelease alone.
        val release = wiring("settingsFileAutoUpdateRelease = true")
        assertFalse(Regex("assembleDebug -> .*updateSydalioSettingsFiles").containsMatchIn(release), release)
        assertTrue(Regex("assembleRelease -> .*updateSydalioSettingsFiles").containsMatchIn(release), release)
    }

    private fun failure(name: String, script: String): String {
        val dir = module(File(tmp, name), mapOf("build.gradle" to script, "src/main/AndroidManifest.xml" to "<manifest/>"))
        // Every failing case is driven through the meta task, and the build must end with a
        // nonzero exit code.
        val result = run(dir, "generateSydalioMetaDebug")
        assertNotEquals(0, result.exitCode, result.output)
        return result.output
    }

    @Test
    fun checksRefuseModulesThatCannotWork() {
        val android = "android { compileSdk 33; namespace 'com.sydalio.test' }\n"
        // Removing the dependencies block, which holds no nested braces, leaves the module without
        // the SDK.
        assertTrue(failure("noSdk", buildScript().replace(Regex("dependencies \\{[^}]*}"), ""))
            .contains(MissingSydalioSDKException().message!!))
        assertTrue(failure("otherSdk", buildScript().replace("Sydalio:4.0.219", "Sydalio:4.0.1"))
            .contains(IncompatibleSydalioVersionException("4.0.1", "4.0.219").message!!))
        // Here the plugin is applied before the Android plugin; only the first line of that
        // exception's message is looked for in the output.
        assertTrue(failure("beforeAgp", "apply plugin: 'com.sydalio.gradle'\napply plugin: 'com.android.application'\n$android")
            .contains(AGPNotAvailableException().message!!.lines().first()))
        // No Android plugin is applied at all.
        assertTrue(failure("noAgp", "apply plugin: 'com.sydalio.gradle'\n")
            .contains(IncompatibleAGPException().message!!))
    }
}
