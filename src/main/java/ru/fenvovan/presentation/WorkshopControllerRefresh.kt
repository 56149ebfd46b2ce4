/*
 * Calls refresh once in a block body, so it always returns Unit.
 */
package ru.fenvovan.presentation

internal suspend fun WorkshopController.refreshOnce() { refresh() }
