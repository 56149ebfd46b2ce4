package ru.fenvovan.ui

import ru.fenvovan.presentation.WorkshopController

/**
 * A no-argument callback that forwards to controller.stop and holds no state.
 */
private class StopAction(private val controller: WorkshopController) : () -> Unit {
    override fun invoke() {
        controller.stop()
    }
}
