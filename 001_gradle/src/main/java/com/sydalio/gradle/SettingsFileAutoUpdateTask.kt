/*
 * Registers a Gradle task that reads the settings JSON inside each .sydalio tar archive under the
 * project's src folder. It asks the Sydalio update service whether a newer version exists and,
 * when one does, replaces the file with the downloaded bytes. apply registers the task once, then
 * waits until each variant's project has been evaluated before hooking the task onto that
 * variant's assemble task, according to the extension's two auto-update flags. update visits each
 * collected file in turn. A failed host lookup skips a file with a warning, while any other
 * failure is logged as a parsing error and the loop continues, so the task itself does not fail.
 */
package com.sydalio.gradle

import com.android.build.api.variant.AndroidComponentsExtension
import com.google.gson.Gson
import java.io.FileOutputStream
import java.net.URL
import java.net.UnknownHostException
import java.nio.file.Files
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.UnknownTaskException
import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.FileTree
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.TaskAction

/**
 * Gradle instantiates this abstract task and supplies oldSettingsFiles as a managed property; with
 * no declared outputs, the task is never considered up to date.
 */
abstract class SettingsFileAutoUpdateTask : DefaultTask() {

    companion object {
        /**
         * Base for the update endpoint and must end with a slash, because the path is appended
         * directly. The system property sydalio.baseUrl points a run at another service.
         */
        val baseUrl: String = System.getProperty("sydalio.baseUrl", "https://rr123.sydalio.com/")

        /**
         * Runs during configuration; the wiring is deferred to afterEvaluate so the extension
         * flags hold their final values when read.
         */
        fun apply(project: Project, sydalioExtension: SydalioExtension, androidComponents: AndroidComponentsExtension<*, *, *>) {
            // register and set inputs
            val updateTaskProvider = project.tasks.register(
                "updateSydalioSettingsFiles",
                SettingsFileAutoUpdateTask::class.java
            ) {
                val projectDir = project.projectDir
                // Collects every .sydalio file under src, in any source set or flavor folder, as
                // the task input.
                oldSettingsFiles.setFrom(project.fileTree(mapOf("dir" to "$projectDir/src", "include" to "**/*.sydalio")))
            }
            // onVariants fires once per variant, so every matching assemble task depends on the
            // same single task instance.
            androidComponents.onVariants { variant ->
                project.afterEvaluate {
                    // Property.get() fails if the flag has neither a value nor a convention.
                    val autoUpdate = sydalioExtension.settingsFileAutoUpdate.get()
                    val autoUpdateRelease = sydalioExtension.settingsFileAutoUpdateRelease.get()
                    if (autoUpdate) {
                        ALLog.debug("Sydalio settingsFileAutoUpdate is turned on.")
                    } else {
                        ALLog.debug("Sydalio settingsFileAutoUpdate is turned off.")
                    }
                    if (autoUpdateRelease) {
                        ALLog.debug("Sydalio settingsFileAutoUpdateRelease is turned on.")
                    } else {
                        ALLog.debug("Sydalio settingsFileAutoUpdateRelease is turned off.")
                    }
                    // settingsFileAutoUpdate takes precedence: when it is on, every variant is
                    // wired and the release-only flag is never consulted.
                    if (autoUpdate) {
                        // If either task is missing, UnknownTaskException leaves this variant
                        // unwired without any message.
                        try {
                            // Builds names such as "assembleFreeDebug". With no flavor, AGP gives
                            // an empty flavor name, so the name is "assembleDebug".
                            project.tasks.getByName("assemble${variant.flavorName?.capitalize()}${variant.buildType?.capitalize()}")
                                .dependsOn(updateTaskProvider)
                            // mustRunAfter only orders the two tasks: when both are scheduled, the
                            // file is replaced before preBuild starts, but preBuild alone does not
                            // pull the update in.
                            project.tasks.getByName("preBuild")
                                .mustRunAfter(updateTaskProvider)
                            ALLog.debug("running updateSydalioSettingsFiles for all assemble tasks")
                        } catch (_: UnknownTaskException) {

                        }
                    } else if (autoUpdateRelease && "release" == variant.buildType) {
                        // Reached only for build type exactly "release"; flavor "free" gives
                        // assembleFreeRelease, no flavor gives assembleRelease.
                        try {
                            project.tasks.getByName("assemble${variant.flavorName?.capitalize()}Release")
                                .dependsOn(updateTaskProvider)
                            project.tasks.getByName("preBuild")
                                .mustRunAfter(updateTaskProvider)
                            ALLog.debug("running updateSydalioSettingsFiles only for release assemble tasks")
                        } catch (_: UnknownTaskException) {
                        }
                    }
                }
            }
        }
    }

