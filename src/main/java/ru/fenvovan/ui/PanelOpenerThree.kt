/*
 * Keeps the controller, the workshop state and the focus, panel, sheet and picking holders, and
 * passes them with the requested panel name to openPanel on each call.
 */
package ru.fenvovan.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import ru.fenvovan.presentation.WorkshopController
import ru.fenvovan.presentation.WorkshopState

internal class PanelOpenerThree(
    private val controller: WorkshopController,
    private val pickingOnBoard: MutableState<Boolean>,
    private val state: State<WorkshopState>,
    private val connectionFocus: MutableState<String?>,
    private val panel: MutableState<String?>,
    private val sheetOpen: MutableState<Boolean>
) {
    operator fun invoke(panelName: String) {
        // Adds no checks of its own, so any panel name is forwarded unchanged.
        openPanel(controller, pickingOnBoard, state, connectionFocus, panel, sheetOpen, panelName)
    }
}
