/*
 * Checks DefaultSimulationEngine on single series loops. A lamp must light through a closed switch
 * and stay dark through an open one. A voltmeter across the lit lamp must read 24 V within 0.5. A
 * short through a training breaker must trip it once the state has advanced by one second.
 */
package ru.fenvovan.simulation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.fenvovan.domain.CircuitDocument
import ru.fenvovan.domain.ComponentInstance
import ru.fenvovan.domain.MeterMode
import ru.fenvovan.domain.PinRef
import ru.fenvovan.domain.Wire

class DefaultSimulationEngineTest {
    private val engine = DefaultSimulationEngine()

    // Source G1, switch S1 and lamp L1 in one loop; protection Q1 sits in series when given.
    private fun loop(vararg between: ComponentInstance): CircuitDocument {
        val parts = listOf(ComponentInstance("G1", "SourceDC24")) + between
        val pins = listOf(PinRef("G1", "+")) + between.flatMap { listOf(it.pin("1"), it.pin("2")) } + PinRef("G1", "-")
        val wires = pins.chunked(2).mapIndexed { i, (from, to) -> Wire("W$i", from, to) }
        return CircuitDocument(components = parts, wires = wires)
    }

    /**
     * The cast fails the test if the engine returns anything but a solved result.
     */
    private fun solved(input: SimulationInput) = engine.solve(input) as SimulationResult.Solved

    @Test
    fun lampLightsThroughClosedSwitchAndStaysDarkWhenOpen() {
        val document = loop(ComponentInstance("S1", "SPST"), ComponentInstance("L1", "Lamp24"))
        // The map gives each switch id its closed state.
        assertEquals(DeviceState.ON, solved(SimulationInput(document, SimulationState(mapOf("S1" to true)))).deviceStates["L1"])
        assertEquals(DeviceState.DARK, solved(SimulationInput(document, SimulationState(mapOf("S1" to false)))).deviceStates["L1"])
    }

    @Test
    fun voltmeterAcrossLitLampReadsNearSourceVoltage() {
        val document = loop(ComponentInstance("S1", "SPST"), ComponentInstance("L1", "Lamp24"))
        val meter = MeterConnection(mode = MeterMode.V_DC, from = PinRef("L1", "1"), to = PinRef("L1", "2"))
        val reading = solved(SimulationInput(document, SimulationState(mapOf("S1" to true)), listOf(meter))).measurements.single()
        assertEquals(24.0, reading.value!!, 0.5)
    }

    @Test
    fun shortCircuitTripsTheBreaker() {
        val document = loop(ComponentInstance("Q1", "TrainingBreaker"))
        val start = solved(SimulationInput(document))
        // The state from the first solve is fed back with timeSeconds 1.0, so the trip is checked
        // only after simulated time has passed.
        val later = solved(SimulationInput(document, start.state, timeSeconds = 1.0))
        assertTrue("Q1" in later.state.tripped)
        assertEquals(DeviceState.TRIPPED, later.deviceStates["Q1"])
    }
}
