/*
 * Keeps one instrument session as an immutable value that kotlinx.serialization can save and
 * restore.
 */
package ru.fenvovan.presentation

import kotlinx.serialization.Serializable
import ru.fenvovan.domain.Measurement
import ru.fenvovan.simulation.MeterConnection

/**
 * Every field has a default, so InstrumentSession() starts at slot 0 and time 0.0, with empty
 * collections and both nullable settings null.
 */
@Serializable
internal data class InstrumentSession(
    val activeSlot: Int = 0,
    val meters: Map<Int, MeterConnection> = emptyMap(),
    val drafts: Map<Int, MeterDraft> = emptyMap(),
    val tripped: Set<String> = emptySet(),
    val heat: Map<String, Double> = emptyMap(),
    val measurements: List<Measurement> = emptyList(),
    val alternateVariant: Boolean? = null,
    val lessonVersion: Int? = null,
    val timeSeconds: Double = 0.0,
)
