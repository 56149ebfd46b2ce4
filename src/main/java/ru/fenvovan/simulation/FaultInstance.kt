package ru.fenvovan.simulation

import kotlinx.serialization.Serializable

/**
 * One fault attached to one target, identified by targetId.
 */
@Serializable
data class FaultInstance(
    val kind: FaultKind,
    val targetId: String,
    val resistance: Double = 50.0,
    val seed: Long = 0L
)
