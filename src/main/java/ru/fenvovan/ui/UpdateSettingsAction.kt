/*
 * Exposes controller.updateSettings as a callback taking a UserSettings transform, so UI code
 * changes settings by passing a copy function.
 */
package ru.fenvovan.ui

import ru.fenvovan.data.UserSettings
import ru.fenvovan.presentation.WorkshopController

internal class UpdateSettingsAction(
    private val controller: WorkshopController
) : ((UserSettings) -> UserSettings) -> Unit {
    override fun invoke(transform: (UserSettings) -> UserSettings) {
        controller.updateSettings(transform)
    }
}
