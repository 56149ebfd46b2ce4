/*
 * A no-argument callback that cancels the controller's pending connection when invoked.
 */
package ru.fenvovan.ui

import ru.fenvovan.presentation.WorkshopController

private class ContextPaneCancelConnection(private val controller: WorkshopController) :
    () -> Unit {
    override fun invoke() {
        controller.cancelConnection()
    }
}
