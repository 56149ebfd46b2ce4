/*
 * Wraps the controller's connection cancel as a callable object that forwards each invocation
 * directly.
 */
package ru.fenvovan.ui

import ru.fenvovan.presentation.WorkshopController

internal class CancelConnectionActionTwo(private val controller: WorkshopController) {
    operator fun invoke() {
        controller.cancelConnection()
    }
}
