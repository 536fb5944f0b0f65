/*
 * Builds an XML metadata file for an Android module from its resource files and manifest. The task
 * action sorts resource paths into value, menu, preference and navigation lists via RegexUtils. It
 * parses each list with a namespace-aware DOM parser into a comma-separated allow-string list, a
 * per-locale map of string references, or lists of model objects. writeSydalioMeta then builds one
 * DOM tree from all of them and writes it to the output file. Companion helpers register a clean
 * task and a per-variant callback and derive locale codes from directory names, while instance
 * helpers resolve source sets, directories and file names for a variant.
 */
package com.sydalio.gradle

import com.android.build.api.dsl.AndroidSourceSet
import com.android.build.api.dsl.ApplicationExtension
import com.android.build.api.dsl.LibraryExtension
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.ApplicationVariant
import com.android.build.api.variant.LibraryVariant
import com.android.build.api.variant.Variant
import com.android.build.gradle.internal.api.DefaultAndroidSourceDirectorySet
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerException
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Delete
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.w3c.dom.Document
import org.w3c.dom.Node

/**
 * Gradle task whose inputs and output are abstract properties that Gradle instantiates; Gradle
 * compares the annotated inputs and output to decide whether the action has to run again.
 */
abstract class SydalioMetaTask : DefaultTask() {

    /**
     * Target XML file; writeSydalioMeta overwrites it with a freshly built document on every run
     * of the action.
     */
    @get:OutputFile
    abstract val createdSydalioMetaFile: RegularFileProperty

    /**
     * All resource files of the variant; the action filters them by path itself, so the collection
     * may hold files of any resource type.
     */
    @get:InputFiles
    abstract val initialResourceFiles: ConfigurableFileCollection

    /**
     * Optional, so the property may stay unset; the action then passes null on and the package
     * name comes from namespace instead.
     */
    @get:InputFile
    @get:Optional
    abstract val initialManifest: RegularFileProperty

    @get:Input
    abstract val namespace: Property<String> // used as fallback when no package name is found in the Android Manifest

    /**
     * Written into the PluginVersion element as the part before the colon and the plugin version
     * constant.
     */
    @get:Input
    abstract val fullSubProjectName: Property<String>

    @TaskAction
    fun createSydalioMetaFile() {
        val metaFile = createdSydalioMetaFile.get().asFile
        val initialResourceFiles = initialResourceFiles.files
        /**
         * orNull keeps an unset manifest property from throwing; the resulting null is handled by
         * parsePackageNameFromAndroidManifest.
         */
        val manifestFile = initialManifest.orNull?.asFile
        val baseValuesFiles = mutableListOf<File>()
        val menuFiles = mutableListOf<File>()
        val navigationFiles = mutableListOf<File>()
        val preferenceFiles = mutableListOf<File>()

        /**
         * Each path is tested against all four categories independently, so one file can end up in
         * several lists; paths for which isDoNotTranslate holds are left out of every list.
         */
        for (resourceFile in initialResourceFiles) {
            val path = resourceFile.absolutePath
            // check filter types
            if (!RegexUtils.isDoNotTranslate(path)) {

                // add allow files
                if (RegexUtils.isAllowFileByPath(path)) {
                    baseValuesFiles.add(File(path))
                }

                // add menu files
                if (RegexUtils.isMenuFileByPath(path)) {
                    menuFiles.add(File(path))
                }

                // add preference files
                if (RegexUtils.isPrefFileByPath(path)) {
                    preferenceFiles.add(File(path))
                }

                // add navigation files
                if (RegexUtils.isNavigationFileByPath(path)) {
                    navigationFiles.add(File(path))
                }
            }
        }

        /**
         * The same value files feed both the allow-string list and the per-locale reference map.
         */
        val allowStringsContent = parseFilesForAllowStrings(baseValuesFiles)
        val referenceStrings = collectReferenceStrings(baseValuesFiles)
        /**
         * For example a fullSubProjectName of 'core_ui' yields 'core_ui:' followed by the version
         * constant and a trailing comma.
         */
        val pluginVersion = "${fullSubProjectName.get()}:${SydalioPlugin.SYDALIO_PLUGIN_VERSION_NR},"
        /**
         * The manifest's package attribute takes precedence; only when the manifest is absent or
         * has no package attribute does the namespace property supply the name, so a package name
         * is always passed on.
         */
        var packageName = parsePackageNameFromAndroidManifest(manifestFile)
        if (packageName == null) {
            packageName = namespace.get()
        }
        val menuModelList = parseMenuXMLFiles(menuFiles)
        val preferenceModelList = parsePreferenceXMLFiles(preferenceFiles)
        val navigationModelList = parseNavigationXMLFiles(navigationFiles)
        /**
         * The parsing steps above only read files; the output file is touched solely in this final
         * call, after every input has been parsed.
         */
        writeSydalioMeta(metaFile, allowStringsContent, referenceStrings, pluginVersion, packageName, menuModelList, preferenceModelList, navigationModelList)
    }

