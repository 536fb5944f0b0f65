/*
 * Declares three Boolean build switches. Their conventions leave both settings-file auto-update
 * options off and bytecode manipulation on until a build script sets them.
 */
package com.sydalio.gradle

import org.gradle.api.provider.Property

abstract class SydalioExtension {
    abstract val settingsFileAutoUpdate : Property<Boolean>
    abstract val settingsFileAutoUpdateRelease : Property<Boolean>
    abstract val bytecodeManipulation : Property<Boolean>

    init {
        setDefaultValues()
    }

    private fun setDefaultValues() {
        settingsFileAutoUpdate.convention(false)
        settingsFileAutoUpdateRelease.convention(false)
        bytecodeManipulation.convention(true)
    }
}
