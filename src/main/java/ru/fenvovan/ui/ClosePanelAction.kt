/*
 * Bundles the controller and three shared UI state holders so that one call with no arguments
 * hands them all to the shared closePanel function.
 */
package ru.fenvovan.ui

import androidx.compose.runtime.MutableState

import ru.fenvovan.presentation.WorkshopController

internal class ClosePanelAction(
    private val controller: WorkshopController,
    private val pickingOnBoard: MutableState<Boolean>,
    private val panel: MutableState<String?>,
    private val sheetOpen: MutableState<Boolean>
) {
    /**
     * The same holder objects are passed on every call.
     */
    operator fun invoke() {
        closePanel(controller, pickingOnBoard, panel, sheetOpen)
    }
}