    companion object {

        /**
         * Wires the task into a project; it needs the Android components extension and an existing
         * 'clean' task, and both lookups throw if either is missing.
         */
        fun apply(project: Project) {
            val androidComponents = project.extensions.getByType(AndroidComponentsExtension::class.java)
            project.getTasksByName("processDevDebugResources", false)

            // Create clean task for meta
            val sydalioMetaCleanTask = project.tasks.register("sydalioMetaClean", Delete::class.java, SydalioMetaCleanTaskAction(project))
            // Running clean therefore also runs the Delete task registered just above.
            project.tasks.getByName("clean").dependsOn(sydalioMetaCleanTask)

            // The Android Gradle plugin invokes this callback once for each variant it creates.
            androidComponents.onVariants(callback = SydalioMetaTaskApplyLambda(project))
        }

        // Checks whether the project applies the Kotlin Multiplatform plugin
        internal fun isKotlinMultiPlatformModule(project: Project): Boolean {
            for (plugin in project.plugins) {
                // Detection compares fully qualified class names of applied plugins; the loop
                // stops at the first match.
                if (plugin.javaClass.name == "org.jetbrains.kotlin.gradle.plugin.KotlinMultiplatformPluginWrapper") {
                    return true
                }
            }
            return false
        }

        /**
         * Reports whether any applied plugin has the dynamic feature plugin's class name, matching
         * by name like the multiplatform check above.
         */
        internal fun isDynamicFeaturePlugin(project: Project): Boolean {return project.plugins
            .any { it.javaClass.name == "com.android.build.gradle.internal.plugins.DynamicFeaturePlugin" }}

        /**
            Parses the locale from a resource directory name, e.g.
            - values-af -> 'af'
            - values-en-rAU -> 'en-au'
            - values-b+es+419 -> 'es-419'
            - values-car-port -> null
            - drawable-sw600dp -> null
            'values', 'mcc' and 'mnc' qualifiers are ignored.
         */
        fun parseLocaleFromResourceDirName(dirName: String) : String? {
            ALLog.debug("parse locale from resource dir name: $dirName")

            var langShort: String? = null
            var country: String? = null

            // Splitting on '-' turns 'values-en-rAU' into [values, en, rAU]; the loop below then
            // marks 'values' and any mcc/mnc qualifier wherever it appears, leaving [en, rAU].
            val splitted = dirName.split("-").toMutableList()
            val foundToRemove: MutableList<String> = mutableListOf()
            val mobileCountryCode = Regex("^mcc[0-9]+$")
            val mobileNetworkCode = Regex("^mnc[0-9]+$")
            splitted.forEach {
                if("values" == it ||
                    mobileCountryCode.matches(it) ||
                    mobileNetworkCode.matches(it)
                ) {
                    foundToRemove.add(it)
                }
            }
            // Removal happens after the forEach, so the list is not modified while it is being
            // iterated.
            splitted.removeAll(foundToRemove)

            // Both patterns are anchored, so containsMatchIn accepts only a whole qualifier of
            // exactly two letters, or 'r' plus two letters.
            val twoLetterLanguageCode = Regex("^[a-z|A-Z][a-z|A-Z]$")
            val twoLetterRegionCode = Regex("^[r|R][a-z|A-Z][a-z|A-Z]$")

            // Only the first remaining qualifier can be the language; for 'drawable-sw600dp' that
            // is 'drawable', which fits neither branch, so the result is null.
            if (splitted.size > 0) {
                // BCP 47 form: 'b+es+419' splits on '+' into [b, es, 419], giving language 'es'
                // and region '419'; a plain 'b+es' yields only the language.
                if (splitted[0].startsWith("b+")) {
                    val bcp47 = splitted[0].split("+")
                    langShort = bcp47[1]
                    if (bcp47.size > 2) {
                        country = bcp47[2]
                    }
                } else if (twoLetterLanguageCode.containsMatchIn(splitted[0])) {
                    langShort = splitted[0]
                    if (splitted.size > 1 && twoLetterRegionCode.containsMatchIn(splitted[1])) {
                        // substring(1) drops the leading 'r' of a region qualifier, so 'rAU'
                        // becomes 'AU'.
                        country = splitted[1].substring(1)
                    }
                }
            }

            // Both parts are lowercased, so 'en' and 'AU' end up as 'en-au'.
            langShort = langShort?.toLowerCase()
            country = country?.toLowerCase()
            ALLog.debug("parse locale from resource dir name; dir: $dirName, result: $langShort-$country")

            // Without a region the language stands alone, e.g. 'values-fr' gives 'fr'; with no
            // language at all the region is ignored and null is returned.
            return when {
                langShort == null -> null
                country == null -> langShort
                else -> "$langShort-$country"
            }
        }
    }

