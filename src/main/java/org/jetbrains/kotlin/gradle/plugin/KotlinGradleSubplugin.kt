/*
 * Contract for a Gradle subplugin that attaches a compiler plugin, identified by compilerPluginId,
 * to Kotlin compile tasks: isApplicable tells whether it fits a task, and apply returns its
 * options for that task.
 */
package org.jetbrains.kotlin.gradle.plugin

import org.gradle.api.Project
import org.gradle.api.tasks.SourceSet
import org.gradle.api.tasks.compile.AbstractCompile

interface KotlinGradleSubplugin<KotlinCompile : AbstractCompile> {
    val groupName: String

    val artifactName: String

    /** ID for the compiler plugin. */
    val compilerPluginId: String

    /**
     * Defaults to no extra tasks.
     */
    fun getSubpluginKotlinTasks(project: Project, kotlinCompile: KotlinCompile): List<AbstractCompile> = emptyList()

    fun isApplicable(project: Project, task: AbstractCompile): Boolean

    /** Subplugin options */
    fun apply(
            project: Project,
            kotlinCompile: KotlinCompile,
            javaCompile: AbstractCompile,
            variantData: Any?,
            androidProjectHandler: Any?,
            javaSourceSet: SourceSet?
    ): List<SubpluginOption>
}
