package com.sydalio.gradle

import org.gradle.api.Action
import org.gradle.api.tasks.util.PatternFilterable

internal object SydalioMetaCleanPatterns : Action<PatternFilterable> {
    /**
     * Matches both the per-variant "*_sydalio_meta.xml" files and the plain sydalio_meta.xml.
     */
    override fun execute(cleanPatterns: PatternFilterable) {
        cleanPatterns.include("**/*_sydalio_meta.xml")
        cleanPatterns.include("**/sydalio_meta.xml")
    }
}