    /**
     * Application variants always get the plain name; library variants are prefixed with the full
     * subproject name, e.g. 'core_ui_sydalio_meta.xml' for a library at :core:ui.
     */
    internal fun getSydalioMetaFileName(project: Project, variant: Variant): String {
        var fileName = "sydalio_meta.xml"
        if (isLibrary(variant)) {
            fileName = getFullSubProjectName(project) + "_$fileName"
        }
        return fileName
    }

    /**
     * Walks up the parent chain and stops below the root project, so the project at :a:b:c gives
     * 'c', then 'b_c', then 'a_b_c'.
     */
    internal fun getFullSubProjectName(project: Project): String {
        var name = project.name
        var parentProject: Project? = project.parent
        while (parentProject != null && parentProject != project.rootProject) {
            name = "${parentProject.name}_${name}"
            parentProject = parentProject.parent
        }
        return name
    }

    private fun isLibrary(variant: Variant) = variant is LibraryVariant

    /**
     * Source sets arrive in the order main, flavor, build type, variant; the first one with any
     * asset directory sets the path, and a later one replaces it only when its first directory
     * exists on disk.
     */
    internal fun getAssetDirFromVariant(project: Project, variant: Variant): String {
        var assetDirPath: String? = null
        getSrcDirsFromVariant(project, variant).forEach {
            // The cast to the internal AGP type exposes srcDirs; only the first directory of each
            // source set is considered.
            val srcDirs = (it.assets as DefaultAndroidSourceDirectorySet).srcDirs
            if(srcDirs.isNotEmpty()) {
                val assetDirPathIntermediate = srcDirs.first().absolutePath
                val assetDirPathIntermediateExists = srcDirs.first().exists()
                // a later source set only replaces an already found path if its dir exists
                if (assetDirPath == null || assetDirPathIntermediateExists) {
                    assetDirPath = assetDirPathIntermediate
                }
            }
        }

        // If no source set lists an asset directory the path is still null here and the non-null
        // assertion throws.
        return assetDirPath!!
    }

    /**
     * Looks only at the conventional src/main location under the project directory, not at flavor
     * or build type manifests; a missing file is logged as a warning and reported as null.
     */
    internal fun getManifestFile(project: Project): File? {
        val projectDirPath = project.projectDir.toString()
        val filePath = "$projectDirPath/src/main/AndroidManifest.xml"
        val file = File(filePath)
        if (!file.exists()) {
            ALLog.warn("No Manifest file found in this project: ${project.projectDir}")
            return null
        }
        return file
    }

    /**
     * Collects the absolute paths of all files under the res directories of every source set the
     * variant uses, in the order getSrcDirsFromVariant returns them.
     */
    internal fun getResourceDirsFromVariant(project: Project, variant: Variant): List<String> {
        val filePaths = mutableListOf<String>()
        getSrcDirsFromVariant(project, variant).forEach {
            // The cast gives access to getSourceFiles on the internal AGP type and fails with a
            // ClassCastException if the plugin supplies another implementation.
            val resDirectorySet = it.res as DefaultAndroidSourceDirectorySet
            resDirectorySet.getSourceFiles().forEach {
                filePaths.add(it.absolutePath)
            }
        }

        return filePaths.toList()
    }

