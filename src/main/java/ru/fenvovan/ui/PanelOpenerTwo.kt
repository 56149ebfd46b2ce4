/*
 * Gives openPanel a one-argument entry point by fixing its controller, state and UI holder
 * arguments when the object is built.
 */
package ru.fenvovan.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import ru.fenvovan.presentation.WorkshopController
import ru.fenvovan.presentation.WorkshopState

internal class PanelOpenerTwo(
    private val controller: WorkshopController,
    private val pickingOnBoard: MutableState<Boolean>,
    private val state: State<WorkshopState>,
    private val connectionFocus: MutableState<String?>,
    private val panel: MutableState<String?>,
    private val sheetOpen: MutableState<Boolean>
) {
    operator fun invoke(panelName: String) {
        // The captured state is read-only here, but the four MutableState holders can be changed
        // by openPanel.
        openPanel(controller, pickingOnBoard, state, connectionFocus, panel, sheetOpen, panelName)
    }
}
