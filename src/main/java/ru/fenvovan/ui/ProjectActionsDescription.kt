/*
 * Semantics block that labels a project's actions control for accessibility services with a fixed
 * prefix followed by the project title.
 */
package ru.fenvovan.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

import ru.fenvovan.data.ProjectSummary

private class ProjectActionsDescription(
    private val project: ProjectSummary,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(properties: SemanticsPropertyReceiver) {
        properties.contentDescription = "Действия с проектом " + project.title
    }
}
