/*
 * Shows the saved projects with their search and filters, plus the dialogs for new, rename and
 * deleted projects. ProjectsScreen reads projects, deleted projects and the notice from
 * WorkshopController. It keeps the screen-level flags and passes them into each row, so a row can
 * open a dialog or change a filter. ProjectItemCard draws each row, and ProjectItemBody hands the
 * row's body to ProjectRowContent. ProjectRowMenuContent only writes shared state: setting rename
 * makes ProjectsScreen show the rename dialog. A deletion shows a snackbar in the shared host, and
 * its action restores the project by token.
 */
package ru.fenvovan.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.fenvovan.data.ProjectSummary
import ru.fenvovan.domain.ModelProfile
import ru.fenvovan.platform.rememberFileExchangeService
import ru.fenvovan.presentation.WorkshopController

// Saved circuits, personal or of lessons: search, open, new, import, rename, copy, delete and restore.
@Composable
fun ProjectsScreen(controller: WorkshopController, onOpen: () -> Unit, onBack: () -> Unit) {
    val projects by controller.projects.collectAsState()
    // The initial empty list means the deleted-projects dialog shows no rows until the flow first
    // emits.
    val deleted by controller.deletedProjects.collectAsState(emptyList())
    // A null notice hides the clickable error text below the chips.
    val notice = controller.state.collectAsState().value.notice
    // The filter chip, search text and dialog flags use rememberSaveable, so they survive activity
    // recreation; the rename target and its text use plain remember and are lost then.
    val lessonProjects = rememberSaveable { mutableStateOf(false) }
    val query = rememberSaveable { mutableStateOf("") }
    val showDeleted = rememberSaveable { mutableStateOf(false) }
    val power = rememberSaveable { mutableStateOf(false) }
    // A non-null value here opens the rename dialog further down; the row menu sets it.
    val rename = remember { mutableStateOf<ProjectSummary?>(null) }
    val name = remember { mutableStateOf("") }
    // One host serves both the project rows and the deleted-items dialog, so their snackbars queue
    // in one place.
    val deletionSnackbar = remember { SnackbarHostState() }
    // Imports and undo snackbars run in this scope, which is cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    val files = rememberFileExchangeService()
    // A project stays if its lesson status matches the chip and its title contains the trimmed
    // query, ignoring case; a blank query matches every title. Example: query " lamp " keeps "Lamp
    // test" on the matching chip.
    val items = projects.filter { (it.lessonId != null) == lessonProjects.value && it.title.contains(query.value.trim(), true) }
    // Navigation happens only when the controller reports that the project opened.
    val open: (String) -> Unit = { id -> if (controller.openProject(id)) onOpen() }
    Scaffold(snackbarHost = { SnackbarHost(deletionSnackbar) }) { padding ->
        Column(Modifier.padding(padding).padding(horizontal = 16.dp), Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onBack, content = AppLabels.projectsCloseIcon)
                Spacer(Modifier.weight(1f))
                TextButton({ power.value = true }, content = AppLabels.newProjectLabel)
                TextButton({ scope.launch { importProjectFile(files, controller, onOpen) } }, content = AppLabels.importLabel)
            }
            OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth(), label = AppLabels.projectSearchLabel, singleLine = true)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Both chips read one Boolean, so exactly one is selected at a time.
                FilterChip(!lessonProjects.value, { lessonProjects.value = false }, { Text("Личные") })
                FilterChip(lessonProjects.value, { lessonProjects.value = true }, { Text("Задания") })
                TextButton({ showDeleted.value = true }) { AppLabels.deletedProjectsLabel() }
            }
            notice?.let { Text(it, Modifier.clickable(onClick = controller::dismiss), MaterialTheme.colorScheme.error) }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keying by id keeps each row's remembered state, such as its open menu, with the
                // same project when the filtered list changes order. Every row gets a null content
                // type.
                items(items.size, ProjectItemsKey({ (it as ProjectSummary).id }, items), ProjectItemsType(ProjectItemsNoType, items)) {
                    ProjectItemCard(items, open, controller, lessonProjects, query, scope, rename, name, deletionSnackbar)(this, it)
                }
            }
        }
    }
    if (power.value) AlertDialog(
        onDismissRequest = { power.value = false },
        confirmButton = AppLabels.noButton,
        dismissButton = { TextButton({ power.value = false }, content = AppLabels.newProjectCancelLabel) },
        title = AppLabels.newProjectPowerTitle,
        text = {
            Column {
                // mapOf keeps insertion order, so the direct-current choice is listed first. Each
                // choice closes the dialog before creating the project and navigates only on
                // success.
                mapOf(ModelProfile.DC_RESISTIVE to "Постоянный ток", ModelProfile.AC_SINGLE_PHASE_RESISTIVE_RMS to "Переменный ток").forEach { (profile, label) ->
                    TextButton({ power.value = false; if (controller.newProject(profile)) onOpen() }) { Text(label) }
                }
            }
        },
    )
    // Save sends the project's id with the edited text; save, cancel and outside dismissal all
    // clear rename, which closes the dialog.
    rename.value?.let { project ->
        AlertDialog(
            onDismissRequest = { rename.value = null },
            confirmButton = { TextButton({ controller.projectRename(project.id, name.value); rename.value = null }, content = AppLabels.saveRenameLabel) },
            dismissButton = { TextButton({ rename.value = null }, content = AppLabels.cancelRenameLabel) },
            title = AppLabels.renameTitle,
            text = { OutlinedTextField(name.value, { name.value = it }, label = AppLabels.nameFieldLabel, singleLine = true) },
        )
    }
    if (showDeleted.value) AlertDialog(
        onDismissRequest = { showDeleted.value = false },
        confirmButton = { TextButton({ showDeleted.value = false }, content = AppLabels.closeDeletedLabel) },
        title = AppLabels.deletedProjectsLabel,
        text = {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Deleted rows are keyed by project id as well; each row receives showDeleted and
                // the shared snackbar host.
                items(deleted.size, DeletedProjectItemsKey({ (it as ProjectSummary).id }, deleted), DeletedProjectItemsType(DeletedProjectItemsNoType, deleted)) {
                    DeletedProjectItemContent(deleted, controller, lessonProjects, query, showDeleted, deletionSnackbar)(this, it)
                }
            }
        },
    )
}

