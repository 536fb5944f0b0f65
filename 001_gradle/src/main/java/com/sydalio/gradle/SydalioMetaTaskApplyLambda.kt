/*
 * For each Android variant, registers a SydalioMetaTask named from the flavor and build type and
 * makes preBuild depend on it. Modules that SydalioMetaTask flags as multiplatform or
 * dynamic-feature are skipped with a warning, and the multiplatform check comes first. The task's
 * configuration block fills in its inputs (sub-project name, namespace, resource dirs and
 * manifest) and its output meta file in the variant's asset dir.
 */
package com.sydalio.gradle

import com.android.build.api.variant.Variant
import org.gradle.api.Project

internal class SydalioMetaTaskApplyLambda(private val project: Project) :
    (Variant) -> Unit {
    override fun invoke(variant: Variant) {
        if (SydalioMetaTask.isKotlinMultiPlatformModule(project)) {
            ALLog.warn(
                variant.flavorName?.capitalize() + variant.buildType?.capitalize() +
                        ": Kotlin Multi-Platform modules support is still experimental!"
            )
            ALLog.debug("Kotlin Multi-Platform module detected, skipping SydalioMetaTask...")
            return
        }
        if (SydalioMetaTask.isDynamicFeaturePlugin(project)) {
            ALLog.warn(
                variant.flavorName?.capitalize() + variant.buildType?.capitalize() +
                        ": Dynamic feature modules are currently not supported."
            )
            ALLog.debug("Dynamic feature module detected, skipping SydalioMetaTask...")
            return
        }
        // With no flavor, AGP gives an empty flavor name, so the name is e.g. "generateSydalioMetaDebug".
        val taskName =
            "generateSydalioMeta" + variant.flavorName?.capitalize() + variant.buildType?.capitalize()
        // register is lazy: the block runs only when the task is realized, for example when
        // preBuild's dependencies are resolved.
        val generateSydalioMeta = project.tasks.register(
            taskName,
            SydalioMetaTask::class.java
        ) {

            fullSubProjectName.set(getFullSubProjectName(project))

            namespace.set(variant.namespace)
            initialResourceFiles.setFrom(getResourceDirsFromVariant(project, variant))
            initialManifest.set(getManifestFile(project))
            val fileName = getSydalioMetaFileName(project, variant)
            val assetDir = getAssetDirFromVariant(project, variant)
            createdSydalioMetaFile.set(createFileSafe(assetDir, fileName))
        }
        // getByName throws if the module has no preBuild task.
        project.tasks.getByName("preBuild")
            .dependsOn(
                generateSydalioMeta
            )

    }

}
