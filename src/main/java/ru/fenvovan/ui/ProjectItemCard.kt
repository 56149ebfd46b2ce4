/*
 * Renders one entry of a project list as an outlined, clickable card. The caller passes in the
 * list and shared UI state. invoke picks the project by index and builds a label saying where the
 * project came from, using the lesson and module catalogues in Course. It wraps ProjectItemBody in
 * a Surface whose click and accessibility semantics come from small remembered objects. The
 * filter, query, rename and snackbar states belong to the caller and pass through unchanged, so
 * actions inside the body can change the surrounding screen.
 */
package ru.fenvovan.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.fenvovan.content.Course
import ru.fenvovan.data.ProjectSummary
import ru.fenvovan.presentation.WorkshopController

class ProjectItemCard(
    private val items: List<ProjectSummary>,
    private val onOpen: (String) -> Unit,
    private val controller: WorkshopController,
    private val lessonProjects: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val coroutineScope: CoroutineScope,
    private val rename: MutableState<ProjectSummary?>,
    private val name: MutableState<String>,
    private val deletionSnackbar: SnackbarHostState
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be valid for this same items list, or the lookup throws.
        val project = items[index]
        // This has no remember keys, so the flag survives recomposition of this slot and starts
        // collapsed.
        val expanded = remember { mutableStateOf(false) }
        val lesson = project.lessonId?.let { id -> Course.lessons.find { item -> item.id == id } }
        // The first matching branch wins. A project with the same title as its lesson gets its
        // module's title. If that module is missing, the label falls back to the saved-attempt
        // text.
        val source = when {
            project.lessonId == null -> "Личная схема"
            // A project renamed away from its lesson title shows the lesson title instead of the
            // module title.
            lesson != null && project.title != lesson.title -> "Задание · ${lesson.title}"
            lesson != null -> Course.modules.find { item -> item.id == lesson.moduleId }
                ?.title?.let { title -> "Задание · $title" } ?: "Сохранённая попытка"
            else -> "Сохранённое задание"
        }

        // Keyed on both values, so the click handler is rebuilt only when the open callback or the
        // project changes.
        val rowAction = remember(onOpen, project) { OpenProjectAction(onOpen, project) }
        val rowSemantics = remember(project) { ProjectOpenDescription(project) }

        Surface(
            onClick = rowAction,
            modifier = Modifier.fillMaxWidth().semantics(properties = rowSemantics),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = BorderStroke(
                width = 1.dp,
                color = MaterialTheme.colorScheme.outlineVariant
            )
        ) {
            ProjectItemBody(
                project = project,
                source = source,
                expanded = expanded,
                controller = controller,
                lessonProjects = lessonProjects,
                query = query,
                coroutineScope = coroutineScope,
                renameState = rename,
                renameName = name,
                deletionSnackbar = deletionSnackbar
            )
        }
    }
}