    /**
     * Returns main first, then the flavor, build type and combined variant source sets where they
     * apply; getByName throws if a named source set does not exist.
     */
    private fun getSrcDirsFromVariant(project: Project, variant: Variant): List<AndroidSourceSet> {
        val resourceSourceSets = mutableListOf<AndroidSourceSet>()
        // Variants of other types match neither branch and get an empty list.
        when(variant) {
            is ApplicationVariant -> {
                val android = project.extensions.getByType(ApplicationExtension::class.java)
                resourceSourceSets.add(android.sourceSets.getByName("main"))
                // flavor based
                val flavored = variant.flavorName
                // flavorName is null or empty when the project defines no product flavors, so only
                // main and the build type apply.
                if(!flavored.isNullOrEmpty()) {
                    resourceSourceSets.add(android.sourceSets.getByName(flavored))
                }
                // buildType based
                val buildType = variant.buildType
                if(buildType != null) {
                    resourceSourceSets.add(android.sourceSets.getByName(buildType))
                }
                // variant based
                if(!flavored.isNullOrEmpty() && buildType != null){
                    // For example flavor 'dev' and build type 'debug' give the source set
                    // 'devDebug'.
                    val variantName = flavored + buildType.capitalize()
                    resourceSourceSets.add(android.sourceSets.getByName(variantName))
                }
            }
            is LibraryVariant -> {
                val android = project.extensions.getByType(LibraryExtension::class.java)
                resourceSourceSets.add(android.sourceSets.getByName("main"))
                // flavor based
                val flavored = variant.flavorName
                if(!flavored.isNullOrEmpty()) {
                    resourceSourceSets.add(android.sourceSets.getByName(flavored))
                }
                // buildType based
                val buildType = variant.buildType
                // Unlike the application branch, an empty build type name is treated the same as a
                // missing one here.
                if(!buildType.isNullOrEmpty()) {
                    resourceSourceSets.add(android.sourceSets.getByName(buildType))
                }
                // variant based
                if(!flavored.isNullOrEmpty() && !buildType.isNullOrEmpty()){
                    val variantName = flavored + buildType.capitalize()
                    resourceSourceSets.add(android.sourceSets.getByName(variantName))
                }
            }
        }

        return resourceSourceSets.toList()
    }

    /**
     * Only direct element children of each file's root are handed to preferenceNodeHandler, so the
     * root element's own attributes are never read; deeper elements are reached through the
     * handler's recursion.
     */
    private fun parsePreferenceXMLFiles(sourceFiles: List<File>): List<PreferenceModel> {
        val preferenceModelList = mutableListOf<PreferenceModel>()
        for (f in sourceFiles) {
            ALLog.debug("parse file for preferences xml; file : " + f.name)
            val parsedXml = parseXmlSafely(f)

            val rootNode = parsedXml.documentElement
            if (!rootNode.hasChildNodes()) {
                continue
            }

            // The range includes length itself; NodeList.item returns null for that index, and the
            // null check skips it.
            for (i in 0..rootNode.childNodes.length) {
                val node = rootNode.childNodes.item(i)
                // filter out empty nodes
                if (node == null)
                    continue
                if (node.hasAttributes() && node.nodeType == Node.ELEMENT_NODE) {
                    preferenceNodeHandler(node, preferenceModelList, f.name)
                }
            }
        }
        return preferenceModelList
    }

    /**
     * Recurses into all children before handling the node itself, so nested preferences are added
     * before their parent; it appends to and returns the same list it receives.
     */
    private fun preferenceNodeHandler(node: Node, preferenceModelList: MutableList<PreferenceModel>, filename: String): List<PreferenceModel> {
        ALLog.debug("preferenceNodeHandler: filename : " + filename + " element name : " + node.nodeName + " node children: " + node.childNodes.length)
        if(node.hasChildNodes()) {
            for (j in 0..node.childNodes.length) {
                val childNode = node.childNodes.item(j)
                if (childNode != null)
                    preferenceNodeHandler(childNode, preferenceModelList, filename)
            }
        }

        val androidNS = "http://schemas.android.com/apk/res/android"
        // Any element whose name contains 'Preference' qualifies, e.g. PreferenceCategory,
        // SwitchPreferenceCompat or a fully qualified class name; text nodes reached by the
        // recursion are named '#text' and stop here.
        if (!node.nodeName.contains("Preference")) {
            return preferenceModelList
        }

        // Attributes are looked up by the android namespace URI, which works only because
        // parseXmlSafely builds namespace-aware documents.
        val key = node.attributes.getNamedItemNS(androidNS, "key")?.textContent
        var title = node.attributes.getNamedItemNS(androidNS, "title")?.textContent
        var summary = node.attributes.getNamedItemNS(androidNS, "summary")?.textContent
        var dialogMessage = node.attributes.getNamedItemNS(androidNS, "dialogMessage")?.textContent
        var dialogTitle = node.attributes.getNamedItemNS(androidNS, "dialogTitle")?.textContent
        var negativeButtonText = node.attributes.getNamedItemNS(androidNS, "negativeButtonText")?.textContent
        var positiveButtonText = node.attributes.getNamedItemNS(androidNS, "positiveButtonText")?.textContent
        var summaryOn = node.attributes.getNamedItemNS(androidNS, "summaryOn")?.textContent
        var summaryOff = node.attributes.getNamedItemNS(androidNS, "summaryOff")?.textContent
        var switchTextOn = node.attributes.getNamedItemNS(androidNS, "switchTextOn")?.textContent
        var switchTextOff = node.attributes.getNamedItemNS(androidNS, "switchTextOff")?.textContent
        var entries = node.attributes.getNamedItemNS(androidNS, "entries")?.textContent
        var entryValues = node.attributes.getNamedItemNS(androidNS, "entryValues")?.textContent

        // Each value is reduced to its resource name, so '@string/pref_title' becomes 'pref_title'
        // and literal text becomes null.
        title = getResIdWithoutPrefix(title)
        summary = getResIdWithoutPrefix(summary)
        dialogMessage = getResIdWithoutPrefix(dialogMessage)
        dialogTitle = getResIdWithoutPrefix(dialogTitle)
        negativeButtonText = getResIdWithoutPrefix(negativeButtonText)
        positiveButtonText = getResIdWithoutPrefix(positiveButtonText)
        summaryOn = getResIdWithoutPrefix(summaryOn)
        summaryOff = getResIdWithoutPrefix(summaryOff)
        switchTextOn = getResIdWithoutPrefix(switchTextOn)
        switchTextOff = getResIdWithoutPrefix(switchTextOff)
        entries = getResIdWithoutPrefix(entries)
        entryValues  = getResIdWithoutPrefix(entryValues)

        // A preference with no resource reference in any of these attributes yields no model and
        // no error.
        if(title == null && summary == null && dialogMessage == null && dialogTitle == null
            && negativeButtonText == null && positiveButtonText == null && summaryOn == null
            && summaryOff == null && switchTextOn == null && switchTextOff == null
            && entries == null && entryValues == null) {
            return preferenceModelList
        }

        // A preference that references resources but has no key is logged as an error and skipped
        // rather than failing the build.
        if(key == null) {
            ALLog.error("Preference in file '" + filename + "' with title: '" + title +
                "' has no key and thus can't be handled by sydalio. More info at: https://www.sydalio.com/docs-integration/android")
            return preferenceModelList
        }

        val preferenceModel = PreferenceModelBuilder(key, filename)
            .title(title)
            .summary(summary)
            .dialogMessage(dialogMessage)
            .dialogTitle(dialogTitle)
            .negativeButtonText(negativeButtonText)
            .positiveButtonText(positiveButtonText)
            .listPreferenceEntries(entries)
            .summaryOn(summaryOn)
            .summaryOff(summaryOff)
            .switchTextOn(switchTextOn)
            .switchTextOff(switchTextOff)
            .entries(entries)
            .entryValues(entryValues)
            .build()
        preferenceModelList.add(preferenceModel)
        return preferenceModelList
    }

