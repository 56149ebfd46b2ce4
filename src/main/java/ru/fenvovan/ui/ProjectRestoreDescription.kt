/*
 * Gives a restore control's semantics a content description built from the project title, so
 * screen readers name which project it restores.
 */
package ru.fenvovan.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import ru.fenvovan.data.ProjectSummary

internal class ProjectRestoreDescription(private val project: ProjectSummary) :
    (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "Восстановить проект ${project.title}"
    }
}
