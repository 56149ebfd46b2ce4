/*
 * Draws a single project entry as one horizontal row, with all mutable state kept outside it: the
 * caller passes in MutableState holders, the controller, a coroutine scope and a snackbar host,
 * and this class only reads and writes them. Calling the instance as a composable lays out an
 * icon, the title and subtitle, a chevron and a menu button. The button sets the shared menu flag
 * to true, which opens the dropdown, and a dismiss request sets it back to false. The dropdown's
 * content gets the same holder objects, so any write it makes is seen by the caller.
 */
package ru.fenvovan.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import ru.fenvovan.data.ProjectSummary
import ru.fenvovan.presentation.WorkshopController

// One row of the projects list: icon, title and subtitle, and the project's overflow menu.
internal class ProjectRowContent(
    private val project: ProjectSummary,
    private val subtitle: String,
    private val menu: MutableState<Boolean>,
    private val controller: WorkshopController,
    private val lessonProjects: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val scope: CoroutineScope,
    private val rename: MutableState<ProjectSummary?>,
    private val name: MutableState<String>,
    private val deletionSnackbar: SnackbarHostState
) {
    /**
     * The operator lets a caller write row() like a composable function. This composable reads
     * menu.value, so flipping that flag recomposes the row.
     */
    @Composable
    operator fun invoke() {
        // The minimum height keeps short rows, such as a one-line title with an empty subtitle, at
        // least 76dp tall.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 76.dp)
                .padding(start = 12.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon is picked by lessonId: a project with no lesson shows "projects", and a
            // project linked to a lesson shows "course".
            Box(
                modifier = Modifier.size(40.dp)
                    .background(
                        color = MaterialTheme.colorScheme.surfaceVariant,
                        shape = RoundedCornerShape(10.dp)
                    ),
                contentAlignment = Alignment.Center
            ) { AppIcon(if (project.lessonId == null) "projects" else "course", MaterialTheme.colorScheme.onSurfaceVariant, Modifier.size(22.dp)) }
            // weight(1f) gives the text column all the width left after the fixed icon box,
            // chevron and menu button, so a long title is cut off instead of pushing the menu out
            // of the row.
            Column(
                Modifier.weight(1f).padding(start = 12.dp, end = 4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The title and the subtitle are each limited to two lines and end with an
                // ellipsis when cut.
                LearningText(
                    project.title,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                LearningText(
                    subtitle,
                    modifier = Modifier.padding(top = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            LearningText("›", Modifier.padding(horizontal = 4.dp), MaterialTheme.colorScheme.primary, fontSize = 24.sp)
            Box(contentAlignment = Alignment.TopStart) {
                val iconColor = MaterialTheme.colorScheme.onSurfaceVariant
                // The button has no visible label, so the project title is set as its content
                // description to tell apart menus on different rows.
                IconButton(
                    onClick = { menu.value = true },
                    Modifier.semantics { contentDescription = project.title }
                ) { ProjectMenuIcon(iconColor) }
                // The expanded state follows the shared flag both ways: the button above sets it
                // to true, and a dismiss request sets it to false.
                DropdownMenu(
                    expanded = menu.value,
                    onDismissRequest = { menu.value = false }
                ) {
                    // The menu content gets the menu flag along with the rename, name, query and
                    // lessonProjects holders, so it can change any of them, including closing this
                    // menu.
                    ProjectRowMenuContent(
                        project = project,
                        controller = controller,
                        lessonProjects = lessonProjects,
                        query = query,
                        scope = scope,
                        menu = menu,
                        rename = rename,
                        name = name,
                        deletionSnackbar = deletionSnackbar
                    )
                }
            }
        }
    }
}
