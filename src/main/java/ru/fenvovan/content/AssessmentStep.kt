/*
 * Describes one serializable assessment step; its kind is required, and every other field has a
 * default, so it may be absent from decoded input.
 */
package ru.fenvovan.content

import kotlinx.serialization.Serializable
import ru.fenvovan.domain.PinRef

/**
 * Under the default Json configuration, fields still equal to their defaults are left out when a
 * step is encoded.
 */
@Serializable
data class AssessmentStep(
    val kind: StepKind,
    val target: String = "",
    val value: Boolean = false,
    val seconds: Double = 0.0,
    val mode: String = "V_DC",
    val from: PinRef? = null,
    val to: PinRef? = null,
    val expected: String = "",
    val minimum: Double? = null,
    val maximum: Double? = null,
)
