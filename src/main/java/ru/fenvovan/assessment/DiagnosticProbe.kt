/*
 * Describes one meter reading: its mode, the pin pair measured, the power state and the on/off
 * settings of named controls.
 */
package ru.fenvovan.assessment

import ru.fenvovan.domain.MeterMode
import ru.fenvovan.domain.PinRef

data class DiagnosticProbe(
    val mode: MeterMode,
    val from: PinRef,
    val to: PinRef,
    val powerOn: Boolean,
    val controls: Map<String, Boolean>,
)