    /**
     * Each menu file's root is searched recursively, and the results of all files are concatenated
     * in file order.
     */
    private fun parseMenuXMLFiles(sourceFiles: List<File>): List<MenuModel> {
        val menuModelList = mutableListOf<MenuModel>()
        for (f in sourceFiles) {
            ALLog.debug("parse file for menu xml; file : " + f.name)
            val parsedXml = parseXmlSafely(f)

            val rootNode = parsedXml.documentElement
            menuModelList.addAll(searchForMenuItems(rootNode, f))
        }

        return menuModelList
    }

    /**
     * Descends into group and menu elements and into items with children, returning the menu items
     * found at this level and below.
     */
    private fun searchForMenuItems(rootNode : Node, f: File): List<MenuModel> {
        val androidNS = "http://schemas.android.com/apk/res/android"
        val menuModelList = mutableListOf<MenuModel>()

        if (!rootNode.hasChildNodes()) {
            return menuModelList
        }
        // As elsewhere, the extra index past the last child yields null and is skipped.
        for (i in 0..rootNode.childNodes.length) {
            val node = rootNode.childNodes.item(i)
            // filter out empty nodes
            if (node == null || node.nodeType != Node.ELEMENT_NODE)
                continue
            // Items inside a group or nested menu are added before items that follow the group at
            // this level.
            if (node.nodeName == "group") {
                menuModelList.addAll(searchForMenuItems(node, f))
            } else if (node.nodeName == "menu") {
                menuModelList.addAll(searchForMenuItems(node, f))
            }
            // Items without attributes are neither inspected nor descended into.
            if (node.nodeName == "item" && node.hasAttributes()) {
                var title = node.attributes.getNamedItemNS(androidNS, "title")?.textContent
                var titleCondensed = node.attributes.getNamedItemNS(androidNS, "titleCondensed")?.textContent
                var id = node.attributes.getNamedItemNS(androidNS, "id")?.textContent

                title = getResIdWithoutPrefix(title)
                titleCondensed = getResIdWithoutPrefix(titleCondensed)
                id = getResIdWithoutPrefix(id)

                // Only items with a title or titleCondensed resource produce a model, and an id
                // resource is required for that; without one the item is logged as an error and
                // skipped.
                if (title != null || titleCondensed != null) {
                    if (id == null) {
                        ALLog.error("Menu item in file '" + f.name + "' with title: '" + title +
                                "' has no id and thus can't be handled by sydalio. More info at: https://www.sydalio.com/docs-integration/android")
                    } else {
                        menuModelList.add(MenuModel(id, title, titleCondensed, f.name))
                    }
                }

                // An item with children holds a submenu; its items are collected after the item
                // itself.
                if (node.hasChildNodes()) {
                    menuModelList.addAll(searchForMenuItems(node, f))
                }
            }
        }
        return menuModelList
    }

