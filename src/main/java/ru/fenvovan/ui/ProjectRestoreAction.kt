/*
 * Acts as a no-argument click handler. No state changes at click time; everything happens inside
 * the callback given to restoreProject.
 */
package ru.fenvovan.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import ru.fenvovan.data.ProjectSummary
import ru.fenvovan.presentation.WorkshopController

// Restores a deleted project, then resets the list filters so the restored project is visible.
internal class ProjectRestoreAction(
    private val controller: WorkshopController,
    private val project: ProjectSummary,
    private val deletionSnackbar: SnackbarHostState,
    private val lessonProjects: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val showDeleted: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        controller.restoreProject(project.id) {
            // Any snackbar still showing is dismissed first, so it doesn't stay on screen after
            // the restore.
            deletionSnackbar.currentSnackbarData?.dismiss()
            // The lesson filter is set to the project's kind. A project with a lessonId switches
            // the list to lesson projects, and one without switches it to personal ones.
            lessonProjects.value = project.lessonId != null
            query.value = ""
            showDeleted.value = false
        }
    }
}
