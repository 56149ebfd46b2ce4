/*
 * Models a circuit simulation's outcome as a closed set of cases: a solved result with per-pin
 * voltages, named currents, power and device states, or an invalid, unsupported, non-convergent or
 * cancelled outcome.
 */
package ru.fenvovan.simulation

import ru.fenvovan.domain.Measurement
import ru.fenvovan.domain.PinRef

sealed interface SimulationResult {
    data class Solved(
        val nodeVoltages: Map<PinRef, Double>,
        val branchCurrents: Map<String, Double>,
        val power: Map<String, Double>,
        val deviceStates: Map<String, DeviceState>,
        val state: SimulationState,
        val measurements: List<Measurement> = emptyList(),
        val diagnostics: List<SimulationDiagnostic> = emptyList(),
        val islandIds: Map<PinRef, Int> = emptyMap(),
        val residual: Double = 0.0,
    ) : SimulationResult {
        /** Voltage between two pins, or null if they lie in different islands or lack a solved voltage. */
        fun voltage(from: PinRef, to: PinRef): Double? {
            val leftIsland = islandIds[from]
            // A pin missing from islandIds returns null here, so two unassigned pins never count
            // as sharing an island.
            if (leftIsland == null || leftIsland != islandIds[to]) return null
            // The result is from minus to, so 5.0 at from and 2.0 at to gives 3.0.
            return (nodeVoltages[from] ?: return null) - (nodeVoltages[to] ?: return null)
        }
    }

    data class InvalidCircuit(val diagnostics: List<SimulationDiagnostic>) : SimulationResult
    data class UnsupportedModel(val message: String) : SimulationResult
    data class NonConvergent(val message: String) : SimulationResult
    data object Cancelled : SimulationResult
}
