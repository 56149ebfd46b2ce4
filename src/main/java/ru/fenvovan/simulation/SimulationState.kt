/*
 * Immutable snapshot of the simulation keyed by string ids; every update returns a modified copy,
 * so callers must keep the result.
 */
package ru.fenvovan.simulation

import kotlinx.serialization.Serializable

/** Полное внутреннее состояние среды моделирования. */
@Serializable
data class SimulationState(
    val controls: Map<String, Boolean> = emptyMap(),
    val coils: Map<String, Boolean> = emptyMap(),
    val pickupSince: Map<String, Double> = emptyMap(),
    val heat: Map<String, Double> = emptyMap(),
    val tripped: Set<String> = emptySet(),
    val overcurrentSince: Map<String, Double> = emptyMap(),
    val timeSeconds: Double = 0.0,
) {
    /**
     * Overwrites any earlier value for the same id; other controls stay.
     */
    fun setControl(id: String, active: Boolean): SimulationState =
        copy(controls = controls + (id to active))

    /** Сброс защиты: очищает перегрев и отключение (только при выключенном питании). */
    fun resetProtection(id: String, powerOn: Boolean): SimulationState {
        // With power on, the unchanged instance is returned, so the reset does nothing.
        if (powerOn) return this
        return copy(
            heat = heat - id,
            tripped = tripped - id,
            overcurrentSince = overcurrentSince - id,
        )
    }
}
