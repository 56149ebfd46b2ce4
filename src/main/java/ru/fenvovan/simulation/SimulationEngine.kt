/*
 * Single-method contract that turns a SimulationInput into a SimulationResult; it can be written
 * as a lambda.
 */
package ru.fenvovan.simulation

fun interface SimulationEngine {
    fun solve(input: SimulationInput): SimulationResult
}
