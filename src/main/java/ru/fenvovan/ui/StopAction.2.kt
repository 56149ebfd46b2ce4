package ru.fenvovan.ui

import ru.fenvovan.presentation.WorkshopController

internal class StopAction(private val controller: WorkshopController) {
    /**
     * Lets UI handlers call controller.stop as a no-argument function.
     */
    operator fun invoke() {
        controller.stop()
    }
}
