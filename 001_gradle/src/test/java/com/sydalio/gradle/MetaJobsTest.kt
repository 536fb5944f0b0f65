/*
 * Runs generateSydalioMetaDebug on small modules and checks the XML it writes into the module's
 * assets. The first module is an app with strings, an array, plurals, translations, a
 * do-not-translate file, a menu, preferences and a navigation graph; a library module and a module
 * without a manifest follow. The second test runs sydalioMetaClean over the assets of two source
 * sets and checks that only the meta files go.
 */
package com.sydalio.gradle

import com.sydalio.gradle.Launcher.buildScript
import com.sydalio.gradle.Launcher.module
import com.sydalio.gradle.Launcher.run
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MetaJobsTest {

    @TempDir
    lateinit var tmp: File

    /**
     * Namespace declaration spliced into the root elements so that the android: attributes in the
     * menu, preferences and navigation files parse.
     */
    private val android = "xmlns:android=\"http://schemas.android.com/apk/res/android\""

    @Test
    fun generateWritesTheMetaFileFromTheResources() {
        val app = module(File(tmp, "app"), mapOf(
            "build.gradle" to buildScript(),
            "src/main/AndroidManifest.xml" to "<manifest package=\"com.sydalio.manifest\"/>",
            "src/main/res/values/strings.xml" to """
                <resources>
                    <string name="app_name">App</string>
                    <string name="hello">Hello</string>
                    <string name="greeting">@string/hello</string>
                    <string name="api_key" translatable="false">key</string>
                    <string name="settings.title">Settings</string>
                    <string-array name="planets">
                        <item>@string/hello</item>
                        <item>Mars</item>
                        <item>@string/app_name</item>
                    </string-array>
                    <plurals name="apples"><item quantity="one">@string/hello</item></plurals>
                </resources>""",
            "src/main/res/values-de/strings.xml" to """
                <resources><string name="hello">Hallo</string><string name="greeting">@string/hello</string></resources>""",
            "src/main/res/values-fr/strings.xml" to "<resources><string name=\"hello\">Bonjour</string></resources>",
            "src/main/res/values/donottranslate.xml" to "<resources><string name=\"server_name\">x</string></resources>",
            "src/main/res/menu/main.xml" to """
                <menu $android>
                    <item android:id="@+id/action_settings" android:title="@string/settings.title"/>
                    <item android:title="@string/hello"/>
                </menu>""",
            "src/main/res/xml/preferences.xml" to """
                <PreferenceScreen $android><SwitchPreference android:key="greet" android:title="@string/hello"/></PreferenceScreen>""",
            "src/main/res/navigation/nav_graph.xml" to """
                <navigation $android><fragment android:id="@+id/home" android:label="@string/app_name"/></navigation>"""
        ))
        val result = run(app, "generateSydalioMetaDebug")
        assertEquals(0, result.exitCode, result.output)
        val meta = File(app, "src/main/assets/sydalio_meta.xml").readText()

        // The captured list is split on commas and sorted, so its order is not checked. api_key,
        // marked translatable false, and server_name, from donottranslate.xml, are missing, while
        // settings.title also appears as settings_title.
        val allowStrings = Regex("<AllowStrings>(.*)</AllowStrings>").find(meta)!!.groupValues[1].split(",")
        assertEquals(listOf("app_name", "apples", "greeting", "hello", "planets", "settings.title", "settings_title"),
            allowStrings.sorted(), meta)
        // A string whose value is a reference is listed per language with the reference kept as
        // written; \\s* allows the line break and indent between the block's opening tag and its
        // first entry.
        assertTrue(Regex("<ReferenceStrings lang=\"baseLanguage\">\\s*<ReferenceString key=\"greeting\">@string/hello<").containsMatchIn(meta), meta)
        assertTrue(Regex("<ReferenceStrings lang=\"de\">\\s*<ReferenceString key=\"greeting\">@string/hello<").containsMatchIn(meta), meta)
        // Array items are keyed by their position among all items, counting from 0: the plain item
        // Mars takes index 1, so the last reference is planets[2].
        assertTrue(meta.contains("<ReferenceString key=\"planets[0]\">@string/hello</ReferenceString>"), meta)
        assertTrue(meta.contains("<ReferenceString key=\"planets[2]\">@string/app_name</ReferenceString>"), meta)
        // app is the module's name, which the launcher takes from its folder; it is followed by
        // the SDK version from the dependency and a trailing comma.
        assertTrue(meta.contains("<PluginVersion>app:4.0.219,</PluginVersion>"), meta)
        assertTrue(meta.contains("<PackageName>com.sydalio.manifest</PackageName>"), meta)
        // Only the menu item with an id yields an entry, and its title is given as the string key,
        // without the @string/ prefix.
        assertEquals(listOf("<Menu id=\"action_settings\" layoutName=\"main\" title=\"settings.title\"/>"),
            Regex("<Menu .*/>").findAll(meta).map { it.value }.toList(), meta)
        assertTrue(meta.contains("<Preference key=\"greet\" layoutName=\"preferences\" title=\"hello\"/>"), meta)
        assertTrue(meta.contains("<Navigation id=\"home\" label=\"app_name\" layoutName=\"nav_graph\"/>"), meta)
        assertFalse(meta.contains("server_name"), meta)

        // A library module writes lib_sydalio_meta.xml. With no package in its manifest, the
        // package comes from the namespace in the build script.
        val library = module(File(tmp, "lib"), mapOf(
            "build.gradle" to buildScript("com.android.library"),
            "src/main/AndroidManifest.xml" to "<manifest/>",
            "src/main/res/values/strings.xml" to "<resources><string name=\"title\">Title</string></resources>"
        ))
        assertEquals(0, run(library, "generateSydalioMetaDebug").exitCode)
        val libraryMeta = File(library, "src/main/assets/lib_sydalio_meta.xml").readText()
        assertTrue(libraryMeta.contains("<PackageName>com.sydalio.test</PackageName>"), libraryMeta)
        assertTrue(libraryMeta.contains("<AllowStrings>title</AllowStrings>"), libraryMeta)

        // Without any manifest the task still succeeds and again takes the namespace.
        val withoutManifest = module(File(tmp, "bare"), mapOf("build.gradle" to buildScript()))
        assertEquals(0, run(withoutManifest, "generateSydalioMetaDebug").exitCode)
        val bareMeta = File(withoutManifest, "src/main/assets/sydalio_meta.xml").readText()
        assertTrue(bareMeta.contains("<PackageName>com.sydalio.test</PackageName>"), bareMeta)
    }

    @Test
    fun cleanDeletesTheGeneratedMetaFiles() {
        // Meta files sit in the assets of both main and debug; other.xml must survive the clean.
        val app = module(File(tmp, "app"), mapOf(
            "build.gradle" to buildScript(),
            "src/main/AndroidManifest.xml" to "<manifest/>",
            "src/main/assets/sydalio_meta.xml" to "<Sydalio/>",
            "src/debug/assets/lib_sydalio_meta.xml" to "<Sydalio/>",
            "src/main/assets/other.xml" to "<other/>"
        ))
        assertEquals(0, run(app, "sydalioMetaClean").exitCode)
        assertFalse(File(app, "src/main/assets/sydalio_meta.xml").exists())
        assertFalse(File(app, "src/debug/assets/lib_sydalio_meta.xml").exists())
        assertTrue(File(app, "src/main/assets/other.xml").exists())
    }
}
