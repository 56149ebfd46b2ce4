package ru.fenvovan.ui

import ru.fenvovan.presentation.WorkshopController

/**
 * Wraps controller.dismiss as a () -> Unit for callback parameters.
 */
private class WorkshopMessageDismiss(private val controller: WorkshopController) : () -> Unit {
    override fun invoke() {
        controller.dismiss()
    }
}
