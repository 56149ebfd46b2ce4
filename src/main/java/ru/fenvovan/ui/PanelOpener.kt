/*
 * Captures the controller, a read-only workshop state and four mutable UI holders, so a caller can
 * open a panel by name with a single argument; openPanel does the work.
 */
package ru.fenvovan.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import ru.fenvovan.presentation.WorkshopController
import ru.fenvovan.presentation.WorkshopState

internal class PanelOpener(
    private val controller: WorkshopController,
    private val pickingOnBoard: MutableState<Boolean>,
    private val state: State<WorkshopState>,
    private val connectionFocus: MutableState<String?>,
    private val panel: MutableState<String?>,
    private val sheetOpen: MutableState<Boolean>
) {
    /**
     * Only panelName varies from call to call, and the other six arguments are always the
     * references given at construction.
     */
    operator fun invoke(panelName: String) {
        openPanel(controller, pickingOnBoard, state, connectionFocus, panel, sheetOpen, panelName)
    }
}