    private fun parseNavigationXMLFiles(sourceFiles: List<File>): List<NavigationModel> {
        val navigationModelList = mutableListOf<NavigationModel>()
        for (f in sourceFiles) {
            ALLog.debug("parse file for navigation xml; file : " + f.name)
            val parsedXml = parseXmlSafely(f)

            val rootNode = parsedXml.documentElement
            navigationModelList.addAll(searchForNavigationLabels(rootNode, f))
        }
        return navigationModelList
    }

    /**
     * Returns one model per element at this level, or inside nested group elements, whose label
     * references a resource.
     */
    private fun searchForNavigationLabels(rootNode : Node, f: File): List<NavigationModel> {
        val androidNS = "http://schemas.android.com/apk/res/android"
        val navigationModelList = mutableListOf<NavigationModel>()

        if (!rootNode.hasChildNodes()) {
            return navigationModelList
        }
        for (i in 0..rootNode.childNodes.length) {
            val node = rootNode.childNodes.item(i)
            // filter out empty nodes
            if (node == null)
                continue
            // Elements without attributes are skipped entirely, so a group without attributes is
            // not descended into.
            if (!node.hasAttributes() || node.nodeType != Node.ELEMENT_NODE) {
                continue
            }
            // Only group elements are descended into; other elements, including nested navigation
            // elements, contribute just their own label, and a group's own label is checked below
            // as well.
            if (node.nodeName == "group") {
                navigationModelList.addAll(searchForNavigationLabels(node, f))
            }
            if (node.hasAttributes()) {
                var label = node.attributes.getNamedItemNS(androidNS, "label")?.textContent
                var id = node.attributes.getNamedItemNS(androidNS, "id")?.textContent

                label = getResIdWithoutPrefix(label)
                id = getResIdWithoutPrefix(id)

                // A label resource without an id resource is logged as an error and the element is
                // skipped.
                if (label != null) {
                    if (id == null) {
                        ALLog.error(
                                "Navigation item in file '" + f.name + "' with label: '" + label +
                                        "' has no id and thus can't be handled by sydalio. More info at: https://www.sydalio.com/docs-integration/android"
                        )
                    } else {
                        navigationModelList.add(NavigationModel(id, label, f.name))
                    }
                }
            }
        }
        return navigationModelList
    }

    private fun getResIdWithoutPrefix(id: String?): String? {
        return if (id == null) {
            null
        } else {
            if(id.indexOf("/") > 0)
                id.substring(id.indexOf("/") + 1)
            else
                null
        }
    }

    // Returns the package name or null if no package definition in AndroidManifest.xml file found
    private fun parsePackageNameFromAndroidManifest(manifestFile: File?): String? {
        ALLog.debug("Parsing package name from AndroidManifest.xml")
        ALLog.debug(manifestFile?.absolutePath.toString())
        if (manifestFile == null) {
            return null
        }
        val parsedXml = parseXmlSafely(manifestFile)

        val packageName = parsedXml.documentElement.attributes.getNamedItem("package")?.textContent
        ALLog.debug("Found package name: " + packageName)
        return packageName
    }

