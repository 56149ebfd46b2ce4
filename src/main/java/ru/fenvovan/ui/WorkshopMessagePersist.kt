package ru.fenvovan.ui

import ru.fenvovan.presentation.WorkshopController

/**
 * Wraps controller.persist as a () -> Unit for callback parameters.
 */
private class WorkshopMessagePersist(private val controller: WorkshopController) : () -> Unit {
    override fun invoke() {
        controller.persist()
    }
}
