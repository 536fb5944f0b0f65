/*
 * Signals that the Android components extension was missing when this plugin was applied but
 * existed after evaluation.
 */
package com.sydalio.gradle

class AGPNotAvailableException : java.lang.Exception("Did you use \"apply plugin: 'com.android.application'\" after applying the Sydalio Plugin?\nApply the Sydalio Plugin after it or move everything to the plugins{} block.")