    @get:InputFiles
    abstract val oldSettingsFiles: ConfigurableFileCollection

    @TaskAction
    fun update() {
        val fileTree = oldSettingsFiles.asFileTree

        for (oldSettingFile in fileTree) {
            try {
                println("--> found: '${oldSettingFile.name}' in  ${project.name}/${oldSettingFile.path.replace("${project.projectDir}/","")}")
                val tarTree: FileTree = project.tarTree(
                    oldSettingFile.path
                ).matching {
                    // A .sydalio file is a tar archive, and only its app.sydalio entry holds the
                    // settings JSON.
                    this.include("app.sydalio")
                }
                // singleFile throws unless exactly one entry matched, and that error ends up in
                // the parsing-error message below.
                val file = tarTree.singleFile.toPath()
                val gson = Gson()
                // Gson reads untyped JSON numbers as Double, so __v = 3 arrives as 3.0 and appears
                // as lastVersion=3.0 in the URL.
                val genericMap = Files.newBufferedReader(file).use { reader ->
                    gson.fromJson(reader, Map::class.java)
                }
                // A missing key yields null and the cast throws, which the outer catch reports as
                // a parsing error.
                val projectId = genericMap["_id"] as String
                val apiSecret = genericMap["apiSecret"] as String
                val lastVersion = genericMap["__v"] as Number
                val groupIds = genericMap["groupIds"] as ArrayList<String>
                // settings files without group ids are too old to be updated
                if (groupIds.size > 0) {
                    try {
                        var groupIdsUrlParam = ""
                        // For groupIds ["a","b"] this builds "&groupIds[0]=a&groupIds[1]=b",
                        // appended after the "&" in the template.
                        for (i in groupIds.indices) {
                            groupIdsUrlParam += "&groupIds[${i}]=${groupIds[i]}"
                        }
                        val updateSettingsUrl =
                            "${baseUrl}v1/projects/${projectId}/updateSettings?apiSecret=${apiSecret}&lastVersion=${lastVersion}&$groupIdsUrlParam"
                        // readText makes a blocking GET; the reply must be JSON holding a boolean
                        // "update" and, when true, a "settings" download URL.
                        val result = gson.fromJson(
                            URL(
                                updateSettingsUrl
                            ).readText(), Map::class.java
                        )
                        // A missing or non-boolean "update" makes the cast throw, which ends as
                        // the parsing-error message.
                        val updated = result["update"] as Boolean
                        if (updated) {
                            // The new settings are downloaded before the old file is deleted, so a
                            // failed download keeps the old file.
                            val url = URL(result["settings"].toString())
                            val settings = url.openStream().use { input -> input.readBytes() }
                            // delete old one
                            oldSettingFile.delete()

                            // The new bytes are written only once the old file is gone; if delete
                            // fails, the old file stays in place.
                            if (!oldSettingFile.exists()) {
                                FileOutputStream(oldSettingFile).use { fos ->
                                    fos.write(settings)
                                }
                            }
                            println("---> Settings File UPDATED")
                        } else {
                            println("---> Settings File UP-TO-DATE")
                        }
                    } catch (e: UnknownHostException) {
                        // Only a failed host lookup counts as offline; this file is left unchanged
                        // and the loop moves on to the next.
                        ALLog.warn(
                            "WARNING: No internet connection? Sydalio Settings File update SKIPPED"
                        )
                    } catch (e: Exception) {
                        // Other failures, including HTTP errors raised by readText, are rethrown
                        // here and caught by the outer handler, so they are logged as parsing
                        // errors.
                        throw GradleException()
                    }
                } else {
                    // Reached when the groupIds list is empty; the file is left unchanged.
                    ALLog.error(
                        "Your Settings File is too old. Please update it manually once before using the auto update."
                    )
                }
            } catch (e: Exception) {
                ALLog.error(
                    "Settings File parsing error. Please update it manually once before using the auto update script. File: ${oldSettingFile.absolutePath}"
                )
            }
        }
        // Counts collected files, not parsed or updated ones; two archives print "-> 2 Settings
        // Files found."
        when(oldSettingsFiles.files.size) {
            0 -> println("-> no Settings Files found.")
            1 -> println("-> ${oldSettingsFiles.files.size} Settings File found.")
            else -> println("-> ${oldSettingsFiles.files.size} Settings Files found.")
        }
    }


}
