/*
 * Bundles a probe step, its assertion step and the required controls, timing, power and sequence
 * position, reading mode and pins from the probe.
 */
package ru.fenvovan.assessment

import ru.fenvovan.content.AssessmentStep
import ru.fenvovan.domain.MeterMode
import ru.fenvovan.domain.PinRef

data class RequiredMeasurement(
    val probe: AssessmentStep,
    val assertion: AssessmentStep,
    val controls: Map<String, Boolean>,
    val minimumTimeSeconds: Double,
    val powerOn: Boolean = true,
    val minimumHoldSeconds: Double = 0.0,
    val sequence: String = "",
    val sequencePosition: Int = 0,
) {
    /**
     * Re-parsed on each read; throws IllegalArgumentException if the probe's mode name matches no
     * MeterMode constant.
     */
    val mode: MeterMode get() = MeterMode.valueOf(probe.mode)
    val from: PinRef? get() = probe.from
    val to: PinRef? get() = probe.to
}
