/*
 * Bundles what one solve call needs: the circuit, prior state, meters, time, power, faults and a
 * cancel check.
 */
package ru.fenvovan.simulation

import ru.fenvovan.domain.CircuitDocument

data class SimulationInput(
    val document: CircuitDocument,
    val state: SimulationState = SimulationState(),
    val instruments: List<MeterConnection> = emptyList(),
    val timeSeconds: Double = state.timeSeconds,
    val powerOn: Boolean = true,
    val faults: List<FaultInstance> = emptyList(),
    val cancelled: () -> Boolean = { false },
)
