/*
 * Configures a Delete task to remove every file under the project's src folder whose path matches
 * SydalioMetaCleanPatterns.
 */
package com.sydalio.gradle

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.tasks.Delete

internal class SydalioMetaCleanTaskAction(private val project: Project) :
    Action<Delete> {
    override fun execute(task: Delete) {
        task.delete(
            project.fileTree(project.projectDir.toString() + "/src")
                .matching(SydalioMetaCleanPatterns)
        )
    }
}
