/*
 * Holds the controller and the picking, panel and sheet holders, and forwards each invocation to
 * closePanel with exactly those references.
 */
package ru.fenvovan.ui

import androidx.compose.runtime.MutableState

import ru.fenvovan.presentation.WorkshopController

internal class ClosePanelActionTwo(
    private val controller: WorkshopController,
    private val pickingOnBoard: MutableState<Boolean>,
    private val panel: MutableState<String?>,
    private val sheetOpen: MutableState<Boolean>
) {
    /**
     * Holds no state of its own, so repeated calls behave like direct closePanel calls.
     */
    operator fun invoke() {
        closePanel(controller, pickingOnBoard, panel, sheetOpen)
    }
}
