/*
 * Serializable theme choice; kotlinx serialization encodes each constant by name.
 */
package ru.fenvovan.data

import kotlinx.serialization.Serializable

@Serializable
enum class ThemePreference {
    SYSTEM, LIGHT, DARK
}