/**
 * Builds a ProjectRowContent from the row's state and invokes it at once, so each recomposition
 * renders the current arguments.
 */
@Composable
internal fun ProjectItemBody(
    project: ProjectSummary, source: String, expanded: MutableState<Boolean>, controller: WorkshopController,
    lessonProjects: MutableState<Boolean>, query: MutableState<String>, coroutineScope: CoroutineScope,
    renameState: MutableState<ProjectSummary?>, renameName: MutableState<String>, deletionSnackbar: SnackbarHostState,
) = ProjectRowContent(project, source, expanded, controller, lessonProjects, query, coroutineScope, renameState, renameName, deletionSnackbar)()

// The row's menu: rename opens the title dialog, a copy is personal, a deletion can be undone from the snackbar.
@Composable
internal fun ProjectRowMenuContent(
    project: ProjectSummary, controller: WorkshopController, lessonProjects: MutableState<Boolean>, query: MutableState<String>,
    scope: CoroutineScope, menu: MutableState<Boolean>, rename: MutableState<ProjectSummary?>, name: MutableState<String>,
    deletionSnackbar: SnackbarHostState,
) {
    // Closes the menu and fills the text field with the current title before setting rename, so
    // the dialog opens already filled.
    DropdownMenuItem(text = AppLabels.renameLabel, onClick = {
        menu.value = false
        name.value = project.title
        rename.value = project
    })
    // After copying, the callback selects the personal chip and clears the search, so the list
    // filter no longer hides personal projects.
    DropdownMenuItem(text = { Text("Копировать") }, onClick = {
        menu.value = false
        controller.projectCopy(project.id) { lessonProjects.value = false; query.value = "" }
    })
    // The controller gives the callback a token for this deletion; the snackbar's undo action
    // returns that token to restoreProject.
    DropdownMenuItem(text = AppLabels.deleteLabel, onClick = {
        menu.value = false
        controller.delete(project.id) { token ->
            scope.launch {
                // showSnackbar suspends until the snackbar times out, is dismissed or its action
                // is pressed; only ActionPerformed restores the project.
                val result = deletionSnackbar.showSnackbar("Удалено: ${project.title}", "Отменить", duration = SnackbarDuration.Long)
                if (result == SnackbarResult.ActionPerformed) controller.restoreProject(token)
            }
        }
    })
}
