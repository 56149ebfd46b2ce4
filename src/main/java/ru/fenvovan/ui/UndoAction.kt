/*
 * Forwards each invocation to the controller's undo, without arguments.
 */
package ru.fenvovan.ui

import ru.fenvovan.presentation.WorkshopController

internal class UndoAction(private val controller: WorkshopController) {
    operator fun invoke() {
        controller.undo()
    }
}
