/*
 * Exception whose message shows both versions; a null SDK version appears as the text "null".
 */
package com.sydalio.gradle

class IncompatibleSydalioVersionException(sdkVersion: String?, pluginVersion: String) : Exception("The Sydalio Plugin version (" + pluginVersion + ") must match the exact version number of the Sydalio SDK ("+sdkVersion+").")
