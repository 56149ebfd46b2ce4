/*
 * A () -> Unit callback that calls the controller's stop method.
 */
package ru.fenvovan.ui

import ru.fenvovan.presentation.WorkshopController

internal class StopAction(private val controller: WorkshopController) : () -> Unit {
    override operator fun invoke() {
        controller.stop()
    }
}
