package com.sydalio.gradle

import java.io.File

/**
 * Starts the stand-in Gradle launcher (stubs/gradlew) on a module folder, as a user would.
 */
object Launcher {
    class Result(val exitCode: Int, val output: String)

    /**
     * Resolved against the test working directory, so the stubs folder must be a sibling of the
     * module.
     */
    private val gradlew = File("../stubs/gradlew").absoluteFile

    fun run(moduleDir: File, vararg arguments: String): Result {
        val process = ProcessBuilder(listOf("bash", gradlew.path, "-p", moduleDir.path) + arguments)
            .redirectErrorStream(true)
            .start()
        // Output is read to the end before waitFor, so a full pipe cannot block the child process.
        val output = process.inputStream.bufferedReader().readText()
        return Result(process.waitFor(), output)
    }

    /** Writes the files of a module, given as relative path to content. */
    fun module(dir: File, files: Map<String, String>): File {
        files.forEach { (path, content) ->
            File(dir, path).apply { parentFile.mkdirs() }.writeText(content.trimIndent())
        }
        return dir
    }

    /**
     * The Sydalio plugin is applied after the android block. Tests compare against SDK version
     * 4.0.219 from here.
     */
    fun buildScript(androidPlugin: String = "com.android.application", body: String = "") = """
        apply plugin: '$androidPlugin'
        android {
            compileSdk 33
            namespace 'com.sydalio.test'
        }
        apply plugin: 'com.sydalio.gradle'
        dependencies {
            implementation 'com.sydalio.android:Sydalio:4.0.219'
        }
        $body
    """
}
