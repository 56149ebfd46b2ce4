package ru.fenvovan.ui

import ru.fenvovan.presentation.WorkshopController

internal class CancelConnectionAction(private val controller: WorkshopController) {
    /**
     * Lets UI handlers call controller.cancelConnection without holding the controller.
     */
    operator fun invoke() {
        controller.cancelConnection()
    }
}
