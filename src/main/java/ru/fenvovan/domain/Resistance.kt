/*
 * Wraps one Double in a serializable data class compared by value.
 */
package ru.fenvovan.domain

import kotlinx.serialization.Serializable

@Serializable data class Resistance(val si: Double)
