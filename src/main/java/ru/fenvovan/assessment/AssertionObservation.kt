/*
 * Serializable record of one checked assertion: its step number, outcome, and expected and actual
 * text.
 */
package ru.fenvovan.assessment

import kotlinx.serialization.Serializable

@Serializable
data class AssertionObservation(
    val step: Int,
    val passed: Boolean,
    val expected: String,
    val actual: String,
)
