/*
 * Nine fixed reason constants, marked serializable so kotlinx.serialization encodes and decodes
 * each one by its name.
 */
package ru.fenvovan.domain

import kotlinx.serialization.Serializable

@Serializable
enum class MeasurementReason {
    FLOATING,
    OPEN_CIRCUIT,
    OVERRANGE,
    WRONG_MODE,
    WRONG_JACK,
    LIVE_RESISTANCE,
    FUSE_BLOWN,
    INVALID_POINTS,
    SOLVER_ERROR
}