    /**
     * Returns the names of translatable string, string-array and plurals resources as one
     * comma-separated string, each name listed once across all files.
     */
    private fun parseFilesForAllowStrings(sourceFiles: List<File>): String {
        var allowStrings = ""
        for (f in sourceFiles) {
            ALLog.debug("parse allow strings from file; file : " + f.absolutePath)
            val parsedValuesXml = parseXmlSafely(f)

            val rootNode = parsedValuesXml.documentElement
            if (!rootNode.hasChildNodes()) {
                continue
            }

            // The first branch is empty on purpose so that string, string-array and plurals
            // elements fall through to the code below; 'array' elements only get a warning, and
            // all other nodes are skipped.
            for (i in 0..rootNode.childNodes.length) {
                val node = rootNode.childNodes.item(i)
                // filter out empty nodes
                if (node == null)
                    continue
                // only look for string, string-array and plurals nodes
                if (node.hasAttributes() && node.nodeType == Node.ELEMENT_NODE && (node.nodeName == "string" || node.nodeName == "string-array" || node.nodeName == "plurals")) {
                } else if (node.hasAttributes() && node.nodeType == Node.ELEMENT_NODE && node.nodeName == "array") {
                    ALLog.warn("file: " + f.name + ", name: " + node.attributes.getNamedItem("name").nodeValue + ", 'array' should be 'string-array. Translation skipped! Refer to: https://developer.android.com/guide/topics/resources/string-resource#StringArray")
                    continue
                } else {
                    continue
                }

                // found becomes true when the name already appears in the accumulated list, e.g. a
                // string defined in both values and values-de is added only once.
                var addToAllowStrings = false
                var found = false

                var name = node.attributes.getNamedItem("name").textContent
                for (s in allowStrings.split(',')) {
                    if (name == s && !addToAllowStrings)
                        found = true
                }

                val translatable = node.attributes.getNamedItem("translatable")?.textContent
                // Only the exact value 'false' excludes a resource; a missing translatable
                // attribute counts as translatable.
                if (translatable == null || translatable != "false") {
                    addToAllowStrings = true
                }

                if (addToAllowStrings && !found) {
                    // A dotted name is listed in both forms, e.g. 'menu.title' adds
                    // 'menu_title,menu.title'.
                    if (name.contains('.'))
                        name = name.replace('.', '_') + "," + name

                    if (allowStrings.isEmpty())
                        allowStrings = name
                    else {
                        allowStrings += ",$name"
                    }
                }
            }
        }
        return allowStrings
    }

    private fun collectReferenceStrings(sourceFiles: List<File>) : Map<String, Map<String, String>> {
        val results = mutableMapOf<String, MutableMap<String, String>>()

        for (f in sourceFiles) {
            ALLog.debug("collect reference strings from file; file : " + f)

            // The locale comes from the file's parent directory, e.g. res/values-de/strings.xml
            // gives 'de'.
            val dirName = f.parentFile.name
            var localeCode = parseLocaleFromResourceDirName(dirName)
            if (localeCode == null || localeCode.isEmpty()) {
                localeCode = "baseLanguage"
            }

            // Several files of one locale add to the same map, because it is taken from results
            // and stored back after the file is processed.
            var keyValueMap: MutableMap<String, String>? = results[localeCode]
            if (keyValueMap == null) {
                keyValueMap = mutableMapOf()
            }

            val parsedValuesXml = parseXmlSafely(f)

            val rootNode = parsedValuesXml.documentElement
            if (!rootNode.hasChildNodes()) {
                continue
            }

            // Each attributed element child of the root has its name attribute read before its
            // element type is checked.
            for (i in 0..rootNode.childNodes.length) {
                val node = rootNode.childNodes.item(i)

                // filter out empty nodes
                if (node == null || !node.hasAttributes() || node.nodeType != Node.ELEMENT_NODE)
                    continue
                val name = node.attributes.getNamedItem("name").textContent
                // only get string, string-array and plurals nodes
                if (node.nodeName == "string") {
                    // Square brackets are stripped and only values that then start with '@string/'
                    // are kept; plain text values are ignored.
                    var stringValue = node.textContent
                    if (stringValue != null) {
                        stringValue = stringValue.replace("[", "").replace("]", "")
                        if (stringValue.startsWith("@string/")) {
                            keyValueMap[name] = stringValue
                        }
                    }
                } else if (node.nodeName == "string-array") {
                    val arrayValues = node.childNodes
                    // position of the item among the array's items, which carry no attributes
                    var k = -1
                    for (j in 0..arrayValues.length) {
                        val arrayNode = arrayValues.item(j)
                        // filter out empty nodes
                        if (arrayNode == null || arrayNode.nodeType != Node.ELEMENT_NODE) {
                            continue
                        }
                        // k counts only element children, so the items of array 'days' are keyed
                        // 'days[0]', 'days[1]' and so on, whatever whitespace lies between them.
                        k++
                        var arrayValue = arrayNode.textContent
                        if (arrayValue != null) {
                            arrayValue = arrayValue.replace("[", "").replace("]", "")
                            if (arrayValue.startsWith("@string/")) {
                                keyValueMap["$name[$k]"] = arrayValue
                            }
                        }
                    }
                } else if (node.nodeName == "plurals") {
                    val itemValues = node.childNodes
                    for (k in 0..itemValues.length) {
                        val itemNode = itemValues.item(k)
                        // filter out empty nodes
                        if (itemNode == null || (!itemNode.hasAttributes() || itemNode.nodeType != Node.ELEMENT_NODE)) {
                            continue
                        }
                        var itemValue = itemNode.textContent

                        // The key is built from the quantity attribute node's string form placed
                        // in brackets after the plurals name.
                        val quantity = itemNode.attributes.getNamedItem("quantity")
                        if (quantity != null && itemValue != null) {
                            itemValue = itemValue.replace("[", "").replace("]", "")
                            if (itemValue.startsWith("@string/")) {
                                keyValueMap["$name[$quantity]"] = itemValue
                            }
                        }
                    }
                }
            }

            // An empty map is stored too, so every locale that reaches this line appears in the
            // result even without references.
            results[localeCode] = keyValueMap
        }

        return results.toMap()
    }

