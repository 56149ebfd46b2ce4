/*
 * Serializable closed interval, with minimum and maximum bounds given as doubles.
 */
package ru.fenvovan.content

import kotlinx.serialization.Serializable

@Serializable
data class NumericRange(val minimum: Double, val maximum: Double)
