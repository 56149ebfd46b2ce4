/*
 * Wraps the controller's cancelConnection call as a function object usable anywhere a () -> Unit
 * callback is expected.
 */
package ru.fenvovan.ui

import ru.fenvovan.presentation.WorkshopController

internal class CancelConnectionAction(private val controller: WorkshopController) : () -> Unit {
    override operator fun invoke() {
        controller.cancelConnection()
    }
}
