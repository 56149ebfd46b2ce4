/*
 * Replaces settings with the stored ones only while settingsSequence is still zero.
 */
package ru.fenvovan.presentation

internal suspend fun WorkshopController.loadSettings() { if (settingsSequence == 0L) settings.value = repository.settings() }
