/*
 * Builds the accessibility label for opening a project. It uses "личную схему" when lessonId is
 * null and "сохранённое задание" otherwise, then appends the title.
 */
package ru.fenvovan.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

import ru.fenvovan.data.ProjectSummary

internal class ProjectOpenDescription(
    private val project: ProjectSummary,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(properties: SemanticsPropertyReceiver) {
        properties.contentDescription = "Открыть " +
            (if (project.lessonId == null) "личную схему" else "сохранённое задание") +
            ": " + project.title
    }
}
