/*
 * Leaves on-board picking mode once no probe picking remains, and then shows the Прибор panel in
 * an open sheet.
 */
package ru.fenvovan.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import ru.fenvovan.presentation.WorkshopController
import ru.fenvovan.presentation.WorkshopState

internal class PickingDoneCheck(
    private val controller: WorkshopController,
    private val pickingOnBoard: MutableState<Boolean>,
    private val state: State<WorkshopState>,
    private val panel: MutableState<String?>,
    private val sheetOpen: MutableState<Boolean>
) {
    operator fun invoke() {
        // Acts only when picking mode is on and both the observed snapshot and the controller's
        // current state report zero; otherwise the call does nothing.
        if (pickingOnBoard.value && state.value.probePicking == 0 && controller.state.value.probePicking == 0) {
            // Cleared first, so a second call fails the first condition and does nothing.
            pickingOnBoard.value = false
            panel.value = "Прибор"
            sheetOpen.value = true
        }
    }
}
