/*
 * Serializable timing data: a required power-on value plus a string-keyed map of doubles that is
 * empty by default.
 */
package ru.fenvovan.domain

import kotlinx.serialization.Serializable

@Serializable
data class MeasurementTiming(
    val powerOnSinceSeconds: Double,
    val controlsSinceSeconds: Map<String, Double> = emptyMap()
)
