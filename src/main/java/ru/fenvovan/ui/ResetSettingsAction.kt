/*
 * Adapts controller.resetSettings() into a () -> Unit callback for UI handlers.
 */
package ru.fenvovan.ui

import ru.fenvovan.presentation.WorkshopController

internal class ResetSettingsAction(private val controller: WorkshopController) : () -> Unit {
    override fun invoke() = controller.resetSettings()
}
