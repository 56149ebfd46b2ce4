/*
 * A no-argument callback object that resets the current lesson through the controller.
 */
package ru.fenvovan.ui

import ru.fenvovan.presentation.WorkshopController

internal class ResultScreenResetLesson(private val controller: WorkshopController) : () -> Unit {
    override fun invoke() {
        controller.resetLesson()
    }
}
