/*
 * Binds the same seven inputs as the other panel openers and reduces opening a panel to a call
 * that takes only the panel name, which it forwards to openPanel.
 */
package ru.fenvovan.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import ru.fenvovan.presentation.WorkshopController
import ru.fenvovan.presentation.WorkshopState

internal class PanelOpenerFour(
    private val controller: WorkshopController,
    private val pickingOnBoard: MutableState<Boolean>,
    private val state: State<WorkshopState>,
    private val connectionFocus: MutableState<String?>,
    private val panel: MutableState<String?>,
    private val sheetOpen: MutableState<Boolean>
) {
    operator fun invoke(panelName: String) {
        // The holders are shared, so changes made through them reach every other holder of the
        // same references.
        openPanel(controller, pickingOnBoard, state, connectionFocus, panel, sheetOpen, panelName)
    }
}
