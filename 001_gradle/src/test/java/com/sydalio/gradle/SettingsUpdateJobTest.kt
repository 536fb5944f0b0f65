/*
 * Each test starts a local settings service on a free port, serving the latest settings files from
 * a folder under the test's temp dir, and creates an app module. updateSydalioSettingsFiles is
 * then run with the service's address as base URL, and the test checks the console messages and
 * whether the local files changed.
 */
package com.sydalio.gradle

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import com.sydalio.gradle.Launcher.buildScript
import com.sydalio.gradle.Launcher.module
import com.sydalio.gradle.Launcher.run
import com.sydalio.stubs.SettingsService
import java.io.File
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SettingsUpdateJobTest {

    @TempDir
    lateinit var tmp: File

    private lateinit var service: HttpServer
    private lateinit var app: File

    @BeforeEach
    fun startService() {
        // Port 0 lets the system choose a free port, which update reads back from service.address.
        service = SettingsService.start(0, File(tmp, "service").apply { mkdirs() })
        app = module(File(tmp, "app"), mapOf("build.gradle" to buildScript(), "src/main/AndroidManifest.xml" to "<manifest/>"))
    }

    @AfterEach
    fun stopService() = service.stop(0)

    /**
     * A settings file is a tar with a single entry app.sydalio holding JSON: project id, secret,
     * version under __v and group ids. The entry's size is set before writing because the tar
     * header records it ahead of the data.
     */
    private fun settingsFile(file: File, projectId: String, version: Int, groupIds: List<String> = listOf("main")): File {
        val json = Gson().toJson(mapOf("_id" to projectId, "apiSecret" to "secret", "__v" to version, "groupIds" to groupIds)).toByteArray()
        file.parentFile.mkdirs()
        TarArchiveOutputStream(file.outputStream()).use { tar ->
            tar.putArchiveEntry(TarArchiveEntry("app.sydalio").apply { size = json.size.toLong() })
            tar.write(json)
            tar.closeArchiveEntry()
        }
        return file
    }

    private fun update(): String {
        // The launcher turns -D arguments into system properties of its own JVM, which is how the
        // base URL reaches the task.
        val result = run(app, "-Dsydalio.baseUrl=http://127.0.0.1:${service.address.port}/", "updateSydalioSettingsFiles")
        assertEquals(0, result.exitCode, result.output)
        return result.output
    }

    @Test
    fun outdatedSettingsFileIsReplaced() {
        val latest = settingsFile(File(tmp, "service/p1.sydalio"), "p1", 2)
        // The local file is at version 1 against version 2 on the service, so it is replaced by
        // the service's bytes.
        val local = settingsFile(File(app, "src/main/assets/p1.sydalio"), "p1", 1)
        val output = update()
        assertTrue(output.contains("---> Settings File UPDATED"), output)
        assertArrayEquals(latest.readBytes(), local.readBytes())
    }

    @Test
    fun filesThatCannotBeUpdatedStay() {
        settingsFile(File(tmp, "service/p2.sydalio"), "p2", 3)
        val current = settingsFile(File(app, "src/main/assets/current.sydalio"), "p2", 3)
        // Version 1 with no group ids is expected to draw the too-old message.
        val tooOld = settingsFile(File(app, "src/main/assets/old.sydalio"), "p2", 1, listOf())
        val broken = File(app, "src/debug/assets/broken.sydalio").apply { parentFile.mkdirs(); writeText("no archive") }
        settingsFile(File(tmp, "service/p3.sydalio"), "p3", 2)
        // The p3 download answers 500 with no body, so that local file has nothing to be replaced
        // by.
        service.createContext("/v1/projects/p3/settings") { it.sendResponseHeaders(500, -1); it.close() }
        val notDownloaded = settingsFile(File(app, "src/main/assets/p3.sydalio"), "p3", 1)
        val before = listOf(current, tooOld, broken, notDownloaded).map { it.readBytes() }

        val output = update()
        assertTrue(output.contains("---> Settings File UP-TO-DATE"), output)
        assertTrue(output.contains("Your Settings File is too old."), output)
        assertTrue(output.contains("Settings File parsing error. Please update it manually once before using the auto update script. File: ${broken.absolutePath}"), output)
        // All four local files across main and debug assets are counted, the broken one included,
        // and each keeps its bytes.
        assertTrue(output.contains("-> 4 Settings Files found."), output)
        listOf(current, tooOld, broken, notDownloaded).zip(before).forEach { (file, bytes) -> assertArrayEquals(bytes, file.readBytes(), file.name) }
    }
}
