/*
 * Solver output: pin voltages, branch currents and powers by id, island numbers, maximum residual.
 */
package ru.fenvovan.simulation

import ru.fenvovan.domain.PinRef

data class NumericResult(
    val voltages: Map<PinRef, Double>,
    val currents: Map<String, Double>,
    val powers: Map<String, Double>,
    val islands: Map<PinRef, Int>,
    val residual: Double
)
