package com.sydalio.gradle

class RegexUtils {
    companion object {
        /**
         * Matches a donottranslate.xml file, or one with a dash suffix, directly under a menu, xml
         * or values folder. Either slash is accepted, so Windows paths match too.
         */
        private val doNotTranslateRegex =
            "(menu|xml|values).*(/|\\\\)donottranslate(-.*)?\\.xml".toRegex()
        /**
         * The folder part is unanchored, so "values-de/strings.xml" matches, and so does any path
         * containing "values" before a separator.
         */
        private val valuesRegex =
            "values.*(/|\\\\).*\\.xml".toRegex()
        private val menuRegex =
            "menu.*(/|\\\\).*\\.xml".toRegex()
        private val prefRegex =
            "xml.*(/|\\\\).*\\.xml".toRegex()
        private val navigationRegex =
            "navigation.*(/|\\\\).*\\.xml".toRegex()

        /**
         * whether filePath is a donottranslate xml file in a menu, xml or values folder
         * */
        fun isDoNotTranslate(filePath: String): Boolean {
            return doNotTranslateRegex.containsMatchIn(filePath)
        }

        /**
         * whether filePath is an xml file in a values folder
         * */
        fun isAllowFileByPath(filePath: String): Boolean {
            // containsMatchIn searches anywhere in the path, so parent folders named like "values"
            // also count. Files that are also donottranslate files still match here.
            return valuesRegex.containsMatchIn(filePath)
        }

        /**
         * whether filePath is an xml file in a menu folder
         * */
        fun isMenuFileByPath(filePath: String): Boolean {
            return menuRegex.containsMatchIn(filePath)
        }

        /**
         * whether filePath is an xml file in an xml folder
         * */
        fun isPrefFileByPath(filePath: String): Boolean {
            // Preference screens live in the "xml" resource folder. Any path with "xml" before a
            // separator matches, including paths whose folder names merely contain "xml".
            return prefRegex.containsMatchIn(filePath)
        }

        /**
         * whether filePath is an xml file in a navigation folder
         * */
        fun isNavigationFileByPath(filePath: String): Boolean {
            return navigationRegex.containsMatchIn(filePath)
        }
    }
}
