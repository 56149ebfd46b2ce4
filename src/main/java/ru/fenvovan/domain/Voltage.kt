/*
 * Serializable value type that wraps one Double voltage reading.
 */
package ru.fenvovan.domain

import kotlinx.serialization.Serializable

@Serializable
data class Voltage(val si: Double)
