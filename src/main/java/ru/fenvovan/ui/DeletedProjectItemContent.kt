/*
 * Draws one deleted project as a list row from a shared list and the list screen's shared state.
 * The caller passes an index, and the row reads that project from the list. It shows the title and
 * a kind label, then a restore button. The button's click handler gets the controller, the
 * snackbar host and the three screen states. Both the handler and the button's semantics are kept
 * across recompositions.
 */
package ru.fenvovan.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import ru.fenvovan.data.ProjectSummary
import ru.fenvovan.presentation.WorkshopController

/**
 * Renders one row of the deleted projects list: the title, a kind label, and a button whose click runs
 * ProjectRestoreAction.
 */
internal class DeletedProjectItemContent(
    private val items: List<ProjectSummary>,
    private val controller: WorkshopController,
    private val lessonProjects: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val showDeleted: MutableState<Boolean>,
    private val deletionSnackbar: SnackbarHostState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within the list's bounds, because List.get throws
        // IndexOutOfBoundsException for any other value.
        val item = items[index]
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 1f weight gives the text column all width left after the button, so long titles
            // never push the button off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(item.title, style = MaterialTheme.typography.titleSmall)
                // A null lessonId selects the first label and any lesson id selects the second.
                Text(
                    text = if (item.lessonId == null) "Личная схема" else "Сохранённое задание",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The action is built again only when one of these keys changes; deletionSnackbar is
            // not a key, so a new host alone keeps the old action.
            val onClick = remember(controller, item, lessonProjects, query, showDeleted) {
                ProjectRestoreAction(
                    controller = controller,
                    project = item,
                    deletionSnackbar = deletionSnackbar,
                    lessonProjects = lessonProjects,
                    query = query,
                    showDeleted = showDeleted,
                )
            }
            // The semantics description is tied to the item alone and is rebuilt only when the row
            // shows a different project.
            val properties = remember(item) { ProjectRestoreDescription(item) }
            TextButton(
                onClick = onClick,
                modifier = Modifier.semantics(properties = properties),
                content = AppLabels.restoreLabel,
            )
        }
    }
}
