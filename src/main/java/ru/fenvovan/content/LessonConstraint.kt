/*
 * Holds one serializable lesson constraint, and omitted fields take the listed defaults.
 */
package ru.fenvovan.content

import kotlinx.serialization.Serializable

@Serializable
data class LessonConstraint(
    val kind: String,
    val target: String = "",
    val value: String = "",
    val minimum: Double = 0.0,
    val maximum: Double = 1.0e9
)
