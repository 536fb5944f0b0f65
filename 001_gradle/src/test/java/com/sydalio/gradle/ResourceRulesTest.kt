/*
 * Unit checks on how resource folder names map to locales and how resource file paths are sorted
 * into kinds.
 */
package com.sydalio.gradle

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ResourceRulesTest {

    @Test
    fun parsesLocaleFromResourceDirName() {
        assertEquals("de", SydalioMetaTask.parseLocaleFromResourceDirName("values-de"))
        // The region's r prefix is dropped and the result is lowercased.
        assertEquals("en-au", SydalioMetaTask.parseLocaleFromResourceDirName("values-en-rAU"))
        // The b+ form joins its parts with hyphens.
        assertEquals("es-419", SydalioMetaTask.parseLocaleFromResourceDirName("values-b+es+419"))
        // A qualifier ahead of the language, here a mobile country code, is skipped.
        assertEquals("en-us", SydalioMetaTask.parseLocaleFromResourceDirName("values-mcc310-en-rUS"))
        assertEquals(null, SydalioMetaTask.parseLocaleFromResourceDirName("values"))
        // Folders whose qualifiers hold no language, or that are not values folders, give null.
        assertEquals(null, SydalioMetaTask.parseLocaleFromResourceDirName("values-car-port"))
        assertEquals(null, SydalioMetaTask.parseLocaleFromResourceDirName("drawable-sw600dp"))
    }

    @Test
    fun sortsResourceFilesByFolder() {
        assertTrue(RegexUtils.isDoNotTranslate("res/values/donottranslate.xml"))
        assertTrue(RegexUtils.isDoNotTranslate("res/menu/donottranslate-main.xml"))
        assertFalse(RegexUtils.isDoNotTranslate("res/values/strings.xml"))
        // Per these cases, the do-not-translate name counts in values and menu folders but not in
        // layout.
        assertFalse(RegexUtils.isDoNotTranslate("res/layout/donottranslate.xml"))

        assertTrue(RegexUtils.isAllowFileByPath("res/values-de/strings.xml"))
        // Windows paths with backslashes match as well.
        assertTrue(RegexUtils.isAllowFileByPath("C:\\app\\src\\main\\res\\values\\strings.xml"))
        assertFalse(RegexUtils.isAllowFileByPath("res/menu/main.xml"))

        assertTrue(RegexUtils.isMenuFileByPath("res/menu/main.xml"))
        assertFalse(RegexUtils.isMenuFileByPath("res/values/strings.xml"))
        assertTrue(RegexUtils.isPrefFileByPath("res/xml/preferences.xml"))
        assertFalse(RegexUtils.isPrefFileByPath("res/values/strings.xml"))
        assertTrue(RegexUtils.isNavigationFileByPath("res/navigation/nav_graph.xml"))
        assertFalse(RegexUtils.isNavigationFileByPath("res/layout/main.xml"))
    }
}
