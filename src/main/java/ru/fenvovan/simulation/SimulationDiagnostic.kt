/*
 * Serializable simulation finding with a code, a message, a critical flag and an optional
 * component id.
 */
package ru.fenvovan.simulation

import kotlinx.serialization.Serializable

@Serializable
data class SimulationDiagnostic(
    val code: String,
    val message: String,
    val critical: Boolean = false,
    val componentId: String? = null,
)
