/*
 * Serializable meter reading between two pins, stamped with the circuit revision it was taken
 * against so callers can detect stale results.
 */
package ru.fenvovan.domain

import kotlinx.serialization.Serializable

/** Output of one measurement. */
@Serializable
data class Measurement(
    val id: String = "measurement",
    val mode: MeterMode,
    val from: PinRef,
    val to: PinRef,
    val value: Double? = null,
    val reason: MeasurementReason? = null,
    val timeSeconds: Double = 0.0,
    val circuitRevision: Long = 0L,
    val controls: Map<String, Boolean> = emptyMap(),
    val unit: String = "В",
    val audible: Boolean = false,
    val powerOn: Boolean? = null,
    val timing: MeasurementTiming? = null
) {
    /**
     * Only the revision numbers are compared, so after any change to the document's revision this
     * reading counts as stale, whatever its pins or value.
     */
    fun isCurrent(document: CircuitDocument): Boolean = circuitRevision == document.circuitRevision
}
