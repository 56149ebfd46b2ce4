/*
 * Ten device states, marked serializable for use with kotlinx.serialization.
 */
package ru.fenvovan.simulation

import kotlinx.serialization.Serializable

@Serializable
enum class DeviceState {
    DARK,
    DIM,
    ON,
    OPEN,
    CLOSED,
    TRIPPED,
    ENERGIZED,
    DEENERGIZED,
    HEATING,
    IDLE
}
