/*
 * A no-argument callback object whose invocation calls the controller's `dismiss`.
 */
package ru.fenvovan.ui

import ru.fenvovan.presentation.WorkshopController

internal class WorkshopMessageDismiss(private val controller: WorkshopController) : () -> Unit {
    override fun invoke() {
        controller.dismiss()
    }
}
