/*
 * A no-argument callback object whose invocation calls the controller's `persist`.
 */
package ru.fenvovan.ui

import ru.fenvovan.presentation.WorkshopController

internal class WorkshopMessagePersist(private val controller: WorkshopController) : () -> Unit {
    override fun invoke() {
        controller.persist()
    }
}
