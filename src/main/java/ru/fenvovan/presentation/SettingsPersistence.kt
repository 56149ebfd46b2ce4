/*
 * Tracks settings storage status; by default it is loading, not saving, with no error.
 */
package ru.fenvovan.presentation

data class SettingsPersistence(val loading: Boolean = true, val saving: Boolean = false, val error: String? = null)
