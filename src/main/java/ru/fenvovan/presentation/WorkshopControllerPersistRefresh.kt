/*
 * A suspending alias whose expression body returns whatever refresh returns.
 */
package ru.fenvovan.presentation

internal suspend fun WorkshopController.persistRefresh() = refresh()