    /**
     * Any parse failure is logged and then rethrown, so one unreadable XML file fails the whole
     * task.
     */
    private fun parseXmlSafely(f: File): Document {
        try {
            val dbf = DocumentBuilderFactory.newInstance()
            // Namespace awareness is what lets the getNamedItemNS lookups on the android namespace
            // find attributes in the other parse methods.
            dbf.isNamespaceAware = true
            // internal entities stay usable, external ones are never resolved
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false)
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            dbf.isXIncludeAware = false
            val builder = dbf.newDocumentBuilder()
            return builder.parse(f)
        } catch (e: Exception) {
            ALLog.error("warning: $f is not proper UTF-8, indicate encoding!")
            throw e
        }
    }

    /**
     * Creates missing parent directories first; createNewFile leaves an existing file untouched,
     * and the returned File points at the given directory and name.
     */
    internal fun createFileSafe(pathToFileDir: String, fileName: String): File {
        val fileDir = File(pathToFileDir)
        if (!fileDir.exists()) {
            fileDir.mkdirs()
        }
        val file = File("$pathToFileDir/$fileName")
        file.createNewFile()
        return file
    }

    /**
     * The document has a Sydalio root holding one ReferenceStrings element per locale, then
     * AllowStrings, PluginVersion, an optional PackageName, and the menu, preference and
     * navigation elements in that order.
     */
    private fun writeSydalioMeta(outputFile: File, allowStrings: String, referenceStrings: Map<String, Map<String, String>>, pluginVersion: String, packageName: String?, menuModelList: List<MenuModel>, preferenceModelList: List<PreferenceModel>, navigationModelList: List<NavigationModel>) {
        try {
            val docFactory = DocumentBuilderFactory.newInstance()
            val docBuilder = docFactory.newDocumentBuilder()

            // root element
            val doc = docBuilder.newDocument()
            val rootElement = doc.createElement("Sydalio")
            doc.appendChild(rootElement)

            // Each locale becomes a ReferenceStrings element with a lang attribute, holding one
            // ReferenceString per key with the reference as its text.
            referenceStrings.forEach { (k, v) ->
                val referenceStringsElement = doc.createElement("ReferenceStrings")
                val lang = doc.createAttribute("lang")
                lang.value = k
                referenceStringsElement.setAttributeNode(lang)
                v.forEach { (k, v) ->
                    val referenceString = doc.createElement("ReferenceString")
                    val keyValue = doc.createAttribute("key")
                    keyValue.value = k
                    referenceString.setAttributeNode(keyValue)
                    referenceString.textContent = v
                    referenceStringsElement.appendChild(referenceString)
                }
                rootElement.appendChild(referenceStringsElement)
            }

            val allowStringsElement = doc.createElement("AllowStrings")
            allowStringsElement.textContent = allowStrings
            rootElement.appendChild(allowStringsElement)

            val pluginVersionElement = doc.createElement("PluginVersion")
            pluginVersionElement.textContent = pluginVersion
            rootElement.appendChild(pluginVersionElement)

            // With the namespace fallback in the task action this is never null there, but the
            // element is still omitted when null is passed.
            if (packageName != null) {
                val packageNameElement = doc.createElement("PackageName")
                packageNameElement.textContent = packageName
                rootElement.appendChild(packageNameElement)
            }

            // Each model builds its own element against this document, so all nodes belong to doc
            // and can be appended without import.
            for (menu in menuModelList) {
                rootElement.appendChild(menu.createDocElement(doc))
            }

            for (pref in preferenceModelList) {
                rootElement.appendChild(pref.createDocElement(doc))
            }

            for (navi in navigationModelList) {
                rootElement.appendChild(navi.createDocElement(doc))
            }

            // write the content into file
            val transformerFactory = TransformerFactory.newInstance()
            val transformer = transformerFactory.newTransformer()
            // Indentation is switched on, and the Apache-specific property sets it to four spaces
            // per level.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes")
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4")
            val source = DOMSource(doc)
            val result = StreamResult(outputFile)

            transformer.transform(source, result)

            ALLog.debug("sydalio meta created: " + outputFile.absolutePath)
        } catch (pce: ParserConfigurationException) {
            throw GradleException("Could not write ${outputFile.absolutePath}", pce)
        } catch (tfe: TransformerException) {
            throw GradleException("Could not write ${outputFile.absolutePath}", tfe)
        }
    }
}
