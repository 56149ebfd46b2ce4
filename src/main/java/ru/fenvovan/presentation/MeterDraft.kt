/*
 * Holds one serializable meter setup keyed by id; if only the id is given, it starts in V_DC mode
 * on jack V, with range 1000.0 and both probe pins null.
 */
package ru.fenvovan.presentation

import kotlinx.serialization.Serializable
import ru.fenvovan.domain.MeterMode
import ru.fenvovan.domain.PinRef
import ru.fenvovan.simulation.MeterJack

@Serializable
data class MeterDraft(val id: String, val mode: MeterMode = MeterMode.V_DC, val jack: MeterJack = MeterJack.V, val range: Double = 1_000.0, val from: PinRef? = null, val to: PinRef? = null)
