package ru.fenvovan.ui

import ru.fenvovan.presentation.WorkshopController

/**
 * Wraps cancelConnection as a no-argument callback for handlers typed () -> Unit.
 */
private class CancelConnectionAction(private val controller: WorkshopController) : () -> Unit {
    override fun invoke() {
        controller.cancelConnection()
    }
}
