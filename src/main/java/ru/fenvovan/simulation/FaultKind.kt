package ru.fenvovan.simulation

import kotlinx.serialization.Serializable

/** The kinds of fault the simulator can inject. */
@Serializable
enum class FaultKind {
    /**
     * Serialized by name, so renaming a constant breaks previously saved faults.
     */
    OPEN_WIRE,
    HIGH_RESISTANCE,
    OPEN_COMPONENT,
    STUCK_OPEN,
    STUCK_CLOSED,
    BYPASS_COMPONENT,
    COIL_OPEN
}
