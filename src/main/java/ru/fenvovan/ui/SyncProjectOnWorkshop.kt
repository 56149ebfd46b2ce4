/*
 * Keeps activeProjectId in step with the workshop state on the workshop route, and reopens the
 * remembered project when the state holds none.
 */
package ru.fenvovan.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import ru.fenvovan.presentation.WorkshopController
import ru.fenvovan.presentation.WorkshopState

internal fun syncProjectOnWorkshop(
    route: String,
    controller: WorkshopController,
    state: State<WorkshopState>,
    activeProjectId: MutableState<String?>
) {
    if (route == "workshop") {
        // A pending opening outranks the loaded document. The untitled id counts as no project, so
        // only then is the saved id reopened.
        when {
            state.value.opening != null -> {
                activeProjectId.value = state.value.opening!!.id
            }
            state.value.document.id != "untitled" -> {
                activeProjectId.value = state.value.document.id
            }
            activeProjectId.value != null -> {
                controller.openProject(requireNotNull(activeProjectId.value))
            }
        }
    }
}
