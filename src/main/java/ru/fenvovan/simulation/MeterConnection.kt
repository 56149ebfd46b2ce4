/*
 * Holds one serializable meter hookup between two pins, with a mode, jack choice and numeric
 * settings.
 */
package ru.fenvovan.simulation

import kotlinx.serialization.Serializable
import ru.fenvovan.domain.MeterMode
import ru.fenvovan.domain.PinRef

/**
 * Only from and to lack defaults, so decoding fails without them, while other missing keys take
 * the defaults shown.
 */
@Serializable
data class MeterConnection(
    val id: String = "meter",
    val mode: MeterMode = MeterMode.V_DC, val from: PinRef, val to: PinRef,
    val redJack: MeterJack = MeterJack.V, val blackInCom: Boolean = true,
    val range: Double = 1000.0, val inputResistance: Double = 10_000_000.0,
    val shuntResistance: Double = 0.1, val fuseCurrent: Double = 10.0,
    val testCurrent: Double = 0.001, val compliance: Double = 3.0,
    val continuityThreshold: Double = DEFAULT_CONTINUITY_THRESHOLD_OHMS,
)
